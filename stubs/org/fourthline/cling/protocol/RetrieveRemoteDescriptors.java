/*
 * Stand-in for the Cling 2 UPnP library (org.fourthline.cling), which no registry serves: a small
 * replacement written for this project from the app's calls, with only the members the app uses.
 * It does the real work on loopback: SSDP search, device and service descriptions, SOAP actions.
 */
package org.fourthline.cling.protocol;

import java.io.IOException;
import java.io.StringReader;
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

public class RetrieveRemoteDescriptors
implements Runnable {
    private static final Logger log = Logger.getLogger(RetrieveRemoteDescriptors.class.getName());
    private static final Set<String> activeRetrievals = new CopyOnWriteArraySet<String>();
    private final UpnpService upnpService;
    protected final RemoteDevice rd;

    public RetrieveRemoteDescriptors(UpnpService upnpService, RemoteDevice rd) {
        this.upnpService = upnpService;
        this.rd = rd;
    }

    public UpnpService getUpnpService() {
        return this.upnpService;
    }

    @Override
    public void run() {
        String url = this.rd.getIdentity().getDescriptorURL().toString();
        if (!activeRetrievals.add(url)) {
            return;
        }
        try {
            RemoteDevice described = this.describe();
            if (described != null) {
                this.upnpService.getRegistry().addDevice(described);
            }
        }
        finally {
            activeRetrievals.remove(url);
        }
    }

    protected RemoteDevice describe() {
        URL descriptorURL = this.rd.getIdentity().getDescriptorURL();
        try {
            Element root = this.retrieve(descriptorURL);
            Element device = RetrieveRemoteDescriptors.child(root, "device");
            String urlBase = RetrieveRemoteDescriptors.text(root, "URLBase");
            URL base = urlBase == null || urlBase.length() == 0 ? descriptorURL : new URL(urlBase);
            ArrayList<Service> services = new ArrayList<Service>();
            Element serviceList = RetrieveRemoteDescriptors.child(device, "serviceList");
            for (Element service : RetrieveRemoteDescriptors.children(serviceList, "service")) {
                services.add(this.describeService(service, base));
            }
            return new RemoteDevice(new RemoteDeviceIdentity(UDN.valueOf(RetrieveRemoteDescriptors.text(device, "UDN")), null, descriptorURL, null, null), new DeviceDetails(RetrieveRemoteDescriptors.text(device, "friendlyName"), new ModelDetails(RetrieveRemoteDescriptors.text(device, "modelName"), RetrieveRemoteDescriptors.text(device, "modelNumber"))), services);
        }
        catch (Exception e) {
            log.warning("Could not describe the device at " + descriptorURL + ": " + e);
            return null;
        }
    }

    private Service describeService(Element service, URL base) throws Exception {
        Element scpd = this.retrieve(new URL(base, RetrieveRemoteDescriptors.text(service, "SCPDURL")));
        List<Element> variables = RetrieveRemoteDescriptors.children(RetrieveRemoteDescriptors.child(scpd, "serviceStateTable"), "stateVariable");
        ArrayList<Action> actions = new ArrayList<Action>();
        for (Element action : RetrieveRemoteDescriptors.children(RetrieveRemoteDescriptors.child(scpd, "actionList"), "action")) {
            ArrayList<Action.Argument> arguments = new ArrayList<Action.Argument>();
            for (Element argument : RetrieveRemoteDescriptors.children(RetrieveRemoteDescriptors.child(action, "argumentList"), "argument")) {
                String related = RetrieveRemoteDescriptors.text(argument, "relatedStateVariable");
                String dataType = null;
                for (Element variable : variables) {
                    if (!RetrieveRemoteDescriptors.text(variable, "name").equals(related)) continue;
                    dataType = RetrieveRemoteDescriptors.text(variable, "dataType");
                }
                arguments.add(new Action.Argument(RetrieveRemoteDescriptors.text(argument, "name"), "out".equalsIgnoreCase(RetrieveRemoteDescriptors.text(argument, "direction")), dataType));
            }
            actions.add(new Action(RetrieveRemoteDescriptors.text(action, "name"), arguments));
        }
        return new Service(ServiceType.valueOf(RetrieveRemoteDescriptors.text(service, "serviceType")), new URL(base, RetrieveRemoteDescriptors.text(service, "controlURL")), actions);
    }

    private Element retrieve(URL url) throws Exception {
        StreamResponseMessage response = this.upnpService.getRouter().send(new StreamRequestMessage("GET", url, null));
        if (response == null) {
            throw new IOException("no response from " + url);
        }
        if (response.getOperation().getStatusCode() != 200) {
            throw new IOException(response.getOperation() + " from " + url);
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(response.getBodyString()))).getDocumentElement();
    }

    private static List<Element> children(Element parent, String localName) {
        ArrayList<Element> list = new ArrayList<Element>();
        if (parent == null) {
            return list;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element) || !localName.equals(n.getLocalName())) continue;
            list.add((Element)n);
        }
        return list;
    }

    private static Element child(Element parent, String localName) {
        List<Element> list = RetrieveRemoteDescriptors.children(parent, localName);
        return list.isEmpty() ? null : list.get(0);
    }

    private static String text(Element parent, String localName) {
        Element e = RetrieveRemoteDescriptors.child(parent, localName);
        return e == null ? null : e.getTextContent().trim();
    }
}
