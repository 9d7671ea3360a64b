/*
 * Holds the state shared by transports (queue position, transport state, volume, elapsed and total
 * seconds, the playback queue) and fans changes out to registered TransportStateListener objects.
 * Public play, pause and stop are handed to a TransportCommandScheduler as runnables that call the
 * subclass's abstract onPlay, onPause or onStop. next and prev move the local index first, then
 * schedule a jumpTo for the new index after COMMAND_DELAY_MILLISECONDS. Protected setters notify
 * listeners only when a value actually changes. initialize must run before anything that touches
 * the queue, since the queue is created there and setCurrentIndex reads its size.
 */
package com.welronor.jamcast.android.transport;

import com.welronor.jamcast.android.IPlaybackQueue;
import com.welronor.jamcast.android.Lager;
import com.welronor.jamcast.android.PlaylistManagerClient;
import com.welronor.jamcast.android.RemotePlaybackQueue;
import com.welronor.jamcast.android.Server;
import com.welronor.jamcast.android.TransportCommandScheduler;
import com.welronor.jamcast.android.audio.AudioParameters;
import com.welronor.jamcast.android.meta.MediaTrack;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class TransportBase implements ITransportControl, IPlaybackQueue.PlaylistChangeListener {

	private static final String TAG = "TransportBase";
	
	/**
	 * Delay before the jump scheduled by next and prev; it is not final, so a change applies to
	 * later calls.
	 */
	public static int COMMAND_DELAY_MILLISECONDS = 750;
	
	public static final int NO_TRANSPORT_ID = 0;
	public static final int LOCAL_TRANSPORT_ID = -1;
	
	public static final int TRANSPORT_STATE_STOPPED = 0;
	public static final int TRANSPORT_STATE_PLAYING = 1;
	public static final int TRANSPORT_STATE_PAUSED = 2;
	
	public static final int REPEAT_OFF = 0;
	public static final int REPEAT_ALL = 1;
	public static final int REPEAT_ONE = 2;
	
	/**
	 * Marks no current or next track; getCurrentPlaybackInfo returns null for it.
	 */
	public static final int QUEUE_POSITION_UNDEFINED = -1;

	/**
	 * Copy-on-write, so each notify loop walks a snapshot and a listener may add or remove
	 * listeners during a callback.
	 */
	private CopyOnWriteArrayList<TransportStateListener> stateListeners;
	private int currentIndex = QUEUE_POSITION_UNDEFINED;
	private TransportCommandScheduler cmdScheduler;
	private PlaylistManagerClient playlistManager;
	private TransportInfo transportInfo;
	private int transportState;
	private int volume;
	private IPlaybackQueue currentQ;
	private boolean isInitialized = false;
	private int elapsedSeconds, totalSeconds;
	
	
	public TransportBase(Server server, TransportInfo info) {
		cmdScheduler = new TransportCommandScheduler();
		stateListeners = new CopyOnWriteArrayList<TransportStateListener>();		
		transportInfo = info;
		playlistManager = server.getPlaylistManager();
	}
	
	public final TransportInfo getTransportInfo() {
		return transportInfo;
	}
	
	public final void addListener(TransportStateListener listener) 
	{
		// Duplicates are ignored, so a listener registered twice is still called once per event.
		if (!stateListeners.contains(listener))
		{
			stateListeners.add(listener);
		}
		Lager.d(TAG, String.format("addListener() # listeners: %s", stateListeners.size()));
	}
	
	public final void removeListener(TransportStateListener listener) 
	{
		stateListeners.remove(listener);
		
		Lager.d(TAG, String.format("removeListener() # listeners: %s", stateListeners.size()));
	}

	public final void clearListeners() 
	{
		stateListeners.clear();
		
	}
	
	public void initialize()
	{
		if(!isInitialized)
		{
			// The queue is built only once; later calls keep the same queue and its listener.
			currentQ = instantiatePlaybackQueue();
			currentQ.setListener(new IPlaybackQueue.PlaylistChangeListener() {
				
				public void playlistChanged(IPlaybackQueue playlist) {
					TransportBase.this.playlistChanged(playlist);
				}
			});
			
			isInitialized = true;
		}
	}
	
	protected abstract void onStop();
	
	public void stop()
	{
		// The reset happens before the stop command is scheduled, so listeners see STOPPED and the
		// index is undefined even before the device replies.
		stopReset();
		cmdScheduler.scheduleImmediate(new Runnable(){ public void run() {
			onStop();
		} } );
	}


	protected abstract void onPause();
	
	public void pause()
	{
		cmdScheduler.scheduleImmediate(new Runnable() {public void run() {
			onPause();
		} });
	}
	
	protected abstract void onPlay();
	
	public void play()
	{
		cmdScheduler.scheduleImmediate(new Runnable(){ public void run() {
			onPlay();
		} });
	}
	
	
	public void next() {
		// The scheduled jump reads currentIndex when it runs rather than when it was scheduled, so
		// it targets whatever index is current after the delay; at the last track setCurrentIndex
		// fails and nothing is scheduled.
		if (setCurrentIndex(currentIndex + 1)) {
			cmdScheduler.schedule(new Runnable() { public void run() {
				jumpTo(null, currentIndex);
			}}, COMMAND_DELAY_MILLISECONDS);
		}
	}
	

	public void prev() {
		if (setCurrentIndex(currentIndex - 1)) {
			cmdScheduler.schedule(new Runnable() { public void run() {
				jumpTo(null, currentIndex);
			}}, COMMAND_DELAY_MILLISECONDS);	
		}
	}
	
	public final MediaTrack getCurrentPlaybackInfo()
	{
		return getCurrentPlaybackPosition() == QUEUE_POSITION_UNDEFINED ? null : getCurrentQueue().getAt(getCurrentPlaybackPosition());
	}
	
	public final int getTransportState()
	{
		return transportState;
	}
	
	public final IPlaybackQueue getCurrentQueue() {
		return currentQ;
	}
	
	public final int getElapsedSeconds()
	{
		return elapsedSeconds;
	}
	
	public final int getTotalSeconds()
	{
		return totalSeconds;
	}
	
	public final void addToUserQueue(MediaTrack track, PlaylistManagerClient.AddItemsListner listener)
	{
		// When the user queue is the one loaded, adding through the queue keeps the local copy in
		// step; otherwise the playlist manager adds the track id to that queue on the server.
		if(getCurrentQueue() != null && getCurrentQueue().getContainer().getId().equals(getTransportInfo().getUserQueueID()))
		{
			getCurrentQueue().addTrack(track, listener);			
		}
		else
		{
			playlistManager.beginAddItems(getTransportInfo().getUserQueueID(), new String[]{track.getId()}, listener);
		}
	}

	public void playlistChanged(IPlaybackQueue playlist) {
		notifyPlaylistChanged();	
	}
	
	public String toString()
	{
		return transportInfo.getFriendlyName();
	}
	
	public final int getVolume() 
	{
		return volume;
	}
	
	public AudioParameters getCurrentAudioParameters()  {
		return null;
	}
	
	protected final void setElapsedSeconds(int value)
	{
		// Updates while stopped are dropped, so elapsed time stays 0 after stopReset.
		if (getTransportState() != TRANSPORT_STATE_STOPPED)
			elapsedSeconds = value;
	}
	
	protected final void setTotalSeconds(int value)
	{
		totalSeconds = value;
	}
	public final int getCurrentPlaybackPosition() {
		return currentIndex;
	}
	
	protected final void setTransportState(int value) {
		int fromState = transportState;
		transportState = value;
		// Listeners hear only real transitions; setting the same state again is silent.
		if(value != fromState)
		{
			Lager.d(TAG, String.format("%s state transition %s -> %s", getTransportInfo().getFriendlyName(), fromState, value));
			notifyTransportStateChanged(value);
		}
	}
	
	protected final boolean setCurrentIndex(int value) {
		boolean result = false;
		// Returns false for a value outside the queue or equal to the current one; with 5 tracks
		// at index 4, both 5 and 4 are rejected.
		if (value >= 0 && value < currentQ.size() && currentIndex != value)
		{
			result = true;
			currentIndex = value;
			notifyPositionChanged();
		}
		return result;
	}	
	
	protected final void setVolumeInternal(int value, boolean notify)
	{
		if (value != volume)
		{
			volume = value;
			// Passing false lets a caller record a value it set itself without echoing it to
			// listeners.
			if (notify)
				notifyVolumeChanged(value);
		}
	}
	
	protected final void notifyTrackStarted()
	{
		for(TransportStateListener l : stateListeners)
		{
			l.onTrackStarted();
		}
	}
	
	protected final void notifyPositionChanged()
	{
		for(TransportStateListener l: stateListeners)
		{
			l.onPositionChanged();
		}
	}
	
	protected final void notifyAudioBufferStatus(boolean isBuffering, double bufferPct)
	{
		for(TransportStateListener l: stateListeners)
		{
			l.onAudioBufferStatus(isBuffering, bufferPct);
		}
	}
	
	protected final void notifyConnecting(int index)
	{
		for(TransportStateListener l: stateListeners)
		{
			l.onTransportConnecting(index);
		}
	}
	
	protected final void notifyTransportError(String message)
	{
		for(TransportStateListener l: stateListeners)
		{
			l.onTransportError(message);
		}
	}
	
	protected final void notifySeekComplete()
	{
		for(TransportStateListener l: stateListeners)
		{
			l.onSeekComplete();
		}
	}
	
	private final void notifyVolumeChanged(int value)
	{
		for(TransportStateListener l: stateListeners)
		{
			l.onVolumeChange(value);
		}
	}
	
	private final void notifyPlaylistChanged()
	{
		for(TransportStateListener l: stateListeners)
		{
			l.onPlaylistChanged();
		}
	}
	
	private final void notifyTransportStateChanged(int newState)
	{
		for(TransportStateListener l: stateListeners)
		{
			l.onTransportStateChanged(newState);
		}
	}
	
	private final IPlaybackQueue instantiatePlaybackQueue()
	{
		return RemotePlaybackQueue.instantiate(playlistManager);
	}
	
	private void stopReset() 
	{
		setTransportState(TRANSPORT_STATE_STOPPED);
		// Written directly because setCurrentIndex rejects -1; no position-change notification is
		// sent for this reset.
		currentIndex = QUEUE_POSITION_UNDEFINED;
		elapsedSeconds=0;
		totalSeconds=0;
	}

	public static interface TransportStateListener {
		public void onTrackStarted();
		public void onPositionChanged();
		public void onAudioBufferStatus(boolean isBuffering, double bufferedPercent);
		public void onTransportError(String message);
		public void onTransportConnecting(int index);
		public void onTransportStateChanged(int newTransportState);
		public void onSeekComplete();
		public void onVolumeChange(int newVolume);
		public void onPlaylistChanged();
	}	
}
