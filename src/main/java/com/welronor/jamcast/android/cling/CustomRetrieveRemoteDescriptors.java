package com.welronor.jamcast.android.cling;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.protocol.RetrieveRemoteDescriptors;

public class CustomRetrieveRemoteDescriptors
extends RetrieveRemoteDescriptors {
    private RemoteDevice hydratedDevice;

    public CustomRetrieveRemoteDescriptors(UpnpService upnpService, RemoteDevice rd) {
        super(upnpService, rd);
    }

    @Override
    public void run() {
        this.hydratedDevice = this.describe();
    }

    public RemoteDevice getHydratedDevice() {
        return this.hydratedDevice;
    }
}
