/*
 * Stand-in for the Cling 2 UPnP library (org.fourthline.cling), which no registry serves: a small
 * replacement written for this project from the app's calls, with only the members the app uses.
 * It does the real work on loopback: SSDP search, device and service descriptions, SOAP actions.
 */
package org.fourthline.cling.model.message;

import java.net.URL;

/**
 * An HTTP request: method, URL, headers and an optional body.
 */
public class StreamRequestMessage {
    private final String method;
    private final URL url;
    private final String body;
    private final UpnpHeaders headers = new UpnpHeaders();

    public StreamRequestMessage(String method, URL url, String body) {
        this.method = method;
        this.url = url;
        this.body = body;
    }

    public String getMethod() {
        return method;
    }

    public URL getUrl() {
        return url;
    }

    public String getBody() {
        return body;
    }

    public UpnpHeaders getHeaders() {
        return headers;
    }
}
