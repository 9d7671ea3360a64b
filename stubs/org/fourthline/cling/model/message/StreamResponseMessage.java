/*
 * Stand-in for the Cling 2 UPnP library (org.fourthline.cling), which no registry serves: a small
 * replacement written for this project from the app's calls, with only the members the app uses.
 * It does the real work on loopback: SSDP search, device and service descriptions, SOAP actions.
 */
package org.fourthline.cling.model.message;

/**
 * An HTTP response: its status and body text.
 */
public class StreamResponseMessage {
    private final UpnpResponse operation;
    private final String body;

    public StreamResponseMessage(UpnpResponse operation, String body) {
        this.operation = operation;
        this.body = body;
    }

    public UpnpResponse getOperation() {
        return operation;
    }

    public String getBodyString() {
        return body;
    }
}
