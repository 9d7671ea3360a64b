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
import org.fourthline.cling.registry.DefaultRegistryListener;

public class Registry {
    private final Map<UDN, RemoteDevice> devices = new LinkedHashMap<UDN, RemoteDevice>();
    private final List<DefaultRegistryListener> listeners = new CopyOnWriteArrayList<DefaultRegistryListener>();

    public void pause() {
    }

    public void addListener(DefaultRegistryListener listener) {
        this.listeners.add(listener);
    }

    public synchronized Collection<Device> getDevices() {
        return new ArrayList<Device>(this.devices.values());
    }

    public synchronized RemoteDevice getRemoteDevice(UDN udn) {
        return this.devices.get(udn);
    }

    public void addDevice(RemoteDevice device) {
        Registry registry = this;
        synchronized (registry) {
            RemoteDevice known = this.devices.get(device.getIdentity().getUdn());
            if (known != null && known.getIdentity().getDescriptorURL().toString().equals(device.getIdentity().getDescriptorURL().toString())) {
                return;
            }
            this.devices.put(device.getIdentity().getUdn(), device);
        }
        for (DefaultRegistryListener listener : this.listeners) {
            listener.remoteDeviceAdded(this, device);
        }
    }
}
