/*
 * Drives BrowserActivity under Robolectric against a MediaServer to check playback on a server
 * zone and queue and playlist editing end to end. Each test connects through AppHost, launches the
 * browser and waits for the Music list; most then pick the zone from the output dialog through
 * pickZone. What the UI did is checked on the server side: status splits the zone's device status,
 * and titles browses a container with a raw SOAP call. soap also acts as another controller,
 * changing the zone outside the app. await polls a Check while looping the main looper, so work
 * posted by background calls gets to run; resetStatics, soap, await, titles and resetZone are
 * shared with ZonesPlaylistsRulesTest.
 */
package com.welronor.jamcast.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.mobeta.android.dslv.DragSortListView;
import com.welronor.jamcast.android.fragments.ContainerFragmentBase;
import com.welronor.jamcast.android.transport.RemoteTransport;
import com.welronor.jamcast.android.transport.TransportBase;
import com.welronor.jamcast.android.transport.TransportManager;

import standin.MediaServer;

/** Playing on a server zone, and queues and playlists, from the browser, against the stand-in's zone. */
@RunWith(RobolectricTestRunner.class)
public class ZonesPlaylistsTest {

	/**
	 * A condition that await polls; anything it throws ends the wait as a test error.
	 */
	interface Check {
		boolean ok() throws Exception;
	}

	/**
	 * Runs both before and after each test, so no transport or browse state carries into or out of
	 * it.
	 */
	@Before
	@After
	public void reset() {
		resetStatics();
	}

	/** No transports and no current source, as in a new process. */
	static void resetStatics() {
		// Stopped while it can still be reached as the active transport, before clear drops the
		// transports.
		if (TransportManager.getActiveTransport() instanceof RemoteTransport) {
			((RemoteTransport) TransportManager.getActiveTransport()).stopRefreshing();
		}
		TransportManager.clear();
		BrowserContext.clear();
	}

