/*
 * Stand-in for the Cling 2 UPnP library (org.fourthline.cling), which no registry serves: a small
 * replacement written for this project from the app's calls, with only the members the app uses.
 * It does the real work on loopback: SSDP search, device and service descriptions, SOAP actions.
 */
package org.fourthline.cling.transport;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.model.message.StreamRequestMessage;
import org.fourthline.cling.model.message.StreamResponseMessage;
import org.fourthline.cling.model.message.UpnpHeaders;
import org.fourthline.cling.model.message.discovery.OutgoingSearchRequest;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.protocol.ProtocolFactory;
import org.fourthline.cling.protocol.RetrieveRemoteDescriptors;
import org.fourthline.cling.transport.spi.StreamClient;

/**
 * Sends HTTP requests through the stream client and SSDP searches on loopback.
 */
public class Router {
    private static final Logger log = Logger.getLogger(Router.class.getName());
    protected final UpnpServiceConfiguration configuration;
    protected final ProtocolFactory protocolFactory;
    private final StreamClient streamClient;

    public Router(UpnpServiceConfiguration configuration, ProtocolFactory protocolFactory) {
        this.configuration = configuration;
        this.protocolFactory = protocolFactory;
        streamClient = configuration.createStreamClient();
    }

    public StreamResponseMessage send(StreamRequestMessage request) {
        return streamClient.sendRequest(request);
    }

    /**
     * Sends the M-SEARCH on loopback only (multicast interface 127.0.0.1, TTL 1) and reads the
     * replies on the same socket for MX + 1 seconds.
     */
    public void send(OutgoingSearchRequest search) {
        StringBuilder text = new StringBuilder("M-SEARCH * HTTP/1.1\r\n");
        for (Map.Entry<String, List<String>> header : search.getHeaders().entrySet()) {
            for (String value : header.getValue()) {
                text.append(header.getKey()).append(": ").append(value).append("\r\n");
            }
        }
        text.append("\r\n");
        InetAddress loopback;
        try {
            loopback = InetAddress.getByName("127.0.0.1");
        } catch (IOException e) {
            return;
        }
        try (MulticastSocket socket = new MulticastSocket(new InetSocketAddress(loopback, 0))) {
            socket.setNetworkInterface(NetworkInterface.getByInetAddress(loopback));
            socket.setTimeToLive(1);
            byte[] data = text.toString().getBytes("UTF-8");
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(OutgoingSearchRequest.GROUP),
                    OutgoingSearchRequest.PORT));
            long end = System.currentTimeMillis() + (long) (search.getMxSeconds() + 1) * 1000L;
            byte[] buffer = new byte[8192];
            long left;
            while ((left = end - System.currentTimeMillis()) > 0L) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.setSoTimeout((int) left);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    break;
                }
                received(new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
            }
        } catch (IOException e) {
            // A search that cannot be sent finds nothing.
        }
    }

    /**
     * Reads a search reply and, for a device not known at that LOCATION, retrieves its description.
     */
    protected void received(String datagram) {
        String[] lines = datagram.split("\r?\n");
        if (!lines[0].trim().matches("HTTP/1\\.[01] 200( .*)?")) {
            return;
        }
        UpnpHeaders headers = new UpnpHeaders();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                headers.add(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
            }
        }
        String location = headers.getFirstHeader("LOCATION");
        String usn = headers.getFirstHeader("USN");
        if (location == null || usn == null) {
            return;
        }
        UpnpService upnpService = protocolFactory.getUpnpService();
        UDN udn = UDN.valueOf(usn);
        RemoteDevice known = upnpService.getRegistry().getRemoteDevice(udn);
        if (known != null && known.getIdentity().getDescriptorURL().toString().equals(location)) {
            return;
        }
        try {
            RemoteDevice device = new RemoteDevice(new RemoteDeviceIdentity(udn, null, new URL(location), null, null));
            configuration.getSyncProtocolExecutorService().execute(new RetrieveRemoteDescriptors(upnpService, device));
        } catch (IOException e) {
            log.warning("Ignoring search reply with bad LOCATION: " + location);
        }
    }
}
