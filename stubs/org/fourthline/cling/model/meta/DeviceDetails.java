/*
 * Stand-in for the Cling 2 UPnP library (org.fourthline.cling), which no registry serves: a small
 * replacement written for this project from the app's calls, with only the members the app uses.
 * It does the real work on loopback: SSDP search, device and service descriptions, SOAP actions.
 */
package org.fourthline.cling.model.meta;

/**
 * A device's friendly name and model.
 */
public class DeviceDetails {
    private final String friendlyName;
    private final ModelDetails modelDetails;

    public DeviceDetails(String friendlyName, ModelDetails modelDetails) {
        this.friendlyName = friendlyName;
        this.modelDetails = modelDetails;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public ModelDetails getModelDetails() {
        return modelDetails;
    }
}
