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

public class AndroidRouter
extends Router {
    protected final Context context;
    private WifiManager.MulticastLock multicastLock;

    public AndroidRouter(UpnpServiceConfiguration configuration, ProtocolFactory protocolFactory, Context context) {
        super(configuration, protocolFactory);
        this.context = context;
    }

    @Override
    public void send(OutgoingSearchRequest search) {
        this.setWiFiMulticastLock(true);
        try {
            super.send(search);
        }
        finally {
            this.setWiFiMulticastLock(false);
        }
    }

    protected synchronized void setWiFiMulticastLock(boolean enable) {
        if (this.multicastLock == null) {
            WifiManager wifi = (WifiManager)this.context.getApplicationContext().getSystemService("wifi");
            this.multicastLock = wifi.createMulticastLock(this.getClass().getSimpleName());
        }
        if (enable) {
            this.multicastLock.acquire();
        } else {
            this.multicastLock.release();
        }
    }
}
