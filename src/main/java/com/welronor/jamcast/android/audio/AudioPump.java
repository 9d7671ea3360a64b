package com.welronor.jamcast.android.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;

import com.welronor.jamcast.android.Lager;
import com.welronor.jamcast.android.transport.LocalTransport;

import java.io.IOException;

public class AudioPump {

	private static final String TAG = "AudioPump";

	private static final int PLAYBACK_STATE_NORMAL = 0;
	private static final int PLAYBACK_STATE_PAUSE = 1;
	private static final int PLAYBACK_STATE_STOP = 2;
	private static final int PLAYBACK_STATE_RESET = 3;
	
	/**
	 * Volatile because caller threads write these and the pump thread reads them.
	 */
	private volatile boolean shutdown = false;
	private volatile int state = PLAYBACK_STATE_NORMAL;

	private AudioConverter converter;
	private Thread thread;
	private AudioParameters playingFormat;
	private MediaPlayerListener listener;
	private LocalTransport.PlaybackContext pctx;
	private AudioTrack audioTrack;
	
	public AudioPump(MediaPlayerListener listener) {
		if(listener == null) {
			throw new NullPointerException();
		}

		this.listener = listener;
	}
	
	public AudioParameters getPlayingFormat() {
		return playingFormat;
	}

	public void pausePlayback() {
		if(state != PLAYBACK_STATE_PAUSE) {
			Lager.i(TAG, String.format("%d Pausing playback thread", Thread.currentThread().getId()));
			state = PLAYBACK_STATE_PAUSE;
			listener.pausePlayback();
		}
	}

	public void resumePlayback() {
		if(state == PLAYBACK_STATE_PAUSE) {
			Lager.i(TAG, String.format("%d Resuming playback thread", Thread.currentThread().getId()));
			state = PLAYBACK_STATE_NORMAL;
			synchronized(this) {
				this.notify();
			}
			listener.resumePlayback();
		}		
	}

	/**
	 * Acts from the normal state; a paused pump is resumed first, so the track that follows is
	 * heard. Blocks the caller until the pump thread has released the track in
	 * checkPlaybackState and cleared audioTrack. If no track exists, it returns at once and the
	 * pump puts the state back to normal on its next check.
	 */
	public void reset() {
		resumePlayback();
		if(state == PLAYBACK_STATE_NORMAL) {
			synchronized (this) {
				this.state = PLAYBACK_STATE_RESET;
				this.pctx = null;
				this.playingFormat = null;
				// wait for audio track to close.
				while(audioTrack != null) {
					try {
						Lager.d(TAG, String.format("%d Waiting for audio reset...", Thread.currentThread().getId()));
						converter.wakeup();
						// Timed: a pump that had just found no audio may miss the wakeup on its way
						// into the converter's wait, so it is woken again.
						this.wait(100);
						Lager.d(TAG, String.format("%d Audio reset complete.", Thread.currentThread().getId()));
					} catch (InterruptedException e) {
						Lager.d(TAG, String.format("%d thread interrupted", Thread.currentThread().getId()));
					}
				}
			}
		}
	}
	
