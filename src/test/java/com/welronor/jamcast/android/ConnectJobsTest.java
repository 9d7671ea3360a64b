package com.welronor.jamcast.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.welronor.jamcast.android.fragments.ConnectFragment;
import com.welronor.jamcast.android.fragments.ContainerFragmentBase;
import com.welronor.jamcast.android.fragments.ServerListFragment;
import com.welronor.jamcast.android.fragments.SettingsFragment;
import com.welronor.jamcast.android.views.ServerListItemView;

import standin.MediaServer;

/** Setup, connecting, the server list and paired servers from their starts against the stand-in media server. */
@RunWith(RobolectricTestRunner.class)
public class ConnectJobsTest {

	/**
	 * A fresh start (freshStart); the locator setting points at the shared stand-in, which answers only for its
	 * own token: a server found paired on the machine is then never looked for at the fixed address.
	 */
	@Before
	public void locatorOnLoopback() throws Exception {
		freshStart();
		Preferences.get().edit().putString(Preferences.PREF_LOCATOR_URL,
				"http://127.0.0.1:" + AppHost.server().getPort() + "/Services/AndroidServices.svc/restSecure/Locate3/").commit();
	}

	/** Setup: from the launcher's gate: Next, Next (on Wi-Fi straight to the search), Help shows the guide, a server is found, the browser opens. */
	@Test
	public void setupWizardFindsTheServerAndOpensTheBrowser() throws Exception {
		AppHost.server();
		ConnectionContext.disconnect();
		AppHost.startPlaybackService();
		Robolectric.buildActivity(BrowserActivity.class).setup();
		Intent gate = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SetupActivity.class.getName(), gate.getComponent().getClassName());
		ActivityController<SetupActivity> controller = Robolectric.buildActivity(SetupActivity.class, gate).setup();
		Activity setup = controller.get();
		try {
			setup.findViewById(R.id.btn_next).performClick();
			setup.findViewById(R.id.btn_next).performClick();
			AppHost.loop(200);
			assertEquals(3, ((ViewFlipper) setup.findViewById(R.id.flipper)).getDisplayedChild());
			assertTrue(AppHost.texts(setup).contains("Looking for Jamcast Server..."));

			setup.findViewById(R.id.btn_help).performClick();
			AppHost.loop(200);
			AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals("Troubleshooting", text(help.getWindow().getDecorView(), R.id.title));
			String page = shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
			assertTrue(page.contains("color: #") && page.contains("Can't find your server?"));

			until(20, () -> setup.isFinishing());
			assertTrue(setup.isFinishing());
			assertTrue(Preferences.get().getBoolean(Preferences.PREF_SETUP_COMPLETE, false));
			assertTrue(ConnectionContext.getIsConnected());
			assertEquals(BrowserActivity.class.getName(),
					shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		} finally {
			controller.pause();
		}
	}

	/** Setup: the wizard paused and resumed while it looks for a server completes setup once, by its new search. */
	@Test
	public void setupPausedAndResumedWhileLookingCompletesOnce() throws Exception {
		AppHost.server();
		ConnectionContext.disconnect();
		AppHost.startPlaybackService();
		ActivityController<SetupActivity> controller = Robolectric.buildActivity(SetupActivity.class).setup();
		Activity setup = controller.get();
		setup.findViewById(R.id.btn_next).performClick();
		setup.findViewById(R.id.btn_next).performClick();
		AppHost.loop(200);
		controller.pause().resume();
		int browsers = 0;
		for (int i = 0; i < 48 && browsers < 2; i++) {
			AppHost.loop(250);
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			browsers += next != null && next.getComponent().getClassName().equals(BrowserActivity.class.getName()) ? 1 : 0;
		}
		controller.pause();
		assertEquals(1, browsers);
	}

