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
import standin.Library;
import standin.Zones;

public final class MediaServer {
    public static final int ZONE_ID = 1;
    static final String JC_NS = "urn:welronor.com:metadata-1-0";
    static final String SSDP_GROUP = "239.255.255.250";
    static final int SSDP_PORT = 1900;
    static final String CDS = "urn:schemas-upnp-org:service:ContentDirectory:1";
    static final String PLM = "urn:welronor.com:service:PlaylistManager:1";
    static final String PBM = "urn:welronor.com:service:PlaybackManager:1";
    static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaServer:1";
    private static final Map<String, String[][]> SERVICES = new LinkedHashMap<String, String[][]>();
    private final int port;
    private final String udn;
    private final String base;
    private final String computerName;
    private final Library lib;
    private final Zones zones;
    private HttpServer http;
    private ExecutorService pool;
    private final List<DatagramSocket> ssdpSockets = new ArrayList<DatagramSocket>();
    private DatagramSocket replySocket;
    private volatile String licenseMode = "free";
    private volatile String pairingToken;
    private volatile String loginMessage;
    private volatile String lastReport;
    private volatile String lastReportPath;
    private volatile int reportCount;

    private MediaServer(File folder, int port) throws IOException {
        this.port = port;
        this.base = "http://127.0.0.1:" + port;
        this.udn = "uuid:" + UUID.nameUUIDFromBytes(("standin:" + folder.getCanonicalPath() + ":" + port).getBytes(StandardCharsets.UTF_8));
        String host = System.getenv("HOSTNAME");
        this.computerName = host == null || host.isEmpty() ? "localhost" : host;
        this.lib = new Library(folder);
        this.zones = new Zones(this.lib, this.udn);
    }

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

    public void stop() {
        for (DatagramSocket d : this.ssdpSockets) {
            d.close();
        }
        this.ssdpSockets.clear();
        if (this.replySocket != null) {
            this.replySocket.close();
        }
        if (this.http != null) {
            this.http.stop(0);
        }
        if (this.pool != null) {
            this.pool.shutdownNow();
        }
    }

    public void setLicenseMode(String mode) {
        this.licenseMode = mode;
    }

    public void setLoginMessage(String message) {
        this.loginMessage = message;
    }

    public void setPairingToken(String token) {
        this.pairingToken = token;
    }

    public String getPairingToken() {
        return this.pairingToken;
    }

    public String defaultPairingToken() {
        return UUID.nameUUIDFromBytes(("pairing:" + this.udn).getBytes(StandardCharsets.UTF_8)).toString();
    }

    public String getUdn() {
        return this.udn;
    }

    public int getPort() {
        return this.port;
    }

    public String getDescriptorUrl() {
        return this.base + "/rootdevice.xml";
    }

    public String getLastReport() {
        return this.lastReport;
    }

    public String getLastReportPath() {
        return this.lastReportPath;
    }

    public int getReportCount() {
        return this.reportCount;
    }

    public String getDeviceStatus(int id) throws Exception {
        Library library = this.lib;
        synchronized (library) {
            return this.zones.status(this.zones.get(id));
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: MediaServer <music folder> <port> [--paired]");
            System.exit(2);
        }
        MediaServer s = MediaServer.start(new File(args[0]), Integer.parseInt(args[1]));
        if (args.length > 2 && args[2].equals("--paired")) {
            s.setPairingToken(s.defaultPairingToken());
        }
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("stand-in media server " + s.udn + " at " + s.getDescriptorUrl() + " serving " + args[0] + " (" + s.lib.artists.children.size() + " artists, " + s.lib.albums.children.size() + " albums, " + s.lib.tracks.children.size() + " tracks)" + (s.pairingToken != null ? ", pairing token " + s.pairingToken : ""));
        System.out.println("locator: " + s.base + "/Services/AndroidServices.svc/restSecure/Locate3/  crash reports: " + s.base + "/acra-reports/");
        new CountDownLatch(1).await();
    }

