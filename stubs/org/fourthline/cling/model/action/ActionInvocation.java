/*
 * Stand-in for the Cling 2 UPnP library (org.fourthline.cling), which no registry serves: a small
 * replacement written for this project from the app's calls, with only the members the app uses.
 * It does the real work on loopback: SSDP search, device and service descriptions, SOAP actions.
 */
package org.fourthline.cling.model.action;

import java.util.HashMap;
import java.util.Map;

import org.fourthline.cling.model.meta.Action;
import org.fourthline.cling.model.meta.Service;

/**
 * One call of an action: its input values and, once done, its output values.
 */
public class ActionInvocation<S extends Service> {
    private final Action action;
    private final Map<String, ActionArgumentValue> input = new HashMap<String, ActionArgumentValue>();
    private final Map<String, ActionArgumentValue> output = new HashMap<String, ActionArgumentValue>();

    public ActionInvocation(Action action) {
        this.action = action;
    }

    public Action getAction() {
        return action;
    }

    /**
     * Sets an input value; throws IllegalArgumentException if the action has no such input.
     */
    public synchronized void setInput(String name, Object value) {
        Action.Argument argument = action.getArgument(name, false);
        if (argument == null) {
            throw new IllegalArgumentException("Action " + action.getName() + " has no input argument " + name);
        }
        input.put(name, new ActionArgumentValue(argument, value));
    }

    public synchronized ActionArgumentValue getInput(String name) {
        return input.get(name);
    }

    public synchronized void setOutput(ActionArgumentValue value) {
        output.put(value.getArgument().getName(), value);
    }

    public synchronized ActionArgumentValue getOutput(String name) {
        return output.get(name);
    }
}
