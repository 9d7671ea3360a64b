/*
 * Robolectric tests for the rules behind setup and connecting: Version.compare, how
 * Server.fromManual reads a device description's jc: elements, which located servers ServerManager
 * keeps and ConnectionContext connects to, and how overlapping reconnects and refreshes behave. A
 * JDK HttpServer built by handMade plays one device, answering from the description, located and
 * fault fields. Each step rewrites those fields before the call that reads them, and the handler
 * reads them on the server's threads. Every test starts from ConnectJobsTest.freshStart, and most
 * waits are bounded by latches or poll limits.
 */
package com.welronor.jamcast.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.welronor.jamcast.android.views.ServerListItemView;

import standin.MediaServer;

/** The rules that setup, connecting and the server list rest on: version order, the jc: description parse, and which servers are listed and connected. */
@RunWith(RobolectricTestRunner.class)
public class ServerRulesTest {

	/** What the hand-made server answers: a description at /rootdevice.xml, and the locator's reply. */
	private volatile String description, located, fault;

	@Before
	public void freshStart() throws Exception {
		// Reuses the reset from ConnectJobsTest, so both classes start from the same state.
		ConnectJobsTest.freshStart();
	}

	@Test
	public void versionsCompareNumericallyPartByPart() {
		assertEquals(1, Version.compare("2.10.0.0", "2.9.0.0"));
		assertEquals(-1, Version.compare("1.9.9.9", "2.0.0.0"));
		assertEquals(0, Version.compare("2.0", "2.0.0.0"));
	}

	@Test
	public void descriptionsJcElementsAreRead() throws Exception {
		HttpServer hand = handMade();
		try {
			int port = hand.getAddress().getPort();
			// Integrated security with "unauthorized" gives the enabled mode but no authorization;
			// "premium" means not free; name and computer combine as "Hand Made (den)".
			description = device("uuid:hand-a", "integrated", "unauthorized", "premium", "tok-1");
			Server a = Server.fromManual("127.0.0.1", port);
			assertEquals("uuid:hand-a", a.getUDN());
			assertEquals("2.1.0.0", a.getVersion());
			// Online means the description was fetched and parsed.
			assertTrue(a.getIsOnline());
			assertEquals(Server.SERVER_SECURITY_MODE_ENABLED, a.getSecurityMode());
			assertFalse(a.getIsAuthorized());
			assertFalse(a.getIsFreeVersion());
			assertEquals("tok-1", a.getPairingToken());
			assertEquals("Test OS", a.getOSVer());
			assertEquals("Hand Made (den)", a.getFriendlyNameAndComputer());

			description = device("uuid:hand-b", "integrated", "authorized", "free", null);
			Server b = Server.fromManual("127.0.0.1", port);
			assertTrue(b.getIsAuthorized());
			assertTrue(b.getIsFreeVersion());
			assertNull(b.getPairingToken());

			// with security off, any authorization is good enough
			description = device("uuid:hand-c", "disabled", "unauthorized", "free", null);
			Server c = Server.fromManual("127.0.0.1", port);
			assertEquals(Server.SERVER_SECURITY_MODE_DISABLED, c.getSecurityMode());
			assertTrue(c.getIsAuthorized());

			// a device without the jc: elements is online but not authorized
			description = device("uuid:hand-d", null, null, null, null);
			Server d = Server.fromManual("127.0.0.1", port);
			assertTrue(d.getIsOnline());
			assertEquals(Server.SERVER_SECURITY_MODE_UNKNOWN, d.getSecurityMode());
			assertFalse(d.getIsAuthorized());

			// A refused connection leaves the server both offline and unauthorized.
			Server none = Server.fromManual("127.0.0.1", closedPort());
			assertFalse(none.getIsOnline());
			assertFalse(none.getIsAuthorized());
		} finally {
			hand.stop(0);
		}
	}

