/*
 * Tracks which source container of the current server the browser shows. The object is cached in
 * memory and its id is kept in shared preferences, so the source can be found again after the
 * cache is cleared.
 */
package com.welronor.jamcast.android;

import com.welronor.jamcast.android.meta.SourceContainer;

public class BrowserContext
{
	private static final String TAG = "BrowserContext";
	private static SourceContainer _currentSource = null;

	public static void clear()
	{
		_currentSource = null;
		Preferences.get().edit().remove("pref_current_source_id").commit();
	}

	public static SourceContainer getCurrentSource()
	{
		// When nothing is cached, this looks up the saved id among the root container's children.
		// It returns null when there is no saved id or no server. If no child matches, the cache
		// stays null and the lookup runs again on the next call.
		if(_currentSource == null)
		{
			String currentSourceId = Preferences.get().getString("pref_current_source_id", null);
			if(currentSourceId == null || ConnectionContext.getCurrentServer() == null)
				return null;

			for(int ii = 0; ii < ConnectionContext.getCurrentServer().getRootContainer().getChildCount(); ii++)
			{
				if(ConnectionContext.getCurrentServer().getRootContainer().getChildAt(ii).getId().equals(currentSourceId))
				{
					//get the root and save it
					_currentSource = (SourceContainer) ConnectionContext.getCurrentServer().getRootContainer().getChildAt(ii);
					break;
				}
			}
		}
		return _currentSource;
	}

	public static void setCurrentSource(SourceContainer sc)
	{
		_currentSource = sc;
		// sc must not be null, because its id is written to the preferences.
		Preferences.get().edit().putString("pref_current_source_id", sc.getId()).commit();
	}
}
