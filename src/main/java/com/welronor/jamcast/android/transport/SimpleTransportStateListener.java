/*
 * Adapter for TransportStateListener in which every callback does nothing, so a subclass overrides
 * only the events it needs; it also carries a paused flag that callers set and read through pause,
 * resume and getIsPaused.
 */
package com.welronor.jamcast.android.transport;

public class SimpleTransportStateListener implements TransportBase.TransportStateListener{
	
	private boolean paused;
	
	public void pause() {
		paused = true;
	}
	
	public void resume() {
		paused = false;
	}
	
	public boolean getIsPaused() {
		return paused;
	}
	
	public void onVolumeChange(int volume) {
		
	}
	public void onTransportStateChanged(int newState) {
		
	}
	public void onAudioBufferStatus(boolean buffering, double pctBuffered) {
		
	}
	public void onPlaylistChanged() {
		
	}
	public void onPositionChanged() {
		
	}
	public void onTrackStarted() {
		
	}
	public void onTransportConnecting(int index) {
		
	}
	public void onTransportError(String message) {
		
	}
	public void onSeekComplete() {
		
	}

}
