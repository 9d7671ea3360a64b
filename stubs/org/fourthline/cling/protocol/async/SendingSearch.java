/*
 * Stand-in for the Cling 2 UPnP library (org.fourthline.cling), which no registry serves: a small
 * replacement written for this project from the app's calls, with only the members the app uses.
 * It does the real work on loopback: SSDP search, device and service descriptions, SOAP actions.
 */
package org.fourthline.cling.protocol.async;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.model.message.discovery.OutgoingSearchRequest;
import org.fourthline.cling.model.message.header.UpnpHeader;

public class SendingSearch
implements Runnable {
    private final UpnpService upnpService;
    private final UpnpHeader searchTarget;
    private final int mxSeconds;

    public SendingSearch(UpnpService upnpService, UpnpHeader searchTarget, int mxSeconds) {
        this.upnpService = upnpService;
        this.searchTarget = searchTarget;
        this.mxSeconds = mxSeconds;
    }

    public UpnpService getUpnpService() {
        return this.upnpService;
    }

    @Override
    public void run() {
        OutgoingSearchRequest message = new OutgoingSearchRequest(this.searchTarget, this.mxSeconds);
        this.prepareOutgoingSearchRequest(message);
        this.upnpService.getRouter().send(message);
    }

    protected void prepareOutgoingSearchRequest(OutgoingSearchRequest message) {
    }
}
