/*
 * Stand-in for the Cling 2 UPnP library (org.fourthline.cling), which no registry serves: a small
 * replacement written for this project from the app's calls, with only the members the app uses.
 * It does the real work on loopback: SSDP search, device and service descriptions, SOAP actions.
 */
package org.fourthline.cling.model.action;

import org.fourthline.cling.model.meta.Action;

/**
 * A value of one action argument.
 */
public class ActionArgumentValue {
    private final Action.Argument argument;
    private final Object value;

    public ActionArgumentValue(Action.Argument argument, Object value) {
        this.argument = argument;
        this.value = value;
    }

    public Action.Argument getArgument() {
        return argument;
    }

    public Object getValue() {
        return value;
    }

    /**
     * The value as the argument writes it in a SOAP message.
     */
    @Override
    public String toString() {
        return argument.toText(value);
    }
}
