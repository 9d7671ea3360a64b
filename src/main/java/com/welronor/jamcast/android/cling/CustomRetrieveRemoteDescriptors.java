package com.welronor.jamcast.android.cling;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.protocol.RetrieveRemoteDescriptors;

/**
 * Retrieves a remote device's descriptors and keeps the described device instead of registering it.
 */
public class CustomRetrieveRemoteDescriptors extends RetrieveRemoteDescriptors {
    private RemoteDevice hydratedDevice;

    public CustomRetrieveRemoteDescriptors(UpnpService upnpService, RemoteDevice rd) {
        super(upnpService, rd);
    }

    @Override
    public void run() {
        hydratedDevice = describe();
    }

    public RemoteDevice getHydratedDevice() {
        return hydratedDevice;
    }
}
