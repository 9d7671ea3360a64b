/*
 * Plays a queue of tracks from a LocalTransport as an Android foreground service. Each track gets
 * a worker thread that reads and decodes encoded audio into the shared AudioConverter, while an
 * AudioPump thread, started in initialize, reads the decoded audio and plays it. When a track
 * ends, the worker fetches the next one and starts a new worker; an empty fetch drains the pump
 * and shuts the service down. Transport callbacks pause, resume, skip, seek or stop this chain,
 * and each state change goes to the listeners. Tracks start only if onStartCommand has already set
 * started when initialize runs.
 */
package com.welronor.jamcast.android.audio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.IBinder;
import android.os.Process;
import android.widget.RemoteViews;

import com.welronor.jamcast.android.BrowserActivity;
import com.welronor.jamcast.android.HttpHelper;
import com.welronor.jamcast.android.Lager;
import com.welronor.jamcast.android.Networking;
import com.welronor.jamcast.android.PerformanceConfiguration;
import com.welronor.jamcast.android.R;
import com.welronor.jamcast.android.meta.MediaTrack;
import com.welronor.jamcast.android.transport.LocalTransport;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MediaPlayerService extends Service implements
		LocalTransport.LocalTransportControlListener, AudioConverter.AudioConverterListener {

	private static final String TAG = "MediaPlayerService";

	/**
	 * Values passed to each listener's updateState; UNKNOWN holds until the first setState, and no
	 * constant uses 1.
	 */
	public final static int DOWNLOAD_STATE_UNKNOWN = -1;
	public final static int DOWNLOAD_STATE_STOPPED = 0;
	public final static int DOWNLOAD_STATE_STARTING = 2;
	public final static int DOWNLOAD_STATE_PLAYING = 3;
	public final static int DOWNLOAD_STATE_PAUSED = 4;

	private LocalTransport transport;
	private int state = DOWNLOAD_STATE_UNKNOWN;
	private Thread worker;

	private AudioPump pump;
	private NotificationManager mNM;

	private boolean started = false;
	/**
	 * Marks a kill: the worker loop and its end-of-track branch read it, and tryKillDownload
	 * clears it only after the worker has been joined.
	 */
	private volatile boolean stop = false;

	private MediaPlayerBinder binder = new MediaPlayerBinder();
	/**
	 * Shared by both threads: the worker feeds encoded audio in and decodes it, and the pump
	 * thread reads the decoded audio out.
	 */
	private AudioConverter converter = new AudioConverter();

	private ArrayList<MediaPlayerListener> updateListeners = new ArrayList<MediaPlayerListener>();

	public MediaPlayerService() {
		Lager.i(TAG, "MediaPlayerService created.");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Guards startForeground so repeated start commands keep one notification; its id,
		// R.string.app_name, is the one showTrackNotification later replaces.
		if (!started) {
			Notification notification = createNotification("Preparing playback...");
			startForeground(R.string.app_name, notification);
			started = true;
		}
		return START_NOT_STICKY;
	}

	/**
	 * The pump is started before the first track is fetched, so its thread is already reading the
	 * converter when the worker begins decoding.
	 */
	public void initialize(LocalTransport transport, MediaPlayerListener listener) {
		this.transport = transport;
		this.transport.addTransportControlListener(this);
		this.updateListeners.add(listener);
		Lager.i(TAG, "Starting audio pump...");
		this.pump = new AudioPump(listener);
		this.converter.addListener(this);
		this.pump.startAudioPump(this.converter);
		Lager.i(TAG, String.format("service initialized, transport state = %s",
				this.transport.getTransportState()));
		// start download thread.
		playNextSong();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (this.transport != null) {
			// Removing the service as a transport listener stops further pause, skip, seek and
			// stop callbacks from reaching it.
			this.transport.removeTransportControlListener(this);
		}
		this.updateListeners.clear();
	}

	public class MediaPlayerBinder extends Binder {
		public MediaPlayerService getService() {
			return MediaPlayerService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * When the worker itself gets here from playNextSong, tryKillDownload interrupts it, so its
	 * own join throws at once and is caught instead of blocking.
	 */
	private void shutdown() {
		Lager.d(TAG, "Cleaning MediaPlayerService up.");
		tryKillDownload();
		if (converter != null) {
			converter.dispose();
		}
		pump = null;
		converter = null;
		started = false;
		Lager.d(TAG, "Stopping MediaPlayerService");
		this.stopSelf();
		this.stopForeground(true);
	}

	private Notification createNotification(String text) {
		Notification notification = new Notification(R.drawable.icon_notify,
				text, System.currentTimeMillis());
		PendingIntent nowPlayingIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, BrowserActivity.class), 0);
		notification.setLatestEventInfo(this, "Jamcast", text,
				nowPlayingIntent);
		return notification;
	}

	/**
	 * Waits on the worker Thread object, the same monitor resumePlayback notifies; an interrupt
	 * surfaces as InterruptedException and clears the flag.
	 */
	private void checkPauseState() throws InterruptedException {
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
		if (state == DOWNLOAD_STATE_PAUSED) {
			// go into a wait loop.
			synchronized (worker) {
				while (state == DOWNLOAD_STATE_PAUSED) {
					Lager.d(TAG, "Pausing -- Going into thread.wait() state.");
					worker.wait();
					Lager.d(TAG,
							"Resuming -- Coming out of thread.wait() state.");
				}
			}
		}
	}

	/**
	 * Sets stop so the old worker leaves through the flush-and-reset path, interrupts it so a
	 * pause wait or a drain wait ends, and joins it before the next track starts.
	 */
	private void tryKillDownload() {
		if (worker != null && worker.isAlive()) {
			try {
				Lager.d(TAG, "Download in progress, forcing thread shutdown.");
				stop = true;
				if (converter != null) {
					converter.interrupt();
				}
				if (worker != null) {
					worker.interrupt();
					worker.join();
				}
			} catch (InterruptedException ex) {
			}
		}
		stop = false;
		Lager.d(TAG, "Audio download halted.");
	}

	/**
	 * Decodes one frame per read until the stream runs out, stop is set or the thread is
	 * interrupted; an I/O error or an interrupt without stop still moves on to the next track.
	 */
	protected void doPlayback(LocalTransport.PlaybackContext pctx) {
		setState(DOWNLOAD_STATE_PLAYING);
		
		// Update the notification.
		showTrackNotification(pctx);

		// read the audio stream and queue it up.
		try {
			while (!Thread.interrupted() && !stop) {
				checkPauseState();

				if (!stop && converter != null
						&& !converter.readEncodedAudio()) {
					Lager.w(TAG,
							"No more encoded audio will be read for this stream");
					break;
				}

				if (!stop && converter != null) {
					converter.decodeAudioFrame();
				}
			}
		} catch (InterruptedException ex) {
			Lager.d(TAG, "Download thread interrupted prematurely.");
		} catch (IOException ex) {
			Lager.w(TAG, "Fatal I/O Error getting raw audio for playback.");
		}

		// A kill drops the queued audio and releases the pump's track, so the old song is not
		// heard once the next one starts.
		if (stop) {
			Lager.w(TAG, "Download stopped early, flushing queued audio.");
			if (converter != null) {
				converter.flushAudio();
			}
			if (pump != null) {
				pump.reset();
			}
		} else {
			// not stopped early, move on to the next track.
			Lager.i(TAG, "Moving to next buffering state...");
			// Runs on this worker thread, which starts the next worker and then ends.
			playNextSong();
		}
	}

	private void playNextSong() {
		if (started) {
			Lager.i(TAG, "Fetching next track...");
			final LocalTransport.PlaybackContext pctx = transport.fetchNext();
			if (pctx == null) {
				Lager.i(TAG, "No more tracks to download, shutting down...");

				if (converter != null) {
					converter.shutdown();
				}

				// Blocks this worker until the pump thread ends on its own after playing what is
				// queued.
				stopAudioPump(false);

				// final flush to stop playback immediately (otherwise have to
				// wait for actual track to finish playing).
				if (converter != null) {
					converter.flushAudio();
				}

				if (pump != null) {
					pump.reset();
				}

				// A kill (next, previous, jump, stop) ends the wait above: the killer goes on from here.
				if (stop) {
					return;
				}

				// then shut the service down
				// set state to stopped
				this.shutdown();
				setState(DOWNLOAD_STATE_STOPPED);
			} else {
				setState(DOWNLOAD_STATE_STARTING);

				// update buffer sizes based on performance model.
				final PerformanceConfiguration config = PerformanceConfiguration
						.get(Networking.getNetworkType());
				// Sizes come as MiB and a percentage: a buffer of 2 gives 2097152 bytes, and a
				// prebuffer of 25 gives 25 × 2097152 / 100 = 524288. The product is an int, so it
				// fits only while getPrebuffer() × bufferSize stays below 2^31.
				int bufferSize = (config.getBufferSize() * 1024 * 1024);
				int prebufferSize = ((config.getPrebuffer() * bufferSize) / 100);
				Lager.i(TAG, String.format(
						"Buffer size = %s, prebuffer = %s", bufferSize,
						prebufferSize));
				
				converter.setBufferSizes(prebufferSize, bufferSize);

				// start up background thread to playback the next track.
				worker = new Thread(new Runnable() {
					@Override
					public void run() {
						Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
						// A false start means either a kill (stop set) or a track that cannot be
						// streamed, which is reported and skipped.
						if (converter.startFile(pctx)) {
							doPlayback(pctx);
						} else if (stop) {
							// A kill (next, previous, jump, stop) broke off the start: queued audio
							// is dropped as in doPlayback, and the killer goes on from here.
							converter.flushAudio();
							pump.reset();
						} else {
							notifyError(String.format(
									"Track %s cannot be streamed.", pctx
											.getTrack().getTitle()));
							playNextSong();
						}
					}
				});
				worker.start();
			}
		}
	}
	
	/**
	 * Forced stops the pump at once; otherwise the caller waits for it to drain.
	 */
	private void stopAudioPump(boolean force) {
		if (pump != null) {

			if (force) {
				Lager.d(TAG, "Killing off audio pump...");
				pump.stopAudioPump();
			} else {
				Lager.d(TAG, "Waiting for audio pump to die...");
				pump.waitForShutdown();
			}
			Lager.d(TAG, "Audio pump was stopped.");
		}
	}

	/**
	 * State changes only from PLAYING, so the worker pauses at its next checkPauseState, but the
	 * pump is paused and the listeners are told in every case.
	 */
	private void pausePlayback() {
		// only if it's playing
		if (state == DOWNLOAD_STATE_PLAYING) {
			Lager.i(TAG, "Pausing download...");
			state = DOWNLOAD_STATE_PAUSED;
		}

		if (pump != null) {
			pump.pausePlayback();
		}

		notifyUpdateState(state);
	}

	private void resumePlayback() {
		// can't resume if we aren't in a pause state
		if (state == DOWNLOAD_STATE_PAUSED) {
			Lager.i(TAG, "Resuming download...");
			// State turns PLAYING before the notify, so the woken worker leaves its while loop.
			setState(DOWNLOAD_STATE_PLAYING);

			if (worker != null) {
				synchronized (worker) {
					worker.notify();
				}
			}
		}

		if (pump != null) {
			pump.resumePlayback();
		}
	}

	/**
	 * The kill comes first so the old worker has flushed and reset the pump before the next track
	 * starts decoding.
	 */
	private void playNext() {
		tryKillDownload();
		playNextSong();
	}

	private void setState(int state) {
		this.state = state;
		notifyUpdateState(state);
	}

	/**
	 * Completion arrives later through OnSeekComplete.
	 */
	private void playSeek(int seconds) {
		converter.seekAudio(seconds);
	}

	private void showTrackNotification(LocalTransport.PlaybackContext pctx) {
		try {
			MediaTrack track = pctx.getTrack();
			if(track != null) {
				String text = String.format("%s by %s", 
						track.getTitle(), 
						track.getArtist());
				Notification notification = createNotification(text);
				RemoteViews v = new RemoteViews(getPackageName(), R.layout.now_playing_notification);
				// Failing album art only leaves the image unset; the text is still shown.
				try (InputStream art = HttpHelper.getContentStream(track.getAlbumArtURI())) {
					Bitmap bmp = BitmapFactory.decodeStream(art);
					v.setImageViewBitmap(R.id.album_art, bmp);
				} catch (Exception ex) {
					// Ignore any issues retrieving album art
				}
				v.setTextViewText(R.id.track_list_item_title, track.getTitle());
				v.setTextViewText(R.id.track_list_item_artist,track.getArtist());
				v.setTextViewText(R.id.track_list_item_album, track.getAlbum());
				notification.contentView = v;
				if(mNM != null) {
					mNM.notify(R.string.app_name, notification);
				}
			}
		} catch (Exception ex) {
			// Any other failure is only logged, so playback goes on without the notification
			// update.
			Lager.w(TAG, "Notification could not be displayed.", ex);
		}
	}
	
	private void notifyUpdateState(int state) {
		Lager.d(TAG, "State changed to: " + Integer.toString(state));
		for (MediaPlayerListener l : updateListeners) {
			l.updateState(state);
		}
	}

	private void notifyError(String msg) {
		for (MediaPlayerListener l : updateListeners) {
			l.error(msg);
		}
	}

	@Override
	public void onTransportTrackChange() {
		playNext();
	}

	@Override
	public void onTransportPause() {
		pausePlayback();
	}

	@Override
	public void onTransportResume() {
		resumePlayback();
	}

	@Override
	public void onTransportStop() {
		// Set before the pump stops, so a worker waiting for the pump to drain returns instead of
		// shutting down and reporting STOPPED a second time.
		stop = true;
		// The forced stop ends the pump thread first, which releases a worker waiting in
		// waitForShutdown before shutdown joins it.
		stopAudioPump(true);
		shutdown();
	}

	@Override
	public void onTransportSeek(int seconds) {
		playSeek(seconds);
	}

	/**
	 * Relays the converter's buffering events to listeners; the pump pauses and resumes its own
	 * track on the same events.
	 */
	@Override
	public void OnBufferStatus(Boolean isBuffering, double pct) {
		for (MediaPlayerListener l : updateListeners) {
			l.bufferStatus(isBuffering, pct);
		}
	}

	@Override
	public void OnSeekComplete() {
		for (MediaPlayerListener l : updateListeners) {
			l.seekComplete();
		}
	}
}
