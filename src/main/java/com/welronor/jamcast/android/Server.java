/*
 * Wraps one media server, built by a static factory from an SSDP device, a manual address and
 * port, a database row or a JSON record. Each factory fills a different subset of fields. fromSSDP
 * and refreshFromNetwork go through fillFromNetworkDevice, which copies identity and service
 * handles from the device and then fetches the descriptor XML for security, authorization,
 * license, OS and computer name. Database and JSON instances carry only identity, URL and source
 * until refreshFromNetwork runs, which needs usn and descriptorURL. Root, bookmarks, favorites and
 * history containers are created lazily and cached per instance.
 */
package com.welronor.jamcast.android;

import android.database.Cursor;
import android.util.Log;

import com.welronor.jamcast.android.cling.CustomRetrieveRemoteDescriptors;
import com.welronor.jamcast.android.meta.MediaContainer;
import com.welronor.jamcast.android.meta.PlaylistContainer;
import com.welronor.jamcast.android.meta.SourceContainer;

import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.model.types.UDAServiceType;
import org.fourthline.cling.model.types.UDN;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** Abstracts the discovered jamcast servers into a class that has some convenience/helper
 * methods (i.e. refreshing from svc discovery on server) that would otherwise been duplicated
 */
public class Server {

	/**
	 * securityMode stays UNKNOWN until a descriptor parse reads its element.
	 */
	public static final int SERVER_SECURITY_MODE_UNKNOWN = -1;
	public static final int SERVER_SECURITY_MODE_DISABLED = 0;
	public static final int SERVER_SECURITY_MODE_ENABLED = 1;
	
	/**
	 * Records which factory built the instance; fromManual never sets it, so it keeps the default
	 * 0, the same as MANUAL.
	 */
	public static final int SERVER_SOURCE_MANUAL = 0;
	public static final int SERVER_SOURCE_SSDP = 1;
	public static final int SERVER_SOURCE_LOCATOR = 2;
	
	private static final String TAG = "Server";
	
	private URL descriptorURL;
	private String friendlyName;
	private String usn;
	private String version;
	private boolean isAuthorized = false;
	private int securityMode = SERVER_SECURITY_MODE_UNKNOWN;
	private boolean isOnline = false;
	private int sourceType;
	private String pairingToken;
	/**
	 * Stays true unless the descriptor reports a premium license.
	 */
	private boolean isFreeVersion = true;
	private String osVer;
	private String computerName;

	/**
	 * Set only by fillFromNetworkDevice, so database and JSON instances have no handles until a
	 * successful refresh.
	 */
	private Service pms, plms, cds;
	private MediaContainer root;
	private MediaContainer bookmarks;
	private PlaylistContainer favorites;
	private PlaylistContainer history;
	
	/**
	 * Private so instances come only from the static factories.
	 */
	private Server() {}
	
	public static Server fromSSDP(RemoteDevice device) {
		
		Server server = new Server();
		server.sourceType = SERVER_SOURCE_SSDP;
		server.fillFromNetworkDevice(device);
		server.isOnline = true;  // this is an assumption earned from above line, this is a precondition of SSDP
		return server;
	}
	
	public static Server fromManual(String address, int port) throws MalformedURLException {
		
		Server server = new Server();
				
		server.descriptorURL = new URL(String.format("http://%s:%s/rootdevice.xml", address, port));
		// Runs the network fetch on the calling thread; a failure is logged there and the server
		// is returned with isOnline false.
		server.refreshFromNetwork();
		
		return server;
		
	}

	public static Server fromDatabase(Cursor c) {
		Server server = new Server();

		server.usn = c.getString(c.getColumnIndex("usn"));
		server.friendlyName = c.getString(c.getColumnIndex("friendly_name"));

		try {
			server.descriptorURL = new URL(c.getString(c.getColumnIndex("descriptor_url")));
		} catch (MalformedURLException e) {
			Lager.e(TAG, "Invalid device descriptor url!");
			// Returns null instead of throwing, so callers must check the result.
			return null;
		}

		// this could be NULL so guard for that
		if (!c.isNull(c.getColumnIndex("pairing_token")))
			server.pairingToken = c.getString(c.getColumnIndex("pairing_token"));
		// Also records which discovery path first produced this row.
		server.sourceType = c.getInt(c.getColumnIndex("source_type"));
		
		return server;
	}

