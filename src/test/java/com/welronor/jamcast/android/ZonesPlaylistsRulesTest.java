package com.welronor.jamcast.android;

import static com.welronor.jamcast.android.ZonesPlaylistsTest.await;
import static com.welronor.jamcast.android.ZonesPlaylistsTest.soap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.welronor.jamcast.android.meta.MediaContainer;
import com.welronor.jamcast.android.transport.ITransportControl;
import com.welronor.jamcast.android.transport.LocalTransport;
import com.welronor.jamcast.android.transport.RemoteTransport;
import com.welronor.jamcast.android.transport.SimpleTransportStateListener;
import com.welronor.jamcast.android.transport.TransportBase;
import com.welronor.jamcast.android.transport.TransportInfo;
import com.welronor.jamcast.android.transport.TransportManager;

import standin.MediaServer;

/** The rules that server zones, queues and playlists rest on: device info and status parsing, the local pick. */
@RunWith(RobolectricTestRunner.class)
public class ZonesPlaylistsRulesTest {

	/**
	 * Set before each test; its port is where the active connection points and where soap sends
	 * calls made outside the app.
	 */
	private MediaServer server;

	@Before
	public void connect() throws Exception {
		server = AppHost.server();
		AppHost.startPlaybackService();
		ZonesPlaylistsTest.resetStatics();
		// Set after the statics are cleared, so each test's refresh runs against this server by
		// its manual address.
		ConnectionContext.setActiveConnection(Server.fromManual("127.0.0.1", server.getPort()));
	}

	@After
	public void reset() {
		ZonesPlaylistsTest.resetStatics();
	}

	@Test
	public void deviceInfoParsesIntoTransports() {
		// Device 7 carries every child the parser reads; device 8 has only a name, so its USN
		// comes back null while its id is still taken from the attribute.
		List<TransportInfo> t = TransportManager.parseTransports("<Devices><Device id=\"7\"><USN>uuid:den</USN><FriendlyName>Den</FriendlyName>"
				+ "<Icon></Icon><UserQueueID>uq7</UserQueueID><AutoQueueID>aq7</AutoQueueID></Device>"
				+ "<Device id=\"8\"><FriendlyName>Attic</FriendlyName></Device></Devices>");
		assertEquals(2, t.size());
		TransportInfo den = t.get(0);
		assertEquals("7 uuid:den Den uq7 aq7", den.getId() + " " + den.getUSN() + " " + den.getFriendlyName() + " " + den.getUserQueueID() + " " + den.getAutoQueueID());
		// An empty Icon element still yields a drawable.
		assertNotNull(den.getIconDrawable());
		assertEquals(8, t.get(1).getId());
		assertNull(t.get(1).getUSN());

		// a bad id ends the parse, keeping what came before; a wrong root or no XML gives none
		assertEquals(1, TransportManager.parseTransports("<Devices><Device id=\"1\"/><Device id=\"x\"/><Device id=\"3\"/></Devices>").size());
		assertEquals(0, TransportManager.parseTransports("<Zones><Device id=\"1\"/></Zones>").size());
		// A null document gives an empty list rather than null, so callers can take its size
		// directly.
		assertEquals(0, TransportManager.parseTransports(null).size());
	}

	@Test
	public void refreshPicksThisPhoneAsLocalAndRestoresTheSavedChoice() throws Exception {
		// another phone has talked to the server: its entry is neither local nor a zone
		soap(server, "PlaybackManager", "GetDeviceList", "", "uuid:another-phone");
		refresh();
		List<ITransportControl> transports = TransportManager.getTransports();
		// Two transports, not three: the other phone's entry does not appear.
		assertEquals(2, transports.size());
		LocalTransport local = (LocalTransport) find(transports, LocalTransport.class);
		RemoteTransport zone = (RemoteTransport) find(transports, RemoteTransport.class);
		assertEquals(JamcastApplication.getDeviceUsn(), local.getTransportInfo().getUSN());
		assertEquals("Server Output", zone.getTransportInfo().getFriendlyName());
		// With no saved choice the refresh makes the local transport active.
		assertSame(local, TransportManager.getActiveTransport());

		TransportManager.setActiveTransport(zone);
		TransportManager.clear();
		// The next refresh starts with no transports and finds the zone's id saved under
		// pref_current_transport_id; the zone must come back as the active transport.
		Preferences.get().edit().putInt("pref_current_transport_id", MediaServer.ZONE_ID).commit();
		refresh();
		assertTrue(TransportManager.getActiveTransport() instanceof RemoteTransport);
		assertEquals(MediaServer.ZONE_ID, TransportManager.getActiveTransport().getTransportInfo().getId());

		// a zone the server no longer lists gives way to the phone
		TransportInfo gone = TransportManager.parseTransports("<Devices><Device id=\"99\"><FriendlyName>Gone</FriendlyName></Device></Devices>").get(0);
		// Device 99 is absent from the server's device list, so the refresh below must not keep it
		// active.
		TransportManager.setActiveTransport(RemoteTransport.connect(ConnectionContext.getCurrentServer(), gone));
		refresh();
		assertTrue(TransportManager.getActiveTransport() instanceof LocalTransport);
	}

