/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics): it only logs the hits.
 */
package com.google.android.gms.analytics;

import android.util.Log;
import com.google.android.gms.analytics.GoogleAnalytics;
import java.util.Map;

public class Tracker {
    private static final String TAG = "Analytics";
    private final GoogleAnalytics analytics;
    private final int configResId;

    Tracker(GoogleAnalytics analytics, int configResId) {
        this.analytics = analytics;
        this.configResId = configResId;
    }

    public void send(Map<String, String> hit) {
        Log.i(TAG, String.format("hit%s (tracker 0x%08x): %s", this.analytics.isDryRun() ? " (dry run)" : "", this.configResId, hit));
    }
}
