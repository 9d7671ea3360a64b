package com.welronor.jamcast.android;

import android.content.SharedPreferences;

import com.welronor.jamcast.android.meta.MediaContainer;
import com.welronor.jamcast.android.transport.TransportManager;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps track of the active server connection and handles connecting and reconnecting to it.
 */
public class ConnectionContext {
	
	private static final String TAG = "ConnectionContext";
	
	static Server _conn = null;
	private static int lastNetworkType = -1;
	private static ArrayList<ConnectionContextListener> listeners = new ArrayList<ConnectionContextListener>();
	private static ConcurrentLinkedQueue<ConnectListener> connectListeners = new ConcurrentLinkedQueue<ConnectListener>();
	private static boolean reconnecting = false;
	
	public interface ConnectListener {
		public void onConnectSucceeded();
		public void onConnectFailed();
	}
	
	public interface ConnectionContextListener {
		void onChangingNetworks();
		void onReconnecting();
	}
	
	/**
	 * The first online, authorized server in the preferred list is made active, and its USN stored.
	 */
	public static void beginConnectToAny(final ConnectListener listener) {
		Lager.d(TAG, "Starting connect to any...");
		ServerManager.refreshAsync(new ServerManager.ServerManagerRefreshListener() {
			@Override
			public void onRefreshComplete() {
				// if there is an online server we're authorized for, then set it and connect
				CopyOnWriteArrayList<ServerManager.PreferredConnection> servers = ServerManager.getPreferredConnections();
				for (int i = 0; i < servers.size(); i++) {
					if (servers.get(i).getConnection().getIsOnline() &&
						servers.get(i).getConnection().getIsAuthorized()) {
						setActiveConnection(servers.get(i).getConnection());
						break;
					}
				}
				
				// Listeners queued by an earlier connect or reconnect hear this result too.
				connectListeners.add(listener);
				
				if (_conn == null) {
					notifyReconnectComplete(false);
				} else {
					initConnection();
				}
			}
		});
	}
	
	/**
	 * Begins an asynchronous refreshing of the server manager data (a scan, essentially).
	 * The actual connection is done on the callback from the scan.			
	 * @param listener the listener that will be called after a reconnect is complete or failed.
	 */
	public synchronized static void beginReconnect(final ConnectListener listener) {
		
		// While a refresh is pending, extra callers share its single result instead of starting a
		// second refresh.
		if (reconnecting) {
			// currently reconnecting, so just queue this listener for the pending result
			connectListeners.add(listener);
		} else {
			reconnecting = true;
			connectListeners.add(listener);
			Lager.d(TAG, String.format("Starting reconnect to %s...", getLastConnectedUsn()));
			ServerManager.refreshAsync(new ServerManager.ServerManagerRefreshListener() {

				@Override
				public void onRefreshComplete() {
					try {
						// The return value is ignored; the outcome is read from _conn.
						reconnect();
						
						if (_conn == null) {
							notifyReconnectComplete(false);
						} else {
							initConnection();
						}
					} catch (Exception ex) {
						Lager.e(TAG, "error completing async server refresh", ex);
						notifyReconnectComplete(false);
					} finally {
						// Cleared in finally so a thrown error cannot leave later callers queued
						// forever. It clears as soon as this callback returns, before the
						// asynchronous steps of initConnection finish; listeners still queued then
						// stay queued, and hear the first result.
						reconnecting = false;						
					}
					
				}
				
			});
		}
	}
	
	/**
	 * Removing the stored USN makes getWasPreviouslyConnected false and leaves reconnect nothing
	 * to look for.
	 */
	public static void disconnect() {		    
	    _conn = null;
	    
		SharedPreferences.Editor editor = Preferences.get().edit();
        editor.remove("pref_last_connected_usn");
        editor.commit();
	}
	
	public static Server getCurrentServer() {
		return _conn;
	}
	
	public static boolean getIsConnected()
	{
		return _conn != null;
	}
	
	public static String getLastConnectedUsn() {
		return Preferences.get().getString("pref_last_connected_usn", null);
	}
	
	public static boolean getWasPreviouslyConnected()
	{
		return getLastConnectedUsn() != null;
	}
	
	public static void addListener(ConnectionContextListener l) {
		// Adding the same listener twice has no effect.
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
	}
	public static void removeListener(ConnectionContextListener l) {
		listeners.remove(l);
	}
	
	/**
	 * Executes a codeblock that involves a Server interaction. Unlike calling the Server members yourself,
	 * this method ensures that the connection is up and will attempt a reconnect if needed.
	 * @param runnable the runnable to execute, passing the Server object as a param to your implementation 
	 */
	public static void runConnected(final ConnectedRunnable runnable)
	{		
		// testConnect also records the current network type, so calling it changes what the next
		// call sees.
		boolean canExecute = testConnect();
		if (canExecute) {
			try {
				runnable.setServer(_conn);
				runnable.run();
			} catch (Exception ex) {
				runnable.onError("Request failed");
				Lager.e(TAG, String.format("ConnectedRunnable execution failed: %s", ex.getMessage()));
			}
		} else {
			beginReconnect(new ConnectListener() {
				@Override
				public void onConnectFailed() {
					runnable.onError("Reconnect failed");
				}

				@Override
				public void onConnectSucceeded() {
					if (_conn != null) {
						try {
							runnable.setServer(_conn);
							runnable.run();
						} catch (Exception ex) {
							runnable.onError("Request failed");
							Lager.e(TAG, String.format("ConnectedRunnable execution failed: %s", ex.getMessage()));
						}
					} else {
						Lager.e(TAG, "onConnectSucceeded() but no connection (unexpected)");
						runnable.onError("Reconnect failed");
					}
				}				
			});
		}
		
	}
	
