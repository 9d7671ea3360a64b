/*
 * Stand-in for the Cling 2 UPnP library (org.fourthline.cling), which no registry serves: a small
 * replacement written for this project from the app's calls, with only the members the app uses.
 * It does the real work on loopback: SSDP search, device and service descriptions, SOAP actions.
 */
package org.fourthline.cling.model.types;

/**
 * A unique device name, uuid:identifier.
 */
public class UDN {
    private final String identifier;

    public UDN(String identifier) {
        this.identifier = identifier;
    }

    /**
     * Reads the identifier from a UDN or a USN: drops a leading "uuid:" and anything from "::" on.
     */
    public static UDN valueOf(String udnOrUsn) {
        String s = udnOrUsn.trim();
        if (s.regionMatches(true, 0, "uuid:", 0, 5)) {
            s = s.substring(5);
        }
        int end = s.indexOf("::");
        return new UDN(end < 0 ? s : s.substring(0, end));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UDN && ((UDN) o).identifier.equals(identifier);
    }

    @Override
    public int hashCode() {
        return identifier.hashCode();
    }

    @Override
    public String toString() {
        return "uuid:" + identifier;
    }
}