	public void startAudioPump(AudioConverter converter) {
		stopAudioPump();
		this.converter = converter;
		this.converter.addListener(new AudioConverter.AudioConverterListener() {
			@Override
			public void OnBufferStatus(Boolean isBuffering, double pct) {
				// Only act if an audio track exists.
				if(audioTrack != null)
				{
					// Pause the track while buffering, resume it once buffered.
					if(isBuffering && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
					{
						audioTrack.pause();
					}
						
					if(!isBuffering && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED)
					{
						audioTrack.play();
					}
				}
			}
			@Override
			public void OnSeekComplete() { }
		});
		
		// STOP was just set by stopAudioPump. Without setting it back to normal, the new thread's
		// loop would exit at once.
		state = PLAYBACK_STATE_NORMAL;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				runAudioPump();
			}			
		});
		thread.start();
	}

	/**
	 * STOP is set first, then a pump parked in the pause wait is woken to see it; the listener
	 * hears of no resume, so a stop from pause stays stopped. The track is paused and flushed at
	 * once, which also ends a write in progress, but released only once the pump thread has
	 * ended, as that thread writes to it and releases it at EOF.
	 */
	public void stopAudioPump() {
		state = PLAYBACK_STATE_STOP;
		synchronized(this) {
			this.notify();
		}
		AudioTrack track = audioTrack;
		if(track != null) {
			track.pause();
			track.flush();
		}
		if (thread != null) {
			try {
				if(converter != null) {
					converter.wakeup();
				}
				thread.interrupt();
				thread.join();
			} catch (InterruptedException e) {
				Lager.d(TAG, String.format("%d thread interrupted", Thread.currentThread().getId()));
			}
			Lager.d(TAG, String.format("%d Audio pump thread has stopped", Thread.currentThread().getId()));
		}
		if(audioTrack != null) {
			audioTrack.release();
		}
		// Cleared only after join, so the pump loop has finished before these fields go null.
		this.audioTrack = null;
		this.converter = null;
		Lager.d(TAG, String.format("%d Audio pump shutdown complete.", Thread.currentThread().getId()));
	}

	/**
	 * Lets the pump finish on its own: the loop ends only when a read yields nothing, shutdown is
	 * set and no track remains. A paused pump holds the drain until resumePlayback or
	 * stopAudioPump wakes it, or a track change interrupts the caller.
	 */
	public void waitForShutdown() {
		if (thread != null) {
			try {
				shutdown = true;
				if(converter != null) {
					converter.wakeup();
				}
				thread.join();
			} catch (InterruptedException e) {
				Lager.d(TAG, String.format("%d Interrupted waiting for natural thread shutdown", Thread.currentThread().getId()), e);
				// The wait was called off (a jump): the pump plays on.
				shutdown = false;
			}
		}
	}

	/**
	 * Thread.interrupted clears the flag, so an interrupt is turned into STOP here to keep it from
	 * being lost.
	 */
	private void checkPlaybackState() throws InterruptedException {
		if(Thread.interrupted() || state == PLAYBACK_STATE_STOP) {
			state = PLAYBACK_STATE_STOP;
			throw new InterruptedException();
		}
		if(state != PLAYBACK_STATE_NORMAL)
		{
			if(state == PLAYBACK_STATE_PAUSE) {
				// go into a wait loop.
				synchronized(this) {
					while(state == PLAYBACK_STATE_PAUSE) {
						Lager.d(TAG, String.format("%d Going into thread wait() state.", Thread.currentThread().getId()));
						// Paired with the notify in resumePlayback. The loop guards against waking
						// while still paused.
						this.wait();
						Lager.d(TAG, String.format("Resuming from thread wait() state.", Thread.currentThread().getId()));
					}
				}
			}
			if(state == PLAYBACK_STATE_RESET) {
				// release the audio track.
				synchronized(this) {
					if(audioTrack != null) {
						audioTrack.pause();
						audioTrack.flush();
						audioTrack.release();
						audioTrack = null;						
					}
					state = PLAYBACK_STATE_NORMAL;
					// Wakes reset(), which waits on this object until audioTrack is null.
					this.notify();
				}
			}
		}
	}
	
	private void runAudioPump() {
		// One eighth of the converter's buffer, e.g. 65536 becomes 8192 bytes per read.
		int bufsize = (converter.getBufferSize() / 8);
		byte[] output = new byte[bufsize];
		Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);

		while (!Thread.interrupted() && state != PLAYBACK_STATE_STOP) {
			try {
				checkPlaybackState();

				int bytesRead = converter.readDecodedAudio(output);

				// if we have no bytes read and we're flagged to shut down
				// then shutdown the audio thread.
				if (bytesRead <= 0 && shutdown && audioTrack == null) {
					break;
				}

				
				if (!Thread.interrupted()) {
					if(bytesRead > 0 && state == PLAYBACK_STATE_NORMAL) {
						
						// The track is rebuilt after a reset or EOF, so each new file is played
						// with the converter's current format.
						if (audioTrack == null
								|| audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
							
							playingFormat = this.converter.getFormat();
							pctx = this.converter.getPlaybackContext();
							
							if (playingFormat.getWidth() != 8
									&& playingFormat.getWidth() != 16) {
								Lager.w(TAG, String.format(
										"%s-bit audio is not supported.",
										playingFormat.getWidth()));
								// The frame just read is dropped, and the format is checked again
								// on the next pass.
								continue;
							}

							int pcm = playingFormat.getWidth() == 16 ? AudioFormat.ENCODING_PCM_16BIT
									: AudioFormat.ENCODING_PCM_8BIT;
							int rate = playingFormat.getRate();
							int channels = playingFormat.getChannels() == 2 ? AudioFormat.CHANNEL_OUT_STEREO
									: AudioFormat.CHANNEL_OUT_MONO;

							try {
								// Sized to half a second of audio at any rate and width: for
								// 16-bit stereo at 44100 Hz, 2 * 44100 * 16 / 16 = 88200 bytes,
								// against 176400 bytes per second.
								int size = ((getPlayingFormat().getChannels()
										* rate * getPlayingFormat().getWidth()) / 16);
								Lager.d(TAG, String.format("%d Creating new AudioTrack for playback (hardware_rate=%s, bufsize = %d)...",
												Thread.currentThread().getId(),
												rate, size));
								audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, rate, channels,
										pcm, size, AudioTrack.MODE_STREAM);
							} catch (IllegalArgumentException iae) {
								Lager.w(TAG, "Unsupported audio format!");
								continue;
							}

							// didn't get interrupted while creating that
							// audio track? then start playing.
							if (!Thread.interrupted()) {
								audioTrack.play();
								listener.startPlayback(pctx, playingFormat);
							}
						}

						audioTrack.write(output, 0, bytesRead);
						listener.updatePlaybackProgress(converter.getElapsedSeconds());
					} else {
						Lager.i(TAG, String.format("%d No audio to play back: %d.", Thread.currentThread().getId(), bytesRead));
						// AVERROR_EOF is FFmpeg's end-of-file code
						if(bytesRead == AudioConverter.AVERROR_EOF) {
							Lager.i(TAG, String.format("%d Playback reached EOF.", Thread.currentThread().getId()));
							// Releasing at EOF lets the next file get a track in its own format.
							// It also lets the shutdown check see a null track.
							if(audioTrack != null) {
								audioTrack.stop();
								audioTrack.release();
								audioTrack = null;
							}
						} else if(bytesRead == 0) {
							// Back off when nothing is decoded yet. Other non-positive results
							// loop again without sleeping.
							Thread.sleep(500);
						}
						
					}
				}

			} catch (IOException e) {
				// uh-oh, major problem -- time to bail.
				Lager.e(TAG, String.format("%d Error accessing decoded audio.", Thread.currentThread().getId()), e);
				// Setting STOP ends the outer loop after this pass.
				state = PLAYBACK_STATE_STOP;
			} catch (InterruptedException e) {
				Lager.i(TAG, String.format("%d Thread killed early, bailing out.", Thread.currentThread().getId()));
			}
		}
	}
}
