package com.welronor.jamcast.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import com.welronor.jamcast.android.audio.MediaPlayerService;

import standin.MediaServer;

/**
 * Starts the app the way a device would: application, launcher activity, Wi-Fi as the active network,
 * the main looper run in real time. Run it with `mvn test -Dtest=AppHost` against a running stand-in
 * server; it prints the texts on screen and writes target/screen.png. Tests use its host helpers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

	@Test
	public void run() throws Exception {
		startPlaybackService();
		if ("done".equals(System.getProperty("setup"))) {
			Preferences.get().edit().putBoolean(Preferences.PREF_SETUP_COMPLETE, true).commit();
		}
		String locator = System.getProperty("locator");
		if (locator != null) {
			Preferences.get().edit().putString(Preferences.PREF_LOCATOR_URL, locator).commit();
		}
		Activity activity = launch(Integer.getInteger("seconds", 8));
		for (String text : texts(activity)) {
			System.out.println(text);
		}
		screenshot(activity, System.getProperty("png", "target/screen.png"));
	}

	private static MediaServer server;

	/**
	 * The stand-in media server that tests share, started once on a music folder the host writes:
	 * two artists, three albums of short WAV tracks, First Light with a cover. Tests find it over SSDP like the app does.
	 */
	public static MediaServer server() throws Exception {
		if (server == null) {
			File music = Files.createTempDirectory("music").toFile();
			wav(new File(music, "Ada Lovelace/First Light/01 Dawn.wav"), 440, 8000);
			wav(new File(music, "Ada Lovelace/First Light/02 Noon.wav"), 550, 8000);
			wav(new File(music, "Ada Lovelace/Second Light/01 Dusk.wav"), 660, 8000);
			wav(new File(music, "Bob Example/Blue Songs/01 Blue.wav"), 330, 8000);
			wav(new File(music, "Bob Example/Blue Songs/02 Bluer.wav"), 220, 8000);
			BufferedImage cover = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
			for (int i = 0; i < 64; i++) {
				cover.setRGB(i % 8, i / 8, 0x2a6f97);
			}
			ImageIO.write(cover, "png", new File(music, "Ada Lovelace/First Light/cover.png"));
			ServerSocket free = new ServerSocket(0);
			int port = free.getLocalPort();
			free.close();
			server = MediaServer.start(music, port);
		}
		return server;
	}

	/** Writes a mono 16-bit 8 kHz WAV of the given number of samples: a square wave of the given frequency. */
	public static void wav(File file, int hertz, int samples) throws Exception {
		file.getParentFile().mkdirs();
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		out.writeBytes("RIFF");
		out.writeInt(Integer.reverseBytes(36 + samples * 2));
		out.writeBytes("WAVEfmt ");
		out.writeInt(Integer.reverseBytes(16));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeInt(Integer.reverseBytes(8000));
		out.writeInt(Integer.reverseBytes(16000));
		out.writeShort(Short.reverseBytes((short) 2));
		out.writeShort(Short.reverseBytes((short) 16));
		out.writeBytes("data");
		out.writeInt(Integer.reverseBytes(samples * 2));
		for (int i = 0; i < samples; i++) {
			out.writeShort(Short.reverseBytes((short) ((i * hertz * 2 / 8000) % 2 == 0 ? 6000 : -6000)));
		}
		out.close();
	}

	/** A finished setup, with the shared stand-in as the last server connected to, so a start connects to it. */
	public static MediaServer setUpConnected() throws Exception {
		MediaServer server = server();
		Preferences.get().edit().putBoolean(Preferences.PREF_SETUP_COMPLETE, true)
				.putString(Preferences.PREF_LAST_CONNECTED_USN, server.getUdn()).commit();
		// A new process has seen no network yet; an earlier test's mobile network would read as a change.
		Field seen = ConnectionContext.class.getDeclaredField("lastNetworkType");
		seen.setAccessible(true);
		seen.setInt(null, -1);
		return server;
	}

	/** The activities started here, closed by the next test's start as a device would have closed them. */
	private static List<ActivityController<? extends Activity>> started = new ArrayList<ActivityController<? extends Activity>>();

	private static void closeStarted() {
		for (ActivityController<? extends Activity> controller : started) {
			try {
				controller.pause().stop().destroy();
			} catch (RuntimeException e) {
				// Already closed by the test itself.
			}
		}
		started.clear();
	}

	/** Starts the playback service as startService does, and hands its binder to bindService. */
	public static ServiceController<MediaPlayerService> startPlaybackService() {
		closeStarted();
		return newPlaybackService();
	}

	/** A new playback service for the next play, as the system makes after the last one stopped itself. */
	public static ServiceController<MediaPlayerService> newPlaybackService() {
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<MediaPlayerService> service = Robolectric.buildService(MediaPlayerService.class).create().startCommand(0, 1);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class),
				service.get().onBind(new Intent(app, MediaPlayerService.class)));
		return service;
	}

	/** Starts the launcher activity, follows the activities it starts, and runs the looper for the given seconds. */
	public static Activity launch(int seconds) {
		// A browse left pending by an earlier test (Robolectric drops the main looper's queue
		// between tests) would otherwise hold every later load of that container.
		RemoteContainerLoader.loaders.clear();
		return follow(start(new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class)), seconds);
	}

	/** Runs the looper for the given seconds, starting each activity that the app starts; returns the one in front. */
	public static Activity follow(Activity activity, int seconds) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			loop(100);
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				activity = start(next);
			}
		}
		return activity;
	}

	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) {
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
			started.add(controller);
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper for about the given real time, the clock moving with it. */
	public static void loop(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** The texts of the visible text views, in layout order. */
	public static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	public static void screenshot(Activity activity, String file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
