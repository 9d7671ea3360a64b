/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics): it only logs the hits.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Sends hits: writes each one to the log.
 */
public class Tracker {
    private static final String TAG = "Analytics";
    private final GoogleAnalytics analytics;
    private final int configResId;

    Tracker(GoogleAnalytics analytics, int configResId) {
        this.analytics = analytics;
        this.configResId = configResId;
    }

    public void send(Map<String, String> hit) {
        Log.i(TAG, String.format("hit%s (tracker 0x%08x): %s",
                analytics.isDryRun() ? " (dry run)" : "", configResId, hit));
    }
}
