/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics): it only logs the hits.
 */
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * The one analytics instance; makes the trackers.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private boolean dryRun;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    boolean isDryRun() {
        return dryRun;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker(this, configResId);
    }
}
