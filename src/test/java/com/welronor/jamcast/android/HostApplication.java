package com.welronor.jamcast.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.acra.ACRA;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The host's part of installing and starting the app, as a device on a Wi-Fi LAN gives it: the
 * package's signing certificate (Robolectric leaves it out), Wi-Fi as the active network, and crash
 * reports sent to a stand-in server on this machine. The app's own onCreate runs as it is.
 */
public class HostApplication extends JamcastApplication {

	@Override
	public void onCreate() {
		shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures =
				new Signature[] { new Signature("00") };
		shadowOf((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED));
		super.onCreate();
		// A run names its stand-in's receiver; tests use the stand-in they share.
		String reports = System.getProperty("reports");
		try {
			ACRA.getConfig().setFormUri(reports != null ? reports : "http://127.0.0.1:" + AppHost.server().getPort() + "/acra-reports/");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