    private void startSsdp() {
        InetAddress lo;
        try {
            InetAddress group = InetAddress.getByName(SSDP_GROUP);
            lo = InetAddress.getByName("127.0.0.1");
            MulticastSocket m = new MulticastSocket(null);
            m.setReuseAddress(true);
            m.bind(new InetSocketAddress(group, 1900));
            m.joinGroup(new InetSocketAddress(group, 1900), NetworkInterface.getByInetAddress(lo));
            this.ssdpSockets.add(m);
        }
        catch (IOException e) {
            System.err.println("stand-in: SSDP multicast on loopback unavailable: " + e);
            return;
        }
        try {
            DatagramSocket u = new DatagramSocket(null);
            u.setReuseAddress(true);
            u.bind(new InetSocketAddress(lo, 1900));
            this.ssdpSockets.add(u);
        }
        catch (IOException e) {
            System.err.println("stand-in: SSDP unicast on 127.0.0.1:1900 unavailable: " + e);
        }
        try {
            this.replySocket = new DatagramSocket(new InetSocketAddress(lo, 0));
        }
        catch (IOException e) {
            System.err.println("stand-in: SSDP replies unavailable: " + e);
            return;
        }
        for (DatagramSocket sock : new ArrayList<DatagramSocket>(this.ssdpSockets)) {
            Thread t = new Thread(() -> this.ssdpLoop(sock), "standin-ssdp");
            t.setDaemon(true);
            t.start();
        }
    }

