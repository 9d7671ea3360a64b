/*
 * The stand-in media server for tests and runs: it serves a music folder on 127.0.0.1 as the
 * app's media server would (SSDP, descriptions, ContentDirectory, PlaylistManager and
 * PlaybackManager over SOAP, media and art, the locator service and a crash-report receiver).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The stand-in media server: HTTP on 127.0.0.1:port (device and service descriptions, SOAP
 * control, media with ranges, album art, the Locate3 locator, crash reports by PUT) and SSDP
 * answers to M-SEARCH from loopback. Run it with main, or from tests with start and stop.
 */
public final class MediaServer {
    /** The id of the server's own output zone. */
    public static final int ZONE_ID = 1;
    static final String JC_NS = "urn:welronor.com:metadata-1-0";
    static final String SSDP_GROUP = "239.255.255.250";
    static final int SSDP_PORT = 1900;
    static final String CDS = "urn:schemas-upnp-org:service:ContentDirectory:1";
    static final String PLM = "urn:welronor.com:service:PlaylistManager:1";
    static final String PBM = "urn:welronor.com:service:PlaybackManager:1";
    static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaServer:1";
    /** Service name -> its actions; each action is its name, then "in|out ArgName type" entries. */
    private static final Map<String, String[][]> SERVICES = new LinkedHashMap<>();

    static {
        // The ContentDirectory table has no GetSearchCapabilities or GetSortCapabilities, though
        // ContentDirectory:1 requires both. Calls to them get fault 401 Invalid Action from soap.
        SERVICES.put("ContentDirectory", new String[][]{{"Browse", "in ObjectID string", "in BrowseFlag string", "in Filter string", "in StartingIndex ui4", "in RequestedCount ui4", "in SortCriteria string", "out Result string", "out NumberReturned ui4", "out TotalMatches ui4", "out UpdateID ui4"}, {"Search", "in ContainerID string", "in SearchCriteria string", "in Filter string", "in StartingIndex ui4", "in RequestedCount ui4", "in SortCriteria string", "out Result string", "out NumberReturned ui4", "out TotalMatches ui4", "out UpdateID ui4"}, {"GetSystemUpdateID", "out Id ui4"}});
        SERVICES.put("PlaylistManager", new String[][]{{"Create", "in Name string", "in ItemList string", "out PlaylistID string"}, {"AddItems", "in PlaylistID string", "in ItemList string", "out ItemCount ui4"}, {"Update", "in PlaylistID string", "in ItemList string"}, {"Rename", "in PlaylistID string", "in Name string"}, {"Clear", "in PlaylistID string"}, {"Delete", "in PlaylistID string"}, {"MoveItem", "in PlaylistID string", "in OldIndex ui4", "in NewIndex ui4"}, {"DeleteItemAt", "in PlaylistID string", "in Index ui4"}});
        SERVICES.put("PlaybackManager", new String[][]{{"GetDeviceList", "out DeviceList string"}, {"GetDeviceInfo", "in DeviceList string", "out DeviceInfo string"}, {"GetDeviceStatus", "in DeviceID ui4", "out DeviceStatus string"}, {"Play", "in DeviceID ui4"}, {"Pause", "in DeviceID ui4"}, {"Stop", "in DeviceID ui4"}, {"JumpTo", "in DeviceID ui4", "in PlaylistID string", "in Ordinal ui4"}, {"SetVolume", "in DeviceID ui4", "in Volume ui2"}, {"SetShuffleMode", "in DeviceID ui4", "in ShuffleMode boolean"}, {"SetRepeatMode", "in DeviceID ui4", "in RepeatMode ui2"}});
    }
    private final int port;
    private final String udn;
    private final String base;
    private final String computerName;
    private final Library lib;
    private final Zones zones;
    private HttpServer http;
    private ExecutorService pool;
    private final List<DatagramSocket> ssdpSockets = new ArrayList<>();
    private DatagramSocket replySocket;
    private volatile String licenseMode = "free";
    private volatile String pairingToken;
    private volatile String loginMessage;
    private volatile String lastReport;
    private volatile int reportCount;

    private MediaServer(File folder, int port) throws IOException {
        this.port = port;
        base = "http://127.0.0.1:" + port;
        udn = "uuid:" + UUID.nameUUIDFromBytes(("standin:" + folder.getCanonicalPath() + ":" + port).getBytes(StandardCharsets.UTF_8));
        String host = System.getenv("HOSTNAME");
        computerName = host == null || host.isEmpty() ? "localhost" : host;
        lib = new Library(folder);
        zones = new Zones(lib, udn);
    }