	/** Setup: Skip asks first; "No" stays in the wizard, "Yes" completes setup and opens the browser. */
	@Test
	public void skipAsksFirstThenOpensTheBrowser() {
		AppHost.startPlaybackService();
		Activity setup = AppHost.launch(1);
		setup.findViewById(R.id.btn_prev).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Are you sure you want to skip the setup wizard?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.loop(100);
		assertFalse(setup.isFinishing());
		assertFalse(Preferences.get().getBoolean(Preferences.PREF_SETUP_COMPLETE, false));

		setup.findViewById(R.id.btn_prev).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.loop(100);
		assertTrue(setup.isFinishing());
		assertTrue(Preferences.get().getBoolean(Preferences.PREF_SETUP_COMPLETE, false));
		assertEquals(BrowserActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	/** Connect: the connect screen reconnects to the last server and hands over: drawer unlocked, its sources listed. */
	@Test
	public void connectScreenReconnectsToTheLastServerAndHandsOver() throws Exception {
		MediaServer server = AppHost.setUpConnected();
		AppHost.startPlaybackService();
		Activity browser = AppHost.launch(0);
		assertTrue(AppHost.texts(browser).contains(browser.getString(R.string.reconnecting)));
		ViewFlipper menu = (ViewFlipper) browser.findViewById(R.id.source_menu).findViewById(R.id.flipper);
		until(20, () -> content(browser) instanceof ContainerFragmentBase && menu.getDisplayedChild() != 0);
		assertTrue(content(browser) instanceof ContainerFragmentBase);
		assertEquals(server.getUdn(), ConnectionContext.getCurrentServer().getUDN());
		assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, ((DrawerLayout) browser.findViewById(R.id.drawer_layout))
				.getDrawerLockMode(browser.findViewById(R.id.source_menu)));
		assertTrue(AppHost.texts(browser).toString(), AppHost.texts(browser).contains("Music"));
		assertEquals(1, menu.getDisplayedChild());
	}

	/** Connect: a connect screen paused and resumed while its reconnect is pending hands over once. */
	@Test
	public void connectScreenPausedAndResumedHandsOverOnce() throws Exception {
		AppHost.setUpConnected();
		AppHost.startPlaybackService();
		ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class).setup();
		AtomicInteger handovers = new AtomicInteger();
		controller.get().getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, ConnectFragment.newInstance(() -> handovers.incrementAndGet())).commit();
		controller.get().getSupportFragmentManager().executePendingTransactions();
		controller.pause().resume();
		until(20, () -> handovers.get() > 0);
		AppHost.loop(1000);
		controller.pause().stop();
		assertEquals(1, handovers.get());
	}

	/** Connect: a connect screen the system recreated, as on a rotation, still hands over to its new activity. */
	@Test
	public void recreatedConnectScreenHandsOver() throws Exception {
		AppHost.setUpConnected();
		AppHost.startPlaybackService();
		ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class).setup();
		controller.recreate();
		until(20, () -> content(controller.get()) instanceof ContainerFragmentBase);
		assertTrue(content(controller.get()) instanceof ContainerFragmentBase);
		controller.pause().stop();
	}

	/** Connect: with no server to reach (not on Wi-Fi, nothing paired) it shows its waiting message and keeps looking. */
	@Test
	public void withNoServerTheConnectScreenWaitsAndRetries() {
		Preferences.get().edit().putBoolean(Preferences.PREF_SETUP_COMPLETE, true).commit();
		ConnectionContext.disconnect();
		AppHost.startPlaybackService();
		network(ConnectivityManager.TYPE_WIMAX);
		final AtomicInteger refreshes = new AtomicInteger();
		ServerManager.ServerManagerUpdateListener counter = new ServerManager.ServerManagerUpdateListener() {
			public void onRefreshComplete() {
				refreshes.incrementAndGet();
			}

			public void onServerUpdated() {
			}
		};
		ServerManager.addListener(counter);
		ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class).setup();
		try {
			until(10, () -> refreshes.get() >= 2);
			assertTrue(refreshes.get() >= 2);
			assertTrue(content(controller.get()) instanceof ConnectFragment);
			assertTrue(AppHost.texts(controller.get()).contains(controller.get().getString(R.string.waiting_for_server)));
			assertFalse(ConnectionContext.getIsConnected());
		} finally {
			controller.pause().stop();
			ServerManager.removeListener(counter);
		}
	}

	/** Server list: settings, Server, the connection item: the list shows the stand-in with its status lines; choosing it connects. */
	@Test
	public void serverListShowsTheFoundServersAndConnectsToTheChosenOne() throws Exception {
		MediaServer server = AppHost.server();
		ConnectionContext.disconnect();
		AppHost.startPlaybackService();
		Activity settings = serverList();
		shadowOf(settings).clickMenuItem(R.id.menu_refresh);
		assertTrue(AppHost.texts(settings).contains("Looking for servers..."));
		String lan = "LAN: 127.0.0.1:" + server.getPort();
		final Activity list = settings;
		until(20, () -> row(list, lan) != null);
		ServerListItemView row = row(settings, lan);
		assertEquals("Online", text(row, R.id.lbl_online_status));
		assertTrue(text(row, R.id.list_item_label).startsWith("Stand-in Media Server ("));

		row.performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.loop(200);
		assertEquals(server.getUdn(), ConnectionContext.getCurrentServer().getUDN());
		assertEquals(server.getUdn(), ConnectionContext.getLastConnectedUsn());
		assertTrue(settings.isFinishing());
	}

	/** Server list: a refresh that finds fewer servers leaves the list on what it was last told, until it is told again. */
	@Test
	public void serverListShowsWhatItWasLastToldWhileARefreshFindsFewer() throws Exception {
		String lan = "LAN: 127.0.0.1:" + AppHost.server().getPort();
		ConnectionContext.disconnect();
		AppHost.startPlaybackService();
		Activity settings = serverList();
		shadowOf(settings).clickMenuItem(R.id.menu_refresh);
		until(20, () -> row(settings, lan) != null);
		network(ConnectivityManager.TYPE_WIMAX);
		ServerManager.refresh(); // one the list is not told of, as the connect screen's retries are: off Wi-Fi it finds none
		View page = fragment(settings, ServerListFragment.class).getView();
		page.findViewById(android.R.id.list).requestLayout();
		AppHost.loop(300);
		assertNotNull(row(settings, lan));

		shadowOf(settings).clickMenuItem(R.id.menu_refresh);
		until(10, () -> ((ViewFlipper) page.findViewById(R.id.flipper)).getDisplayedChild() == 2);
		assertEquals(2, ((ViewFlipper) page.findViewById(R.id.flipper)).getDisplayedChild());
	}

	/** Paired servers: a server reporting jc:pairingToken is saved; the next refresh also finds it through Locate3. */
	@Test
	public void pairedServerIsSavedAndThenLocated() throws Exception {
		MediaServer server = AppHost.server();
		String token = server.defaultPairingToken();
		server.setPairingToken(token);
		try {
			AppHost.startPlaybackService(); // the locator setting points at the stand-in (locatorOnLoopback)
			ServerManager.refresh();
			Cursor c = Data.getServersCursor();
			boolean saved = false;
			while (c.moveToNext()) {
				saved |= server.getUdn().equals(c.getString(2)) && token.equals(c.getString(6))
						&& server.getDescriptorUrl().equals(c.getString(4));
			}
			c.close();
			assertTrue(saved);

			ServerManager.refresh();
			ServerManager.PreferredConnection preferred = preferred(server.getUdn());
			assertEquals(Server.SERVER_SOURCE_SSDP, preferred.getConnection().getSourceType());
			Server located = preferred.getConnectionOfSourceType(Server.SERVER_SOURCE_LOCATOR);
			assertNotNull(located);
			assertTrue(located.getIsOnline());
			assertEquals(server.getDescriptorUrl(), located.getDescriptorURL().toString());
		} finally {
			server.setPairingToken(null);
			forgetPairedServers();
		}
	}

	// ----- helpers -----

	/** Opens the server list as a user would: settings, Server, the connection item. */
	private static Activity serverList() {
		Activity settings = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
		click(((PreferenceActivity) settings).getListView(), 0);
		settings = AppHost.follow(settings, 1);
		assertTrue(AppHost.texts(settings).contains("Not connected"));
		click((ListView) fragment(settings, SettingsFragment.class).getView().findViewById(android.R.id.list), 0);
		settings = AppHost.follow(settings, 1);
		assertNotNull(fragment(settings, ServerListFragment.class));
		return settings;
	}

	/** Runs the main looper for up to the given seconds, until done. */
	static void until(int seconds, BooleanSupplier done) {
		for (int i = 0; i < seconds * 4 && !done.getAsBoolean(); i++) {
			AppHost.loop(250);
		}
	}

	/**
	 * Leaves none of what an earlier test in this JVM left and a new process would not have: a server refresh
	 * still running, a connect screen or setup wizard still retrying (an interrupt ends its retry wait), the
	 * current connection and the current source.
	 */
	static void freshStart() throws InterruptedException {
		for (int i = 0; i < 200 && pendingRefresh(); i++) {
			Thread.sleep(100);
		}
		ConnectionContext.disconnect();
		BrowserContext.clear();
	}

	private static boolean pendingRefresh() {
		boolean pending = false;
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : thread.getValue()) {
				String type = frame.getClassName();
				pending |= type.equals(ServerManager.class.getName()) && frame.getMethodName().equals("refresh");
				if (frame.getMethodName().equals("onConnectFailed")
						&& (type.startsWith(ConnectFragment.class.getName()) || type.startsWith(SetupActivity.class.getName()))) {
					thread.getKey().interrupt();
				}
			}
		}
		return pending;
	}

	/** Makes the given network type the active, connected one. */
	static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED));
	}

	/** Forgets the servers a test paired (database and ServerManager's list), so later refreshes locate none of them. */
	static void forgetPairedServers() throws Exception {
		Data.clearAllServers();
		Field paired = ServerManager.class.getDeclaredField("pairedServers");
		paired.setAccessible(true);
		((List<?>) paired.get(null)).clear();
	}

	static ServerManager.PreferredConnection preferred(String udn) {
		for (ServerManager.PreferredConnection pc : ServerManager.getPreferredConnections()) {
			if (pc.getUDN().equals(udn)) {
				return pc;
			}
		}
		return null;
	}

	private static android.support.v4.app.Fragment content(Activity browser) {
		return ((BrowserActivity) browser).getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private static Fragment fragment(Activity activity, Class<?> type) {
		for (Fragment f : activity.getFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return f;
			}
		}
		return null;
	}

	private static void click(ListView list, int position) {
		AppHost.loop(100);
		View item = list.getChildAt(position);
		list.performItemClick(item, position, list.getAdapter().getItemId(position));
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The visible server list row with that status line, or null. */
	private static ServerListItemView row(Activity settings, String line) {
		ListView list = (ListView) fragment(settings, ServerListFragment.class).getView().findViewById(android.R.id.list);
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			View v = list.getChildAt(i);
			if (v instanceof ServerListItemView && v.isShown() && text(v, R.id.lbl_lan_status).equals(line)) {
				return (ServerListItemView) v;
			}
		}
		return null;
	}
}
