package com.welronor.jamcast.android;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import com.welronor.jamcast.android.AppTheme;
import com.welronor.jamcast.android.fragments.PerformanceFragment;
import com.welronor.jamcast.android.fragments.ServerListFragment;
import com.welronor.jamcast.android.fragments.SettingsFragment;
import java.util.List;

public class SettingsActivity
extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppTheme.apply(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        this.loadHeadersFromResource(R.xml.pref_headers, target);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        return SettingsFragment.class.getName().equals(fragmentName) || ServerListFragment.class.getName().equals(fragmentName) || PerformanceFragment.class.getName().equals(fragmentName);
    }
}
