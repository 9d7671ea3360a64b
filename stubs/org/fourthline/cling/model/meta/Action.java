/*
 * Stand-in for the Cling 2 UPnP library (org.fourthline.cling), which no registry serves: a small
 * replacement written for this project from the app's calls, with only the members the app uses.
 * It does the real work on loopback: SSDP search, device and service descriptions, SOAP actions.
 */
package org.fourthline.cling.model.meta;

import java.util.List;

import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.model.types.UnsignedIntegerTwoBytes;

/**
 * An action of a service, with its input and output arguments.
 */
public class Action {
    private final String name;
    private final List<Argument> arguments;
    Service service;

    public Action(String name, List<Argument> arguments) {
        this.name = name;
        this.arguments = arguments;
    }

    public String getName() {
        return name;
    }

    public Service getService() {
        return service;
    }

    public List<Argument> getArguments() {
        return arguments;
    }

    public Argument getArgument(String name, boolean output) {
        for (Argument argument : arguments) {
            if (argument.getName().equals(name) && argument.isOutput() == output) {
                return argument;
            }
        }
        return null;
    }

    /**
     * An argument of an action: its name, direction and UPnP data type.
     */
    public static class Argument {
        private final String name;
        private final boolean output;
        private final String dataType;

        public Argument(String name, boolean output, String dataType) {
            this.name = name;
            this.output = output;
            this.dataType = dataType;
        }

        public String getName() {
            return name;
        }

        public boolean isOutput() {
            return output;
        }

        /**
         * Reads a value of the argument's data type from its SOAP text; blank numbers and booleans are null.
         */
        public Object valueOf(String text) {
            if (text == null) {
                return null;
            }
            String t = dataType == null ? "string" : dataType;
            String s = text.trim();
            if (t.equals("ui4")) {
                return s.length() == 0 ? null : new UnsignedIntegerFourBytes(Long.parseLong(s));
            }
            if (t.equals("ui2")) {
                return s.length() == 0 ? null : new UnsignedIntegerTwoBytes(Long.parseLong(s));
            }
            if (t.equals("ui1") || t.equals("i1") || t.equals("i2") || t.equals("i4") || t.equals("int")) {
                return s.length() == 0 ? null : Integer.valueOf(s);
            }
            if (t.equals("boolean")) {
                return s.length() == 0 ? null
                        : Boolean.valueOf(s.equals("1") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes"));
            }
            return text;
        }

        /**
         * Writes a value as SOAP text: booleans as 1 or 0, null as empty.
         */
        public String toText(Object value) {
            if (value == null) {
                return "";
            }
            if (value instanceof Boolean) {
                return (Boolean) value ? "1" : "0";
            }
            return value.toString();
        }
    }
}
