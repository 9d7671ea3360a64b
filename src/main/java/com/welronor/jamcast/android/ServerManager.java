/*
 * Keeps three static server lists: paired servers read from the local database, servers found on
 * the LAN through UPnP/SSDP, and servers located over the internet from pairing tokens. refresh
 * empties the two discovered lists, sends an SSDP search on a LAN network, looks up each paired
 * server that has a token, then waits up to five seconds and copies matching registry devices into
 * the LAN list. A registry listener added by init also adds LAN servers as they appear.
 * getPreferredConnections merges LAN and internet servers into one entry per UDN and caches it
 * until a refresh or a new device clears the cache.
 */
package com.welronor.jamcast.android;

import android.database.Cursor;
import android.os.Build;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.fourthline.cling.model.message.header.ServiceTypeHeader;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.registry.DefaultRegistryListener;
import org.fourthline.cling.registry.Registry;

public class ServerManager {
    private static final String TAG = "ServerManager";
    public static final int SEARCH_MX = 3;
    /**
     * Copy-on-write lists let refresh threads add entries while other threads iterate, without a
     * ConcurrentModificationException; the listener list is one too.
     */
    private static CopyOnWriteArrayList<Server> lanServers = new CopyOnWriteArrayList<Server>();
    private static CopyOnWriteArrayList<Server> internetServers = new CopyOnWriteArrayList<Server>();
    private static CopyOnWriteArrayList<Server> pairedServers = new CopyOnWriteArrayList<Server>();
    /**
     * Tested and set under the class lock in refresh, so only one refresh runs at a time; volatile
     * so other threads see it cleared in the finally block.
     */
    private static volatile boolean isRefreshing = false;
    /**
     * Set at the end of init; the static initializer and refresh call init only while it is false.
     */
    private static boolean isInitted = false;
    private static CopyOnWriteArrayList<ServerManagerUpdateListener> listeners = new CopyOnWriteArrayList<ServerManagerUpdateListener>();
    /**
     * Result of getPreferredConnections, reused until refresh or a newly added LAN device sets it
     * to null; null means the next call builds it again.
     */
    private static CopyOnWriteArrayList<PreferredConnection> preferredServerCache;

    static {
        // Runs the first time the class is used, so the database load and registry listener are in
        // place before any refresh.
        if (!isInitted) {
            init();
        }
    }

    /**
     * The listener passed to refreshAsync is called once from refresh's finally block, even when
     * that refresh returned early or threw.
     */
    public static interface ServerManagerRefreshListener {
        public void onRefreshComplete();
    }

    /**
     * Registered through addListener; hears every completed refresh, plus onServerUpdated each
     * time the registry listener adds a new LAN server.
     */
    public static interface ServerManagerUpdateListener extends ServerManagerRefreshListener {
        public void onServerUpdated();
    }

