package com.welronor.jamcast.android;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
