package com.welronor.jamcast.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import com.welronor.jamcast.android.fragments.ChangeLogDialogFragment;
import com.welronor.jamcast.android.fragments.ContainerListViewFragment;
import com.welronor.jamcast.android.fragments.SearchResultTabbedFragment;
import com.welronor.jamcast.android.fragments.TabbedContainerViewFragment;
import com.welronor.jamcast.android.meta.AlbumContainer;
import com.welronor.jamcast.android.meta.MediaItem;
import com.welronor.jamcast.android.views.RemoteImageView;

import standin.MediaServer;

/** Browsing, search, album art and the changelog from their starts against the stand-in media server. */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {

	/**
	 * Browse: the drawer lists the server's sources; Music opens as tabs (and becomes the current source),
	 * its tracks page in as the list scrolls (a tap on the loading row does nothing), its albums show as
	 * a cover grid (no art where an album has no cover), an album opens its album page; a source that
	 * is not signed in shows its login message.
	 */
	@Test
	public void drawerSourcesTabsPagingGridAlbumAndLogin() throws Exception {
		MediaServer server = connectedStart();
		Preferences.get().edit().putString(Preferences.PREF_BROWSE_PAGE_SIZE, "3").commit();
		try {
			BrowserActivity browser = launch();
			assertEquals(1, ((ViewFlipper) browser.findViewById(R.id.source_menu).findViewById(R.id.flipper)).getDisplayedChild());
			assertNotNull(find(browser.findViewById(R.id.source_list), "Playlists"));
			assertEquals(0, browser.getSupportFragmentManager().getBackStackEntryCount());
			ShadowLog.clear();
			find(browser.findViewById(R.id.source_list), "Music").performClick();
			until(browser, 10, a -> tab(a, "Tracks") != null && flipper(tab(a, "Tracks")) == 0);
			assertEquals("Music", BrowserContext.getCurrentSource().getTitle());
			assertTrue(logged("Analytics", "category=Channel, action=Click, label=Music"));
			assertEquals(1, browser.getSupportFragmentManager().getBackStackEntryCount());
			assertTrue(AppHost.texts(browser).containsAll(Arrays.asList("ARTISTS", "ALBUMS", "TRACKS")));

			ContainerListViewFragment tracks = tab(browser, "Tracks");
			assertEquals(3, tracks.getContainer().getChildCount());
			((ViewPager) content(browser).getView().findViewById(R.id.pager)).setCurrentItem(2);
			ListView list = (ListView) tracks.getView().findViewById(android.R.id.list);
			// a tap on the loading row below the partial page does nothing
			assertEquals(4, list.getAdapter().getCount());
			list.performItemClick(null, 3, 3);
			until(browser, 10, a -> {
				list.setSelection(list.getCount() - 1);
				return tracks.getContainer().getIsLoaded();
			});
			assertEquals(5, tracks.getContainer().getChildCount());
			assertEquals(5, tracks.getContainer().getTotalMatches());
			assertEquals("Blue", tracks.getContainer().getChildAt(0).getTitle());

			ContainerListViewFragment albums = tab(browser, "Albums");
			assertEquals(5, flipper(albums));
			GridView grid = (GridView) albums.getView().findViewById(R.id.grid);
			assertEquals("Blue Songs", albums.getContainer().getChildAt(0).getTitle());
			assertEquals(2, ((ViewFlipper) grid.getChildAt(0).findViewById(R.id.album_art).findViewById(R.id.flipper)).getDisplayedChild());
			assertEquals("First Light", albums.getContainer().getChildAt(1).getTitle());
			grid.performItemClick(grid.getChildAt(1), 1, 1);
			until(browser, 10, a -> content(a) instanceof ContainerListViewFragment && flipper(content(a)) == 1);
			ContainerListViewFragment album = (ContainerListViewFragment) content(browser);
			assertTrue(album.getContainer() instanceof AlbumContainer);
			assertEquals("First Light", text(album.getView(), R.id.album_name_label));
			assertEquals("Ada Lovelace", text(album.getView(), R.id.artist_name_label));
			assertEquals(2, browser.getSupportFragmentManager().getBackStackEntryCount());
			assertTrue(AppHost.texts(browser).containsAll(Arrays.asList("Dawn", "Noon")));

			server.setLoginMessage("Sign in to <b>Music</b> on the server.");
			BrowserContext.clear();
			browser = launch();
			find(browser.findViewById(R.id.source_list), "Music").performClick();
			until(browser, 10, a -> content(a) instanceof TabbedContainerViewFragment && flipper(content(a)) == 3);
			assertEquals(3, flipper(content(browser)));
			assertTrue(AppHost.texts(browser).contains("Sign in to Music on the server."));
		} finally {
			server.setLoginMessage(null);
			BrowserContext.clear();
			Preferences.get().edit().remove(Preferences.PREF_BROWSE_PAGE_SIZE).commit();
		}
	}

	/**
	 * Search: the search item opens an empty search of the current source; a query shows its results in
	 * tabs by class; a search intent runs its query and saves it, and the suggestion provider offers it.
	 */
	@Test
	public void searchShowsResultTabsAndRemembersQueries() throws Exception {
		connectedStart();
		try {
			ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class).setup();
			BrowserActivity browser = controller.get();
			until(browser, 20, a -> find(a.findViewById(R.id.source_list), "Music") != null);
			find(browser.findViewById(R.id.source_list), "Music").performClick();
			until(browser, 10, a -> tab(a, "Tracks") != null);

			assertTrue(shadowOf(browser).clickMenuItem(R.id.menu_search));
			until(browser, 5, a -> content(a) instanceof SearchResultTabbedFragment);
			assertEquals(0, flipper(content(browser)));
			SearchView search = (SearchView) shadowOf(browser).getOptionsMenu().findItem(R.id.menu_search).getActionView();
			search.setQuery("blue", true);
			until(browser, 10, a -> flipper(content(a)) == 2);
			assertEquals(Arrays.asList("ALBUMS", "TRACKS"), tabs(browser));
			assertTrue(AppHost.texts(browser).containsAll(Arrays.asList("Blue Songs", "Blue", "Bluer")));

			controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "dawn"));
			until(browser, 10, a -> flipper(content(a)) == 2 && tabs(a).equals(Arrays.asList("TRACKS")));
			assertEquals(Arrays.asList("TRACKS"), tabs(browser));
			for (int i = 0; i < 20 && !suggestions(browser, "da").contains("dawn"); i++) {
				AppHost.loop(100);
			}
			assertEquals(Arrays.asList("dawn"), suggestions(browser, "da"));
		} finally {
			BrowserContext.clear();
		}
	}

	/**
	 * Album art: the cover grid downloads an album's art at the grid's size, shows it in the album's cell
	 * and keeps it in the memory and disk caches under the sized URL.
	 */
	@Test
	public void coverGridDownloadsArtIntoBothCaches() throws Exception {
		connectedStart();
		MemoryImageCache.clear();
		DiskImageCache.clearCache();
		try {
			BrowserActivity browser = launch();
			find(browser.findViewById(R.id.source_list), "Music").performClick();
			until(browser, 10, a -> tab(a, "Albums") != null && flipper(tab(a, "Albums")) == 5);
			ContainerListViewFragment albums = tab(browser, "Albums");
			MediaItem firstLight = albums.getContainer().getChildAt(1);
			assertEquals("First Light", firstLight.getTitle());
			RemoteImageView art = (RemoteImageView) ((GridView) albums.getView().findViewById(R.id.grid)).getChildAt(1).findViewById(R.id.album_art);
			ViewFlipper shown = (ViewFlipper) art.findViewById(R.id.flipper);
			until(browser, 10, a -> shown.getDisplayedChild() == 1);
			assertEquals(1, shown.getDisplayedChild());

			String url = firstLight.getAlbumArtURI() + "/360";
			BitmapDrawable cover = MemoryImageCache.get(url);
			assertNotNull(cover);
			assertSame(cover, art.getImageView().getDrawable());
			assertEquals(0x2a6f97, cover.getBitmap().getPixel(3, 3) & 0xffffff);
			assertEquals(0x2a6f97, DiskImageCache.getBitmap(url).getPixel(3, 3) & 0xffffff);
		} finally {
			BrowserContext.clear();
		}
	}

	/** Changelog and hints: the first connection greets the user once; after an upgrade the changelog shows, once. */
	@Test
	public void firstConnectHintThenChangelogAfterAnUpgrade() throws Exception {
		connectedStart();
		Preferences.get().edit().remove("pref_has_connected_once").remove("pref_last_app_version_code").commit();
		BrowserActivity browser = launch();
		AlertDialog hint = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Setup Complete", shadowOf(hint).getTitle().toString());
		assertTrue(shadowOf(hint).getMessage().toString().startsWith("You've successfully connected"));
		assertTrue(Preferences.get().getBoolean("pref_has_connected_once", false));
		assertEquals(1, Preferences.get().getInt("pref_last_app_version_code", 0));
		assertNull(changelog(browser));

		Preferences.get().edit().putInt("pref_last_app_version_code", 0).commit();
		browser = launch();
		ChangeLogDialogFragment changelog = changelog(browser);
		assertNotNull(changelog);
		assertEquals("What's New?", text(changelog.getDialog().getWindow().getDecorView(), R.id.title));
		assertEquals(1, Preferences.get().getInt("pref_last_app_version_code", 0));

		browser = launch();
		assertNull(changelog(browser));
	}

	// ----- helpers -----

	/** A finished setup that reconnects to the shared stand-in, with no current source and no welcome due. */
	private static MediaServer connectedStart() throws Exception {
		MediaServer server = AppHost.setUpConnected();
		BrowserContext.clear();
		Preferences.get().edit().putBoolean("pref_has_connected_once", true).putInt("pref_last_app_version_code", 1).commit();
		AppHost.startPlaybackService();
		return server;
	}

	/** Starts the browser and runs it until the server's top level is listed and the drawer shows the sources. */
	private static BrowserActivity launch() {
		Activity browser = AppHost.launch(0);
		return (BrowserActivity) until(browser, 20, a -> content(a) instanceof ContainerListViewFragment
				&& flipper(content(a)) == 0 && find(a.findViewById(R.id.source_list), "Music") != null
				&& ((ViewFlipper) a.findViewById(R.id.source_menu).findViewById(R.id.flipper)).getDisplayedChild() != 0);
	}

	private static Activity until(Activity activity, int seconds, Predicate<Activity> done) {
		for (int i = 0; i < seconds * 4 && !done.test(activity); i++) {
			AppHost.loop(250);
			activity = AppHost.follow(activity, 0);
		}
		return activity;
	}

	private static Fragment content(Activity browser) {
		return ((BrowserActivity) browser).getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private static int flipper(Fragment fragment) {
		return fragment == null || fragment.getView() == null ? -1 : ((ViewFlipper) fragment.getView().findViewById(R.id.main_flipper)).getDisplayedChild();
	}

	/** The page of the tabbed container on screen whose container has that title, or null. */
	private static ContainerListViewFragment tab(Activity browser, String title) {
		Fragment tabs = content(browser);
		if (!(tabs instanceof TabbedContainerViewFragment) || tabs.getChildFragmentManager().getFragments() == null) {
			return null;
		}
		for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
			if (f instanceof ContainerListViewFragment && ((ContainerListViewFragment) f).getContainer().getTitle().equals(title)) {
				return (ContainerListViewFragment) f;
			}
		}
		return null;
	}

	/** The tab titles of the search results on screen. */
	private static List<String> tabs(Activity browser) {
		List<String> titles = new ArrayList<String>();
		collect(content(browser).getView().findViewById(R.id.indicator), titles);
		return titles;
	}

	private static void collect(View view, List<String> texts) {
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		}
		else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** The recent queries the suggestion provider offers for what is typed, as the search box asks it. */
	private static List<String> suggestions(Activity activity, String typed) {
		Cursor c = activity.getContentResolver().query(Uri.parse("content://" + SuggestionProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY),
				null, null, new String[] { typed }, null);
		List<String> suggested = new ArrayList<String>();
		while (c.moveToNext()) {
			suggested.add(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		}
		c.close();
		return suggested;
	}

	private static ChangeLogDialogFragment changelog(Activity activity) {
		for (android.app.Fragment f : activity.getFragmentManager().getFragments()) {
			if (f instanceof ChangeLogDialogFragment) {
				return (ChangeLogDialogFragment) f;
			}
		}
		return null;
	}

	private static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The first view under root that shows the text, as the clickable row holding it when there is one; or null. */
	private static View find(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found.isClickable() || !root.isClickable() ? found : root;
				}
			}
		}
		return null;
	}
}
