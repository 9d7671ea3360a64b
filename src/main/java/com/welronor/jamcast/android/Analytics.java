/*
 * Sends event hits to Google Analytics through one tracker that is created on first use and then
 * shared. Each send method builds an event with a fixed category, the given action and an optional
 * label, then passes it to getTracker(). Every method is static synchronized, so all of them share
 * the class lock and two threads cannot both create the tracker.
 */
package com.welronor.jamcast.android;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

@SuppressWarnings("unused")
public class Analytics
{
	/**
	 * These strings are sent as event categories, and the constants below them are sent as action
	 * values.
	 */
	public static final String CATEGORY_CHANNEL = "Channel";
	public static final String CATEGORY_NEW_USER = "NewUser";
	public static final String CATEGORY_REMOTE_PLAYBACK = "RemotePlayback";
	
	public static final String ACTION_CLICK = "Click";
	public static final String ACTION_STARTED_SETUP = "StartedSetup";
	public static final String ACTION_SKIPPED_SETUP = "SkippedSetup";
	public static final String ACTION_PLAY_SUCCESS = "PlaySuccess";
	public static final String ACTION_PLAY_FAIL = "PlayFail";
	public static final String ACTION_JUMP_SUCCESS = "JumpSuccess";
	public static final String ACTION_JUMP_FAIL = "JumpFail";
	public static final String ENABLED_WIFI_CONNECTION = "EnabledWifi";
	public static final String ACTION_VIEW_TROUBLESHOOTING = "ViewTroubleshooting";
	public static final String ACTION_FIRST_SERVER_CONNECT = "FirstServerConnect";
	public static Tracker tracker;
	
	/**
	 * Creates the tracker on the first call and returns the same one after that. In debug mode the
	 * instance is put into dry run, so hits are built but not dispatched. The tracker's settings
	 * come from the analytics XML resource.
	 */
	public static synchronized Tracker getTracker()
	{
		if(Analytics.tracker == null)
		{
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(JamcastApplication.getContext());
			analytics.setDryRun(JamcastApplication.getIsDebugMode());
			Analytics.tracker = analytics.newTracker(R.xml.analytics);
		}
		
		return Analytics.tracker;
	}
	
	public static synchronized void sendChannelClickEvent(final String channelName)
	{
		Analytics.getTracker().send(
			new HitBuilders.EventBuilder()
				.setCategory(CATEGORY_CHANNEL)
				.setAction(ACTION_CLICK)
				.setLabel(channelName)
				.build()
		);
	}
	
	/**
	 * The caller supplies the action, and no label is attached.
	 */
	public static synchronized void sendNewUserEvent(final String action)
	{
		Analytics.getTracker().send(
			new HitBuilders.EventBuilder()
				.setCategory(CATEGORY_NEW_USER)
				.setAction(action)
				.build()
		);
	}
	
	public static synchronized void sendRemotePlaybackEvent(final String action, final String label)
	{
		Analytics.getTracker().send(
			new HitBuilders.EventBuilder()
				.setCategory(CATEGORY_REMOTE_PLAYBACK)
				.setAction(action)
				.setLabel(label)
				.build()
		);
	}
}