    /**
     * Adding the same listener twice keeps a single entry, so it is not called twice per event.
     */
    public static void addListener(ServerManagerUpdateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(ServerManagerUpdateListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public static void init() {
        Cursor c = Data.getServersCursor();
        // moveToFirst is false on an empty result, so no row is read; otherwise the do-while turns
        // each row into a Server until moveToNext runs out.
        if (c.moveToFirst()) {
            do pairedServers.add(Server.fromDatabase(c));
            while (c.moveToNext());
        }
        c.close();
        // The registry listener catches devices announced at any time, not only during refresh,
        // and puts them straight into lanServers.
        Upnp.getService().getRegistry().addListener(new DefaultRegistryListener() {
            @Override
            public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
                if (isJamcast20Device(device)) {
                    for (Server lan : lanServers) {
                        // UDNs are compared ignoring case, so repeat announcements of a device
                        // already listed add nothing and fire no update.
                        if (lan.getUDN().equalsIgnoreCase(device.getIdentity().getUdn().toString())) {
                            return;
                        }
                    }
                    Server s = Server.fromSSDP(device);
                    lanServers.add(s);
                    // the preferred list is built again, with the new server
                    preferredServerCache = null;
                    // Listeners run on the thread that delivered the registry event.
                    for (ServerManagerUpdateListener l : listeners) {
                        l.onServerUpdated();
                    }
                }
            }
        });
        isInitted = true;
    }

    public static void refreshAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        }).start();
    }

    public static void refreshAsync(final ServerManagerRefreshListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                refresh(listener);
            }
        }).start();
    }

    public static void refresh() {
        refresh(null);
    }

    private static void refresh(ServerManagerRefreshListener listener) {
        // Records whether this call took the refresh flag, so the finally block clears it only for
        // the call that set it.
        boolean started = false;
        try {
            // Returns at once if another refresh is running; the finally block still fires the
            // completion callbacks, and leaves that refresh's flag set.
            synchronized (ServerManager.class) {
                if (isRefreshing) {
                    return;
                }
                isRefreshing = started = true;
            }
            if (!isInitted) {
                init();
            }
            // pairedServers is kept; only the LAN and internet results are rebuilt by this
            // refresh.
            clearDiscoveredServers();
            // With no connection the whole search is skipped and the finally block still reports
            // completion, with both discovered lists left empty.
            if (Networking.isConnected()) {
                // SSDP runs only on a LAN network, or on an emulator whose product name starts
                // with "sdk".
                final Boolean shouldEnableSSDP = Networking.getNetworkType() == Networking.NETWORK_TYPE_LAN || Build.PRODUCT.startsWith("sdk"); // don't even do SSDP if we're on a cellular network
                Lager.d(TAG, String.format("SSDP enabled = %s", shouldEnableSSDP));
                // when was this process started
                long startTime = Calendar.getInstance().getTimeInMillis();
                if (shouldEnableSSDP) {
                    try {
                        // Replies arrive later, into the UPnP registry rather than here, which is
                        // why the wait below is needed before reading the registry.
                        Upnp.getService().getControlPoint().search(new ServiceTypeHeader(new ServiceType("welronor.com", "PlaybackManager", 1)));
                        Lager.d(TAG, "Wifi connection detected; SSDP search initiated...");
                    }
                    catch (Exception ex) {
                        Lager.w(TAG, "Unable to perform SSDP search.", ex);
                    }
                }
                // get paired servers from cloud discovery now
                for (Server s : pairedServers) {
                    try {
                        // A paired server with no token can't be looked up remotely, so it is
                        // skipped.
                        if (s.getPairingToken() == null) {
                            Lager.d(TAG, String.format("not paired with %s, skipping", s.getUDN()));
                            continue;
                        }
                        Lager.d(TAG, String.format("refreshing paired %s...", s.getDescriptorURL()));
                        // locate gives null when there is no record for the token. A found server
                        // is added to internetServers before refreshFromNetwork, so it stays
                        // listed even if that call throws into the catch below.
                        Server located = LocatorService.locate(s.getPairingToken());
                        if (located != null) {
                            internetServers.add(located);
                            located.refreshFromNetwork(); // update it while we're here
                            Lager.v(TAG, String.format("found server via cloud discovery at \"%s\" at %s", located.getFriendlyName(), located.getDescriptorURL()));
                        }
                        else {
                            Lager.d(TAG, String.format("no ping record for %s, skipping", s.getUDN()));
                        }

                    }
                    catch (Exception e) {
                        // A failure for one paired server is logged and the loop goes on to the
                        // next.
                        Lager.w(TAG, String.format("failed to refresh paired server at %s:%s", s.getAddress(), s.getPort()), e);
                    }
                }
                // don't wait for results more than 5 seconds
                if (shouldEnableSSDP) {
                    // Time is measured from startTime, taken before the paired lookups, so slow
                    // lookups use up part of the five seconds. Example: lookups taking 3.2 s leave
                    // about 1.8 s, which is four 500 ms sleeps (3.7, 4.2, 4.7, 5.2 s).
                    int waitFor = 5000;
                    while (Calendar.getInstance().getTimeInMillis() - startTime < waitFor) {
                        try {
                            // An interrupt is ignored and the loop keeps waiting until the time is
                            // up.
                            Thread.sleep(500);
                        }
                        catch (InterruptedException e) {
                        }
                    }
                    // Reads every device the registry holds now, not only replies to this search,
                    // so devices found earlier are listed again after the clear. There is no UDN
                    // check here, so a device the registry listener added during the wait can
                    // appear twice; getPreferredConnections drops the repeat with a warning.
                    for (Device d : Upnp.getService().getRegistry().getDevices()) {
                        if (isJamcast20Device(d)) {
                            Server s = Server.fromSSDP((RemoteDevice)d);
                            // A LAN device that reports a pairing token and whose UDN isn't yet
                            // among the paired servers is saved to the database and added to
                            // pairedServers, so later refreshes can look it up over the internet.
                            if (s.getPairingToken() != null) {
                                if (!serverInArray(s, pairedServers)) {
                                    Data.addServer(s); // we have a pairing token now
                                    pairedServers.add(s);
                                }
                            }
                            lanServers.add(s);
                        }
                    }
                }
            }
        }
        finally {
            if (started) {
                isRefreshing = false;
            }
            // clear the preferred server cache whenever we refresh
            preferredServerCache = null;
            Lager.i(TAG, "ServerManager refresh complete");
            // The callbacks that follow run on the refreshing thread, which is a new thread when
            // refreshAsync was used.
            dumpAll();
            if (listener != null) {
                listener.onRefreshComplete();
            }
            for (ServerManagerUpdateListener l : listeners) {
                l.onRefreshComplete();
            }
        }
    }

    /**
     * Matches by UDN ignoring case; an empty list gives false.
     */
    private static boolean serverInArray(Server s, CopyOnWriteArrayList<Server> array) {
        for (Server o : array) {
            if (o.getUDN().equalsIgnoreCase(s.getUDN())) {
                return true;
            }
        }
        return false;
    }

    private static boolean isJamcast20Device(Device d) {
        boolean ret = false;
        try {
            if (d != null && d.getDetails() != null && d.getDetails().getModelDetails() != null && d.getDetails().getModelDetails().getModelName() != null && d.getDetails().getModelDetails().getModelNumber() != null) {
                if (d.getDetails().getModelDetails().getModelName().equals("Jamcast Media Server")) {
                    if (Version.compare(d.getDetails().getModelDetails().getModelNumber(), "2.0.0.0") >= 0) {
                        ret = true;
                    }
                }
            }
        }
        catch (Exception e) {
            Lager.w(TAG, "isJamcast20Device() errored out", e);
        }
        return ret;
    }

    // returns only items with an online presence
    public static CopyOnWriteArrayList<PreferredConnection> getPreferredConnections() {
        // A cache hit returns the cached list itself, so callers share one instance until the
        // cache is cleared.
        CopyOnWriteArrayList<PreferredConnection> out;
        if (preferredServerCache != null) {
            out = preferredServerCache;
        }
        else {
            // compile a list of preferred connections that indicates LAN over WAN where possible
            ArrayList<String> udns = new ArrayList<String>();
            // udns holds each UDN already given an entry; it decides whether a server starts a new
            // entry or joins an existing one.
            out = new CopyOnWriteArrayList<PreferredConnection>();
            if (Networking.isConnected()) {
                // LAN servers are taken only on a LAN network, and before internet ones, so for a
                // UDN seen both ways the LAN server becomes the preferred connection. A repeated
                // LAN UDN is dropped with a warning, not kept as an alternate.
                if (Networking.getNetworkType() == Networking.NETWORK_TYPE_LAN) {
                    for (Server s : lanServers) {
                        if (!udns.contains(s.getUDN())) {
                            udns.add(s.getUDN());
                            out.add(new PreferredConnection(s));
                        }
                        else {
                            Lager.w(TAG, String.format("Ignoring server at %s, already have LAN connection with same USN", s.getAddress()));
                        }
                    }
                }
                // Example: LAN server A with internet servers A and B gives two entries, A (LAN)
                // preferred with internet A as its alternate, then B on its own.
                for (Server s : internetServers) {
                    if (!udns.contains(s.getUDN())) {
                        udns.add(s.getUDN());
                        out.add(new PreferredConnection(s));
                    }
                    else {
                        for (PreferredConnection np : out) {
                            if (np.getUDN().equals(s.getUDN())) {
                                np.getAlternates().add(s);
                                break;
                            }
                        }
                    }
                }
                // Cached only when connected; with no network an empty list is returned and not
                // cached, so the next call tries again.
                preferredServerCache = out;
                // The cache is set first so that dumpPreferred's own call to
                // getPreferredConnections returns it; in the other order each call would rebuild
                // and call dumpPreferred again without end.
                dumpPreferred();
            }
            else {
                Lager.w(TAG, "getPreferredConnections(): no network detected");
            }
        }
        return out;
    }

    public static PreferredConnection getPreferredConnectionAt(int i) {
        // Throws IndexOutOfBoundsException when i is outside the list, which is every index when
        // there is no network and the list is empty.
        return getPreferredConnections().get(i);
    }

    /**
     * pairedServers is left alone, since it comes from the database and lasts across refreshes.
     */
    private static void clearDiscoveredServers() {
        lanServers.clear();
        internetServers.clear();
    }

    static void dumpAll() {
        // The total counts list entries, so a server held in more than one list is counted once
        // per list.
        Lager.d(TAG, String.format("%s total known server connections", lanServers.size() + pairedServers.size() + internetServers.size()));
        if (lanServers.size() > 0) {
            Lager.d(TAG, "LAN Connections:");
            for (Server server : lanServers) {
                Lager.d(TAG, server.print());
            }
        }
        if (pairedServers.size() > 0) {
            Lager.d(TAG, "Paired Connections:");
            for (Server server : pairedServers) {
                Lager.d(TAG, server.print());
            }
        }
        if (internetServers.size() > 0) {
            Lager.d(TAG, "Internet Connections:");
            for (Server server : internetServers) {
                Lager.d(TAG, server.print());
            }
        }
    }

    static void dumpPreferred() {
        Lager.d(TAG, "Preferred Connections:");
        for (PreferredConnection pc : getPreferredConnections()) {
            Lager.d(TAG, pc.getConnection().print());
        }
    }

    /**
     * One entry per UDN: the server chosen to connect to, plus alternates that share its UDN but
     * were found another way.
     */
    public static class PreferredConnection {

        private Server preferred;
        private String udn;
        /**
         * Filled by getPreferredConnections with internet servers whose UDN matches a LAN entry.
         */
        private ArrayList<Server> alternates = new ArrayList<Server>();

        public PreferredConnection(Server connection) {
            // Rejected here because udn is read from the server on the next lines.
            if (connection == null) {
                throw new IllegalArgumentException("connection cannot be null");
            }
            this.preferred = connection;
            this.udn = connection.getUDN();
        }

        /**
         * Returns the preferred connection if it has the given source type, otherwise the first alternate
         * connection of that source type. Returns null if no such connection exists.
         */
        public Server getConnectionOfSourceType(int sourceType) {
            if (getConnection().getSourceType() == sourceType) {
                return getConnection();
            }
            for (Server s : getAlternates()) {
                if (s.getSourceType() == sourceType) {
                    return s;
                }
            }
            return null;
        }

        public Server getConnection() {
            return preferred;
        }

        /**
         * Returns the live list, so adding to it changes this entry; getPreferredConnections
         * relies on that to attach alternates.
         */
        public ArrayList<Server> getAlternates() {
            return alternates;
        }

        public String getUDN() {
            return udn;
        }
    }
}