	/**
	 * server must be non-null. Its UDN is saved under the same key that getLastConnectedUsn reads.
	 */
	public static void setActiveConnection(Server server) {
		_conn = server;
		SharedPreferences.Editor editor = Preferences.get().edit();
        editor.putString("pref_last_connected_usn", server.getUDN());
        editor.commit();
        
        Lager.d(TAG, String.format("Connection to %s (%s) now set to active", server.getUDN(), server.getDescriptorURL()));
	}
	
	/**
	 * Exact UDN match, with the first hit in preference order winning. Returns null when no
	 * preferred connection matches.
	 */
	private static Server getBestConnectionByUsn(String usn) {
		CopyOnWriteArrayList<ServerManager.PreferredConnection> servers = ServerManager.getPreferredConnections();
		for (ServerManager.PreferredConnection preferred : servers) {
			if (preferred.getUDN().equals(usn)) {				
				return preferred.getConnection();
			}
		}
		
		return null;
	}
	
	/**
	 * Transports are refreshed first, then the first page of the root container is loaded.
	 * Listeners hear success only after both steps succeed. _conn is read when the transport
	 * refresh completes.
	 */
	private static void initConnection() {
		TransportManager.beginRefreshTransports(new TransportManager.TransportManagerRefreshListener() {

			@Override
			public void onRefreshCompleted() {
				RemoteContainerLoader.loadNextPage(_conn.getRootContainer(), new ContainerLoaderListener() {

					@Override
					public void OnLoadError(String message) {
						Lager.e(TAG, String.format("Root container load fail: %s", message));
						notifyReconnectComplete(false);								
					}

					@Override
					public void OnLoadSuccess(MediaContainer container) {
						notifyReconnectComplete(true);								
					}					
				});
			}

			@Override
			public void onRefreshFailed(String reason) {
				Lager.e(TAG, String.format("Transport refresh failed: %s", reason));
				notifyReconnectComplete(false);				
			}			
		});
	}
	
	static void notifyReconnectComplete(boolean success) {
		Lager.w(TAG, String.format("reconnect %s", (success ? "succeeded" : "failed")));
		Lager.d(TAG, String.format("notifying %s listeners...", connectListeners.size()));
		ConnectListener listener = null;
		
		// _conn is cleared before any listener runs, so failure callbacks already see a
		// disconnected state.
		if (!success) _conn = null;
		
		// poll drains the queue, so each queued listener is called once. Listeners added during
		// notification are also reached.
		while ((listener  = connectListeners.poll()) != null) {
			if (success) {
				listener.onConnectSucceeded();
			} else {
				listener.onConnectFailed();
			}
		}
	}
	
	private static void onChangingNetwork() {
		for (ConnectionContextListener l : listeners) {
			l.onChangingNetworks();
		}	
	}
	
	/**
	 * Returns true only when a stored USN maps to a server that is online. A missing or offline
	 * server leaves _conn unchanged.
	 */
	private static boolean reconnect() {
		boolean connected = false;
		
		Networking.debugPrint();
		
		String lastConnectedUsn = getLastConnectedUsn();
		if (lastConnectedUsn == null) {
			Lager.d(TAG, "Wasn't previously connected!");
		} else {
			Lager.d(TAG, String.format("Last connection was %s", lastConnectedUsn));
			Server newServer = getBestConnectionByUsn(lastConnectedUsn);
			
			if (newServer == null) {
				Lager.w(TAG, String.format("No connection to %s could be found", lastConnectedUsn));
			} else {
				if (!newServer.getIsOnline()) {
					Lager.w(TAG, String.format("Connection to %s via %s is offline", lastConnectedUsn, newServer.getAddress()));
				} else {
					setActiveConnection(newServer);
					connected = true;
				}
			}
		}
		
		return connected;
	}
	
	/**
	 * Returns false if there is no connection. Losing the network clears _conn and the recorded
	 * type. A changed network type returns false but keeps _conn. Because finally records the type
	 * on every call, a change is reported once: last type 1 and now 0 gives false, and the next
	 * call gives true.
	 */
	private static boolean testConnect() {
		try {
			if (_conn == null) {
				return false;
			} else {
				if (!Networking.isConnected()) {
					// not connected, but this wasn't known!
					_conn = null;
					lastNetworkType = -1;
					return false;
				} else if (lastNetworkType > -1 &&
					Networking.getNetworkType() != lastNetworkType) {
					// connected, but on a different network type
					Lager.i(TAG, "Network type change detected");
					return false;	
				} else {
					// still connected
					return true;
				}
			}
		} finally {
			lastNetworkType = Networking.getNetworkType();
		}
	}

	
}
