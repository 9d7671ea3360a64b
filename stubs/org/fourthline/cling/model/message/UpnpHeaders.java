/*
 * Stand-in for the Cling 2 UPnP library (org.fourthline.cling), which no registry serves: a small
 * replacement written for this project from the app's calls, with only the members the app uses.
 * It does the real work on loopback: SSDP search, device and service descriptions, SOAP actions.
 */
package org.fourthline.cling.model.message;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpnpHeaders
extends LinkedHashMap<String, List<String>> {
    public void add(String name, String value) {
        if (value == null) {
            return;
        }
        for (Map.Entry e : this.entrySet()) {
            if (!((String)e.getKey()).equalsIgnoreCase(name)) continue;
            ((List)e.getValue()).add(value);
            return;
        }
        ArrayList<String> values = new ArrayList<String>();
        values.add(value);
        this.put(name, values);
    }

    public String getFirstHeader(String name) {
        for (Map.Entry e : this.entrySet()) {
            if (!((String)e.getKey()).equalsIgnoreCase(name) || ((List)e.getValue()).isEmpty()) continue;
            return (String)((List)e.getValue()).get(0);
        }
        return null;
    }
}
