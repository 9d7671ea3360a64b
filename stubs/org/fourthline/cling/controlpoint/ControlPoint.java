/*
 * Stand-in for the Cling 2 UPnP library (org.fourthline.cling), which no registry serves: a small
 * replacement written for this project from the app's calls, with only the members the app uses.
 * It does the real work on loopback: SSDP search, device and service descriptions, SOAP actions.
 */
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.model.message.header.UpnpHeader;

/**
 * Starts searches and action calls on the UpnpService's executor.
 */
public class ControlPoint {
    public static final int DEFAULT_MX_SECONDS = 3;
    private final UpnpService upnpService;

    public ControlPoint(UpnpService upnpService) {
        this.upnpService = upnpService;
    }

    public UpnpService getUpnpService() {
        return upnpService;
    }

    public void search(UpnpHeader searchTarget) {
        upnpService.getConfiguration().getSyncProtocolExecutorService()
                .execute(upnpService.getProtocolFactory().createSendingSearch(searchTarget, DEFAULT_MX_SECONDS));
    }

    public void execute(ActionCallback callback) {
        callback.controlPoint = this;
        upnpService.getConfiguration().getSyncProtocolExecutorService().execute(callback);
    }
}
