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

/**
 * Message headers: each name with its values, names compared ignoring case.
 */
public class UpnpHeaders extends LinkedHashMap<String, List<String>> {
    /**
     * Adds a value under an existing name (in any case) or a new one; a null value is ignored.
     */
    public void add(String name, String value) {
        if (value == null) {
            return;
        }
        for (Map.Entry<String, List<String>> e : entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                e.getValue().add(value);
                return;
            }
        }
        List<String> values = new ArrayList<String>();
        values.add(value);
        put(name, values);
    }

    public String getFirstHeader(String name) {
        for (Map.Entry<String, List<String>> e : entrySet()) {
            if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                return e.getValue().get(0);
            }
        }
        return null;
    }
}
