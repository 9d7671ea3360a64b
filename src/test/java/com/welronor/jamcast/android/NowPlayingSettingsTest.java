package com.welronor.jamcast.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.provider.SearchRecentSuggestions;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import com.welronor.jamcast.android.fragments.NowPlayingPagerFragment;
import com.welronor.jamcast.android.fragments.PerformanceFragment;
import com.welronor.jamcast.android.transport.ITransportControl;
import com.welronor.jamcast.android.transport.LocalTransport;
import com.welronor.jamcast.android.transport.TransportManager;
import com.welronor.jamcast.android.views.PopupMiniPlayer;

import standin.MediaServer;

/** Now playing and the mini player, settings, diagnostics and usage events, from the launcher on. */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingSettingsTest {

	@Test
	public void nowPlayingAndMiniPlayerFollowTheQueue() throws Exception {
		AppHost.setUpConnected();
		AppHost.startPlaybackService();
		BrowserActivity browser = (BrowserActivity) AppHost.launch(8);
		PopupMiniPlayer mini = (PopupMiniPlayer) browser.findViewById(R.id.mini_player);
		// The shown code only works through this transport, so the test first asserts that local
		// playback is the active one.
		ITransportControl local = TransportManager.getActiveTransport();
		assertTrue(local instanceof LocalTransport);
		// Before anything is queued, the browser shows the queue label with both position and
		// count at zero.
		assertTrue(AppHost.texts(browser).contains("(0/0) Queue"));
		try {
			// the now playing screen from the mini player; repeat one keeps the short track current
			mini.findViewById(R.id.now_playing_layout).performClick();
			AppHost.loop(500);
			NowPlayingPagerFragment now = (NowPlayingPagerFragment) browser.getSupportFragmentManager().findFragmentById(R.id.content_frame);
			// The mini player hides while now playing fills the content frame, and shows again
			// once back is pressed.
			assertEquals(View.GONE, mini.getVisibility());
			// Opened from the mini player's layout, the pager starts on page 1, the track page;
			// the queue label opens it on page 0 instead.
			assertEquals(1, ((ViewPager) now.getView().findViewById(R.id.pager)).getCurrentItem());
			ImageButton repeat = (ImageButton) now.getView().findViewById(R.id.btn_repeat);
			// Two taps move repeat to repeat-one, and the icon's resource id is what shows the
			// mode.
			repeat.performClick();
			repeat.performClick();
			AppHost.loop(200);
			assertEquals(R.drawable.icon_repeat_one, shadowOf(repeat.getDrawable()).getCreatedFromResId());
			browser.onBackPressed();
			AppHost.loop(500);
			assertEquals(View.VISIBLE, mini.getVisibility());

			// queued through the transport as a track click does: the stand-in's first album
			local.jumpTo("al1", 0);
			// After the album is queued and loaded, the texts hold the track title, the artist and
			// the label "(1/2) First Light", the first of two tracks.
			AppHost.loop(3000);
			assertTrue(AppHost.texts(browser).containsAll(Arrays.asList("Dawn", "Ada Lovelace", "(1/2) First Light")));

			// the queue's label opens now playing on the queue page; the next page shows the track
			mini.findViewById(R.id.lbl_now_playing_list).performClick();
			AppHost.loop(1000);
			now = (NowPlayingPagerFragment) browser.getSupportFragmentManager().findFragmentById(R.id.content_frame);
			ViewPager pager = (ViewPager) now.getView().findViewById(R.id.pager);
			assertEquals(0, pager.getCurrentItem());
			assertTrue(AppHost.texts(browser).containsAll(Arrays.asList("Dawn", "Noon")));
			pager.setCurrentItem(1);
			AppHost.loop(500);
			assertTrue(AppHost.texts(browser).containsAll(Arrays.asList("Dawn", "Ada Lovelace", "First Light")));

			// the shortcut bar opens the output chooser
			now.getView().findViewById(R.id.shortcut_bar).performClick();
			AppHost.loop(500);
			Dialog outputs = ShadowDialog.getLatestDialog();
			assertTrue(outputs.isShowing());
			assertTrue(texts(outputs).containsAll(Arrays.asList("Local", "Server Output")));
			outputs.dismiss();

			// back in the browser, dragging between a source's tabs locks the mini player
			browser.onBackPressed();
			AppHost.loop(500);
			clickText(browser.findViewById(R.id.source_menu), "Music");
			AppHost.loop(2000);
			ViewPager tabs = (ViewPager) browser.findViewById(R.id.content_frame).findViewById(R.id.pager);
			// beginFakeDrag returns false if the pager is already being dragged, and
			// fakeDragBy(-40) moves 40 pixels toward the next tab; the mini player stays locked
			// only while the drag lasts.
			assertTrue(tabs.beginFakeDrag());
			tabs.fakeDragBy(-40);
			assertTrue(mini.getIsLocked());
			tabs.endFakeDrag();
			assertFalse(mini.getIsLocked());
		} finally {
			// Runs even when an assertion fails, so repeat-one and playback do not outlive this
			// test.
			local.setRepeatMode(0);
			local.stop();
		}
	}

	@Test
	public void settingsScreensOpenPersistAndApply() throws Exception {
		AppHost.setUpConnected();
		AppHost.startPlaybackService();
		Activity browser = AppHost.launch(8);
		// The default theme resolves primaryTextColor to dark_text; after Light is chosen, the new
		// browser resolves light_text.
		assertEquals(color(R.color.dark_text), themeColor(browser));
		assertTrue(shadowOf(browser).clickMenuItem(R.id.menu_settings));
		PreferenceActivity settings = (PreferenceActivity) AppHost.follow(browser, 1);

		PreferenceFragment server = header(settings, "Server");
		// The Server header's connect button title reflects the live connection made in setup.
		assertTrue(server.findPreference("pref_button_connect").getTitle().toString().startsWith("Connected to "));

		PreferenceFragment appearance = header(settings, "Appearance");
		// Entry 1 of the theme list stores "Light" and entry 0 of the page size list stores "25";
		// list preferences keep the entry's value as a string.
		choose(appearance, "pref_theme_choice", 1);
		choose(appearance, "pref_page_size", 0);
		assertEquals("Light", Preferences.get().getString("pref_theme_choice", null));
		assertEquals("25", Preferences.get().getString("pref_page_size", null));

		// One tap on the unchecked checkbox stores true.
		click(header(settings, "Local Playback"), "pref_downsample");
		assertTrue(Preferences.get().getBoolean("pref_downsample", false));

		// data: search history and the image caches are emptied
		new SearchRecentSuggestions(browser, SuggestionProvider.AUTHORITY, SuggestionProvider.MODE).saveRecentQuery("dawn", null);
		AppHost.loop(500);
		assertEquals(1, suggestions());
		// Both image caches are seeded under one URL with a 4x4 bitmap, the disk one as PNG bytes,
		// so the clear has something to remove.
		MemoryImageCache.put("http://127.0.0.1/art/a", new BitmapDrawable(browser.getResources(), png()));
		DiskImageCache.put("http://127.0.0.1/art/a", pngBytes());
		assertNotNull(DiskImageCache.getBitmap("http://127.0.0.1/art/a"));
		PreferenceFragment data = header(settings, "Data");
		click(data, "pref_clear_search_history");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		AppHost.loop(300);
		assertEquals(0, suggestions());
		// The cache clear needs no confirmation, and both entries are gone right after the tap
		// with no wait.
		click(data, "pref_button_clear_cache");
		assertNull(MemoryImageCache.get("http://127.0.0.1/art/a"));
		assertNull(DiskImageCache.getBitmap("http://127.0.0.1/art/a"));

		// about: version, the three text dialogs from the assets, the two web pages
		PreferenceFragment about = header(settings, "About");
		assertEquals("Version 1.0.0", about.findPreference("pref_version").getTitle().toString());
		// Each row holds a preference key, the title expected in its dialog, and a phrase that the
		// dialog's web page must contain.
		String[][] dialogs = { { "pref_license_agreement", "License Agreement", "This software is licensed" },
				{ "pref_changelog", "What's New?", "Version 1.0.0" }, { "pref_oss", "Open Source Credits", "Android Support Library" } };
		for (String[] d : dialogs) {
			click(about, d[0]);
			AppHost.loop(300);
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(d[1], texts(dialog).contains(d[1]));
			WebView web = (WebView) dialog.findViewById(R.id.webview);
			String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
			// "color: #" checks that the loaded page carries a colour rule besides the text.
			assertTrue(d[2], page.contains("color: #") && page.contains(d[2]));
			dialog.dismiss();
		}
		for (String key : new String[] { "pref_homepage", "pref_premium" }) {
			click(about, key);
			// getNextStartedActivity consumes the intent, so each pass of the loop sees only the
			// one its own tap started.
			Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertTrue(view.getData().toString().startsWith("http"));
		}

		// back in the browser the chosen theme applies
		shadowOf(browser).receiveResult(new Intent(browser, SettingsActivity.class), Activity.RESULT_CANCELED, null);
		Activity again = AppHost.follow(browser, 2);
		assertTrue(again != browser && again instanceof BrowserActivity);
		assertEquals(color(R.color.light_text), themeColor(again));
	}

	@Test
	public void performanceSettingsAreKeptPerNetworkType() throws Exception {
		AppHost.setUpConnected();
		AppHost.startPlaybackService();
		Activity browser = AppHost.launch(8);
		shadowOf(browser).clickMenuItem(R.id.menu_settings);
		PreferenceActivity settings = (PreferenceActivity) AppHost.follow(browser, 1);
		PerformanceFragment performance = header(settings, "Performance");
		View root = performance.getView();
		Spinner type = (Spinner) root.findViewById(R.id.spin_connection_type);
		// on Wi-Fi the LAN settings show: lossless, 2 MB, 25% of it prebuffered
		assertEquals("Wifi", type.getSelectedItem());
		assertEquals(Arrays.asList("2.0MB", "Lossless", "0.5MB"), labels(root));

		((SeekBar) root.findViewById(R.id.seek_buffer_size)).setProgress(2);
		((SeekBar) root.findViewById(R.id.seek_prebuffer)).setProgress(1);
		// Buffer progress 2 gives 4.0MB and prebuffer progress 1 gives 50%, so 2.0MB; the stored
		// string is quality, megabytes and percent, with 0 standing for lossless: "0,4,50".
		assertEquals(Arrays.asList("4.0MB", "Lossless", "2.0MB"), labels(root));
		assertEquals("0,4,50", Preferences.get().getString(Preferences.PREF_PERFORMANCE_LAN, null));

		// Position 0 of the spinner is 3G, as the key written below shows; its defaults are 4.0MB,
		// 128kbps and 1.0MB, which is 25% of 4.
		type.setSelection(0);
		AppHost.loop(300);
		assertEquals(Arrays.asList("4.0MB", "128kbps", "1.0MB"), labels(root));
		((SeekBar) root.findViewById(R.id.seek_audio_qual)).setProgress(0);
		// Quality progress 0 stores 64 kbps under 3G only; LAN keeps its earlier value, and 4G,
		// never edited, has no value at all.
		assertEquals("64,4,25", Preferences.get().getString(Preferences.PREF_PERFORMANCE_3G, null));
		assertEquals("0,4,50", Preferences.get().getString(Preferences.PREF_PERFORMANCE_LAN, null));
		assertNull(Preferences.get().getString(Preferences.PREF_PERFORMANCE_4G, null));
	}

	@Test
	public void performanceScreenMapsStoredValuesOfTheNetworkInUse() {
		// with no network the 3G settings are edited; a prebuffer between two 25% steps shows the lower one
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the 3G values are the ones edited.
		shadowOf(cm).setActiveNetworkInfo(null);
		// The stored values are 320 kbps, 10 MB and 60%; 60 lies between the 50% and 75% steps, so
		// the screen shows 50%, that is 5.0MB.
		Preferences.get().edit().putString(Preferences.PREF_PERFORMANCE_3G, "320,10,60").commit();
		// The activity opens straight on the performance fragment with no header list, so its
		// first fragment is that screen.
		Activity screen = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
				.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, PerformanceFragment.class.getName())
				.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true));
		AppHost.loop(300);
		View root = screen.getFragmentManager().getFragments().get(0).getView();
		assertEquals("3G", ((Spinner) root.findViewById(R.id.spin_connection_type)).getSelectedItem());
		assertEquals(Arrays.asList("10.0MB", "320kbps", "5.0MB"), labels(root));
	}

	@Test
	public void diagnosticsReachTheReportReceiverAndEventsTheTracker() throws Exception {
		MediaServer server = AppHost.setUpConnected();
		AppHost.startPlaybackService();
		ACRA.getConfig().setFormUri("http://127.0.0.1:" + server.getPort() + "/acra-reports/report");
		Activity browser = AppHost.launch(8);
		// the first connection is a usage event
		assertTrue(analytics().contains("FirstServerConnect"));

		// Only the rise from this count is checked, so reports sent earlier do not matter.
		int before = server.getReportCount();
		shadowOf(browser).clickMenuItem(R.id.menu_settings);
		PreferenceActivity settings = (PreferenceActivity) AppHost.follow(browser, 1);
		click(header(settings, "About"), "pref_send_diagnostics");
		assertTrue(texts(ShadowDialog.getLatestDialog()).contains("Your diagnostics report was sent."));
		// The sent message is asserted first, so the count is polled up to 100 times at 100 ms,
		// about 10 s, stopping as soon as it rises.
		for (int i = 0; i < 100 && server.getReportCount() == before; i++) {
			AppHost.loop(100);
		}
		assertEquals(before + 1, server.getReportCount());
		assertTrue(server.getLastReport().contains("com.welronor.jamcast.android"));
	}

	/** Opens the settings screen of the header with that title, as a tap on the header list does. */
	private static <F extends Fragment> F header(PreferenceActivity settings, String title) {
		ListView list = settings.getListView();
		// Headers are matched on their resolved title text; the first match wins.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			PreferenceActivity.Header h = (PreferenceActivity.Header) list.getAdapter().getItem(i);
			if (title.equals(h.getTitle(settings.getResources()).toString())) {
				// The tap starts a new activity for that header's fragment, and the screen is the
				// first fragment in its fragment manager.
				shadowOf(list).performItemClick(i);
				Activity screen = AppHost.follow(settings, 1);
				@SuppressWarnings("unchecked")
				F f = (F) screen.getFragmentManager().getFragments().get(0);
				return f;
			}
		}
		// A title with no header fails the test instead of returning null.
		throw new AssertionError("no header " + title);
	}

	/**
	 * Picks an entry of a list preference's dialog. The dialog closes itself by a runnable posted
	 * to its window, which Robolectric leaves unrun here, so the test closes it as that runnable does.
	 */
	private static void choose(PreferenceFragment screen, String key, int entry) {
		click(screen, key);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(dialog.getListView()).performItemClick(entry);
		dialog.dismiss();
		// The pause lets the dismissal and the preference change settle before the caller reads
		// the stored value.
		AppHost.loop(200);
	}

	/** Taps the preference with that key in its screen's list. */
	private static void click(PreferenceFragment screen, String key) {
		ListView list = (ListView) screen.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The adapter's items are the Preference objects themselves, so an identity test
			// against findPreference finds the row.
			if (list.getAdapter().getItem(i) == screen.findPreference(key)) {
				shadowOf(list).performItemClick(i);
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	/** Clicks the clickable view that holds the text. */
	private static void clickText(View root, String text) {
		ArrayList<View> found = new ArrayList<View>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// Takes the first match; a text found nowhere throws from get(0).
		View view = found.get(0);
		// The view holding the text is often not clickable itself, so the walk climbs to the
		// nearest ancestor that has a listener.
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	/**
	 * Returns buffer size, audio quality and prebuffer, in that order, for the list comparisons.
	 */
	private static List<String> labels(View root) {
		return Arrays.asList(((TextView) root.findViewById(R.id.txt_buffer_size_label)).getText().toString(),
				((TextView) root.findViewById(R.id.txt_audio_qual_label)).getText().toString(),
				((TextView) root.findViewById(R.id.txt_prebuffer_label)).getText().toString());
	}

	/** The texts in a dialog's window. */
	private static List<String> texts(Dialog dialog) {
		List<String> out = new ArrayList<String>();
		collect(dialog.getWindow().getDecorView(), out);
		return out;
	}

	/**
	 * Depth-first and in pre-order; empty texts are skipped, and button labels count because
	 * buttons are TextViews.
	 */
	private static void collect(View view, List<String> out) {
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	private static int themeColor(Activity activity) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, value.data holds the colour itself rather than a reference to it.
		activity.getTheme().resolveAttribute(R.attr.primaryTextColor, value, true);
		return value.data;
	}

	private static int color(int id) {
		return RuntimeEnvironment.getApplication().getResources().getColor(id);
	}

	/**
	 * Counts the rows in the provider's suggestions table, one per saved query.
	 */
	private static int suggestions() {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				Uri.parse("content://" + SuggestionProvider.AUTHORITY + "/suggestions"), null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/**
	 * Joins the message of every "Analytics" log item, one per line, so contains() can search them
	 * all.
	 */
	private static String analytics() {
		StringBuilder b = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
			b.append(item.msg).append('\n');
		}
		return b.toString();
	}

	/**
	 * A blank 4x4 ARGB bitmap, enough for a cache entry.
	 */
	private static Bitmap png() {
		return Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
	}

	private static byte[] pngBytes() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 100 is ignored.
		png().compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
