/*
 * Thin wrapper over android.util.Log that drops every message while a static switch is off.
 */
package com.welronor.jamcast.android;

import android.util.Log;

public class Lager {

	/**
	 * Starts on, so logging is active until setEnabled(false) is called.
	 */
	private static boolean enabled = true;

	public static void setEnabled(Boolean enabled) {
		Lager.enabled = enabled;
	}
	
	public static void i(String tag, String msg) {
		// Prefixing "" turns a null message into the text "null".
		if (enabled)
			Log.i(tag, "" + msg);
	}
	
	public static void e(String tag, String msg) {
		if (enabled)
			Log.e(tag, "" + msg);
	}
	
	public static void e(String tag, String msg, Throwable t) {
		if (enabled)
			Log.e(tag, "" + msg, t);
	}

	public static void d(String tag, String msg) {
		if (enabled)
			Log.d(tag, "" + msg);
	}
	
	public static void d(String tag, String msg, Throwable t) {
		if (enabled)
			Log.d(tag, "" + msg, t);
	}

	public static void v(String tag, String msg) {
		if (enabled)
			Log.v(tag, "" + msg);
	}

	public static void w(String tag, String msg) {
		if (enabled)
			Log.w(tag, "" + msg);
	}

	public static void w(String tag, String msg, Throwable t) {
		if (enabled)
			Log.w(tag, "" + msg, t);
	}
	
	public static String getStackTraceString(Throwable tr) {
		return Log.getStackTraceString(tr);
	}
	
}
