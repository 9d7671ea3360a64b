package com.welronor.jamcast.android;

import android.net.Uri;

/**
 * Helper class which intends to take care of the URIs we use in Jamcast, so that users don't have to. Uri strings are abstracted
 * by replacing the obvious server-specific info (e.g. server address and port) with the server's UDN.
 */
public class MagicUri
{
	private static final String TAG="MagicUri";

	private String _absoluteUrl;
	private String _abstractUrl;
	
	/**
	 * Create an instance given the applicable Uri string (e.g. as would be returned from the Uri returned for remote content from the server).
	 * @param contentUri
	 * @return the new instance, or null if contentUri is null
	 */
	public static MagicUri create(String contentUri)
	{
		MagicUri u = null;
		if (contentUri != null)
		{
			Uri uri = Uri.parse(contentUri);
			u = new MagicUri();
			// Abstract URIs are recognised by scheme alone, case-insensitively, and are stored as
			// given so they can be expanded again on each read.
			if (uri.getScheme().equalsIgnoreCase("jamcast"))
			{	// This is an abstracted URL
				u._abstractUrl = uri.toString();
			}
			else
			{	
				// Only the current server's exact host and port qualify; a URL without an explicit
				// port has port -1, so it matches only a server whose port is also -1.
				if ((ConnectionContext.getCurrentServer() != null) &&
                        (uri.getHost().equalsIgnoreCase(ConnectionContext.getCurrentServer().getAddress())) &&
                        (uri.getPort() == ConnectionContext.getCurrentServer().getPort()))
				{	// This is an absolute path, but we can reference our current server, so build an abstract path
					String query = uri.getEncodedQuery() == null ? "" : "?" + uri.getEncodedQuery();
					String s = String.format("jamcast://%s%s%s",Uri.encode(ConnectionContext.getCurrentServer().getUDN().replace("uuid:","")),uri.getEncodedPath(),query);
					u._abstractUrl = Uri.parse(s).toString();
				}
				else
				{	// This Uri is an absolute URL
					u._absoluteUrl = contentUri;
				}
				if (u._absoluteUrl == null && u._abstractUrl == null)
				{
					throw new IllegalStateException("No URL string was set.");
				}
			}
		}
		// Null is returned only when contentUri is null.
		return u;
	}
	
	/**
	 * Method for retrieving the MagicUri instance's abstract url.
	 */
	public String getAbstractUrl()
	{
		return _abstractUrl;
	}
	
	/**
	 * Method for retrieving the MagicUri instance's absolute URL.
	 */
	public String getAbsoluteUrl()
	{
		// The abstract form takes precedence. It is expanded on every call, so the result follows
		// the current preferred connections and may be null.
		return _abstractUrl == null ? _absoluteUrl : expand(_abstractUrl);
	}
	
	/**
	 * Method indicating if this instance was created from an abstracted URL
	 */
	public boolean isAbstract()
	{
		return _abstractUrl != null;
	}

	/**
	 * Method for expanding an abstract Uri string into an absolute http URL, using the preferred connection
	 * of the server whose UDN matches the Uri's host. Returns null if no such server is known.
	 *
	 * @param urlString
	 */
	private static String expand(String urlString)
	{
		String absoluteUrl = null;
		
		if (urlString!=null) {
			Uri uri = Uri.parse(urlString);
			
			// The first preferred connection whose UDN matches wins. The match ignores the "uuid:"
			// prefix and case.
			for (ServerManager.PreferredConnection remoteServer : ServerManager.getPreferredConnections())
			{	// Look for a known server whose UDN matches the host of the abstract URI
				// If found, use its host address and port, along with the rest of the abstract path to build the correct URL
				if (remoteServer.getUDN().replace("uuid:","").equalsIgnoreCase(uri.getHost()))
				{	// We found a matching UDN
					String query = uri.getEncodedQuery() == null ? "" : "?" + uri.getEncodedQuery();
					String s = String.format("http://%s:%s%s%s",remoteServer.getConnection().getAddress(),
                            remoteServer.getConnection().getPort(),uri.getEncodedPath(),query);
					
					absoluteUrl =  Uri.parse(s).toString();
					break;
				}
			}
				
			if (absoluteUrl == null)
			{	// This URI is poised to be mapped into an absolute address, but we can't do that.
				Lager.w(TAG, String.format("No absolute destination resolved for %s, dumping known servers to log...",urlString));
				ServerManager.dumpAll();
				ServerManager.dumpPreferred();
			}
		}
		else
		{
			Lager.w(TAG,"url was null");
		}
		return absoluteUrl;
	}
}
