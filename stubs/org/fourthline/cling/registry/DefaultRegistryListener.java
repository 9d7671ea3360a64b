/*
 * Stand-in for the Cling 2 UPnP library (org.fourthline.cling), which no registry serves: a small
 * replacement written for this project from the app's calls, with only the members the app uses.
 * It does the real work on loopback: SSDP search, device and service descriptions, SOAP actions.
 */
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.RemoteDevice;

/**
 * Hears of devices added to a Registry; does nothing unless overridden.
 */
public class DefaultRegistryListener {
    public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
    }
}
