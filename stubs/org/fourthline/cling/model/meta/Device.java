/*
 * Stand-in for the Cling 2 UPnP library (org.fourthline.cling), which no registry serves: a small
 * replacement written for this project from the app's calls, with only the members the app uses.
 * It does the real work on loopback: SSDP search, device and service descriptions, SOAP actions.
 */
package org.fourthline.cling.model.meta;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.model.types.ServiceType;

/**
 * A UPnP device: its details and services.
 */
public class Device {
    private final DeviceDetails details;
    private final List<Service> services = new ArrayList<Service>();

    protected Device(DeviceDetails details, List<Service> services) {
        this.details = details;
        if (services != null) {
            this.services.addAll(services);
        }
    }

    public DeviceDetails getDetails() {
        return details;
    }

    public Service findService(ServiceType serviceType) {
        for (Service service : services) {
            if (service.getServiceType().equals(serviceType)) {
                return service;
            }
        }
        return null;
    }
}