    private void ssdpLoop(DatagramSocket sock) {
        byte[] buf = new byte[2048];
        while (!sock.isClosed()) {
            try {
                String msg;
                String[] lines;
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                sock.receive(p);
                if (!p.getAddress().isLoopbackAddress() || !(lines = (msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8)).split("\r?\n"))[0].toUpperCase(Locale.ROOT).startsWith("M-SEARCH")) continue;
                String st = null;
                for (String l : lines) {
                    int c = l.indexOf(58);
                    if (c <= 0 || !l.substring(0, c).trim().equalsIgnoreCase("ST")) continue;
                    st = l.substring(c + 1).trim();
                }
                if (st == null) continue;
                ArrayList<String> targets = new ArrayList<String>(Arrays.asList("upnp:rootdevice", this.udn, DEVICE_TYPE, CDS, PLM, PBM));
                for (String target : targets) {
                    if (!st.equals("ssdp:all") && !st.equalsIgnoreCase(target)) continue;
                    String usn = target.equals(this.udn) ? this.udn : this.udn + "::" + target;
                    String reply = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + this.getDescriptorUrl() + "\r\nSERVER: Linux/1.0 UPnP/1.0 StandIn/1.0\r\nST: " + target + "\r\nUSN: " + usn + "\r\n\r\n";
                    byte[] out = reply.getBytes(StandardCharsets.UTF_8);
                    this.replySocket.send(new DatagramPacket(out, out.length, p.getAddress(), p.getPort()));
                }
            }
            catch (IOException e) {
                if (!sock.isClosed()) continue;
                return;
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String path = ex.getRequestURI().getPath();
            if (method.equals("PUT")) {
                this.report(ex, path);
            } else if (method.equals("POST") && path.contains("Locate3")) {
                this.locate(ex);
            } else if (method.equals("POST") && path.endsWith("/control") && SERVICES.containsKey(path.substring(1, path.length() - 8))) {
                this.soap(ex, path.substring(1, path.length() - 8));
            } else if (path.equals("/rootdevice.xml")) {
                MediaServer.send(ex, 200, "text/xml; charset=\"utf-8\"", this.deviceXml());
            } else if (path.endsWith(".xml") && SERVICES.containsKey(path.substring(1, path.length() - 4))) {
                MediaServer.send(ex, 200, "text/xml; charset=\"utf-8\"", MediaServer.scpd(SERVICES.get(path.substring(1, path.length() - 4))));
            } else if (path.startsWith("/media/")) {
                this.media(ex, path.substring(7));
            } else if (path.startsWith("/art/")) {
                this.art(ex, path.substring(5));
            } else {
                MediaServer.send(ex, 404, "text/plain", "not found");
            }
        }
        catch (Exception e) {
            try {
                MediaServer.send(ex, 500, "text/plain", String.valueOf(e));
            }
            catch (IOException iOException) {
                // empty catch block
            }
        }
        finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody();){
            o.write(b);
        }
    }

    private static String body(HttpExchange ex) throws IOException {
        int n;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[8192];
        while ((n = in.read(buf)) > 0) {
            b.write(buf, 0, n);
        }
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Document parse(String xml, boolean namespaces) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(namespaces);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        f.setExpandEntityReferences(false);
        return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    private String deviceXml() {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\" xmlns:jc=\"urn:welronor.com:metadata-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion><device><deviceType>urn:schemas-upnp-org:device:MediaServer:1</deviceType><friendlyName>" + Library.esc("Stand-in Media Server") + "</friendlyName><manufacturer>Stand-in</manufacturer><modelDescription>Stand-in media server for tests</modelDescription><modelName>Jamcast Media Server</modelName><modelNumber>2.0.0.0</modelNumber><UDN>" + this.udn + "</UDN><jc:securityMode>disabled</jc:securityMode><jc:currentAuthorization>authorized</jc:currentAuthorization><jc:licenseMode>" + Library.esc(this.licenseMode) + "</jc:licenseMode><jc:OSVer>" + Library.esc(System.getProperty("os.name") + " " + System.getProperty("os.version")) + "</jc:OSVer><jc:computerName>" + Library.esc(this.computerName) + "</jc:computerName>");
        String token = this.pairingToken;
        if (token != null) {
            b.append("<jc:pairingToken>").append(Library.esc(token)).append("</jc:pairingToken>");
        }
        b.append("<serviceList>");
        for (String name : SERVICES.keySet()) {
            String type = name.equals("ContentDirectory") ? CDS : (name.equals("PlaylistManager") ? PLM : PBM);
            String idNs = name.equals("ContentDirectory") ? "urn:upnp-org:serviceId:" : "urn:welronor.com:serviceId:";
            b.append("<service><serviceType>").append(type).append("</serviceType><serviceId>").append(idNs).append(name).append("</serviceId><SCPDURL>/").append(name).append(".xml</SCPDURL><controlURL>/").append(name).append("/control</controlURL><eventSubURL>/").append(name).append("/event</eventSubURL></service>");
        }
        return b.append("</serviceList></device></root>").toString();
    }

    private static String scpd(String[][] actions) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion><actionList>");
        LinkedHashMap<String, String> vars = new LinkedHashMap<String, String>();
        for (String[] a : actions) {
            b.append("<action><name>").append(a[0]).append("</name><argumentList>");
            for (int i = 1; i < a.length; ++i) {
                String[] arg = a[i].split(" ");
                vars.put("A_ARG_TYPE_" + arg[1], arg[2]);
                b.append("<argument><name>").append(arg[1]).append("</name><direction>").append(arg[0]).append("</direction><relatedStateVariable>A_ARG_TYPE_").append(arg[1]).append("</relatedStateVariable></argument>");
            }
            b.append("</argumentList></action>");
        }
        b.append("</actionList><serviceStateTable>");
        for (Map.Entry entry : vars.entrySet()) {
            b.append("<stateVariable sendEvents=\"no\"><name>").append((String)entry.getKey()).append("</name><dataType>").append((String)entry.getValue()).append("</dataType></stateVariable>");
        }
        return b.append("</serviceStateTable></scpd>").toString();
    }

    private void soap(HttpExchange ex, String service) throws IOException {
        String actionName = null;
        try {
            Map<String, String> out;
            Node c;
            Node bodyEl;
            Document doc;
            try {
                doc = MediaServer.parse(MediaServer.body(ex), true);
            }
            catch (Exception e) {
                throw new UpnpError(402, "Invalid Args");
            }
            Element action = null;
            for (bodyEl = doc.getDocumentElement().getFirstChild(); !(bodyEl == null || bodyEl instanceof Element && "Body".equals(bodyEl.getLocalName())); bodyEl = bodyEl.getNextSibling()) {
            }
            c = bodyEl == null ? null : bodyEl.getFirstChild();
            while (c != null) {
                if (c instanceof Element) {
                    action = (Element)c;
                    break;
                }
                c = c.getNextSibling();
            }
            if (action == null) {
                throw new UpnpError(401, "Invalid Action");
            }
            actionName = action.getLocalName();
            String[] spec = null;
            for (String[] a : SERVICES.get(service)) {
                if (!a[0].equals(actionName)) continue;
                spec = a;
            }
            if (spec == null) {
                throw new UpnpError(401, "Invalid Action");
            }
            LinkedHashMap<String, String> in = new LinkedHashMap<String, String>();
            for (Node c2 = action.getFirstChild(); c2 != null; c2 = c2.getNextSibling()) {
                if (!(c2 instanceof Element)) continue;
                in.put(c2.getLocalName(), c2.getTextContent());
            }
            for (int i = 1; i < spec.length; ++i) {
                String[] arg = spec[i].split(" ");
                if (!arg[0].equals("in") || in.containsKey(arg[1])) continue;
                throw new UpnpError(402, "Invalid Args: missing " + arg[1]);
            }
            Library arg = this.lib;
            synchronized (arg) {
                if (service.equals("PlaybackManager")) {
                    this.zones.phone(ex.getRequestHeaders().getFirst("USN"));
                }
                out = this.invoke(actionName, in);
            }
            String typeUrn = service.equals("ContentDirectory") ? CDS : (service.equals("PlaylistManager") ? PLM : PBM);
            StringBuilder b = new StringBuilder("<u:").append(actionName).append("Response xmlns:u=\"").append(typeUrn).append("\">");
            for (int i = 1; i < spec.length; ++i) {
                String[] arg2 = spec[i].split(" ");
                if (!arg2[0].equals("out")) continue;
                b.append('<').append(arg2[1]).append('>').append(Library.esc(out.get(arg2[1]))).append("</").append(arg2[1]).append('>');
            }
            b.append("</u:").append(actionName).append("Response>");
            ex.getResponseHeaders().set("EXT", "");
            MediaServer.send(ex, 200, "text/xml; charset=\"utf-8\"", MediaServer.envelope(b.toString()));
        }
        catch (UpnpError e) {
            MediaServer.send(ex, 500, "text/xml; charset=\"utf-8\"", MediaServer.envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + e.code + "</errorCode><errorDescription>" + Library.esc(e.getMessage()) + "</errorDescription></UPnPError></detail></s:Fault>"));
        }
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body + "</s:Body></s:Envelope>";
    }

    private static long num(Map<String, String> in, String name) throws UpnpError {
        try {
            long v = Long.parseLong(in.get(name).trim());
            if (v < 0L) {
                throw new NumberFormatException();
            }
            return v;
        }
        catch (NumberFormatException e) {
            throw new UpnpError(402, "Invalid Args: " + name);
        }
    }

    private Library.Node object(String id) throws UpnpError {
        Library.Node n = this.lib.get(id);
        if (n == null) {
            throw new UpnpError(701, "No such object: " + id);
        }
        return n;
    }

    private Library.Node editable(String id) throws UpnpError {
        Library.Node n = this.object(id);
        if (!n.editable) {
            throw new UpnpError(501, "Not a playlist: " + id);
        }
        return n;
    }

    private List<Library.Node> items(String itemList, boolean expand) throws UpnpError {
        ArrayList<Library.Node> out = new ArrayList<Library.Node>();
        for (String id : itemList.trim().split("\\s+")) {
            if (id.isEmpty()) continue;
            Library.Node n = this.object(id);
            if (expand) {
                out.addAll(this.lib.expand(n));
                continue;
            }
            if (out.contains(n)) continue;
            out.add(n);
        }
        return out;
    }

    private Map<String, String> page(List<Library.Node> all, Map<String, String> in, String parentId) throws UpnpError {
        int start = (int)Math.min(MediaServer.num(in, "StartingIndex"), (long)all.size());
        long count = MediaServer.num(in, "RequestedCount");
        int end = count == 0L ? all.size() : (int)Math.min((long)all.size(), (long)start + count);
        List<Library.Node> page = all.subList(start, end);
        LinkedHashMap<String, String> out = new LinkedHashMap<String, String>();
        out.put("Result", this.lib.didl(page, parentId, this.base));
        out.put("NumberReturned", String.valueOf(page.size()));
        out.put("TotalMatches", String.valueOf(all.size()));
        out.put("UpdateID", String.valueOf(this.lib.updateId));
        return out;
    }

    private Map<String, String> invoke(String action, Map<String, String> in) throws UpnpError {
        Library.Node n;
        LinkedHashMap<String, String> out = new LinkedHashMap<String, String>();
        switch (action) {
            case "Browse": {
                Library.Node n2 = this.object(in.get("ObjectID"));
                if (in.get("BrowseFlag").equals("BrowseMetadata")) {
                    return this.page(Arrays.asList(n2), in, null);
                }
                if (!in.get("BrowseFlag").equals("BrowseDirectChildren")) {
                    throw new UpnpError(402, "Invalid Args: BrowseFlag");
                }
                if (n2.isTrack()) {
                    throw new UpnpError(710, "No such container");
                }
                if (n2 == this.lib.music && this.loginMessage != null) {
                    Library.Node login = Library.container("music-login", n2.id, "Sign in", "object.container");
                    login.loginMessage = this.loginMessage;
                    return this.page(Arrays.asList(login), in, n2.id);
                }
                if (n2 == this.lib.history) {
                    for (Zones.Device z : this.zones.devices) {
                        this.zones.tick(z);
                    }
                }
                return this.page(new ArrayList<Library.Node>(n2.children), in, n2.id);
            }
            case "Search": {
                Library.Node n3 = null;
                for (Library.Node s : this.lib.root.children) {
                    if (!s.provider.equalsIgnoreCase(in.get("ContainerID").trim()) && !s.id.equals(in.get("ContainerID").trim())) continue;
                    n3 = s;
                }
                if (n3 == null) {
                    throw new UpnpError(710, "No such container");
                }
                return this.page(this.lib.search(n3, in.get("SearchCriteria")), in, null);
            }
            case "GetSystemUpdateID": {
                out.put("Id", String.valueOf(this.lib.updateId));
                return out;
            }
            case "Create": {
                List<Library.Node> items = this.items(in.get("ItemList"), true);
                String name = in.get("Name").trim();
                Library.Node n4 = this.lib.createPlaylist(name.isEmpty() ? "Untitled" : name);
                n4.children.addAll(items);
                out.put("PlaylistID", n4.id);
                return out;
            }
            case "AddItems": {
                Library.Node n5 = this.editable(in.get("PlaylistID"));
                for (Library.Node item : this.items(in.get("ItemList"), n5 != this.lib.bookmarks)) {
                    if (n5 == this.lib.bookmarks && n5.children.contains(item)) continue;
                    n5.children.add(item);
                }
                this.lib.changed(n5);
                out.put("ItemCount", String.valueOf(n5.children.size()));
                return out;
            }
            case "Update": {
                n = this.editable(in.get("PlaylistID"));
                List<Library.Node> items = this.items(in.get("ItemList"), n != this.lib.bookmarks);
                n.children.clear();
                n.children.addAll(items);
                break;
            }
            case "Rename": {
                n = this.editable(in.get("PlaylistID"));
                if (!n.userPersisted) {
                    throw new UpnpError(501, "Cannot rename " + n.id);
                }
                n.title = in.get("Name").trim().isEmpty() ? "Untitled" : in.get("Name").trim();
                this.lib.changed(this.lib.playlists);
                break;
            }
            case "Clear": {
                n = this.editable(in.get("PlaylistID"));
                n.children.clear();
                break;
            }
            case "Delete": {
                n = this.editable(in.get("PlaylistID"));
                if (!this.lib.playlists.children.contains(n)) {
                    throw new UpnpError(501, "Cannot delete " + n.id);
                }
                this.lib.deletePlaylist(n);
                break;
            }
            case "MoveItem": {
                n = this.editable(in.get("PlaylistID"));
                long from = MediaServer.num(in, "OldIndex");
                long to = MediaServer.num(in, "NewIndex");
                if (from >= (long)n.children.size() || to >= (long)n.children.size()) {
                    throw new UpnpError(402, "Invalid Args: index");
                }
                n.children.add((int)to, n.children.remove((int)from));
                break;
            }
            case "DeleteItemAt": {
                n = this.editable(in.get("PlaylistID"));
                long at = MediaServer.num(in, "Index");
                if (at >= (long)n.children.size()) {
                    throw new UpnpError(402, "Invalid Args: Index");
                }
                n.children.remove((int)at);
                break;
            }
            case "GetDeviceList": {
                out.put("DeviceList", this.zones.deviceList());
                return out;
            }
            case "GetDeviceInfo": {
                out.put("DeviceInfo", this.zones.deviceInfo(in.get("DeviceList")));
                return out;
            }
            case "GetDeviceStatus": {
                out.put("DeviceStatus", this.zones.status(this.zones.get(MediaServer.num(in, "DeviceID"))));
                return out;
            }
            case "Play": {
                this.zones.play(this.zones.get(MediaServer.num(in, "DeviceID")));
                return out;
            }
            case "Pause": {
                this.zones.pause(this.zones.get(MediaServer.num(in, "DeviceID")));
                return out;
            }
            case "Stop": {
                Zones.Device d = this.zones.get(MediaServer.num(in, "DeviceID"));
                this.zones.tick(d);
                this.zones.stop(d);
                return out;
            }
            case "JumpTo": {
                Zones.Device d = this.zones.get(MediaServer.num(in, "DeviceID"));
                this.zones.tick(d);
                this.zones.jumpTo(d, this.object(in.get("PlaylistID")), MediaServer.num(in, "Ordinal"));
                return out;
            }
            case "SetVolume": {
                this.zones.get((long)MediaServer.num(in, (String)"DeviceID")).volume = (int)Math.min(100L, MediaServer.num(in, "Volume"));
                return out;
            }
            case "SetShuffleMode": {
                Zones.Device d = this.zones.get(MediaServer.num(in, "DeviceID"));
                this.zones.tick(d);
                String v = in.get("ShuffleMode").trim();
                d.shuffle = v.equals("1") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes");
                d.order = null;
                return out;
            }
            case "SetRepeatMode": {
                Zones.Device d = this.zones.get(MediaServer.num(in, "DeviceID"));
                this.zones.tick(d);
                long mode = MediaServer.num(in, "RepeatMode");
                if (mode > 2L) {
                    throw new UpnpError(402, "Invalid Args: RepeatMode");
                }
                d.repeat = (int)mode;
                return out;
            }
            default: {
                throw new UpnpError(401, "Invalid Action");
            }
        }
        this.lib.changed(n);
        this.zones.edited(n);
        return out;
    }

    private void media(HttpExchange ex, String name) throws IOException {
        Library.Node t;
        int dot = name.lastIndexOf(46);
        Library library = this.lib;
        synchronized (library) {
            t = this.lib.get(dot > 0 ? name.substring(0, dot) : name);
        }
        if (t == null || !t.isTrack()) {
            MediaServer.send(ex, 404, "text/plain", "no such track");
            return;
        }
        long len = t.file.length();
        long from = 0L;
        long to = len - 1L;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.trim().startsWith("bytes=") && !range.contains(",")) {
            String r = range.trim().substring(6).trim();
            int dash = r.indexOf(45);
            try {
                if (dash == 0) {
                    from = Math.max(0L, len - Long.parseLong(r.substring(1).trim()));
                } else {
                    from = Long.parseLong(r.substring(0, dash).trim());
                    if (dash < r.length() - 1) {
                        to = Math.min(to, Long.parseLong(r.substring(dash + 1).trim()));
                    }
                }
            }
            catch (NumberFormatException | StringIndexOutOfBoundsException e) {
                from = 0L;
                to = len - 1L;
            }
            if (from >= len || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                MediaServer.send(ex, 416, "text/plain", "range not satisfiable");
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        }
        ex.getResponseHeaders().set("Content-Type", t.mime);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
        if (head) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(to - from + 1L));
        }
        ex.sendResponseHeaders(code, head ? -1L : to - from + 1L);
        if (head) {
            return;
        }
        if (from == 0L) {
            Library dash = this.lib;
            synchronized (dash) {
                this.lib.played(t);
            }
        }
        try (RandomAccessFile f = new RandomAccessFile(t.file, "r");
             OutputStream o = ex.getResponseBody();){
            int n;
            f.seek(from);
            byte[] buf = new byte[65536];
            for (long left = to - from + 1L; left > 0L && (n = f.read(buf, 0, (int)Math.min((long)buf.length, left))) > 0; left -= (long)n) {
                o.write(buf, 0, n);
            }
        }
    }

    private void art(HttpExchange ex, String rest) throws IOException {
        Library.Node n;
        int slash = rest.indexOf(47);
        Library library = this.lib;
        synchronized (library) {
            n = this.lib.get(slash >= 0 ? rest.substring(0, slash) : rest);
        }
        if (n == null || n.cover == null) {
            MediaServer.send(ex, 404, "text/plain", "no art");
            return;
        }
        byte[] b = Files.readAllBytes(n.cover.toPath());
        ex.getResponseHeaders().set("Content-Type", n.cover.getName().toLowerCase(Locale.ROOT).endsWith(".png") ? "image/png" : "image/jpeg");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream o = ex.getResponseBody();){
            o.write(b);
        }
    }

    private void locate(HttpExchange ex) throws Exception {
        String token;
        try {
            token = MediaServer.parse(MediaServer.body(ex), false).getDocumentElement().getElementsByTagName("pairingToken").item(0).getTextContent().trim();
        }
        catch (Exception e) {
            ex.getResponseHeaders().set("X-Service-Fault", "Invalid locate request");
            MediaServer.send(ex, 200, "application/json", "[]");
            return;
        }
        String mine = this.pairingToken;
        if (mine != null && mine.equals(token)) {
            MediaServer.send(ex, 200, "application/json", "[{\"USN\":\"" + this.udn + "\",\"FriendlyName\":\"" + MediaServer.json("Stand-in Media Server") + "\",\"Address\":\"127.0.0.1\",\"Port\":" + this.port + "}]");
        } else {
            MediaServer.send(ex, 200, "application/json", "[]");
        }
    }

    private static String json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private void report(HttpExchange ex, String path) throws IOException {
        String b = MediaServer.body(ex);
        this.lastReportPath = path;
        this.lastReport = b;
        ++this.reportCount;
        MediaServer.send(ex, 201, "application/json", "{\"ok\":true}");
    }

    static {
        SERVICES.put("ContentDirectory", new String[][]{{"Browse", "in ObjectID string", "in BrowseFlag string", "in Filter string", "in StartingIndex ui4", "in RequestedCount ui4", "in SortCriteria string", "out Result string", "out NumberReturned ui4", "out TotalMatches ui4", "out UpdateID ui4"}, {"Search", "in ContainerID string", "in SearchCriteria string", "in Filter string", "in StartingIndex ui4", "in RequestedCount ui4", "in SortCriteria string", "out Result string", "out NumberReturned ui4", "out TotalMatches ui4", "out UpdateID ui4"}, {"GetSystemUpdateID", "out Id ui4"}});
        SERVICES.put("PlaylistManager", new String[][]{{"Create", "in Name string", "in ItemList string", "out PlaylistID string"}, {"AddItems", "in PlaylistID string", "in ItemList string", "out ItemCount ui4"}, {"Update", "in PlaylistID string", "in ItemList string"}, {"Rename", "in PlaylistID string", "in Name string"}, {"Clear", "in PlaylistID string"}, {"Delete", "in PlaylistID string"}, {"MoveItem", "in PlaylistID string", "in OldIndex ui4", "in NewIndex ui4"}, {"DeleteItemAt", "in PlaylistID string", "in Index ui4"}});
        SERVICES.put("PlaybackManager", new String[][]{{"GetDeviceList", "out DeviceList string"}, {"GetDeviceInfo", "in DeviceList string", "out DeviceInfo string"}, {"GetDeviceStatus", "in DeviceID ui4", "out DeviceStatus string"}, {"Play", "in DeviceID ui4"}, {"Pause", "in DeviceID ui4"}, {"Stop", "in DeviceID ui4"}, {"JumpTo", "in DeviceID ui4", "in PlaylistID string", "in Ordinal ui4"}, {"SetVolume", "in DeviceID ui4", "in Volume ui2"}, {"SetShuffleMode", "in DeviceID ui4", "in ShuffleMode boolean"}, {"SetRepeatMode", "in DeviceID ui4", "in RepeatMode ui2"}});
    }

    static final class UpnpError
    extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        UpnpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