	/** The zone changed by another controller: the status poll follows state, position, queue, volume and modes. */
	@Test
	public void statusPollFollowsTheZone() throws Exception {
		refresh();
		RemoteTransport zone = (RemoteTransport) find(TransportManager.getTransports(), RemoteTransport.class);
		TransportManager.setActiveTransport(zone);
		final List<Integer> volumes = new ArrayList<Integer>();
		// Records each volume the listener reports, so the later await checks that the change
		// reached listeners and not only the transport's getter.
		TransportManager.addActiveTransportListener(new SimpleTransportStateListener() {
			@Override
			public void onVolumeChange(int volume) {
				volumes.add(volume);
			}
		});
		String autoQueue = zone.getTransportInfo().getAutoQueueID();
		// A volume other than the current one, e.g. 35 becomes 45, so the await can pass only once
		// the poll has seen the change.
		int volume = zone.getVolume() == 35 ? 45 : 35;
		String device = "<DeviceID>" + MediaServer.ZONE_ID + "</DeviceID>";
		// Sent straight to the server with no USN, as another controller: repeat 2, shuffle on,
		// the new volume, then a jump to ordinal 1 of al1.
		soap(server, "PlaybackManager", "SetRepeatMode", device + "<RepeatMode>2</RepeatMode>", null);
		soap(server, "PlaybackManager", "SetShuffleMode", device + "<ShuffleMode>1</ShuffleMode>", null);
		soap(server, "PlaybackManager", "SetVolume", device + "<Volume>" + volume + "</Volume>", null);
		soap(server, "PlaybackManager", "JumpTo", device + "<PlaylistID>al1</PlaylistID><Ordinal>1</Ordinal>", null);
		try {
			// Ordinal 1 of al1 is its second track, so the poll must report PLAYING from the auto
			// queue, two entries, position 1 and the title Noon.
			await("playing the second track", () -> zone.getTransportState() == TransportBase.TRANSPORT_STATE_PLAYING
					&& autoQueue.equals(zone.getCurrentQueue().getContainer().getId()) && zone.getCurrentQueue().size() == 2
					&& zone.getCurrentPlaybackPosition() == 1 && zone.getCurrentPlaybackInfo().getTitle().equals("Noon"), 10);
			await("modes", () -> zone.getVolume() == volume && volumes.contains(volume) && zone.getRepeatMode() == 2
					&& zone.getShuffleMode() && zone.getTotalSeconds() == 1, 5);

			// a new queue version is loaded again
			soap(server, "PlaylistManager", "AddItems", "<PlaylistID>" + autoQueue + "</PlaylistID><ItemList>t3</ItemList>", null);
			// Adding t3 to the auto queue must make the poll reload it, growing it from two
			// entries to three.
			await("queue reloaded", () -> zone.getCurrentQueue().size() == 3, 5);

			soap(server, "PlaybackManager", "Pause", device, null);
			await("paused", () -> zone.getTransportState() == TransportBase.TRANSPORT_STATE_PAUSED, 5);
			soap(server, "PlaybackManager", "Stop", device, null);
			// Stopping also brings total seconds back to 0.
			await("stopped", () -> zone.getTransportState() == TransportBase.TRANSPORT_STATE_STOPPED && zone.getTotalSeconds() == 0, 5);
		} finally {
			// Runs even when an await times out, so the repeat, shuffle and play state set here
			// does not reach later tests.
			ZonesPlaylistsTest.resetZone(server);
		}
	}

