/*
 * Stand-in for the Cling 2 UPnP library (org.fourthline.cling), which no registry serves: a small
 * replacement written for this project from the app's calls, with only the members the app uses.
 * It does the real work on loopback: SSDP search, device and service descriptions, SOAP actions.
 */
package org.fourthline.cling.registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.types.UDN;

/**
 * The described devices by UDN, and the listeners told of new ones.
 */
public class Registry {
    private final Map<UDN, RemoteDevice> devices = new LinkedHashMap<UDN, RemoteDevice>();
    private final List<DefaultRegistryListener> listeners = new CopyOnWriteArrayList<DefaultRegistryListener>();

    public void pause() {
    }

    public void addListener(DefaultRegistryListener listener) {
        listeners.add(listener);
    }

    public synchronized Collection<Device> getDevices() {
        return new ArrayList<Device>(devices.values());
    }

    public synchronized RemoteDevice getRemoteDevice(UDN udn) {
        return devices.get(udn);
    }

    /**
     * Adds or replaces a device and tells the listeners; a device already known at the same
     * descriptor URL is ignored.
     */
    public void addDevice(RemoteDevice device) {
        synchronized (this) {
            RemoteDevice known = devices.get(device.getIdentity().getUdn());
            if (known != null && known.getIdentity().getDescriptorURL().toString()
                    .equals(device.getIdentity().getDescriptorURL().toString())) {
                return;
            }
            devices.put(device.getIdentity().getUdn(), device);
        }
        for (DefaultRegistryListener listener : listeners) {
            listener.remoteDeviceAdded(this, device);
        }
    }
}
