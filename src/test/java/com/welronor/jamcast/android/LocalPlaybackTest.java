package com.welronor.jamcast.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.welronor.jamcast.android.audio.AudioConverter;
import com.welronor.jamcast.android.audio.MediaPlayerService;
import com.welronor.jamcast.android.meta.MediaItem;
import com.welronor.jamcast.android.meta.MediaTrack;
import com.welronor.jamcast.android.transport.ITransportControl;
import com.welronor.jamcast.android.transport.LocalTransport;
import com.welronor.jamcast.android.transport.SimpleTransportStateListener;
import com.welronor.jamcast.android.transport.TransportBase;
import com.welronor.jamcast.android.transport.TransportInfo;
import com.welronor.jamcast.android.transport.TransportManager;

/** Playing on the phone: a track tapped in an album plays on the phone, and the rules local playback rests on. */
@RunWith(RobolectricTestRunner.class)
public class LocalPlaybackTest {

	private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
	private final List<AudioFormat> formats = new ArrayList<AudioFormat>();
	private final Semaphore writes = new Semaphore(0);
	private Notification shown;

	/** Stands for the speaker: takes what the pump writes and holds the pump until the test lets it go on. */
	private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = new ShadowAudioTrack.OnAudioDataWrittenListener() {
		@Override
		public void onAudioDataWritten(android.media.AudioTrack track, byte[] data, AudioFormat format) {
			synchronized (pcm) {
				pcm.write(data, 0, data.length);
				formats.add(format);
				if (shown == null) {
					NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
					shown = shadowOf(nm).getNotification(R.string.app_name);
				}
			}
			try {
				writes.tryAcquire(30, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	};

	private ServiceController<MediaPlayerService> service;
	private ITransportControl phone;

	/** Opens First Light in the browser with the phone as the output and the speaker listening. */
	private Activity openFirstLight() throws Exception {
		AppHost.setUpConnected();
		service = AppHost.startPlaybackService();
		BrowserContext.clear();
		ShadowAudioTrack.addAudioDataListener(speaker);
		Activity activity = AppHost.launch(1);
		tap(activity, "Music");
		tap(activity, "Ada Lovelace");
		tap(activity, "First Light");
		phone = phoneAsOutput();
		return activity;
	}

	@After
	public void closeSpeaker() {
		writes.release(1000);
		ShadowAudioTrack.removeAudioDataListener(speaker);
		if (service != null) {
			service.destroy();
		}
		// The queue reload that follows a stop reaches the views here, not in the next test's setup.
		AppHost.loop(500);
	}

	@Test
	public void tappedAlbumTrackPlaysOnThePhone() throws Exception {
		Activity activity = openFirstLight();
		tap(activity, "Dawn");

		await(new Callable<Boolean>() { public Boolean call() { return size() > 0; } });
		assertEquals(R.layout.now_playing_notification, shown.contentView.getLayoutId());
		assertTrue(shown.tickerText.toString().endsWith(" by Ada Lovelace"));

		// The headset's pause holds the audio where it is; play goes on from there.
		Application app = RuntimeEnvironment.getApplication();
		Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(app, RemoteControlReceiver.class));
		assertNotNull(PendingIntent.getBroadcast(app, 0, button, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));
		press(button, KeyEvent.KEYCODE_MEDIA_PAUSE);
		awaitState(2);
		AppHost.loop(300);
		int held = size();
		writes.release();
		AppHost.loop(500);
		assertEquals(held, size());
		press(button, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		writes.release(1000);

		// The queue is the album: both tracks play to the end, then the phone stops.
		awaitState(0);
		assertArrayEquals(concat(square(440), square(550)), bytes());
		for (AudioFormat f : formats) {
			assertEquals(8000, f.getSampleRate());
			assertEquals(1, f.getChannelCount());
			assertEquals(AudioFormat.ENCODING_PCM_16BIT, f.getEncoding());
		}
	}

	@Test
	public void nextPreviousAndSeekMoveTheAudio() throws Exception {
		Activity activity = openFirstLight();
		tap(activity, "Dawn");

		// The pump writes 8192 bytes at a time; each write is held until the test lets it go.
		// With the whole album decoded ahead, next and previous in the mini player jump at once.
		awaitSize(8192);
		activity.findViewById(R.id.now_playing_next).performClick();
		AppHost.loop(2500);
		writes.release();
		awaitSize(16384);
		activity.findViewById(R.id.now_playing_previous).performClick();
		AppHost.loop(2500);
		writes.release();
		awaitSize(24576);
		// The seek takes the played track back to 0 s once the chunk already handed out is played.
		phone.seek(0);
		writes.release(1000);
		awaitState(0);

		assertArrayEquals(concat(Arrays.copyOf(square(440), 8192), Arrays.copyOf(square(550), 8192), square(440), square(440), square(550)), bytes());
	}

	@Test
	public void shortTrackOnRepeatOnePlaysOverAndOver() throws Exception {
		Activity activity = openFirstLight();
		PerformanceConfiguration lan = PerformanceConfiguration.get(Networking.NETWORK_TYPE_LAN);
		lan.setBufferSize(1);
		lan.save();
		final AtomicInteger fetches = new AtomicInteger();
		final AtomicInteger fetchedWhenHeard = new AtomicInteger(-1);
		phone.addListener(new SimpleTransportStateListener() {
			@Override
			public void onTransportConnecting(int index) {
				fetches.incrementAndGet();
			}

			@Override
			public void onTrackStarted() {
				fetchedWhenHeard.compareAndSet(-1, fetches.get());
			}
		});
		phone.setRepeatMode(TransportBase.REPEAT_ONE);
		tap(activity, "Dawn");
		// A track shorter than the prebuffer is heard once it is decoded to its end, long before
		// the 1 MiB buffer fills. While the speaker holds it, decoding runs ahead only as far as
		// that buffer: the copy being heard, 65 whole copies of 16000 bytes and part of one more.
		awaitSize(8192);
		assertTrue(fetchedWhenHeard.get() < 33);
		AppHost.loop(2000);
		assertTrue(fetches.get() <= 68);
		writes.release(1000);
		await(new Callable<Boolean>() { public Boolean call() { return size() >= 48000; } });
		stopPlaying();
		assertArrayEquals(concat(square(440), square(440), square(440)), Arrays.copyOf(bytes(), 48000));
	}

	@Test
	public void repeatAllGoesOnFromTheFirstTrack() throws Exception {
		Activity activity = openFirstLight();
		phone.setRepeatMode(TransportBase.REPEAT_ALL);
		tap(activity, "Noon");
		writes.release(1000);
		await(new Callable<Boolean>() { public Boolean call() { return size() >= 48000; } });
		stopPlaying();
		assertArrayEquals(concat(square(550), square(440), square(550)), Arrays.copyOf(bytes(), 48000));
	}

	@Test
	public void shuffleToggledMidTrackKeepsTheCurrentTrack() throws Exception {
		Activity activity = openFirstLight();
		phone.setShuffleMode(true);
		tap(activity, "Noon");
		awaitSize(8192);
		// The tapped track comes first in the shuffled order; the other one is up next.
		assertEquals("Noon", phone.getCurrentPlaybackInfo().getTitle());
		assertEquals("Dawn", phone.getNextPlaybackInfo().getTitle());
		phone.setShuffleMode(false);
		assertEquals("Noon", phone.getCurrentPlaybackInfo().getTitle());
		assertNull(phone.getNextPlaybackInfo());
		writes.release(1000);
		awaitState(0);
	}

	@Test
	public void playFromStoppedWithShuffleOnPlaysTheWholeQueue() throws Exception {
		final Activity activity = openFirstLight();
		phone.setShuffleMode(true);
		queueAlbum(activity);
		phone.play();
		awaitState(1);
		writes.release(1000);
		awaitState(0);
		byte[] played = bytes();
		assertTrue(Arrays.equals(concat(square(440), square(550)), played) || Arrays.equals(concat(square(550), square(440)), played));
	}

	@Test
	public void stopWithTheQueueShownReloadsItOnce() throws Exception {
		Activity activity = openFirstLight();
		queueAlbum(activity);
		final AtomicInteger reloads = new AtomicInteger();
		phone.addListener(new SimpleTransportStateListener() {
			@Override
			public void onPlaylistChanged() {
				reloads.incrementAndGet();
			}
		});
		activity.findViewById(R.id.lbl_now_playing_list).performClick();
		AppHost.loop(500);
		// A stop while the last track drains raced the playback worker, so it is tried a few times.
		for (int i = 0; i < 5; i++) {
			final int before = size();
			phone.play();
			await(new Callable<Boolean>() { public Boolean call() { return size() > before; } });
			AppHost.loop(300);
			reloads.set(0);
			stopPlaying();
			AppHost.loop(1000);
			assertEquals(1, reloads.get());
			assertEquals(2, phone.getCurrentQueue().size());
			service.destroy();
			service = AppHost.newPlaybackService();
		}
	}

	@Test
	public void shuffledQueueThatGrowsPlaysTheNewEntry() throws Exception {
		Activity activity = openFirstLight();
		phone.setShuffleMode(true);
		phone.setRepeatMode(TransportBase.REPEAT_ALL);
		MediaTrack dawn = queueAlbum(activity);
		phone.play();
		awaitSize(8192);
		final Set<Integer> fetched = Collections.synchronizedSet(new HashSet<Integer>());
		phone.addListener(new SimpleTransportStateListener() {
			@Override
			public void onTransportConnecting(int index) {
				fetched.add(index);
			}
		});
		phone.addToUserQueue(dawn, null);
		writes.release(1000);
		await(new Callable<Boolean>() { public Boolean call() { return fetched.contains(2); } });
		stopPlaying();
	}

	@Test
	public void trackTappedWhilePausedPlays() throws Exception {
		Activity activity = openFirstLight();
		tap(activity, "Noon");
		awaitSize(8192);
		phone.pause();
		awaitState(2);
		AppHost.loop(300);
		writes.release();
		AppHost.loop(300);
		tap(activity, "Dawn");
		writes.release(1000);
		awaitState(0);
		assertArrayEquals(concat(Arrays.copyOf(square(550), 8192), square(440), square(550)), bytes());
	}

	@Test
	public void trackTappedAfterPauseThenStopPlays() throws Exception {
		Activity activity = openFirstLight();
		tap(activity, "Noon");
		awaitSize(8192);
		phone.pause();
		awaitState(2);
		writes.release();
		AppHost.loop(300);
		stopPlaying();
		AppHost.loop(500);
		assertEquals(0, phone.getTransportState());
		service.destroy();
		service = AppHost.newPlaybackService();
		tap(activity, "Dawn");
		awaitSize(16384);
		assertEquals(1, phone.getTransportState());
		assertArrayEquals(Arrays.copyOf(square(440), 8192), Arrays.copyOfRange(bytes(), 8192, 16384));
		stopPlaying();
	}

	@Test
	public void trackChosenWhileAnotherStartsPlaysWithNoError() throws Exception {
		Activity activity = openFirstLight();
		queueAlbum(activity);
		// the first entry's server takes the request and never answers
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		phone.getCurrentQueue().getAt(0).getResource(0).setUrl("http://127.0.0.1:" + silent.getLocalPort() + "/x.wav");
		final List<String> errors = Collections.synchronizedList(new ArrayList<String>());
		phone.addListener(new SimpleTransportStateListener() {
			@Override
			public void onTransportError(String message) {
				errors.add(message);
			}
		});
		phone.play();
		AppHost.loop(1000);
		phone.jumpTo(null, 1);
		writes.release(1000);
		awaitState(0);
		silent.close();
		assertEquals(new ArrayList<String>(), errors);
		// Only the chosen track is heard; its first chunk may go with the pump's reset.
		byte[] played = bytes();
		assertTrue(played.length == 16000 || played.length == 7808);
		assertArrayEquals(Arrays.copyOfRange(square(550), 16000 - played.length, 16000), played);
	}

	@Test
	public void phoneCallPausesOnlyPlaybackThatPlays() throws Exception {
		Activity activity = openFirstLight();
		tap(activity, "Dawn");
		awaitSize(8192);
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		awaitState(2);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		awaitState(1);
		// Paused by the user or stopped, the phone stays so through a call.
		phone.pause();
		awaitState(2);
		call(tm, 2);
		stopPlaying();
		call(tm, 0);
	}

	/** A call that rings and ends; the phone is then in the given state. */
	private void call(TelephonyManager tm, int state) {
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		AppHost.loop(300);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		AppHost.loop(500);
		assertEquals(state, phone.getTransportState());
	}

	@Test
	public void resourceIsChosenByBitrateAndMime() throws Exception {
		AppHost.startPlaybackService();
		LocalTransport lan = transport("audio/wav", "audio/x-ms-wma audio/L16", "audio/x-ms-wma");
		assertEquals("audio/wav", lan.fetchNext().getResource().getMimeType());
		assertEquals("audio/L16", lan.fetchNext().getResource().getMimeType());
		assertNull(lan.fetchNext());

		// 3G streams at 128 kbit/s, which only an OGG resource offers
		network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, "UMTS");
		LocalTransport mobile = transport("audio/wav", "audio/mpeg application/ogg", "application/ogg");
		assertNull(mobile.fetchNext());
		assertEquals("application/ogg", mobile.fetchNext().getResource().getMimeType());
		assertEquals("application/ogg", mobile.fetchNext().getResource().getMimeType());
	}

	@Test
	public void performanceFollowsTheNetworkType() {
		AppHost.startPlaybackService();
		assertConfig(0, 2, 25);
		network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, "UMTS");
		assertConfig(128, 4, 25);
		network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, "LTE");
		assertConfig(0, 4, 25);

		PerformanceConfiguration lte = PerformanceConfiguration.get(Networking.NETWORK_TYPE_4G);
		lte.setBitrate(96);
		lte.setBufferSize(8);
		lte.setPrebuffer(50);
		lte.save();
		assertConfig(96, 8, 50);
		// an unknown network shares the 3G settings
		assertEquals(128, PerformanceConfiguration.get(Networking.NETWORK_TYPE_UNKNOWN).getBitrate());
	}