    /** Scans the music folder and starts serving it on 127.0.0.1:port, with SSDP where loopback allows. */
    public static MediaServer start(File folder, int port) throws IOException {
        MediaServer s = new MediaServer(folder, port);
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.pool = Executors.newCachedThreadPool();
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::handle);
        s.http.start();
        s.startSsdp();
        return s;
    }

    /** Closes the SSDP sockets and stops the HTTP server. */
    public void stop() {
        for (DatagramSocket d : ssdpSockets) {
            d.close();
        }
        ssdpSockets.clear();
        if (replySocket != null) {
            replySocket.close();
        }
        if (http != null) {
            http.stop(0);
        }
        if (pool != null) {
            pool.shutdownNow();
        }
    }

    /** Sets the jc:licenseMode the device description reports ("free" at start). */
    public void setLicenseMode(String mode) {
        licenseMode = mode;
    }

    /** Makes the music source browse as a single login-required container with this message; null to clear. */
    public void setLoginMessage(String message) {
        loginMessage = message;
    }

    /** Sets the jc:pairingToken the description reports and the locator answers to; null for none. */
    public void setPairingToken(String token) {
        pairingToken = token;
    }

    /** The pairing token in use, or null when unpaired. */
    public String getPairingToken() {
        return pairingToken;
    }

    /** A pairing token derived from the UDN, stable across runs on the same folder and port. */
    public String defaultPairingToken() {
        return UUID.nameUUIDFromBytes(("pairing:" + udn).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** The device UDN ("uuid:..."). */
    public String getUdn() {
        return udn;
    }

    public int getPort() {
        return port;
    }

    /** The URL of the root device description. */
    public String getDescriptorUrl() {
        return base + "/rootdevice.xml";
    }

    /** The body of the last crash report received, or null. */
    public String getLastReport() {
        return lastReport;
    }

    /** How many crash reports have been received. */
    public int getReportCount() {
        return reportCount;
    }

    /** The GetDeviceStatus CSV of a zone, as a phone would read it (see Zones.status). */
    public String getDeviceStatus(int id) throws Exception {
        synchronized (lib) {
            return zones.status(zones.get(id));
        }
    }

    /** Usage: MediaServer &lt;music folder&gt; &lt;port&gt; [--paired]; serves until killed. */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: MediaServer <music folder> <port> [--paired]");
            System.exit(2);
        }
        MediaServer s = start(new File(args[0]), Integer.parseInt(args[1]));
        if (args.length > 2 && args[2].equals("--paired")) {
            s.setPairingToken(s.defaultPairingToken());
        }
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("stand-in media server " + s.udn + " at " + s.getDescriptorUrl() + " serving " + args[0] + " (" + s.lib.artists.children.size() + " artists, " + s.lib.albums.children.size() + " albums, " + s.lib.tracks.children.size() + " tracks)" + (s.pairingToken != null ? ", pairing token " + s.pairingToken : ""));
        System.out.println("locator: " + s.base + "/Services/AndroidServices.svc/restSecure/Locate3/  crash reports: " + s.base + "/acra-reports/");
        new CountDownLatch(1).await();
    }

    /** Listens for M-SEARCH on the SSDP group (joined on loopback) and on 127.0.0.1:1900; each part is optional. */
    private void startSsdp() {
        InetAddress lo;
        try {
            InetAddress group = InetAddress.getByName(SSDP_GROUP);
            lo = InetAddress.getByName("127.0.0.1");
            MulticastSocket m = new MulticastSocket(null);
            m.setReuseAddress(true);
            m.bind(new InetSocketAddress(group, SSDP_PORT));
            m.joinGroup(new InetSocketAddress(group, SSDP_PORT), NetworkInterface.getByInetAddress(lo));
            ssdpSockets.add(m);
        } catch (IOException e) {
            System.err.println("stand-in: SSDP multicast on loopback unavailable: " + e);
            return;
        }
        try {
            DatagramSocket u = new DatagramSocket(null);
            u.setReuseAddress(true);
            u.bind(new InetSocketAddress(lo, SSDP_PORT));
            ssdpSockets.add(u);
        } catch (IOException e) {
            System.err.println("stand-in: SSDP unicast on 127.0.0.1:1900 unavailable: " + e);
        }
        try {
            replySocket = new DatagramSocket(new InetSocketAddress(lo, 0));
        } catch (IOException e) {
            System.err.println("stand-in: SSDP replies unavailable: " + e);
            return;
        }
        for (DatagramSocket sock : new ArrayList<>(ssdpSockets)) {
            Thread t = new Thread(() -> ssdpLoop(sock), "standin-ssdp");
            t.setDaemon(true);
            t.start();
        }
    }

    /** Answers each loopback M-SEARCH whose ST matches (or is ssdp:all) with one reply per matching target. */
    private void ssdpLoop(DatagramSocket sock) {
        // Only M-SEARCH is answered, and at once, without the random delay up to MX that SSDP asks
        // of a device. No ssdp:alive or ssdp:byebye NOTIFY is ever sent, so a control point finds
        // this server only by searching.
        byte[] buf = new byte[2048];
        while (!sock.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                sock.receive(p);
                if (!p.getAddress().isLoopbackAddress()) {
                    continue;
                }
                String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                String[] lines = msg.split("\r?\n");
                if (!lines[0].toUpperCase(Locale.ROOT).startsWith("M-SEARCH")) {
                    continue;
                }
                String st = null;
                for (String l : lines) {
                    int c = l.indexOf(':');
                    if (c > 0 && l.substring(0, c).trim().equalsIgnoreCase("ST")) {
                        st = l.substring(c + 1).trim();
                    }
                }
                if (st == null) {
                    continue;
                }
                List<String> targets = Arrays.asList("upnp:rootdevice", udn, DEVICE_TYPE, CDS, PLM, PBM);
                for (String target : targets) {
                    if (st.equals("ssdp:all") || st.equalsIgnoreCase(target)) {
                        String usn = target.equals(udn) ? udn : udn + "::" + target;
                        String reply = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + getDescriptorUrl() + "\r\nSERVER: Linux/1.0 UPnP/1.0 StandIn/1.0\r\nST: " + target + "\r\nUSN: " + usn + "\r\n\r\n";
                        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
                        replySocket.send(new DatagramPacket(out, out.length, p.getAddress(), p.getPort()));
                    }
                }
            } catch (IOException e) {
                if (sock.isClosed()) {
                    return;
                }
            }
        }
    }

    /** Routes a request by method and path; any failure becomes a 500 with the exception text. */
    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String path = ex.getRequestURI().getPath();
            if (method.equals("PUT")) {
                report(ex);
            } else if (method.equals("POST") && path.contains("Locate3")) {
                locate(ex);
            } else if (method.equals("POST") && path.endsWith("/control") && SERVICES.containsKey(path.substring(1, path.length() - "/control".length()))) {
                soap(ex, path.substring(1, path.length() - "/control".length()));
            } else if (path.equals("/rootdevice.xml")) {
                send(ex, 200, "text/xml; charset=\"utf-8\"", deviceXml());
            } else if (path.endsWith(".xml") && SERVICES.containsKey(path.substring(1, path.length() - ".xml".length()))) {
                send(ex, 200, "text/xml; charset=\"utf-8\"", scpd(SERVICES.get(path.substring(1, path.length() - ".xml".length()))));
            } else if (path.startsWith("/media/")) {
                media(ex, path.substring("/media/".length()));
            } else if (path.startsWith("/art/")) {
                art(ex, path.substring("/art/".length()));
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            try {
                send(ex, 500, "text/plain", String.valueOf(e));
            } catch (IOException ignored) {
                // the response was already started or the client is gone
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    private static String body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            b.write(buf, 0, n);
        }
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Parses XML with doctypes refused and entities left unexpanded. */
    private static Document parse(String xml, boolean namespaces) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(namespaces);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        f.setExpandEntityReferences(false);
        return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /** The root device description, with the jc: fields the app reads (license mode, pairing token...). */
    private String deviceXml() {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\" xmlns:jc=\"" + JC_NS + "\"><specVersion><major>1</major><minor>0</minor></specVersion><device><deviceType>" + DEVICE_TYPE + "</deviceType><friendlyName>" + Library.esc("Stand-in Media Server") + "</friendlyName><manufacturer>Stand-in</manufacturer><modelDescription>Stand-in media server for tests</modelDescription><modelName>Jamcast Media Server</modelName><modelNumber>2.0.0.0</modelNumber><UDN>" + udn + "</UDN><jc:securityMode>disabled</jc:securityMode><jc:currentAuthorization>authorized</jc:currentAuthorization><jc:licenseMode>" + Library.esc(licenseMode) + "</jc:licenseMode><jc:OSVer>" + Library.esc(System.getProperty("os.name") + " " + System.getProperty("os.version")) + "</jc:OSVer><jc:computerName>" + Library.esc(computerName) + "</jc:computerName>");
        String token = pairingToken;
        if (token != null) {
            b.append("<jc:pairingToken>").append(Library.esc(token)).append("</jc:pairingToken>");
        }
        b.append("<serviceList>");
        for (String name : SERVICES.keySet()) {
            String type = name.equals("ContentDirectory") ? CDS : name.equals("PlaylistManager") ? PLM : PBM;
            String idNs = name.equals("ContentDirectory") ? "urn:upnp-org:serviceId:" : "urn:welronor.com:serviceId:";
            // Each service advertises an eventSubURL, but handle routes nothing to it. A GENA
            // SUBSCRIBE there falls through to the 404, where a UPnP device would accept the
            // subscription.
            b.append("<service><serviceType>").append(type).append("</serviceType><serviceId>").append(idNs).append(name).append("</serviceId><SCPDURL>/").append(name).append(".xml</SCPDURL><controlURL>/").append(name).append("/control</controlURL><eventSubURL>/").append(name).append("/event</eventSubURL></service>");
        }
        return b.append("</serviceList></device></root>").toString();
    }

    /** A service description (SCPD) built from the action table, one A_ARG_TYPE_ variable per argument name. */
    private static String scpd(String[][] actions) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion><actionList>");
        Map<String, String> vars = new LinkedHashMap<>();
        for (String[] a : actions) {
            b.append("<action><name>").append(a[0]).append("</name><argumentList>");
            for (int i = 1; i < a.length; i++) {
                String[] arg = a[i].split(" ");
                vars.put("A_ARG_TYPE_" + arg[1], arg[2]);
                b.append("<argument><name>").append(arg[1]).append("</name><direction>").append(arg[0]).append("</direction><relatedStateVariable>A_ARG_TYPE_").append(arg[1]).append("</relatedStateVariable></argument>");
            }
            b.append("</argumentList></action>");
        }
        b.append("</actionList><serviceStateTable>");
        for (Map.Entry<String, String> entry : vars.entrySet()) {
            b.append("<stateVariable sendEvents=\"no\"><name>").append(entry.getKey()).append("</name><dataType>").append(entry.getValue()).append("</dataType></stateVariable>");
        }
        return b.append("</serviceStateTable></scpd>").toString();
    }

    /**
     * A SOAP control request: checks the action and its in-arguments against the table, runs it
     * under the library lock (PlaybackManager calls first add a zone for the caller's USN header)
     * and answers its out-arguments, or a UPnPError fault.
     */
    private void soap(HttpExchange ex, String service) throws IOException {
        try {
            Document doc;
            try {
                doc = parse(body(ex), true);
            } catch (Exception e) {
                throw new UpnpError(402, "Invalid Args");
            }
            Node bodyEl = doc.getDocumentElement().getFirstChild();
            while (bodyEl != null && !(bodyEl instanceof Element && "Body".equals(bodyEl.getLocalName()))) {
                bodyEl = bodyEl.getNextSibling();
            }
            Element action = null;
            for (Node c = bodyEl == null ? null : bodyEl.getFirstChild(); c != null; c = c.getNextSibling()) {
                if (c instanceof Element) {
                    action = (Element) c;
                    break;
                }
            }
            if (action == null) {
                throw new UpnpError(401, "Invalid Action");
            }
            String actionName = action.getLocalName();
            String[] spec = null;
            for (String[] a : SERVICES.get(service)) {
                if (a[0].equals(actionName)) {
                    spec = a;
                }
            }
            if (spec == null) {
                throw new UpnpError(401, "Invalid Action");
            }
            Map<String, String> in = new LinkedHashMap<>();
            for (Node c = action.getFirstChild(); c != null; c = c.getNextSibling()) {
                if (c instanceof Element) {
                    in.put(c.getLocalName(), c.getTextContent());
                }
            }
            for (int i = 1; i < spec.length; i++) {
                String[] arg = spec[i].split(" ");
                if (arg[0].equals("in") && !in.containsKey(arg[1])) {
                    throw new UpnpError(402, "Invalid Args: missing " + arg[1]);
                }
            }
            Map<String, String> out;
            synchronized (lib) {
                if (service.equals("PlaybackManager")) {
                    zones.phone(ex.getRequestHeaders().getFirst("USN"));
                }
                out = invoke(actionName, in);
            }
            String typeUrn = service.equals("ContentDirectory") ? CDS : service.equals("PlaylistManager") ? PLM : PBM;
            StringBuilder b = new StringBuilder("<u:").append(actionName).append("Response xmlns:u=\"").append(typeUrn).append("\">");
            for (int i = 1; i < spec.length; i++) {
                String[] arg = spec[i].split(" ");
                if (arg[0].equals("out")) {
                    b.append('<').append(arg[1]).append('>').append(Library.esc(out.get(arg[1]))).append("</").append(arg[1]).append('>');
                }
            }
            b.append("</u:").append(actionName).append("Response>");
            ex.getResponseHeaders().set("EXT", "");
            send(ex, 200, "text/xml; charset=\"utf-8\"", envelope(b.toString()));
        } catch (UpnpError e) {
            send(ex, 500, "text/xml; charset=\"utf-8\"", envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + e.code + "</errorCode><errorDescription>" + Library.esc(e.getMessage()) + "</errorDescription></UPnPError></detail></s:Fault>"));
        }
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body + "</s:Body></s:Envelope>";
    }

    /** A non-negative integer argument, else error 402. */
    private static long num(Map<String, String> in, String name) throws UpnpError {
        try {
            long v = Long.parseLong(in.get(name).trim());
            if (v < 0) {
                throw new NumberFormatException();
            }
            return v;
        } catch (NumberFormatException e) {
            throw new UpnpError(402, "Invalid Args: " + name);
        }
    }

    private Library.Node object(String id) throws UpnpError {
        Library.Node n = lib.get(id);
        if (n == null) {
            throw new UpnpError(701, "No such object: " + id);
        }
        return n;
    }

    private Library.Node editable(String id) throws UpnpError {
        Library.Node n = object(id);
        if (!n.editable) {
            throw new UpnpError(501, "Not a playlist: " + id);
        }
        return n;
    }

    /** The objects of a space-separated id list: expanded to their tracks, or else without duplicates. */
    private List<Library.Node> items(String itemList, boolean expand) throws UpnpError {
        List<Library.Node> out = new ArrayList<>();
        for (String id : itemList.trim().split("\\s+")) {
            if (id.isEmpty()) {
                continue;
            }
            Library.Node n = object(id);
            if (expand) {
                out.addAll(lib.expand(n));
            } else if (!out.contains(n)) {
                out.add(n);
            }
        }
        return out;
    }

    /** A Browse/Search result page: StartingIndex and RequestedCount (0 = all) applied to the nodes. */
    private Map<String, String> page(List<Library.Node> all, Map<String, String> in, String parentId) throws UpnpError {
        int start = (int) Math.min(num(in, "StartingIndex"), all.size());
        long count = num(in, "RequestedCount");
        int end = count == 0 ? all.size() : (int) Math.min(all.size(), start + count);
        List<Library.Node> page = all.subList(start, end);
        Map<String, String> out = new LinkedHashMap<>();
        out.put("Result", lib.didl(page, parentId, base));
        out.put("NumberReturned", String.valueOf(page.size()));
        out.put("TotalMatches", String.valueOf(all.size()));
        out.put("UpdateID", String.valueOf(lib.updateId));
        return out;
    }

    /** Runs one action on the library and zones; playlist edits fall through to mark the playlist changed. */
    private Map<String, String> invoke(String action, Map<String, String> in) throws UpnpError {
        Library.Node n;
        Map<String, String> out = new LinkedHashMap<>();
        switch (action) {
            case "Browse":
                n = object(in.get("ObjectID"));
                if (in.get("BrowseFlag").equals("BrowseMetadata")) {
                    return page(Arrays.asList(n), in, null);
                }
                if (!in.get("BrowseFlag").equals("BrowseDirectChildren")) {
                    throw new UpnpError(402, "Invalid Args: BrowseFlag");
                }
                if (n.isTrack()) {
                    throw new UpnpError(710, "No such container");
                }
                if (n == lib.music && loginMessage != null) {
                    Library.Node login = Library.container("music-login", n.id, "Sign in", Library.CONTAINER);
                    login.loginMessage = loginMessage;
                    return page(Arrays.asList(login), in, n.id);
                }
                if (n == lib.history) {
                    for (Zones.Device z : zones.devices) {
                        zones.tick(z);
                    }
                }
                return page(new ArrayList<>(n.children), in, n.id);
            case "Search":
                // ContainerID names a source by provider id or object id
                n = null;
                for (Library.Node s : lib.root.children) {
                    if (s.provider.equalsIgnoreCase(in.get("ContainerID").trim()) || s.id.equals(in.get("ContainerID").trim())) {
                        n = s;
                    }
                }
                if (n == null) {
                    throw new UpnpError(710, "No such container");
                }
                return page(lib.search(n, in.get("SearchCriteria")), in, null);
            case "GetSystemUpdateID":
                out.put("Id", String.valueOf(lib.updateId));
                return out;
            case "Create": {
                List<Library.Node> items = items(in.get("ItemList"), true);
                String name = in.get("Name").trim();
                n = lib.createPlaylist(name.isEmpty() ? "Untitled" : name);
                n.children.addAll(items);
                out.put("PlaylistID", n.id);
                return out;
            }
            case "AddItems":
                // bookmarks hold the objects themselves, once each; playlists get their tracks
                n = editable(in.get("PlaylistID"));
                for (Library.Node item : items(in.get("ItemList"), n != lib.bookmarks)) {
                    if (n != lib.bookmarks || !n.children.contains(item)) {
                        n.children.add(item);
                    }
                }
                lib.changed(n);
                out.put("ItemCount", String.valueOf(n.children.size()));
                return out;
            case "Update": {
                n = editable(in.get("PlaylistID"));
                List<Library.Node> items = items(in.get("ItemList"), n != lib.bookmarks);
                n.children.clear();
                n.children.addAll(items);
                break;
            }
            case "Rename":
                n = editable(in.get("PlaylistID"));
                if (!n.userPersisted) {
                    throw new UpnpError(501, "Cannot rename " + n.id);
                }
                n.title = in.get("Name").trim().isEmpty() ? "Untitled" : in.get("Name").trim();
                lib.changed(lib.playlists);
                break;
            case "Clear":
                n = editable(in.get("PlaylistID"));
                n.children.clear();
                break;
            case "Delete":
                n = editable(in.get("PlaylistID"));
                if (!lib.playlists.children.contains(n)) {
                    throw new UpnpError(501, "Cannot delete " + n.id);
                }
                lib.deletePlaylist(n);
                break;
            case "MoveItem": {
                n = editable(in.get("PlaylistID"));
                long from = num(in, "OldIndex");
                long to = num(in, "NewIndex");
                if (from >= n.children.size() || to >= n.children.size()) {
                    throw new UpnpError(402, "Invalid Args: index");
                }
                n.children.add((int) to, n.children.remove((int) from));
                break;
            }
            case "DeleteItemAt": {
                n = editable(in.get("PlaylistID"));
                long at = num(in, "Index");
                if (at >= n.children.size()) {
                    throw new UpnpError(402, "Invalid Args: Index");
                }
                n.children.remove((int) at);
                break;
            }
            case "GetDeviceList":
                out.put("DeviceList", zones.deviceList());
                return out;
            case "GetDeviceInfo":
                out.put("DeviceInfo", zones.deviceInfo(in.get("DeviceList")));
                return out;
            case "GetDeviceStatus":
                out.put("DeviceStatus", zones.status(zones.get(num(in, "DeviceID"))));
                return out;
            case "Play":
                zones.play(zones.get(num(in, "DeviceID")));
                return out;
            case "Pause":
                zones.pause(zones.get(num(in, "DeviceID")));
                return out;
            case "Stop": {
                Zones.Device d = zones.get(num(in, "DeviceID"));
                zones.tick(d);
                zones.stop(d);
                return out;
            }
            case "JumpTo": {
                Zones.Device d = zones.get(num(in, "DeviceID"));
                zones.tick(d);
                zones.jumpTo(d, object(in.get("PlaylistID")), num(in, "Ordinal"));
                return out;
            }
            case "SetVolume":
                zones.get(num(in, "DeviceID")).volume = (int) Math.min(100, num(in, "Volume"));
                return out;
            case "SetShuffleMode": {
                Zones.Device d = zones.get(num(in, "DeviceID"));
                zones.tick(d);
                String v = in.get("ShuffleMode").trim();
                d.shuffle = v.equals("1") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes");
                d.order = null;
                return out;
            }
            case "SetRepeatMode": {
                Zones.Device d = zones.get(num(in, "DeviceID"));
                zones.tick(d);
                long mode = num(in, "RepeatMode");
                if (mode > 2) {
                    throw new UpnpError(402, "Invalid Args: RepeatMode");
                }
                d.repeat = (int) mode;
                return out;
            }
            default:
                throw new UpnpError(401, "Invalid Action");
        }
        lib.changed(n);
        zones.edited(n);
        return out;
    }

    /** Serves {@code /media/ID.ext}: a track's file, with one bytes= range (206/416) and HEAD; a GET from byte 0 counts as played. */
    private void media(HttpExchange ex, String name) throws IOException {
        int dot = name.lastIndexOf('.');
        Library.Node t;
        synchronized (lib) {
            t = lib.get(dot > 0 ? name.substring(0, dot) : name);
        }
        if (t == null || !t.isTrack()) {
            send(ex, 404, "text/plain", "no such track");
            return;
        }
        long len = t.file.length();
        long from = 0;
        long to = len - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.trim().startsWith("bytes=") && !range.contains(",")) {
            String r = range.trim().substring("bytes=".length()).trim();
            int dash = r.indexOf('-');
            try {
                if (dash == 0) {
                    from = Math.max(0, len - Long.parseLong(r.substring(1).trim()));
                } else {
                    from = Long.parseLong(r.substring(0, dash).trim());
                    if (dash < r.length() - 1) {
                        to = Math.min(to, Long.parseLong(r.substring(dash + 1).trim()));
                    }
                }
            } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
                from = 0;
                to = len - 1;
            }
            if (from >= len || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                send(ex, 416, "text/plain", "range not satisfiable");
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        }
        ex.getResponseHeaders().set("Content-Type", t.mime);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
        if (head) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(to - from + 1));
        }
        ex.sendResponseHeaders(code, head ? -1 : to - from + 1);
        if (head) {
            return;
        }
        if (from == 0) {
            synchronized (lib) {
                lib.played(t);
            }
        }
        try (RandomAccessFile f = new RandomAccessFile(t.file, "r");
             OutputStream o = ex.getResponseBody()) {
            f.seek(from);
            byte[] buf = new byte[65536];
            long left = to - from + 1;
            while (left > 0) {
                int n = f.read(buf, 0, (int) Math.min(buf.length, left));
                if (n <= 0) {
                    break;
                }
                o.write(buf, 0, n);
                left -= n;
            }
        }
    }

    /** Serves {@code /art/ID[/...]}: the cover file of an album, artist or track. */
    private void art(HttpExchange ex, String rest) throws IOException {
        int slash = rest.indexOf('/');
        Library.Node n;
        synchronized (lib) {
            n = lib.get(slash >= 0 ? rest.substring(0, slash) : rest);
        }
        if (n == null || n.cover == null) {
            send(ex, 404, "text/plain", "no art");
            return;
        }
        byte[] b = Files.readAllBytes(n.cover.toPath());
        ex.getResponseHeaders().set("Content-Type", n.cover.getName().toLowerCase(Locale.ROOT).endsWith(".png") ? "image/png" : "image/jpeg");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    /** The cloud locator (Locate3): a JSON list with this server when the posted pairingToken is ours, else []. */
    private void locate(HttpExchange ex) throws Exception {
        String token;
        try {
            token = parse(body(ex), false).getDocumentElement().getElementsByTagName("pairingToken").item(0).getTextContent().trim();
        } catch (Exception e) {
            ex.getResponseHeaders().set("X-Service-Fault", "Invalid locate request");
            send(ex, 200, "application/json", "[]");
            return;
        }
        String mine = pairingToken;
        if (mine != null && mine.equals(token)) {
            send(ex, 200, "application/json", "[{\"USN\":\"" + udn + "\",\"FriendlyName\":\"" + json("Stand-in Media Server") + "\",\"Address\":\"127.0.0.1\",\"Port\":" + port + "}]");
        } else {
            send(ex, 200, "application/json", "[]");
        }
    }

    private static String json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /** The crash-report receiver: keeps the last PUT body and counts them. */
    private void report(HttpExchange ex) throws IOException {
        String b = body(ex);
        lastReport = b;
        reportCount++;
        send(ex, 201, "application/json", "{\"ok\":true}");
    }

    /** A UPnP error code and description, answered as a SOAP fault. */
    static final class UpnpError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        UpnpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