	/** Server zone: the shortcut bar lists the phone and the zone; the zone, once chosen, is controlled and followed. */
	@Test
	public void playOnAServerZone() throws Exception {
		MediaServer server = AppHost.setUpConnected();
		// The zone starts stopped with repeat and shuffle off, so each button press below moves
		// from a known state.
		resetZone(server);
		AppHost.startPlaybackService();
		Activity a = AppHost.launch(1);
		await("connected", () -> find(a, "Music") != null, 30);

		// content URLs keep their query through MagicUri's abstract form
		String art = "http://127.0.0.1:" + server.getPort() + "/art/al1/200?b=320";
		assertTrue(MagicUri.create(art).isAbstract());
		assertEquals(art, MagicUri.create(art).getAbsoluteUrl());

		RemoteTransport zone = pickZone(a);
		assertEquals(MediaServer.ZONE_ID, zone.getTransportInfo().getId());
		assertEquals("Server Output", ((TextView) a.findViewById(R.id.lbl_active_zone)).getText().toString());
		// The zone's queue container arrives asynchronously after the pick.
		await("zone queue", () -> zone.getCurrentQueue().getContainer() != null, 10);

		View np = nowPlaying(a, R.id.now_playing_layout);
		np.findViewById(R.id.btn_repeat).performClick();
		// Each repeat press steps field 9 on the server, 0 to 1 here and 1 to 2 below; the loop
		// between presses lets the first change settle before the second.
		await("repeat all", () -> status(server)[9].equals("1"), 5);
		AppHost.loop(1200);
		np.findViewById(R.id.btn_repeat).performClick();
		await("repeat one", () -> status(server)[9].equals("2") && zone.getRepeatMode() == 2, 5);
		np.findViewById(R.id.btn_shuffle).performClick();
		await("shuffle on", () -> status(server)[10].equals("1"), 5);
		AppHost.loop(1200);
		np.findViewById(R.id.btn_shuffle).performClick();
		await("shuffle off", () -> status(server)[10].equals("0") && !zone.getShuffleMode(), 5);
		a.onBackPressed();

		openArtist(a);
		click(a, "First Light");
		await("album", () -> find(a, "Noon") != null, 10);
		click(a, "Dawn");
		// Field 1 of 1 is playing, field 2 must be the zone's auto queue and field 4 ordinal 0,
		// the first track Dawn.
		await("album plays on the zone", () -> status(server)[1].equals("1")
				&& status(server)[2].equals(zone.getTransportInfo().getAutoQueueID()) && status(server)[4].equals("0"), 10);
		View mini = a.findViewById(R.id.mini_player);
		// "(1/2) First Light" is position one of the album's two entries, shown once the poll has
		// caught up.
		await("now playing follows the poll", () -> text(mini, R.id.lbl_title).equals("Dawn")
				&& text(mini, R.id.lbl_now_playing_list).equals("(1/2) First Light"), 10);

		np = nowPlaying(a, R.id.now_playing_layout);
		np.findViewById(R.id.now_playing_play).performClick();
		// Play toggles: playing goes to paused (field 1 is 3), and the next press goes back to
		// playing.
		await("paused", () -> status(server)[1].equals("3") && zone.getTransportState() == TransportBase.TRANSPORT_STATE_PAUSED, 5);
		np.findViewById(R.id.now_playing_play).performClick();
		await("playing", () -> status(server)[1].equals("1") && zone.getTransportState() == TransportBase.TRANSPORT_STATE_PLAYING, 5);
		np.findViewById(R.id.now_playing_next).performClick();
		// Next moves field 4 from ordinal 0 to 1, and Previous brings it back to 0.
		await("next", () -> status(server)[4].equals("1"), 5);
		np.findViewById(R.id.now_playing_previous).performClick();
		await("previous", () -> status(server)[4].equals("0"), 5);

		// Volume up on the activity opens the volume popup, whose slider starts at the zone's
		// volume.
		a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		View popup = a.findViewById(R.id.volume_popup);
		assertEquals(View.VISIBLE, popup.getVisibility());
		SeekBar slider = (SeekBar) popup.findViewById(R.id.volume_slider);
		assertEquals(zone.getVolume(), slider.getProgress());
		// A value other than the current one, e.g. 30 becomes 40, so field 8 can match only after
		// the slider's change is sent.
		int volume = zone.getVolume() == 30 ? 40 : 30;
		// The touch start and stop callbacks are called by hand around setProgress, as a real drag
		// would bracket it.
		shadowOf(slider).getOnSeekBarChangeListener().onStartTrackingTouch(slider);
		slider.setProgress(volume);
		shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
		await("volume", () -> status(server)[8].equals(String.valueOf(volume)), 5);

		np.findViewById(R.id.now_playing_stop).performClick();
		await("stopped", () -> status(server)[1].equals("0"), 5);
		// From repeat 2, one more press wraps the mode back to 0.
		np.findViewById(R.id.btn_repeat).performClick();
		await("repeat off", () -> status(server)[9].equals("0"), 5);
	}

	/** Server zone: Previous on the zone's first entry sends nothing, and the now-playing views go on following the zone. */
	@Test
	public void previousOnTheFirstEntryKeepsFollowingTheZone() throws Exception {
		MediaServer server = AppHost.setUpConnected();
		resetZone(server);
		AppHost.startPlaybackService();
		Activity a = AppHost.launch(1);
		await("connected", () -> find(a, "Music") != null, 30);
		RemoteTransport zone = pickZone(a);
		// The zone is paused on track 0 by the server, outside the app.
		pausedAt(server, 0);
		View np = nowPlaying(a, R.id.now_playing_layout);
		await("paused on the first entry", () -> text(np, R.id.lbl_title).equals("Dawn")
				&& zone.getTransportState() == TransportBase.TRANSPORT_STATE_PAUSED, 10);
		// Previous is pressed on ordinal 0; the server then moves the zone to track 1 on its own,
		// and the title reaching Noon shows the views still follow the poll after the press.
		np.findViewById(R.id.now_playing_previous).performClick();
		pausedAt(server, 1);
		await("the views follow the zone", () -> text(np, R.id.lbl_title).equals("Noon"), 10);
	}