	@Test
	public void shuffleAndRepeatOrder() throws Exception {
		AppHost.startPlaybackService();
		final LocalTransport t = transport("audio/wav", "audio/wav", "audio/wav", "audio/wav");
		for (int i = 0; i < 4; i++) {
			assertEquals("T" + i, t.fetchNext().getTrack().getTitle());
		}
		assertNull(t.fetchNext());

		t.setRepeatMode(2);
		t.jumpTo(null, 1);
		assertEquals("T1", t.fetchNext().getTrack().getTitle());
		assertEquals("T1", t.fetchNext().getTrack().getTitle());

		// shuffled: the chosen track first, then every other one once, then the end
		t.setRepeatMode(0);
		t.setShuffleMode(true);
		t.jumpTo(null, 2);
		assertEquals("T2", t.fetchNext().getTrack().getTitle());
		HashSet<String> rest = new HashSet<String>();
		for (int i = 0; i < 3; i++) {
			rest.add(t.fetchNext().getTrack().getTitle());
		}
		assertEquals(new HashSet<String>(Arrays.asList("T0", "T1", "T3")), rest);
		assertNull(t.fetchNext());

		// paused on the last track under repeat all, T0 fetched after it: shuffle turned on goes
		// on round the new order
		t.setShuffleMode(false);
		t.setRepeatMode(TransportBase.REPEAT_ALL);
		t.jumpTo(null, 3);
		assertEquals("T3", t.fetchNext().getTrack().getTitle());
		assertEquals("T0", t.fetchNext().getTrack().getTitle());
		t.pause();
		await(new Callable<Boolean>() { public Boolean call() { return t.getTransportState() == 2; } });
		t.setShuffleMode(true);
		assertNotNull(t.fetchNext());
		assertNotNull(t.fetchNext());
		assertEquals("T3", t.fetchNext().getTrack().getTitle());
	}