	/** Calls of one action on one client (a transport holds one) in quick succession each send and get back their own values. */
	@Test
	public void quickCallsOfOneActionKeepTheirOwnValues() throws Exception {
		refresh();
		RemoteTransport zone = (RemoteTransport) find(TransportManager.getTransports(), RemoteTransport.class);
		LocalTransport local = (LocalTransport) find(TransportManager.getTransports(), LocalTransport.class);
		String queue = zone.getTransportInfo().getUserQueueID();
		// The user queue is emptied first so the title set checked later holds exactly the two
		// tracks added here.
		soap(server, "PlaylistManager", "Clear", "<PlaylistID>" + queue + "</PlaylistID>", null);
		final List<String> statuses = Collections.synchronizedList(new ArrayList<String>());
		// Four callbacks are expected: two AddItems successes and two status replies; the failure
		// callbacks never count down, so any failure shows as the ten-second timeout.
		final CountDownLatch done = new CountDownLatch(4);
		PlaylistManagerClient.AddItemsListner added = new PlaylistManagerClient.AddItemsListner() {
			public void onSuccess(int count) {
				done.countDown();
			}

			public void onFailure(String message) {
			}
		};
		PlaylistManagerClient playlists = ConnectionContext.getCurrentServer().getPlaylistManager();
		playlists.beginAddItems(queue, new String[] { "t1" }, added);
		// Two AddItems calls on the same client back to back; both items must land, neither
		// replacing the other.
		playlists.beginAddItems(queue, new String[] { "t4" }, added);
		PlaybackManagerClient.GetDeviceStatusListener status = new PlaybackManagerClient.GetDeviceStatusListener() {
			public void onSuccess(String deviceStatus) {
				// The first comma-separated field of a status is the device id, which lets each
				// reply be matched to its request.
				statuses.add(deviceStatus.split(",")[0]);
				done.countDown();
			}

			public void onFailure(String reason) {
			}
		};
		PlaybackManagerClient playback = ConnectionContext.getCurrentServer().getPlaybackManager();
		playback.getDeviceStatus(local.getTransportInfo().getId(), status);
		playback.getDeviceStatus(zone.getTransportInfo().getId(), status);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// Sets, because the two adds may complete in either order; t1 and t4 show on the server as
		// Dawn and Blue.
		assertEquals(new HashSet<String>(Arrays.asList("Dawn", "Blue")), new HashSet<String>(ZonesPlaylistsTest.titles(server, queue)));
		assertEquals(new HashSet<String>(Arrays.asList("" + local.getTransportInfo().getId(), "" + MediaServer.ZONE_ID)), new HashSet<String>(statuses));
	}

	/** A queue whose container cannot be loaded (gone from the server) tells its caller so. */
	@Test
	public void aQueueThatFailsToLoadSaysSo() throws Exception {
		refresh();
		final CountDownLatch failed = new CountDownLatch(1);
		// Only OnLoadError counts down, so a success leaves the latch at one and the assertion
		// fails.
		TransportManager.getActiveTransport().getCurrentQueue().loadContainer("no-such-playlist", new ContainerLoaderListener() {
			public void OnLoadSuccess(MediaContainer container) {
			}

			public void OnLoadError(String message) {
				failed.countDown();
			}
		});
		assertTrue(failed.await(10, TimeUnit.SECONDS));
	}

	/**
	 * Starts an asynchronous transport refresh and waits up to ten seconds for onRefreshCompleted;
	 * onRefreshFailed leaves the latch unreleased, so a failure shows as the "transports
	 * refreshed" assertion.
	 */
	private static void refresh() throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		TransportManager.beginRefreshTransports(new TransportManager.TransportManagerRefreshListener() {
			@Override
			public void onRefreshCompleted() {
				done.countDown();
			}

			@Override
			public void onRefreshFailed(String err) {
			}
		});
		assertTrue("transports refreshed", done.await(10, TimeUnit.SECONDS));
	}

	/**
	 * Returns the first transport that is an instance of type, checked by isInstance, or null when
	 * there is none.
	 */
	private static ITransportControl find(List<ITransportControl> transports, Class<?> type) {
		for (ITransportControl t : transports) {
			if (type.isInstance(t)) {
				return t;
			}
		}
		return null;
	}
}
