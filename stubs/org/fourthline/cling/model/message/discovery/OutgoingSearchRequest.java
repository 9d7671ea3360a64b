/*
 * Stand-in for the Cling 2 UPnP library (org.fourthline.cling), which no registry serves: a small
 * replacement written for this project from the app's calls, with only the members the app uses.
 * It does the real work on loopback: SSDP search, device and service descriptions, SOAP actions.
 */
package org.fourthline.cling.model.message.discovery;

import org.fourthline.cling.model.message.UpnpHeaders;
import org.fourthline.cling.model.message.header.UpnpHeader;

/**
 * An SSDP M-SEARCH request for a search target, answered within mxSeconds.
 */
public class OutgoingSearchRequest {
    public static final String GROUP = "239.255.255.250";
    public static final int PORT = 1900;
    private final int mxSeconds;
    private final UpnpHeaders headers = new UpnpHeaders();

    public OutgoingSearchRequest(UpnpHeader searchTarget, int mxSeconds) {
        this.mxSeconds = mxSeconds;
        headers.add("HOST", GROUP + ":" + PORT);
        headers.add("MAN", "\"ssdp:discover\"");
        headers.add("MX", Integer.toString(mxSeconds));
        headers.add("ST", searchTarget.getString());
    }

    public int getMxSeconds() {
        return mxSeconds;
    }

    public UpnpHeaders getHeaders() {
        return headers;
    }
}