	@Test
	public void decoderRefusesMissingAndNonAudioUrls() throws Exception {
		AppHost.startPlaybackService();
		String base = "http://127.0.0.1:" + AppHost.server().getPort();
		LocalTransport t = transport("audio/wav");
		MediaTrack track = t.getCurrentQueue().getAt(0);
		AudioConverter converter = new AudioConverter();
		try {
			assertFalse(converter.startFile(t.new PlaybackContext(track, 0, resource(base + "/media/none.wav", "audio/wav"))));
			try {
				converter.readEncodedAudio();
				fail("read with no stream");
			} catch (IOException expected) {
				// AVERROR_IO: nothing was opened
			}
			assertFalse(converter.startFile(t.new PlaybackContext(track, 0, resource(base + "/rootdevice.xml", "audio/wav"))));

			// a real track: read and decoded to its end, then handed out and closed with EOF
			assertTrue(converter.startFile(t.new PlaybackContext(track, 0, resource(base + "/media/t1.wav", "audio/wav"))));
			while (converter.readEncodedAudio()) {
				converter.decodeAudioFrame();
			}
			byte[] out = new byte[converter.getBufferSize()];
			assertEquals(16000, converter.readDecodedAudio(out));
			assertArrayEquals(square(440), Arrays.copyOf(out, 16000));
			assertEquals(AudioConverter.AVERROR_EOF, converter.readDecodedAudio(out));
		} finally {
			converter.dispose();
		}
	}

