/*
 * Serves several settings screens from one class, choosing which one by the case-insensitive
 * "settings" argument: connection, browsing, playback, data or about. onCreate sets the activity
 * title, loads that screen's preference XML and, on the data and about screens, attaches click
 * listeners that clear stored data, open dialog fragments, send a diagnostics report or open web
 * pages. onResume refreshes the connection screen's status title each time the fragment comes back
 * into view, so it reflects connection changes made elsewhere.
 */
package com.welronor.jamcast.android.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.SearchRecentSuggestions;
import android.widget.Toast;

import com.welronor.jamcast.android.ConnectionContext;
import com.welronor.jamcast.android.CustomAlertDialog;
import com.welronor.jamcast.android.DiskImageCache;
import com.welronor.jamcast.android.JamcastApplication;
import com.welronor.jamcast.android.MemoryImageCache;
import com.welronor.jamcast.android.R;
import com.welronor.jamcast.android.SuggestionProvider;

import org.acra.ErrorReporter;

public class SettingsFragment extends PreferenceFragment
{
	private boolean ignoreCheckChanged = false;

	@Override
	public void onResume()
	{
		super.onResume();

		// Runs on every resume rather than only in onCreate, so returning from another screen
		// shows the current connection state.
		if (getArguments().getString("settings").equalsIgnoreCase("connection"))
		{
			refreshConnectionPref();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The "settings" argument must be present. A value matching none of the branches loads no
		// preferences and leaves the title unchanged.
		String settings = getArguments().getString("settings");

		if (settings.equalsIgnoreCase("connection"))
		{
			getActivity().setTitle("Server");
			addPreferencesFromResource(R.xml.pref_connection);
		}
		else if (settings.equalsIgnoreCase("browsing"))
		{
			getActivity().setTitle("Appearance");
			addPreferencesFromResource(R.xml.pref_browsing);
		}

		else if (settings.equalsIgnoreCase("playback"))
		{
			getActivity().setTitle("Local Playback");
			addPreferencesFromResource(R.xml.pref_playback);
		}
		else if (settings.equalsIgnoreCase("data"))
		{
			getActivity().setTitle("Data");
			addPreferencesFromResource(R.xml.pref_data);

			// Clearing happens only after the user confirms; choosing "No" cancels the dialog and
			// leaves the history untouched.
			findPreference("pref_clear_search_history").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					// Show a confirm before clearing
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("Confirm action").setMessage("Are you sure you want to delete your search history?")
								.setPositiveButton("Yes", new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int id)
									{
										// The authority and mode must match those of the
										// suggestions provider, or the history is not found to be
										// cleared.
										SearchRecentSuggestions srs = new SearchRecentSuggestions(getActivity(), SuggestionProvider.AUTHORITY,
													SuggestionProvider.MODE);
										srs.clearHistory();
										Toast.makeText(getActivity(), "Search history was cleared.", Toast.LENGTH_SHORT).show();
									}
								})
								.setNegativeButton("No", new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int id)
									{
										dialog.cancel();
									}
								});

					Dialog d = builder.create();
					d.show();
					CustomAlertDialog.zap(getActivity(), d);
					// Returning true marks the click as handled, so the preference's default click
					// behaviour does not also run.
					return true;
				}
			});

			findPreference("pref_button_clear_cache").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					// Both image caches, disk and memory, are cleared together, so images are
					// fetched again the next time they are needed.
					DiskImageCache.clearCache();
					MemoryImageCache.clear();
					Toast.makeText(getActivity(), "Cache was cleared.", Toast.LENGTH_SHORT).show();
					return true;
				}
			});
		}
		else if (settings.equalsIgnoreCase("about"))
		{
			getActivity().setTitle("About");
			addPreferencesFromResource(R.xml.pref_about);

			// The version title is built at runtime from the application's version name, not from
			// the XML.
			findPreference("pref_version").setTitle(String.format("Version %s", JamcastApplication.getVersionName()));

			findPreference("pref_license_agreement").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					EulaDialogFragment frag = new EulaDialogFragment();
					// Each dialog fragment is added without a container view or tag, so a new
					// instance is added on every click.
					getActivity().getFragmentManager().beginTransaction().add(frag, null).commit();
					return true;
				}
			});

			findPreference("pref_changelog").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					ChangeLogDialogFragment frag = new ChangeLogDialogFragment();
					getActivity().getFragmentManager().beginTransaction().add(frag, null).commit();
					return true;
				}
			});

			findPreference("pref_oss").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					OpenSourceDialogFragment frag = new OpenSourceDialogFragment();
					getActivity().getFragmentManager().beginTransaction().add(frag, null).commit();
					return true;
				}
			});

			findPreference("pref_send_diagnostics").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					// Uses ACRA to send a report with no exception attached. The success dialog
					// opens as soon as this call returns, without waiting for the report to be
					// delivered.
					ErrorReporter.getInstance().handleSilentException(null);
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage("Your diagnostics report was sent.")
							.setTitle("Success")
							.setPositiveButton("OK", new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int id)
								{
									dialog.cancel();
								}
							});
					Dialog d = builder.create();
					d.show();
					CustomAlertDialog.zap(getActivity(), d);
					return true;
				}
			});

			findPreference("pref_homepage").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					// Opens the link in whatever activity handles ACTION_VIEW for the URI, usually
					// a browser.
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://music-app.example/"));
					getActivity().startActivity(browserIntent);
					return true;
				}
			});

			findPreference("pref_premium").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://music-app.example/Premium.aspx"));
					getActivity().startActivity(browserIntent);
					return true;
				}
			});

		}
	}

	private void refreshConnectionPref()
	{
		// This preference must exist in pref_connection; onResume calls this method only on the
		// connection screen.
		Preference pref = findPreference("pref_button_connect");

		if (ConnectionContext.getIsConnected())
		{
			// For example, a server with friendly name "Den" and computer name "PC1" gives the
			// title "Connected to Den (PC1)".
			pref.setTitle(String.format("Connected to %s (%s)", ConnectionContext.getCurrentServer().getFriendlyName(), ConnectionContext.getCurrentServer().getComputerName()));
		}
		else
		{
			pref.setTitle("Not connected");
		}
	}
}
