/*
 * Stand-in for the Cling 2 UPnP library (org.fourthline.cling), which no registry serves: a small
 * replacement written for this project from the app's calls, with only the members the app uses.
 * It does the real work on loopback: SSDP search, device and service descriptions, SOAP actions.
 */
package org.fourthline.cling.protocol.async;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.model.message.discovery.OutgoingSearchRequest;
import org.fourthline.cling.model.message.header.UpnpHeader;

/**
 * Sends one SSDP search through the UpnpService's router.
 */
public class SendingSearch implements Runnable {
    private final UpnpService upnpService;
    private final UpnpHeader searchTarget;
    private final int mxSeconds;

    public SendingSearch(UpnpService upnpService, UpnpHeader searchTarget, int mxSeconds) {
        this.upnpService = upnpService;
        this.searchTarget = searchTarget;
        this.mxSeconds = mxSeconds;
    }

    public UpnpService getUpnpService() {
        return upnpService;
    }

    @Override
    public void run() {
        OutgoingSearchRequest message = new OutgoingSearchRequest(searchTarget, mxSeconds);
        prepareOutgoingSearchRequest(message);
        upnpService.getRouter().send(message);
    }

    /**
     * Lets a subclass change the request before it is sent.
     */
    protected void prepareOutgoingSearchRequest(OutgoingSearchRequest message) {
    }
}