	/** Adds the album's tracks to the user queue, as its menu's "Add To User Queue" does; returns the first. */
	private MediaTrack queueAlbum(final Activity activity) throws Exception {
		await(new Callable<Boolean>() { public Boolean call() { return find(activity.getWindow().getDecorView(), "Noon") != null; } });
		AbsListView album = find(activity.getWindow().getDecorView(), "Noon");
		for (int i = 0; i < album.getCount(); i++) {
			phone.addToUserQueue((MediaTrack) album.getItemAtPosition(i), null);
		}
		AppHost.loop(300);
		return (MediaTrack) album.getItemAtPosition(0);
	}

	/** The output the transport dialog would pick for the phone. */
	private static ITransportControl phoneAsOutput() {
		for (ITransportControl t : TransportManager.getTransports()) {
			if (t.getIsLocal()) {
				TransportManager.setActiveTransport(t);
			}
		}
		assertTrue(TransportManager.getActiveTransport().getIsLocal());
		return TransportManager.getActiveTransport();
	}

	/** Clicks the shown list entry with the given title, waiting for it to load. */
	private static void tap(Activity activity, String title) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			AbsListView list = find(activity.getWindow().getDecorView(), title);
			if (list != null) {
				for (int i = 0; i < list.getCount(); i++) {
					Object item = list.getItemAtPosition(i);
					if (item instanceof MediaItem && title.equals(((MediaItem) item).getTitle())) {
						list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
						AppHost.loop(300);
						return;
					}
				}
			}
			AppHost.loop(100);
		}
		fail("no list entry " + title);
	}

	private static AbsListView find(View view, String title) {
		if (!view.isShown()) {
			return null;
		}
		if (view instanceof AbsListView) {
			AbsListView list = (AbsListView) view;
			for (int i = 0; i < list.getCount(); i++) {
				Object item = list.getItemAtPosition(i);
				if (item instanceof MediaItem && title.equals(((MediaItem) item).getTitle())) {
					return list;
				}
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				AbsListView found = find(((ViewGroup) view).getChildAt(i), title);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A headset button press, delivered as the system does to the registered receiver. */
	private static void press(Intent button, int keyCode) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(button).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
		AppHost.loop(100);
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			AppHost.loop(50);
		}
	}

	private void awaitState(final int state) throws Exception {
		await(new Callable<Boolean>() { public Boolean call() { return phone.getTransportState() == state; } });
	}

	/** Stops the phone and waits for the playback service to shut down. */
	private void stopPlaying() throws Exception {
		phone.stop();
		await(new Callable<Boolean>() { public Boolean call() { return shadowOf(service.get()).isStoppedBySelf(); } });
	}

	private static byte[] concat(byte[]... parts) throws IOException {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			all.write(part);
		}
		return all.toByteArray();
	}

	private void awaitSize(final int bytes) throws Exception {
		await(new Callable<Boolean>() { public Boolean call() { return size() >= bytes; } });
		AppHost.loop(200);
		assertEquals(bytes, size());
	}

	private int size() {
		synchronized (pcm) {
			return pcm.size();
		}
	}

	private byte[] bytes() {
		synchronized (pcm) {
			return pcm.toByteArray();
		}
	}

	/** The PCM of a host track: a second of 8 kHz mono 16-bit square wave, as AppHost.wav writes it. */
	private static byte[] square(int hertz) {
		ByteBuffer b = ByteBuffer.allocate(16000).order(ByteOrder.nativeOrder());
		for (int i = 0; i < 8000; i++) {
			b.putShort((short) ((i * hertz * 2 / 8000) % 2 == 0 ? 6000 : -6000));
		}
		return b.array();
	}

	private static void network(int type, int subtype, String subtypeName) {
		NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED);
		ni.setSubtype(subtype, subtypeName);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ni);
	}

	private static void assertConfig(int bitrate, int bufferSize, int prebuffer) {
		PerformanceConfiguration c = PerformanceConfiguration.get(Networking.getNetworkType());
		assertEquals(bitrate, c.getBitrate());
		assertEquals(bufferSize, c.getBufferSize());
		assertEquals(prebuffer, c.getPrebuffer());
	}

	/**
	 * A local transport whose queue holds one track per entry, as the DIDL parser reads them; each
	 * entry names the MIME types of the track's resources, at the server's /media/T-R.ext (track T, resource R).
	 * No server is current, so the URLs stay as given.
	 */
	private static LocalTransport transport(String... tracks) throws Exception {
		ConnectionContext.disconnect();
		LocalTransport t = LocalTransport.newInstance(Server.fromManual("127.0.0.1", AppHost.server().getPort()), TransportInfo.getLocal());
		t.initialize();
		String base = "http://127.0.0.1:" + AppHost.server().getPort() + "/media/";
		StringBuilder didl = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
				+ " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">");
		for (int i = 0; i < tracks.length; i++) {
			didl.append("<item id=\"x").append(i).append("\" parentID=\"q\"><dc:title>T").append(i)
					.append("</dc:title><upnp:class>object.item.audioItem.musicTrack</upnp:class>");
			String[] mimes = tracks[i].split(" ");
			for (int r = 0; r < mimes.length; r++) {
				String ext = mimes[r].substring(mimes[r].lastIndexOf('/') + 1).replace("x-ms-", "");
				didl.append("<res protocolInfo=\"http-get:*:").append(mimes[r]).append(":*\">").append(base).append(i)
						.append('-').append(r).append('.').append(ext).append("</res>");
			}
			didl.append("</item>");
		}
		for (MediaItem item : new DIDLItemParserPull().parseResult(new StringReader(didl.append("</DIDL-Lite>").toString()))) {
			t.getCurrentQueue().getContainer().addChild(item);
		}
		return t;
	}

	private static com.welronor.jamcast.android.meta.MediaResource resource(String url, String mime) {
		com.welronor.jamcast.android.meta.MediaResource r = new com.welronor.jamcast.android.meta.MediaResource();
		r.setUrl(url);
		r.setProtocolInfo("http-get:*:" + mime + ":*");
		return r;
	}
}