	/**
	 * Away from Wi-Fi only located servers are listed, and connect-to-any takes none that is unauthorized
	 * or unreachable; an empty or faulted locator answer lists nothing.
	 */
	@Test
	public void onlyOnlineAuthorizedServersAreConnected() throws Exception {
		MediaServer server = AppHost.server();
		HttpServer hand = handMade();
		server.setPairingToken("rules-token");
		try {
			int port = hand.getAddress().getPort();
			AppHost.startPlaybackService();
			ConnectionContext.disconnect();
			Preferences.get().edit().putString(Preferences.PREF_LOCATOR_URL, "http://127.0.0.1:" + port + "/Locate3/").commit();
			ServerManager.refresh(); // pairs the stand-in, seen over SSDP with its token
			server.setPairingToken(null);
			// WiMAX is not Wi-Fi, so only servers from the locator are listed.
			ConnectJobsTest.network(ConnectivityManager.TYPE_WIMAX);

			description = device("uuid:hand-locked", "integrated", "unauthorized", "free", null);
			String lockedAnswer = "[{\"USN\":\"uuid:hand-locked\",\"FriendlyName\":\"Hand Made\",\"Address\":\"127.0.0.1\",\"Port\":" + port + "}]";
			located = lockedAnswer;
			// Online but unauthorized: it is listed once but never connected.
			assertFalse(connectToAny());
			assertEquals(1, ServerManager.getPreferredConnections().size());
			ServerManager.PreferredConnection locked = ConnectJobsTest.preferred("uuid:hand-locked");
			assertTrue(locked.getConnection().getIsOnline());
			assertFalse(locked.getConnection().getIsAuthorized());
			// The row shows the server as not authorized with its internet address, and hides the
			// LAN line since the server was not found on the LAN.
			View row = new ServerListItemView(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.JamcastDark));
			((ServerListItemView) row).setServer(locked);
			assertEquals("Not Authorized", ConnectJobsTest.text(row, R.id.lbl_online_status));
			assertEquals("Internet: 127.0.0.1:" + port, ConnectJobsTest.text(row, R.id.lbl_ils_status));
			assertEquals(View.GONE, row.findViewById(R.id.lbl_lan_status).getVisibility());

			description = device("uuid:hand-open", "disabled", "authorized", "free", null);
			// Authorized, but at a closed port: it is listed as offline and not connected.
			located = "[{\"USN\":\"uuid:hand-open\",\"FriendlyName\":\"Hand Made\",\"Address\":\"127.0.0.1\",\"Port\":" + closedPort() + "}]";
			assertFalse(connectToAny());
			assertEquals(1, ServerManager.getPreferredConnections().size());
			assertFalse(ServerManager.getPreferredConnections().get(0).getConnection().getIsOnline());

			located = "[]";
			assertFalse(connectToAny());
			assertEquals(0, ServerManager.getPreferredConnections().size());

			located = lockedAnswer;
			// The locator's fault header makes the app drop the answer even though the body still
			// lists the locked server.
			fault = "Unknown pairing";
			assertFalse(connectToAny());
			assertEquals(0, ServerManager.getPreferredConnections().size());
			assertFalse(ConnectionContext.getIsConnected());
		} finally {
			// Cleans up whatever the test reached, so a failure leaves no token, server or pairing
			// behind.
			server.setPairingToken(null);
			hand.stop(0);
			ConnectJobsTest.forgetPairedServers();
		}
	}

	/** A reconnect begun while the last one still connects (its refresh over, the root not yet loaded) hears its result too. */
	@Test
	public void reconnectsBegunWhileOneConnectsAllHearTheResult() throws Exception {
		AppHost.setUpConnected();
		AppHost.startPlaybackService();
		final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
		ConnectionContext.beginReconnect(reconnect("first", heard));
		// The flag is private and static, hence reflection and getBoolean(null); the wait is at
		// most 200 × 100 ms, 20 s.
		Field reconnecting = ConnectionContext.class.getDeclaredField("reconnecting");
		reconnecting.setAccessible(true);
		for (int i = 0; i < 200 && reconnecting.getBoolean(null); i++) {
			Thread.sleep(100);
		}
		ConnectionContext.beginReconnect(reconnect("second", heard));
		// Both listeners must be called, the first before the second.
		ConnectJobsTest.until(20, () -> heard.size() == 2);
		assertEquals(Arrays.asList("first connected", "second connected"), heard);
	}

	/** A refresh asked for while one runs returns at once, the second and the third alike. */
	@Test
	public void refreshesAskedForWhileOneRunsReturnAtOnce() throws Exception {
		CountDownLatch first = new CountDownLatch(1), second = new CountDownLatch(1), third = new CountDownLatch(1);
		// The first refresh runs for longer than the waits below; its latch still at 1 at the end
		// proves the others returned while it ran.
		ServerManager.refreshAsync(first::countDown);
		Thread.sleep(500);
		ServerManager.refreshAsync(second::countDown);
		assertTrue(second.await(2, TimeUnit.SECONDS));
		ServerManager.refreshAsync(third::countDown);
		assertTrue(third.await(2, TimeUnit.SECONDS));
		assertEquals(1, first.getCount());
	}

	private static ConnectionContext.ConnectListener reconnect(final String name, final List<String> heard) {
		// Records the name and outcome in the shared synchronized list, since the callbacks may
		// come on other threads.
		return new ConnectionContext.ConnectListener() {
			public void onConnectSucceeded() {
				heard.add(name + " connected");
			}

			public void onConnectFailed() {
				heard.add(name + " failed");
			}
		};
	}

	private static boolean connectToAny() throws InterruptedException {
		// The one-element array lets the anonymous listener hand its result back; the latch is
		// released by either callback and waited on for up to 30 s.
		final boolean[] connected = new boolean[1];
		final CountDownLatch done = new CountDownLatch(1);
		ConnectionContext.beginConnectToAny(new ConnectionContext.ConnectListener() {
			public void onConnectSucceeded() {
				connected[0] = true;
				done.countDown();
			}

			public void onConnectFailed() {
				done.countDown();
			}
		});
		assertTrue(done.await(30, TimeUnit.SECONDS));
		return connected[0];
	}

	private static String device(String udn, String security, String authorization, String license, String token) {
		// modelNumber is read as the version; a null security leaves out every jc: element except
		// the token, and a null token leaves out pairingToken.
		return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\" xmlns:jc=\"urn:welronor.com:metadata-1-0\"><device>"
				+ "<UDN>" + udn + "</UDN><friendlyName>Hand Made</friendlyName><modelName>Jamcast Media Server</modelName>"
				+ "<modelNumber>2.1.0.0</modelNumber>"
				+ (security == null ? "" : "<jc:securityMode>" + security + "</jc:securityMode><jc:currentAuthorization>" + authorization
						+ "</jc:currentAuthorization><jc:licenseMode>" + license + "</jc:licenseMode><jc:OSVer>Test OS</jc:OSVer>"
						+ "<jc:computerName>den</jc:computerName>")
				+ (token == null ? "" : "<jc:pairingToken>" + token + "</jc:pairingToken>") + "</device></root>";
	}

	/** A small server on 127.0.0.1: the description, and a locator that answers only for the token "rules-token". */
	private HttpServer handMade() throws Exception {
		// Port 0 binds a free port; a backlog of 0 uses the system default.
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		http.createContext("/", (HttpExchange ex) -> {
			// The "\A" delimiter makes next() return the whole body as one token.
			Scanner request = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A");
			String body = ex.getRequestURI().getPath().equals("/rootdevice.xml") ? description : null;
			if (ex.getRequestURI().getPath().equals("/Locate3/")) {
				// Requests without the token element get an empty list.
				body = request.hasNext() && request.next().contains("<pairingToken>rules-token</pairingToken>") ? located : "[]";
				if (fault != null) {
					ex.getResponseHeaders().set("X-Service-Fault", fault);
				}
			}
			byte[] b = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
			// A null body answers 404; a zero length tells HttpServer to use chunked encoding,
			// which close() ends.
			ex.sendResponseHeaders(body == null ? 404 : 200, b.length);
			OutputStream out = ex.getResponseBody();
			out.write(b);
			out.close();
		});
		http.start();
		return http;
	}

	private static int closedPort() throws Exception {
		// Binding port 0 and closing at once gives a port where nothing listens, so connections to
		// it are refused.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}
}
