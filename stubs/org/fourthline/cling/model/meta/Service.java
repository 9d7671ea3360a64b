/*
 * Stand-in for the Cling 2 UPnP library (org.fourthline.cling), which no registry serves: a small
 * replacement written for this project from the app's calls, with only the members the app uses.
 * It does the real work on loopback: SSDP search, device and service descriptions, SOAP actions.
 */
package org.fourthline.cling.model.meta;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.fourthline.cling.model.types.ServiceType;

/**
 * A service of a device: its type, control URL and actions by name.
 */
public class Service {
    private final ServiceType serviceType;
    private final URL controlURL;
    private final Map<String, Action> actions = new LinkedHashMap<String, Action>();

    public Service(ServiceType serviceType, URL controlURL, List<Action> actions) {
        this.serviceType = serviceType;
        this.controlURL = controlURL;
        for (Action action : actions) {
            action.service = this;
            this.actions.put(action.getName(), action);
        }
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

    public URL getControlURL() {
        return controlURL;
    }

    public Action getAction(String name) {
        return actions.get(name);
    }
}
