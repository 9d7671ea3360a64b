package com.welronor.jamcast.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Networking
{
	private static final String TAG = "Networking";
	
	public static final int NETWORK_TYPE_UNKNOWN = 0;
	public static final int NETWORK_TYPE_3G = 1;
	public static final int NETWORK_TYPE_4G = 2;
	public static final int NETWORK_TYPE_LAN = 3;
	
	/**
	 * Method for determining if the device is "connected".
	 */
	public static boolean isConnected() {
		// getActiveNetworkInfo gives null when there is no active network, so both conditions are
		// checked only after the null test.
		ConnectivityManager cm = getConnectivityManager();
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return (ni != null && ni.isAvailable() && ni.isConnected());
	}
	
	/**
	 * Method for finding the type of network we're on. This is only valid if we're connected. Be sure to use isConnected() to determine whether or not we're connected.
	 */
	public static int getNetworkType() {
		// UNKNOWN is returned when there is no active network, and for any type other than WiMAX,
		// mobile, Wi-Fi or Ethernet.
		int type = NETWORK_TYPE_UNKNOWN;
		ConnectivityManager cm = getConnectivityManager();
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null) {
			// The 4G test must run before the TYPE_MOBILE test, because LTE and the other 4G
			// subtypes are also TYPE_MOBILE. Swapping the two would report them as 3G.
			if (is4GConnection(ni)) {
				type = NETWORK_TYPE_4G;
			}
			else if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
				type = NETWORK_TYPE_3G;
			}
			else if (ni.getType() == ConnectivityManager.TYPE_WIFI || ni.getType() == ConnectivityManager.TYPE_ETHERNET) {
				type = NETWORK_TYPE_LAN;
			}
		}
		// else we have no connection, this method should only be called once connected
		return type;
	}
	
	/**
	 * Method for debug printing some interesting network info.
	 */
	public static void debugPrint() {
		ConnectivityManager cm = getConnectivityManager();
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null) {
			Lager.d(TAG, "No network!");
		}
		else {
			Lager.d(TAG,String.format("getNetworkType: getType()=%s getSubtype()=%s getSubtypeName=%s", ni.getType(), ni.getSubtype(), ni.getSubtypeName()));
		}
	}
	
	/**
	 * Method for determining if the supplied NetworkInfo represents a 4G connection. Android reports many different network types. This method
	 * boils <i>that</i> list down into either a 4G connection (true) or not 4G (false).
	 * 
	 * @param ni
	 */
	private static boolean is4GConnection(NetworkInfo ni) {
		boolean is4G = false;
		if (ni.getType() == ConnectivityManager.TYPE_WIMAX) {
			is4G = true;
		}
		else if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
			// Subtype names are compared case-insensitively. Any other mobile subtype counts as
			// not 4G.
			if (ni.getSubtypeName().equalsIgnoreCase("LTE") || ni.getSubtypeName().equalsIgnoreCase("umb") || ni.getSubtypeName().equalsIgnoreCase("hspa+")) {
				is4G = true;
			}
		}
		return is4G;
	}
	
	private static ConnectivityManager getConnectivityManager() {
		return (ConnectivityManager)JamcastApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	}
}
