/*
 * Stand-in for the Cling 2 UPnP library (org.fourthline.cling), which no registry serves: a small
 * replacement written for this project from the app's calls, with only the members the app uses.
 * It does the real work on loopback: SSDP search, device and service descriptions, SOAP actions.
 */
package org.fourthline.cling.android;

import android.content.Context;
import android.net.wifi.WifiManager;

import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.model.message.discovery.OutgoingSearchRequest;
import org.fourthline.cling.protocol.ProtocolFactory;
import org.fourthline.cling.transport.Router;

/**
 * A Router that holds a Wi-Fi multicast lock while it searches.
 */
public class AndroidRouter extends Router {
    protected final Context context;
    private WifiManager.MulticastLock multicastLock;

    public AndroidRouter(UpnpServiceConfiguration configuration, ProtocolFactory protocolFactory, Context context) {
        super(configuration, protocolFactory);
        this.context = context;
    }

    @Override
    public void send(OutgoingSearchRequest search) {
        setWiFiMulticastLock(true);
        try {
            super.send(search);
        } finally {
            setWiFiMulticastLock(false);
        }
    }

    /**
     * Acquires or releases the multicast lock, creating it on first use.
     */
    protected synchronized void setWiFiMulticastLock(boolean enable) {
        if (multicastLock == null) {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            multicastLock = wifi.createMulticastLock(getClass().getSimpleName());
        }
        if (enable) {
            multicastLock.acquire();
        } else {
            multicastLock.release();
        }
    }
}
