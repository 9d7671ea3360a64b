/*
 * Stand-in for the Cling 2 UPnP library (org.fourthline.cling), which no registry serves: a small
 * replacement written for this project from the app's calls, with only the members the app uses.
 * It does the real work on loopback: SSDP search, device and service descriptions, SOAP actions.
 */
package org.fourthline.cling.model.message;

/**
 * The status line of an HTTP response.
 */
public class UpnpResponse {
    private final int statusCode;
    private final String statusMessage;

    public UpnpResponse(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    @Override
    public String toString() {
        return statusCode + " " + statusMessage;
    }
}
