/*
 * Stand-in for the Cling 2 UPnP library (org.fourthline.cling), which no registry serves: a small
 * replacement written for this project from the app's calls, with only the members the app uses.
 * It does the real work on loopback: SSDP search, device and service descriptions, SOAP actions.
 */
package org.fourthline.cling.model.message.header;

import org.fourthline.cling.model.types.ServiceType;

/**
 * A search target naming a service type.
 */
public class ServiceTypeHeader extends UpnpHeader {
    private final ServiceType value;

    public ServiceTypeHeader(ServiceType value) {
        this.value = value;
    }

    @Override
    public String getString() {
        return value.toString();
    }
}
