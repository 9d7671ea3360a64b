/*
 * Stand-in for the Cling 2 UPnP library (org.fourthline.cling), which no registry serves: a small
 * replacement written for this project from the app's calls, with only the members the app uses.
 * It does the real work on loopback: SSDP search, device and service descriptions, SOAP actions.
 */
package org.fourthline.cling.protocol;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.model.message.header.UpnpHeader;
import org.fourthline.cling.protocol.async.SendingSearch;

/**
 * The ProtocolFactory of a UpnpServiceImpl.
 */
public class ProtocolFactoryImpl implements ProtocolFactory {
    protected final UpnpService upnpService;

    public ProtocolFactoryImpl(UpnpService upnpService) {
        this.upnpService = upnpService;
    }

    @Override
    public UpnpService getUpnpService() {
        return upnpService;
    }

    @Override
    public SendingSearch createSendingSearch(UpnpHeader searchTarget, int mxSeconds) {
        return new SendingSearch(upnpService, searchTarget, mxSeconds);
    }
}
