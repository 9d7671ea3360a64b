/*
 * Callbacks through which the audio pump and the player service report playback start, progress,
 * state, pause, resume, seek completion, buffering and errors.
 */
package com.welronor.jamcast.android.audio;

import com.welronor.jamcast.android.transport.LocalTransport;

public interface MediaPlayerListener {
	void startPlayback(LocalTransport.PlaybackContext pctx, AudioParameters format);
	void updatePlaybackProgress(int seconds);
	void updateState(int state);
	void pausePlayback();
	void resumePlayback();
	void seekComplete();
	void bufferStatus(Boolean isBuffering, double pct);
	void error(String message);
}
