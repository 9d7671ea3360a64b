/*
 * Stand-in for the Cling 2 UPnP library (org.fourthline.cling), which no registry serves: a small
 * replacement written for this project from the app's calls, with only the members the app uses.
 * It does the real work on loopback: SSDP search, device and service descriptions, SOAP actions.
 */
package org.fourthline.cling.controlpoint;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.fourthline.cling.model.action.ActionArgumentValue;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.StreamRequestMessage;
import org.fourthline.cling.model.message.StreamResponseMessage;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Action;
import org.fourthline.cling.model.meta.Service;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Calls one UPnP action by SOAP and reports success (with the output values set) or failure.
 */
public abstract class ActionCallback implements Runnable {
    private static final Logger log = Logger.getLogger(ActionCallback.class.getName());
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    protected final ActionInvocation actionInvocation;
    /**
     * Only ControlPoint.execute sets this field in this stub, and run reads it with no null check.
     * Cling also has a constructor and a setter that take the control point.
     */
    ControlPoint controlPoint;

    protected ActionCallback(ActionInvocation actionInvocation) {
        this.actionInvocation = actionInvocation;
    }

    public abstract void success(ActionInvocation invocation);

    public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);

    /**
     * Posts the SOAP request for the invocation's inputs and reads the outputs from the reply.
     */
    @Override
    public void run() {
        Action action = actionInvocation.getAction();
        Service service = action.getService();
        String serviceType = service.getServiceType().toString();
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<s:Envelope xmlns:s=\"").append(SOAP_NS)
                .append("\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>")
                .append("<u:").append(action.getName()).append(" xmlns:u=\"").append(serviceType).append("\">");
        for (Action.Argument argument : action.getArguments()) {
            if (!argument.isOutput()) {
                ActionArgumentValue value = actionInvocation.getInput(argument.getName());
                body.append('<').append(argument.getName()).append('>')
                        .append(escape(value == null ? "" : value.toString()))
                        .append("</").append(argument.getName()).append('>');
            }
        }
        body.append("</u:").append(action.getName()).append("></s:Body></s:Envelope>");

        StreamRequestMessage request = new StreamRequestMessage("POST", service.getControlURL(), body.toString());
        request.getHeaders().add("Content-Type", "text/xml; charset=\"utf-8\"");
        request.getHeaders().add("SOAPACTION", "\"" + serviceType + "#" + action.getName() + "\"");
        StreamResponseMessage response = controlPoint.getUpnpService().getRouter().send(request);
        if (response == null) {
            failure(actionInvocation, null, "Connection error or no response received");
            return;
        }

        UpnpResponse operation = response.getOperation();
        Element content;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setExpandEntityReferences(false);
            Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(response.getBodyString())));
            Element soapBody = (Element) doc.getElementsByTagNameNS(SOAP_NS, "Body").item(0);
            content = soapBody == null ? null : firstChildElement(soapBody);
        } catch (Exception e) {
            log.log(Level.FINE, "Unreadable SOAP reply", e);
            content = null;
        }
        if (operation.getStatusCode() != HttpURLConnection.HTTP_OK || content == null
                || "Fault".equals(content.getLocalName())) {
            String error = "HTTP response was: " + operation;
            if (content != null && "Fault".equals(content.getLocalName())) {
                error = String.format("Error: %s (%s) (%s)",
                        text(content, "errorDescription"), text(content, "errorCode"), error);
            }
            failure(actionInvocation, operation, error);
            return;
        }

        for (Action.Argument argument : action.getArguments()) {
            if (argument.isOutput()) {
                Object value;
                try {
                    value = argument.valueOf(childText(content, argument.getName()));
                } catch (IllegalArgumentException e) {
                    failure(actionInvocation, operation,
                            "Invalid value of output argument " + argument.getName() + ": " + e.getMessage());
                    return;
                }
                actionInvocation.setOutput(new ActionArgumentValue(argument, value));
            }
        }
        success(actionInvocation);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Element firstChildElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    /**
     * The text of parent's first child element with this local name, or null.
     */
    private static String childText(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName())) {
                return n.getTextContent();
            }
        }
        return null;
    }

    /**
     * The text of the first descendant element with this local name in any namespace, or null.
     */
    private static String text(Element parent, String localName) {
        NodeList nodes = parent.getElementsByTagNameNS("*", localName);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }
}
