package com.welronor.jamcast.android;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.welronor.jamcast.android.fragments.PerformanceFragment;
import com.welronor.jamcast.android.fragments.ServerListFragment;
import com.welronor.jamcast.android.fragments.SettingsFragment;

import java.util.List;

/**
 * The settings screen: shows the headers from R.xml.pref_headers and opens their fragments.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppTheme.apply(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    /**
     * Only the settings fragments of this app may be opened from a header.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        return SettingsFragment.class.getName().equals(fragmentName)
                || ServerListFragment.class.getName().equals(fragmentName)
                || PerformanceFragment.class.getName().equals(fragmentName);
    }
}
