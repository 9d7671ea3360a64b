/*
 * Keeps one app-wide set of playback transports and tracks which one is active, with all state
 * held in static fields that the instance's call-state listener also reads. A refresh asks the
 * connected server for its device list, then for the device info XML. It parses that XML into
 * transport infos, builds a local or remote transport for each, and selects one as active,
 * preferring the id saved in preferences. State listeners are held here and moved onto whichever
 * transport becomes active. A remote transport refreshes only while at least one such listener
 * exists. Constructing an instance is what registers the call handling that pauses and resumes the
 * active transport.
 */
package com.welronor.jamcast.android.transport;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Xml;

import com.welronor.jamcast.android.ConnectedRunnable;
import com.welronor.jamcast.android.ConnectionContext;
import com.welronor.jamcast.android.JamcastApplication;
import com.welronor.jamcast.android.Lager;
import com.welronor.jamcast.android.PlaybackManagerClient;
import com.welronor.jamcast.android.Preferences;
import com.welronor.jamcast.android.Server;

import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class TransportManager {
    private static final String TAG = "TransportManager";

    public interface TransportManagerListener {
        void onActiveTransportChanged(ITransportControl transport);
    }

    public interface TransportManagerRefreshListener {
        void onRefreshCompleted();
        void onRefreshFailed(String err);
    }

    /**
     * The active transport, or null before any selection or after clear; it is read by the
     * call-state listener as well as by the static methods.
     */
    private static ITransportControl _currentTransport;

    /**
     * The transports built by the last successful populateTransports; that method swaps in a new
     * list rather than editing this one in place.
     */
    static ArrayList<ITransportControl> transports = new ArrayList<>();
    private static ArrayList<TransportManagerListener> listeners = new ArrayList<>();
    /**
     * State listeners kept independently of any transport, so setActiveTransport can attach all of
     * them to a newly active transport.
     */
    private static ArrayList<TransportBase.TransportStateListener> activeTransportListeners = new ArrayList<>();

    /**
     * Set only when a call paused a playing transport, and cleared when the phone returns to idle
     * and play is resumed.
     */
    private static boolean pausedByCall = false;
    private static PhoneStateListener phoneListener;
    private static TelephonyManager tm;

    /**
     * Registers a call-state listener. During a call a playing active transport is paused, and
     * when the phone goes idle it is resumed.
     */
    public TransportManager() {
        phoneListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // Play resumes only if the pause came from a call, so a transport the user paused
                // stays paused when the call ends. Only a playing transport is paused, and ringing
                // followed by off-hook leaves one pending resume.
                if (state == TelephonyManager.CALL_STATE_IDLE) {
                    if (_currentTransport != null && pausedByCall) {
                        pausedByCall = false;
                        _currentTransport.play();
                    }
                }
                else {
                    if (_currentTransport != null && _currentTransport.getTransportState() == TransportBase.TRANSPORT_STATE_PLAYING) {
                        pausedByCall = true;
                        _currentTransport.pause();
                    }
                }
            }
        };
        tm = (TelephonyManager)JamcastApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Removes the saved transport id so the next populateTransports does not reselect the old
     * transport. Both kinds of listener are dropped as well, and the old transport stops
     * refreshing.
     */
    public static void clear() {
        if (_currentTransport != null) {
            if (_currentTransport instanceof RemoteTransport) {
                ((RemoteTransport)_currentTransport).stopRefreshing();
            }
            _currentTransport.clearListeners();
        }
        _currentTransport = null;
        Preferences.get().edit().remove("pref_current_transport_id").commit();
        listeners.clear();
        transports.clear();
        activeTransportListeners.clear();
    }

    public static void addListener(TransportManagerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }

        Lager.v(TAG, String.format("<< addListener() [listeners=%s]", listeners.size()));
    }

    public static void removeListener(TransportManagerListener listener) {
        listeners.remove(listener);
        Lager.v(TAG, String.format("<< removeListener() [listeners=%s]", listeners.size()));
    }

    /**
     * Returns the live list rather than a copy; a caller that keeps the reference still holds the
     * old list after a refresh swaps in a new one.
     */
    public static synchronized ArrayList<ITransportControl> getTransports() {
        return transports;
    }

    public static void addActiveTransportListener(TransportBase.TransportStateListener listener) {
        // A duplicate add is only logged, so each listener is attached to the active transport at
        // most once through this method.
        if (activeTransportListeners.contains(listener)) {
            Lager.v(TAG, String.format("listener already added [listeners=%s]", activeTransportListeners.size()));
        }
        else {
            activeTransportListeners.add(listener);
            if (_currentTransport != null) {
                _currentTransport.addListener(listener);
                if (_currentTransport instanceof RemoteTransport && activeTransportListeners.size() > 0) {
                    ((RemoteTransport)_currentTransport).startRefreshing();
                }
            }
            Lager.v(TAG, String.format("<< addActiveTransportListener() [listeners=%s]", activeTransportListeners.size()));
        }
    }

    public static void removeActiveTransportStateListener(TransportBase.TransportStateListener listener) {
        // Removing a listener that was never added changes nothing; refreshing stops only once no
        // active-transport listeners remain.
        activeTransportListeners.remove(listener);
        if (_currentTransport != null) {
            _currentTransport.removeListener(listener);
            if (_currentTransport instanceof RemoteTransport && activeTransportListeners.size() == 0) {
                ((RemoteTransport)_currentTransport).stopRefreshing();
            }
        }
        Lager.v(TAG, String.format("<< removeActiveTransportStateListener() [listeners=%s]", activeTransportListeners.size()));
    }

    public static void beginRefreshTransports(final TransportManagerRefreshListener listener) {
        // Fails at once without a server connection; the listener may be null, and every callback
        // path checks for that before reporting.
        if (!ConnectionContext.getIsConnected()) {
            if (listener != null) {
                listener.onRefreshFailed("No connection");
            }
        }
        else {
            Lager.d(TAG, "begin refresh transports...");

            ConnectionContext.runConnected(new ConnectedRunnable() {
                @Override
                protected void runConnected(final Server server) {
                    server.getPlaybackManager().getDeviceList(new PlaybackManagerClient.GetDeviceListListener() {
                        @Override
                        public void onSuccess(String deviceList) {

                            // An empty or null device list skips the second request, and
                            // populateTransports(null) returns at once, so the previous transports
                            // and active transport remain while completion is still reported.
                            if (deviceList != null && !deviceList.isEmpty()) {
                                server.getPlaybackManager().getDeviceInfo(deviceList, new PlaybackManagerClient.GetDeviceInfoListener() {
                                    @Override
                                    public void onSuccess(String xml) {
                                        ArrayList<TransportInfo> transports = parseTransports(xml);
                                        Lager.d(TAG, String.format("server returned %s remote transports", transports.size()));

                                        // Replaces the transport list and may change the active
                                        // transport before the caller hears onRefreshCompleted.
                                        populateTransports(transports);
                                        if (listener != null) {
                                            listener.onRefreshCompleted();
                                        }

                                        Lager.d(TAG, String.format("refresh complete, %s transports available", TransportManager.transports.size()));
                                    }

                                    @Override
                                    public void onFailure(String error) {
                                        if (listener != null) {
                                            listener.onRefreshFailed(error);
                                        }
                                    }
                                });
                            }
                            else {
                                Lager.d(TAG, "server returned empty device list");

                                populateTransports(null);
                                if (listener != null) {
                                    listener.onRefreshCompleted();
                                }
                            }
                        }

                        @Override
                        public void onFailure(String err) {
                            Lager.e(TAG, String.format("getDeviceList() failed: %s", err));
                            if (listener != null) {
                                listener.onRefreshFailed(err);
                            }
                        }
                    });
                }

                @Override
                protected void onError(String err) {
                    Lager.e(TAG, String.format("getDeviceList() failed: %s", err));
                    if (listener != null) {
                        listener.onRefreshFailed(err);
                    }
                }
            });
        }
    }

    /**
     * The transport must not be null, since its info id is read before anything else. When the ids
     * match, nothing changes, so a freshly built instance with the current id is not swapped in
     * and the old instance stays active.
     */
    public static synchronized void setActiveTransport(ITransportControl transport) {
        // check to ensure the new transport is different; if the currently active
        // transport is refreshed, we don't want to treat it as a new transport!

        if (_currentTransport == null || _currentTransport.getTransportInfo().getId() != transport.getTransportInfo().getId()) {
            // only remove listeners and stop refreshing if we are deactivating a different transport

            if (_currentTransport != null) {
                if (_currentTransport instanceof RemoteTransport) {
                    ((RemoteTransport)_currentTransport).stopRefreshing();
                }

                _currentTransport.clearListeners();
            }

            // Held listeners are attached to the new transport before it becomes current, so no
            // state change on it goes unreported.
            for (TransportBase.TransportStateListener l : activeTransportListeners) {
                transport.addListener(l);
            }

            _currentTransport = transport;

            // A remote transport starts refreshing only when someone is listening; otherwise
            // addActiveTransportListener starts it later.
            if (_currentTransport instanceof RemoteTransport && activeTransportListeners.size() > 0) {
                ((RemoteTransport)_currentTransport).startRefreshing();
            }

            // The saved id is what populateTransports compares against on the next refresh to
            // reselect this transport.
            Preferences.get().edit().putInt("pref_current_transport_id", _currentTransport.getTransportInfo().getId()).commit();

            // Listeners hear about a change only when the id differs, never when the same
            // transport is set again.
            for (TransportManagerListener listener : listeners) {
                listener.onActiveTransportChanged(_currentTransport);
            }
        }
    }

    public static synchronized ITransportControl getActiveTransport() {
        return _currentTransport;
    }

    /**
     * Returns an empty list when the XML is null, has a root other than Devices, or fails to
     * parse. A failure partway through keeps the Device entries already read. Device start tags
     * are picked up at any depth, and TransportInfo.parse reads each one from the shared parser
     * before the loop resumes.
     */
    public static ArrayList<TransportInfo> parseTransports(String xml) {
        ArrayList<TransportInfo> transports = new ArrayList<>();
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(xml));

            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "Devices");

            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("Device")) {
                    transports.add(TransportInfo.parse(parser));
                }
            }
        }
        catch (Exception e) {
            Lager.e(TAG, "Error parsing transport info XML");
        }

        return transports;
    }

    static synchronized void populateTransports(ArrayList<TransportInfo> transportInfos) {

        ArrayList<ITransportControl> temp = new ArrayList<>();

        // -1 is the default when no transport id has been saved.
        int activeID = Preferences.get().getInt("pref_current_transport_id", -1);
        Lager.d(TAG, String.format("last active transport id = %s", activeID));

        LocalTransport lt = null;
        boolean activeListed = false;

        // Both early returns leave the transport list and active transport exactly as they were.
        if (ConnectionContext.getCurrentServer() == null) {
            Lager.w(TAG, "no server!");
            return;
        }

        if (transportInfos == null) {
            Lager.w(TAG, "no transports returned!");
            return;
        }

        for (TransportInfo transportInfo : transportInfos) {
            try {

                TransportBase transport = null;

                // An entry whose USN is a suffix of this device's USN becomes the local transport;
                // if several match, the last match is kept in lt.
                if (JamcastApplication.getDeviceUsn().endsWith(transportInfo.getUSN())) {
                    transport = LocalTransport.newInstance(ConnectionContext.getCurrentServer(), transportInfo);
                    lt = (LocalTransport)transport;
                }
                else {
                    // Entries not matched as this device are skipped when their friendly name
                    // equals this string, ignoring case.
                    if (transportInfo.getFriendlyName().equalsIgnoreCase("Jamcast for Android")) {
                        continue;
                    }
                    transport = RemoteTransport.connect(ConnectionContext.getCurrentServer(), transportInfo);
                }

                // A transport that throws while connecting or initializing is logged and left out,
                // and the remaining entries are still processed.
                transport.initialize();
                temp.add(transport);

                Lager.d(TAG, String.format("transport %s %s was connected",
                        transport.getTransportInfo().getId(),
                        transport.getTransportInfo().getFriendlyName()));

                // The saved transport is made active as soon as it is built, during the loop.
                if (transportInfo.getId() == activeID) {
                    activeListed = true;
                    setActiveTransport(transport);
                    Lager.d(TAG, String.format("set transport %s to active", transport.getTransportInfo().getFriendlyName()));
                }
            }
            catch (Exception e) {
                Lager.w(TAG, String.format("could not connect to transport %s: %s", transportInfo.getFriendlyName(), e.getMessage()));
            }
        }

        // Replaces the list even when it is empty; with nothing connected, the early return below
        // leaves the active transport unchanged.
        transports = temp;

        if (transports.size() == 0) {
            Lager.e(TAG, "no transports!");
            return;
        }

        if (lt == null) {
            Lager.e(TAG, "local playback not available!");
        }
        // Fallback when the saved id was not among the connected transports. For example, saved id
        // 5 with ids 3 (local) and 7 returned makes transport 3 active, and with no local
        // transport it would be the first connected one, 7.
        if (_currentTransport == null || !activeListed) {
            if (lt != null) {
                setActiveTransport(lt);
            }
            else {
                setActiveTransport(transports.get(0));
            }
            Lager.d(TAG, "set local transport to active");
        }
    }
}