	/** Server zone, mini player: what the zone did while the browser was paused shows on the mini player once the browser resumes. */
	@Test
	public void miniPlayerCatchesUpOnResume() throws Exception {
		MediaServer server = AppHost.setUpConnected();
		resetZone(server);
		AppHost.startPlaybackService();
		RemoteContainerLoader.loaders.clear(); // no browse an earlier test left pending, as AppHost.launch does
		// Built through a controller rather than AppHost.launch, so the test can pause and resume
		// the activity itself.
		ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class).setup();
		Activity a = controller.get();
		await("connected", () -> find(a, "Music") != null, 30);
		RemoteTransport zone = pickZone(a);
		View mini = a.findViewById(R.id.mini_player);
		// Paused before the server changes the zone, so the change arrives while the activity is
		// not resumed.
		controller.pause();
		pausedAt(server, 0);
		await("paused on the album", () -> zone.getTransportState() == TransportBase.TRANSPORT_STATE_PAUSED
				&& zone.getCurrentQueue().size() == 2, 10);
		AppHost.loop(500);
		// Checked first so that the equality after resume shows the resume, not the poll alone,
		// brought Dawn onto the mini player.
		assertFalse(text(mini, R.id.lbl_title).equals("Dawn")); // not repainted while paused
		controller.resume();
		AppHost.loop(300);
		assertEquals("Dawn", text(mini, R.id.lbl_title));
		// Torn down in lifecycle order so nothing is left running for later tests.
		controller.pause().stop().destroy();
	}

	/** Server zone: the queue page shows the rows of a queue the poll reloaded after another controller added a track. */
	@Test
	public void queuePageShowsTheReloadedQueue() throws Exception {
		MediaServer server = AppHost.setUpConnected();
		resetZone(server);
		AppHost.startPlaybackService();
		Activity a = AppHost.launch(1);
		await("connected", () -> find(a, "Music") != null, 30);
		RemoteTransport zone = pickZone(a);
		pausedAt(server, 0);
		await("paused on the album", () -> zone.getTransportState() == TransportBase.TRANSPORT_STATE_PAUSED
				&& zone.getCurrentQueue().size() == 2, 10);
		// The mini player's list label opens the queue page.
		nowPlaying(a, R.id.lbl_now_playing_list);
		// The list holding Noon is the queue page's list; it is kept so its count can be watched
		// as the queue grows.
		AdapterView<?> list = find(a, "Noon");
		assertEquals(2, list.getCount());
		soap(server, "PlaylistManager", "AddItems", "<PlaylistID>" + zone.getTransportInfo().getAutoQueueID() + "</PlaylistID><ItemList>t3</ItemList>", null);
		// find returning this same list for Dusk shows the new row went into that view and not
		// into another one.
		await("the queue page shows three rows", () -> list.getCount() == 3 && find(a, "Dusk") == list, 10);
	}

	/** Server zone: the output dialog closed while its refresh is under way leaves no crash behind when the refresh ends. */
	@Test
	public void outputDialogClosedWhileRefreshing() throws Exception {
		MediaServer server = AppHost.setUpConnected();
		AppHost.startPlaybackService();
		Activity a = AppHost.launch(1);
		await("connected", () -> find(a, "Music") != null, 30);
		// The server's report count before the dialog opens; it must be unchanged at the end.
		int reports = server.getReportCount();
		a.findViewById(R.id.mini_player).findViewById(R.id.shortcut_bar).performClick();
		AppHost.loop(300);
		Dialog dialog = ShadowDialog.getLatestDialog();
		synchronized (TransportManager.class) { // the refreshed list waits here until the dialog is gone
			dialog.findViewById(R.id.btn_refresh).performClick();
			dialog.dismiss();
			AppHost.loop(200);
		}
		// Once the lock is released, three seconds of looping let the refresh finish after its
		// dialog is gone.
		AppHost.loop(3000);
		assertEquals(reports, server.getReportCount());
	}

	/** Queues and playlists on a premium server: bookmarks, favorites, the zone's queue, save as playlist, the picker, playlist edits. */
	@Test
	public void queuesAndPlaylistsOnAPremiumServer() throws Exception {
		MediaServer server = AppHost.setUpConnected();
		// Premium shows the editing menus; the finally block sets free again, which later tests
		// take as the default.
		server.setLicenseMode("premium");
		try {
			resetZone(server);
			AppHost.startPlaybackService();
			Activity a = AppHost.launch(1);
			await("connected", () -> find(a, "Music") != null, 30);
			RemoteTransport zone = pickZone(a);
			String queue = zone.getTransportInfo().getUserQueueID();

			openArtist(a);
			longClick(a, "First Light");
			choose("Add to bookmarks");
			await("bookmarked", () -> titles(server, "55").contains("First Light"), 5);
			click(a, "First Light");
			await("album", () -> find(a, "Noon") != null, 10);
			longClick(a, "Noon");
			choose("Add To Favorites");
			await("favorite", () -> titles(server, "60").contains("Noon"), 5);

			// play from here plays the album from that track; the user queue stays as it was
			List<String> queued = titles(server, queue);
			longClick(a, "Noon");
			choose("Play From Here");
			await("album from Noon", () -> titles(server, zone.getTransportInfo().getAutoQueueID()).equals(Arrays.asList("Dawn", "Noon"))
					&& titles(server, "65").get(0).equals("Noon") && titles(server, queue).equals(queued), 10);
			// Repeat is off after resetZone, so the two-track album plays through and the zone
			// stops with the auto queue still current.
			await("album played", () -> status(server)[1].equals("0") && zone.getTransportState() == TransportBase.TRANSPORT_STATE_STOPPED
					&& zone.getCurrentQueue().getContainer().getId().equals(zone.getTransportInfo().getAutoQueueID()), 10);

			// the zone's own queue: a track queued while stopped plays, then clear it from the now-playing list
			longClick(a, "Dawn");
			choose("Add To User Queue");
			await("user queue plays", () -> status(server)[2].equals(queue) && zone.getCurrentQueue().getContainer().getId().equals(queue), 10);
			nowPlaying(a, R.id.lbl_now_playing_list);
			shadowOf(a).clickMenuItem(R.id.menu_clear);
			// Clear asks first; confirm presses the dialog's positive button.
			confirm();
			await("queue cleared", () -> titles(server, queue).isEmpty() && zone.getTransportState() == TransportBase.TRANSPORT_STATE_STOPPED, 10);
			a.onBackPressed();

			// AddItems' ItemCount is the queue's length, so a track queued while stopped plays as the one just added
			longClick(a, "Dawn");
			choose("Add To User Queue");
			await("one track queued and played", () -> titles(server, queue).equals(Arrays.asList("Dawn"))
					&& titles(server, "65").get(0).equals("Dawn") && zone.getTransportState() == TransportBase.TRANSPORT_STATE_STOPPED, 10);
			longClick(a, "Noon");
			choose("Add To User Queue");
			await("second track queued and played", () -> titles(server, queue).equals(Arrays.asList("Dawn", "Noon"))
					&& titles(server, "65").get(0).equals("Noon"), 10);

			// A pause long enough for the status poll to pick up the new queue before the app's
			// copy is compared with the server's.
			AppHost.loop(2500);
			await("the app's queue in step", () -> queueTitles(zone).equals(titles(server, queue)), 5);
			// The clock's nanoseconds modulo 100000 make the name unlikely to match a playlist
			// left on the server by an earlier run.
			String name = "Trip " + System.nanoTime() % 100000;
			nowPlaying(a, R.id.lbl_now_playing_list);
			assertTrue(menu(a).findItem(R.id.menu_save).isVisible());
			shadowOf(a).clickMenuItem(R.id.menu_save);
			enterName(name);
			await("queue saved", () -> titles(server, "playlists").contains(name), 5);
			// idOf finds the new playlist's id from the position of its title among the children
			// of playlists.
			String playlist = idOf(server, "playlists", name);
			assertEquals(Arrays.asList("Dawn", "Noon"), titles(server, playlist));
			a.onBackPressed();

			longClick(a, "Dawn");
			choose("Add To Playlist...");
			// The picker offers New playlist... besides the existing playlists; picking the saved
			// one appends Dawn after Dawn and Noon.
			ListView picker = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
			assertTrue(shadowOf(picker).findIndexOfItemContainingText("New playlist...") >= 0);
			shadowOf(picker).clickFirstItemContainingText(name);
			await("added to playlist", () -> titles(server, playlist).equals(Arrays.asList("Dawn", "Noon", "Dawn")), 5);

			// Three backs climb from the album page to the list that holds Playlists.
			a.onBackPressed();
			a.onBackPressed();
			a.onBackPressed();
			click(a, "Playlists");
			await("playlists", () -> find(a, name) != null, 10);
			click(a, name);
			await("playlist", () -> find(a, "Noon") != null, 10);
			assertTrue(menu(a).findItem(R.id.menu_rename).isVisible());

			shadowOf(a).clickMenuItem(R.id.menu_rename);
			// The name is entered with spaces around it and must show trimmed, as "Long " plus the
			// name.
			enterName(" Long " + name + " ");
			await("renamed", () -> titles(server, "playlists").contains("Long " + name), 5);

			shadowOf(a).clickMenuItem(R.id.menu_edit);
			AppHost.loop(300);
			DragSortListView list = (DragSortListView) ((Fragment) content(a)).getView().findViewById(android.R.id.list);
			assertTrue(list.isDragEnabled());
			// moveItem(0, 1) turns Dawn, Noon, Dawn into Noon, Dawn, Dawn; removeItem(1) then
			// drops the middle entry, leaving Noon, Dawn.
			list.moveItem(0, 1);
			AppHost.loop(300);
			list.removeItem(1);
			AppHost.loop(1000);
			// Back is sent as a down and up pair through the decor view, which leaves edit mode;
			// the edits must then be on the server and dragging off.
			a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			await("reordered and removed", () -> titles(server, playlist).equals(Arrays.asList("Noon", "Dawn")), 5);
			assertFalse(list.isDragEnabled());

			shadowOf(a).clickMenuItem(R.id.menu_clear);
			confirm();
			await("playlist cleared", () -> titles(server, playlist).isEmpty(), 5);
			shadowOf(a).clickMenuItem(R.id.menu_delete);
			confirm();
			// Deleting the playlist leaves the Playlists container in the content frame.
			await("playlist deleted", () -> !titles(server, "playlists").contains("Long " + name)
					&& ((ContainerFragmentBase) content(a)).getContainer().getTitle().equals("Playlists"), 5);
		} finally {
			server.setLicenseMode("free");
		}
	}

	/** Queues and playlists: a playlist entry's Remove (outside edit mode) removes it on the server, then from the list. */
	@Test
	public void removeFromAPlaylistRemovesItOnTheServer() throws Exception {
		MediaServer server = AppHost.setUpConnected();
		String name = "Short " + System.nanoTime() % 100000;
		// The playlist is created on the server from t1 and t2, and its id is taken from the
		// Create reply.
		String playlist = matches(soap(server, "PlaylistManager", "Create", "<Name>" + name + "</Name><ItemList>t1 t2</ItemList>", null),
				"<PlaylistID>(.*?)</PlaylistID>").get(0);
		AppHost.startPlaybackService();
		Activity a = AppHost.launch(1);
		await("connected", () -> find(a, "Music") != null, 30);
		click(a, "Playlists");
		await("playlists", () -> find(a, name) != null, 10);
		click(a, name);
		await("playlist", () -> find(a, "Noon") != null, 10);
		longClick(a, "Dawn");
		choose("Remove");
		await("removed on the server and from the list", () -> titles(server, playlist).equals(Arrays.asList("Noon"))
				&& find(a, "Dawn") == null, 5);
	}

	/** The editing gate: on a free server (the stand-in's default) the premium menus stay hidden. */
	@Test
	public void freeServerHidesThePremiumMenus() throws Exception {
		AppHost.setUpConnected();
		AppHost.startPlaybackService();
		Activity a = AppHost.launch(1);
		await("connected", () -> find(a, "Music") != null, 30);
		assertEquals(View.GONE, a.findViewById(R.id.premium_items).getVisibility());

		openArtist(a);
		longClick(a, "First Light");
		// On a free server an album's long-press menu holds only Browse and Play Now, and a
		// track's only Play From Here and Add To User Queue.
		assertEquals(Arrays.asList("Browse", "Play Now"), captions());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		click(a, "First Light");
		await("album", () -> find(a, "Noon") != null, 10);
		longClick(a, "Noon");
		assertEquals(Arrays.asList("Play From Here", "Add To User Queue"), captions());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		nowPlaying(a, R.id.lbl_now_playing_list);
		// Clear stays on the queue page while Save is hidden.
		assertTrue(menu(a).findItem(R.id.menu_clear).isVisible());
		assertFalse(menu(a).findItem(R.id.menu_save).isVisible());
	}

	/** Opens the output dialog from the mini player's shortcut bar and picks the stand-in's zone. */
	private static RemoteTransport pickZone(Activity a) {
		a.findViewById(R.id.mini_player).findViewById(R.id.shortcut_bar).performClick();
		AppHost.loop(300);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = (ListView) dialog.findViewById(R.id.list);
		// The dialog must list exactly two outputs, the local one and the zone; picking the zone
		// must close it.
		assertEquals(2, list.getCount());
		assertTrue(shadowOf(list).findIndexOfItemContainingText("Local") >= 0);
		shadowOf(list).clickFirstItemContainingText("Server Output");
		AppHost.loop(300);
		assertFalse(dialog.isShowing());
		return (RemoteTransport) TransportManager.getActiveTransport();
	}

	private static void openArtist(Activity a) throws Exception {
		click(a, "Music");
		await("artists", () -> find(a, "Ada Lovelace") != null, 10);
		click(a, "Ada Lovelace");
		await("albums", () -> find(a, "Second Light") != null, 10);
	}

	/** Clicks a mini player view that opens the now-playing screen; returns that screen's view. */
	private static View nowPlaying(Activity a, int id) {
		a.findViewById(R.id.mini_player).findViewById(id).performClick();
		// A second of looping lets the fragment transaction run before the content frame is read.
		AppHost.loop(1000);
		return ((Fragment) content(a)).getView();
	}

	private static List<String> queueTitles(RemoteTransport zone) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < zone.getCurrentQueue().size(); i++) {
			titles.add(zone.getCurrentQueue().getAt(i).getTitle());
		}
		return titles;
	}

	private static Menu menu(Activity a) {
		return shadowOf(a).getOptionsMenu();
	}

	/**
	 * The item captions of the latest alert dialog, in their shown order.
	 */
	private static List<CharSequence> captions() {
		return Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
	}

	private static void choose(String caption) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		int i = captions().indexOf(caption);
		// A caption missing from the dialog fails with the caption as the message.
		assertTrue(caption, i >= 0);
		shadowOf(d).clickOnItem(i);
		AppHost.loop(300);
	}

	private static void confirm() {
		// Looping first lets the dialog appear before its button is pressed.
		AppHost.loop(300);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static void enterName(String name) {
		AppHost.loop(300);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(name);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The first shown list holding an item with the text. */
	private static AdapterView<?> find(Activity a, String text) {
		return find(a.getWindow().getDecorView(), text);
	}

	/**
	 * Depth-first over shown views: hidden subtrees are skipped, and an AdapterView matches only
	 * if it has an adapter with an item containing the text; the first match in child order wins.
	 */
	private static AdapterView<?> find(View v, String text) {
		if (!v.isShown()) {
			return null;
		}
		if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null
				&& shadowOf((AdapterView<?>) v).findIndexOfItemContainingText(text) >= 0) {
			return (AdapterView<?>) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			AdapterView<?> found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void click(Activity a, String text) {
		AdapterView<?> v = find(a, text);
		int i = shadowOf(v).findIndexOfItemContainingText(text);
		// There is no row view, so null is passed and the index serves as both position and id.
		v.performItemClick(null, i, i);
		AppHost.loop(300);
	}

	private static void longClick(Activity a, String text) {
		AdapterView<?> v = find(a, text);
		int i = shadowOf(v).findIndexOfItemContainingText(text);
		// The long-click listener is called directly with the same index for position and id.
		v.getOnItemLongClickListener().onItemLongClick(v, null, i, i);
		AppHost.loop(300);
	}

	private static Object content(Activity a) {
		// The fragment in content_frame, which is the page the browser is showing.
		return ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/**
	 * Polls check every 100 ms of looper time until it holds; a check already true returns at
	 * once. With seconds 5 the deadline is 5000 ms ahead, and the first failed check after it
	 * fails the test naming what.
	 */
	static void await(String what, Check check, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!check.ok()) {
			assertTrue("timed out waiting for: " + what, System.currentTimeMillis() < end);
			AppHost.loop(100);
		}
	}

	/** Another controller plays First Light from the given track on the stand-in's zone, repeating it, and pauses there. */
	private static void pausedAt(MediaServer server, int track) throws Exception {
		String device = "<DeviceID>" + MediaServer.ZONE_ID + "</DeviceID>";
		soap(server, "PlaybackManager", "SetRepeatMode", device + "<RepeatMode>2</RepeatMode>", null);
		// Repeat 2 is set before the jump and pause, so the zone settles on the given track of
		// al1.
		soap(server, "PlaybackManager", "JumpTo", device + "<PlaylistID>al1</PlaylistID><Ordinal>" + track + "</Ordinal>", null);
		soap(server, "PlaybackManager", "Pause", device, null);
	}

	/** Stops the stand-in's zone and turns its repeat and shuffle off, as another controller would. */
	static void resetZone(MediaServer server) throws Exception {
		String device = "<DeviceID>" + MediaServer.ZONE_ID + "</DeviceID>";
		soap(server, "PlaybackManager", "Stop", device, null);
		soap(server, "PlaybackManager", "SetRepeatMode", device + "<RepeatMode>0</RepeatMode>", null);
		soap(server, "PlaybackManager", "SetShuffleMode", device + "<ShuffleMode>0</ShuffleMode>", null);
	}

	/** The zone's GetDeviceStatus fields, read on the stand-in. */
	static String[] status(MediaServer server) throws Exception {
		// Split on commas; the tests read state at field 1, queue id at 2, ordinal at 4, volume at
		// 8, repeat at 9 and shuffle at 10.
		return server.getDeviceStatus(MediaServer.ZONE_ID).split(",");
	}

	/** The titles of a container's children, browsed on the stand-in directly. */
	static List<String> titles(MediaServer server, String id) throws Exception {
		// The Browse reply carries its DIDL as escaped XML, so the pattern matches the entity
		// forms of the dc:title tags.
		return matches(browse(server, id), "&lt;dc:title&gt;(.*?)&lt;/dc:title&gt;");
	}

	private static String idOf(MediaServer server, String parent, String title) throws Exception {
		// Ids and titles come from two browses matched by index, so both must list the children in
		// the same order; a title not found gives index -1 and get throws.
		return matches(browse(server, parent), "id=&quot;([^&]*)&quot;").get(titles(server, parent).indexOf(title));
	}

	private static String browse(MediaServer server, String id) throws Exception {
		// RequestedCount 0 asks for all children, starting at index 0.
		return soap(server, "ContentDirectory", "Browse", "<ObjectID>" + id + "</ObjectID><BrowseFlag>BrowseDirectChildren</BrowseFlag>"
				+ "<Filter>*</Filter><StartingIndex>0</StartingIndex><RequestedCount>0</RequestedCount><SortCriteria></SortCriteria>", null);
	}

	/**
	 * Collects group 1 of each match, in order; no match gives an empty list.
	 */
	private static List<String> matches(String text, String regex) {
		List<String> found = new ArrayList<String>();
		Matcher m = Pattern.compile(regex).matcher(text);
		while (m.find()) {
			found.add(m.group(1));
		}
		return found;
	}

	/** A SOAP call on the stand-in as another controller would make it; usn, if given, names the caller. */
	static String soap(MediaServer server, String service, String action, String args, String usn) throws Exception {
		// ContentDirectory uses the standard UPnP service type, and every other service the
		// welronor.com namespace.
		String type = (service.equals("ContentDirectory") ? "urn:schemas-upnp-org" : "urn:welronor.com") + ":service:" + service + ":1";
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/" + service + "/control").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
		// SOAP 1.1 over HTTP names the action in this quoted header as service type, then #, then
		// the action.
		c.setRequestProperty("SOAPACTION", "\"" + type + "#" + action + "\"");
		if (usn != null) {
			// With the header set, the server takes the call as coming from that device.
			c.setRequestProperty("USN", usn);
		}
		try (OutputStream out = c.getOutputStream()) {
			out.write(("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:" + action + " xmlns:u=\"" + type + "\">"
					+ args + "</u:" + action + "></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			// An HTTP error status makes getInputStream throw, which fails the calling test.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
