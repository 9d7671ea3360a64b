/*
 * Stand-in for the Cling 2 UPnP library (org.fourthline.cling), which no registry serves: a small
 * replacement written for this project from the app's calls, with only the members the app uses.
 * It does the real work on loopback: SSDP search, device and service descriptions, SOAP actions.
 */
package org.fourthline.cling.model.meta;

/**
 * A device's model name and number.
 */
public class ModelDetails {
    private final String modelName;
    private final String modelNumber;

    public ModelDetails(String modelName, String modelNumber) {
        this.modelName = modelName;
        this.modelNumber = modelNumber;
    }

    public String getModelName() {
        return modelName;
    }

    public String getModelNumber() {
        return modelNumber;
    }
}
