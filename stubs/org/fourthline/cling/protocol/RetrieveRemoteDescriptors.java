/*
 * Stand-in for the Cling 2 UPnP library (org.fourthline.cling), which no registry serves: a small
 * replacement written for this project from the app's calls, with only the members the app uses.
 * It does the real work on loopback: SSDP search, device and service descriptions, SOAP actions.
 */
package org.fourthline.cling.protocol;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.model.message.StreamRequestMessage;
import org.fourthline.cling.model.message.StreamResponseMessage;
import org.fourthline.cling.model.meta.Action;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.ModelDetails;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.model.types.UDN;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads a found device's description and its services' SCPDs, then adds the device to the registry.
 */
public class RetrieveRemoteDescriptors implements Runnable {
    private static final Logger log = Logger.getLogger(RetrieveRemoteDescriptors.class.getName());
    private static final Set<String> activeRetrievals = new CopyOnWriteArraySet<String>();
    private final UpnpService upnpService;
    protected final RemoteDevice rd;

    public RetrieveRemoteDescriptors(UpnpService upnpService, RemoteDevice rd) {
        this.upnpService = upnpService;
        this.rd = rd;
    }

    public UpnpService getUpnpService() {
        return upnpService;
    }

    /**
     * Describes the device and registers it, unless the same descriptor URL is being read already.
     */
    @Override
    public void run() {
        String url = rd.getIdentity().getDescriptorURL().toString();
        if (!activeRetrievals.add(url)) {
            return;
        }
        try {
            RemoteDevice described = describe();
            if (described != null) {
                upnpService.getRegistry().addDevice(described);
            }
        } finally {
            activeRetrievals.remove(url);
        }
    }

    /**
     * The device with its details and services, or null if its description cannot be read.
     */
    protected RemoteDevice describe() {
        URL descriptorURL = rd.getIdentity().getDescriptorURL();
        try {
            Element root = retrieve(descriptorURL);
            // Only the root device element is read here: embedded devices listed under its
            // deviceList, and its icons, are not described in this stub, unlike Cling, which
            // builds the whole device tree from the description.
            Element device = child(root, "device");
            String urlBase = text(root, "URLBase");
            URL base = urlBase == null || urlBase.length() == 0 ? descriptorURL : new URL(urlBase);
            List<Service> services = new ArrayList<Service>();
            for (Element service : children(child(device, "serviceList"), "service")) {
                services.add(describeService(service, base));
            }
            return new RemoteDevice(
                    new RemoteDeviceIdentity(UDN.valueOf(text(device, "UDN")), null, descriptorURL, null, null),
                    new DeviceDetails(text(device, "friendlyName"),
                            new ModelDetails(text(device, "modelName"), text(device, "modelNumber"))),
                    services);
        } catch (Exception e) {
            log.warning("Could not describe the device at " + descriptorURL + ": " + e);
            return null;
        }
    }

    /**
     * Reads a service's SCPD: its actions, each argument typed by its related state variable.
     */
    private Service describeService(Element service, URL base) throws Exception {
        Element scpd = retrieve(new URL(base, text(service, "SCPDURL")));
        List<Element> variables = children(child(scpd, "serviceStateTable"), "stateVariable");
        List<Action> actions = new ArrayList<Action>();
        for (Element action : children(child(scpd, "actionList"), "action")) {
            List<Action.Argument> arguments = new ArrayList<Action.Argument>();
            for (Element argument : children(child(action, "argumentList"), "argument")) {
                String related = text(argument, "relatedStateVariable");
                String dataType = null;
                for (Element variable : variables) {
                    if (text(variable, "name").equals(related)) {
                        dataType = text(variable, "dataType");
                    }
                }
                arguments.add(new Action.Argument(text(argument, "name"),
                        "out".equalsIgnoreCase(text(argument, "direction")), dataType));
            }
            actions.add(new Action(text(action, "name"), arguments));
        }
        return new Service(ServiceType.valueOf(text(service, "serviceType")),
                new URL(base, text(service, "controlURL")), actions);
    }

    /**
     * GETs an XML document and returns its root element.
     */
    private Element retrieve(URL url) throws Exception {
        StreamResponseMessage response = upnpService.getRouter().send(new StreamRequestMessage("GET", url, null));
        if (response == null) {
            throw new IOException("no response from " + url);
        }
        if (response.getOperation().getStatusCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(response.getOperation() + " from " + url);
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(response.getBodyString())))
                .getDocumentElement();
    }

    private static List<Element> children(Element parent, String localName) {
        List<Element> list = new ArrayList<Element>();
        if (parent == null) {
            return list;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName())) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static Element child(Element parent, String localName) {
        List<Element> list = children(parent, localName);
        return list.isEmpty() ? null : list.get(0);
    }

    private static String text(Element parent, String localName) {
        Element e = child(parent, localName);
        return e == null ? null : e.getTextContent().trim();
    }
}
