/*
 * Stand-in for the Cling 2 UPnP library (org.fourthline.cling), which no registry serves: a small
 * replacement written for this project from the app's calls, with only the members the app uses.
 * It does the real work on loopback: SSDP search, device and service descriptions, SOAP actions.
 */
package org.fourthline.cling.model.types;

public class UDN {
    private final String identifier;

    public UDN(String identifier) {
        this.identifier = identifier;
    }

    public static UDN valueOf(String udnOrUsn) {
        int end;
        String s = udnOrUsn.trim();
        if (s.regionMatches(true, 0, "uuid:", 0, 5)) {
            s = s.substring(5);
        }
        return new UDN((end = s.indexOf("::")) < 0 ? s : s.substring(0, end));
    }

    public String getIdentifierString() {
        return this.identifier;
    }

    public boolean equals(Object o) {
        return o instanceof UDN && ((UDN)o).identifier.equals(this.identifier);
    }

    public int hashCode() {
        return this.identifier.hashCode();
    }

    public String toString() {
        return "uuid:" + this.identifier;
    }
}
