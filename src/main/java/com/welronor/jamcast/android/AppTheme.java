/*
 * Sets the activity's theme from the stored choice, using the dark style when the preference is
 * missing or holds "Dark".
 */
package com.welronor.jamcast.android;

import android.app.Activity;

public class AppTheme
{
	public static void apply(Activity activity)
	{
		boolean isDark = (Preferences.get().getString("pref_theme_choice", "Dark").equals("Dark"));
		activity.setTheme(isDark ? R.style.JamcastDark : R.style.JamcastLight);
	}
}