	/**
	 * Missing USN, FriendlyName, Address or Port keys make getString or getInt throw JSONException
	 * to the caller.
	 */
	public static Server fromJSON(JSONObject serverObject, int sourceType) throws JSONException {
		Server server = new Server();
		
		server.usn = serverObject.getString("USN");
		server.friendlyName = serverObject.getString("FriendlyName");
		
		try {
			server.descriptorURL = new URL(String.format("http://%s:%s/rootdevice.xml", 
					serverObject.getString("Address"), 
					serverObject.getInt("Port")));
		} catch (MalformedURLException e) {
			Log.e(TAG, "Invalid descriptor URL created from locater response");
			// A bad address yields null, as fromDatabase does.
			return null;
			
		}
		server.sourceType = sourceType;
		
		return server;
	}

	public boolean getIsFreeVersion() {
		
		return isFreeVersion;
		
	}	
	
	public URL getDescriptorURL() { return descriptorURL; }
	
	public String getPairingToken() { return this.pairingToken; }
	
	public String getAddress() { 
		return descriptorURL.getHost();
	}
	
	public int getPort() {
		// URL.getPort gives -1 when the URL has no explicit port.
		return descriptorURL.getPort();
	}
	
	public String getUDN() {
		return usn;
	}
	
	public String getVersion() {
		return version;
	}
	
	public String getFriendlyName() {
		return friendlyName;
	}
	
	public int getSourceType() {
		return sourceType;
	}
	
	public String getFriendlyNameAndComputer() {
		return String.format("%s (%s)", getFriendlyName(), getComputerName());
	}
	
	private void fillFromNetworkDevice(RemoteDevice device) {
		
		descriptorURL = device.getIdentity().getDescriptorURL();
		friendlyName = device.getDetails().getFriendlyName();
		version = device.getDetails().getModelDetails().getModelNumber();
		usn = device.getIdentity().getUdn().toString();
		
		cds = device.findService(new UDAServiceType("ContentDirectory"));
		pms = device.findService(new ServiceType("welronor.com", "PlaybackManager", 1));
		plms = device.findService(new ServiceType("welronor.com", "PlaylistManager", 1));
		
		// Runs after the service lookup and blocks on the descriptor download.
		downloadAndParseDeviceXml();
	}
	
	private void downloadAndParseDeviceXml() {
		
		// Reset first so a failed fetch leaves the server unauthorized and its mode unknown;
		// fields parsed before a failure keep their new values.
		isAuthorized = false;
		securityMode = SERVER_SECURITY_MODE_UNKNOWN;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// the descriptor comes from the network, so do not expand entity references
		factory.setExpandEntityReferences(false);
		
		try {
			String descriptorXML = HttpHelper.getContentString(descriptorURL.toExternalForm());
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc= builder.parse(new InputSource(new StringReader(descriptorXML)));
			
			// Only the text "integrated" enables security; any other value counts as disabled.
			securityMode = doc.getDocumentElement().getElementsByTagName("jc:securityMode").item(0).getTextContent().equals("integrated") ?
					SERVER_SECURITY_MODE_ENABLED :
					SERVER_SECURITY_MODE_DISABLED;
			
			isAuthorized = doc.getDocumentElement().getElementsByTagName("jc:currentAuthorization").item(0).getTextContent().equals("authorized");
			// Any license text other than "premium" counts as the free version.
			isFreeVersion = !doc.getDocumentElement().getElementsByTagName("jc:licenseMode").item(0).getTextContent().equals("premium");
			osVer = doc.getDocumentElement().getElementsByTagName("jc:OSVer").item(0).getTextContent();
			computerName = doc.getDocumentElement().getElementsByTagName("jc:computerName").item(0).getTextContent();
			NodeList nodeQuery = doc.getDocumentElement().getElementsByTagName("jc:pairingToken"); // may be empty
			// The token is only overwritten when present, so one loaded from the database survives
			// a descriptor without it.
			if (nodeQuery.getLength() > 0)
				pairingToken = nodeQuery.item(0).getTextContent();
			
		} catch (Exception e) {
			// Any failure, including a missing element, is logged as a warning and not rethrown.
			Lager.w(TAG, String.format("Device XML description refresh failed on device at %s: %s", descriptorURL, e.getMessage()));
		}
	}
	
