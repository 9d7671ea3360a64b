/*
 * Stand-in for the Cling 2 UPnP library (org.fourthline.cling), which no registry serves: a small
 * replacement written for this project from the app's calls, with only the members the app uses.
 * It does the real work on loopback: SSDP search, device and service descriptions, SOAP actions.
 */
package org.fourthline.cling.model.meta;

import java.util.List;

/**
 * A device found on the network; before it is described it has only its identity.
 */
public class RemoteDevice extends Device {
    private final RemoteDeviceIdentity identity;

    public RemoteDevice(RemoteDeviceIdentity identity) {
        this(identity, null, null);
    }

    public RemoteDevice(RemoteDeviceIdentity identity, DeviceDetails details, List<Service> services) {
        super(details, services);
        this.identity = identity;
    }

    public RemoteDeviceIdentity getIdentity() {
        return identity;
    }
}