	public void refreshFromNetwork() {
		try {
			// Cleared first and set only after hydration succeeds, so any exception leaves the
			// server marked offline.
			isOnline = false;
			// Builds a bare device from only the stored usn and descriptor URL so the retrieval
			// task can fetch and fill in its details.
			RemoteDeviceIdentity id = new RemoteDeviceIdentity(new UDN(usn), 0, descriptorURL, null, null);
			RemoteDevice rd = new RemoteDevice(id);
			CustomRetrieveRemoteDescriptors task = new CustomRetrieveRemoteDescriptors(Upnp.getService(), rd);
			// Runs synchronously; getHydratedDevice is read only after run returns.
			task.run();
			fillFromNetworkDevice(task.getHydratedDevice());		
			isOnline = true;
		} catch (Exception e) {
			Lager.e(TAG, String.format("Failed to refresh from network: %s", e.getMessage()));
		}
	}
	
	
	public MediaContainer getRootContainer() {
		
		// The same instance is returned on every later call.
		if ( this.root == null ) 
			this.root = new MediaContainer("Home", "0", "-1");
		
		return this.root;
		
	}

	public SourceContainer getSourceContainer( String id ) {
		
		// Scans the root's direct children for a SourceContainer whose provider ID matches
		// case-insensitively; returns null before the root has children or when none matches.
		for( int i = 0; i < this.getRootContainer().getChildCount(); i++ ) {
			
			if ( (this.getRootContainer().getChildAt(i) instanceof SourceContainer) && 
				 ((SourceContainer)this.getRootContainer().getChildAt(i)).getProviderID().equalsIgnoreCase(id)) {
				
				return ( (SourceContainer)this.getRootContainer().getChildAt(i));
				
			}
			
		}
		
		return null;
		
	}
	
	public SourceContainer getPlaylistsContainer() {
			
		return this.getSourceContainer("8FD4D8DA-5D75-4AE6-8521-FB1F01D39D41");
		
	}
	
	public MediaContainer getGlobalBookmarksContainer() {
	
		if ( bookmarks == null ) 
			bookmarks = new MediaContainer("Bookmarks", "55", "-1");
		
		return bookmarks;
		
	}
	
	public PlaylistContainer getGlobalFavoritesContainer() {
		
		if ( favorites == null )
			favorites = new PlaylistContainer("Favorites", "60", "-1");
		
		return favorites;
	
	}

	public PlaylistContainer getGlobalHistoryContainer() {
		
		if ( history == null )
			history = new PlaylistContainer("History", "65", "-1");
		
		return history;
	
	}

	public int getSecurityMode() { return securityMode; }
	public Boolean getIsOnline() { return isOnline; }
	/**
	 * With security disabled the server always counts as authorized; UNKNOWN falls through to
	 * isAuthorized, which stays false until parsed.
	 */
	public Boolean getIsAuthorized() { return securityMode == SERVER_SECURITY_MODE_DISABLED ? true : isAuthorized; }
	public String getOSVer() { return osVer; }
	public String getComputerName() { return computerName; }

	/**
	 * Each call creates a client around the stored handle.
	 */
	public ContentDirectoryClient getContentDirectory() { return ContentDirectoryClient.instantiate(cds); }
	public PlaybackManagerClient getPlaybackManager() { return PlaybackManagerClient.instantiate(pms); }
	public PlaylistManagerClient getPlaylistManager() { return PlaylistManagerClient.instantiate(plms); }
	
	String print() {
		// Space-separated UDN, host:port, quoted friendly name, numeric security mode and version.
		return String.format("%s %s:%s \"%s\" %s %s", getUDN(), descriptorURL.getHost(), descriptorURL.getPort(), getFriendlyName(), getSecurityMode(), getVersion());
	}
	
}
