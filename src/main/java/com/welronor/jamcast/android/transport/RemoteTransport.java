/*
 * Drives playback on a server-side device. Commands go through the server's playback manager,
 * tagged with this transport's id. A timer polls the device status once a second and copies state,
 * times, volume, modes, queue position and container back into the fields inherited from
 * TransportBase. The volatile waitForTrackChangeSync flag links the two paths: a command sets it
 * before it is sent and its reply callback clears it. While it is set, the poll neither requests
 * nor applies status, so a stale reply cannot undo a change still in flight. Instances come only
 * from connect, and polling runs between startRefreshing and stopRefreshing.
 */
package com.welronor.jamcast.android.transport;

import com.welronor.jamcast.android.Analytics;
import com.welronor.jamcast.android.ContainerLoaderListener;
import com.welronor.jamcast.android.Lager;
import com.welronor.jamcast.android.PlaybackManagerClient;
import com.welronor.jamcast.android.Server;
import com.welronor.jamcast.android.audio.AudioParameters;
import com.welronor.jamcast.android.meta.MediaContainer;
import com.welronor.jamcast.android.meta.MediaTrack;

import java.util.Timer;
import java.util.TimerTask;

public class RemoteTransport extends TransportBase {
	
	private static final int SERVER_QUERY_PERIOD_MS = 1000;

	private static final String TAG = "RemoteTransport";
	
	private PlaybackManagerClient playbackManager;
	private TimerTask updateTask;
	private Timer updateTimer;
	/**
	 * Set by each command before it is issued and cleared in its reply callback; volatile because
	 * the Timer thread reads it while other threads write it.
	 */
	private volatile boolean waitForTrackChangeSync;	
	/**
	 * Index of the track the server will play next, taken from the status reply; stays
	 * QUEUE_POSITION_UNDEFINED until the first reply that can be applied.
	 */
	private int nextIndex = QUEUE_POSITION_UNDEFINED;
	private int repeatMode;
	private boolean shuffleMode;
	/**
	 * Playlist version last synced from the server; a status reply carrying a different version
	 * forces the container to be reloaded.
	 */
	private int syncVersion;
	
	private RemoteTransport(Server server, TransportInfo info) {
		super(server, info);
	}
	
	public final void stop() {
		waitForTrackChangeSync = true;
		super.stop();
	};
	
	public final void pause() {
		waitForTrackChangeSync = true;
		super.pause();
	};
	
	public final void play() {
		waitForTrackChangeSync = true;
		super.play();
	};	
	
	/**
	 * The flag is set only when a following track exists, because TransportBase.next schedules a
	 * jump only when the index can advance, and only that jump's callback clears the flag; with 5
	 * tracks at position 4, 4 + 1 < 5 fails, nothing is sent and polling carries on.
	 */
	public final void next() {
		if (getCurrentPlaybackPosition() + 1 < getCurrentQueue().size())
			waitForTrackChangeSync = true;
		super.next();
	}
	
	/**
	 * Same reasoning as next: at position 0 the base call cannot move to -1 and sends nothing, so
	 * the flag is left clear.
	 */
	public final void prev() {
		if (getCurrentPlaybackPosition() > 0 && getCurrentPlaybackPosition() <= getCurrentQueue().size())
			waitForTrackChangeSync = true;
		super.prev();
	}
	
	public MediaTrack getNextPlaybackInfo()
	{
		return nextIndex == QUEUE_POSITION_UNDEFINED ? null : getCurrentQueue().getAt(nextIndex);
	}
	
	/**
	 * The playback manager is taken from the server after construction, so every command this
	 * instance sends goes to that server.
	 */
	public static RemoteTransport connect(Server server, TransportInfo info) {
		RemoteTransport rt = new RemoteTransport(server, info);
		rt.playbackManager = server.getPlaybackManager();		
		return rt;
	}
	
	@Override
	public void onPlay() {	
		// Both outcomes clear the flag so the status poll resumes; a failure also reports an error
		// to listeners, and pause and stop below follow the same pattern.
		playbackManager.play(getTransportInfo().getId(), new PlaybackManagerClient.GenericActionListener() {
			
			@Override
			public void onSuccess() {
				waitForTrackChangeSync = false;
				Analytics.sendRemotePlaybackEvent("PlaySuccess", "");
			}
			
			@Override
			public void onFailure(String errorMessage) {
				waitForTrackChangeSync = false;
				notifyTransportError("Remote transport command failed.");
				Analytics.sendRemotePlaybackEvent("PlayFail", "");
			}
		});
	}
	
	@Override
	public void onPause() {
		playbackManager.pause(getTransportInfo().getId(), new PlaybackManagerClient.GenericActionListener() {
			
			@Override
			public void onSuccess() {
				waitForTrackChangeSync = false;				
			}
			
			@Override
			public void onFailure(String errorMessage) {
				waitForTrackChangeSync = false;
				notifyTransportError("Remote transport command failed.");
			}
		});
	}

	@Override
	public void onStop() {
		playbackManager.stop(getTransportInfo().getId(), new PlaybackManagerClient.GenericActionListener() {
			
			@Override
			public void onSuccess() {
				waitForTrackChangeSync = false;				
			}
			
			@Override
			public void onFailure(String errorMessage) {
				waitForTrackChangeSync = false;
				notifyTransportError("Remote transport command failed.");
			}
		});
	}

	@Override
	public void seek(int position) {
		// do nothing!
	}

	@Override
	public void jumpTo(String id, final int position) {
		// A null id means the current container, which is what the delayed jump scheduled by next
		// and prev passes.
		if (id == null) {
			id = getCurrentQueue().getContainer().getId();
		}		
		// When a command is already pending, as after next or prev which have already moved the
		// local index, these checks are skipped; otherwise the equal-position test would return
		// early and the jump would never reach the server.
		if (!waitForTrackChangeSync)
		{
			// Same container, same track and not stopped means the device is already there, so
			// nothing is sent.
			if (id.equals(getCurrentQueue().getContainer().getId()) && getCurrentPlaybackPosition() == position && getTransportState() != TRANSPORT_STATE_STOPPED)
			{
				return;
			}
			if (id.equals(getCurrentQueue().getContainer().getId()) ) {
				waitForTrackChangeSync = true;
				// When stopped the local index is left as is, and the next status poll reports the
				// server's position.
				if (getTransportState() != TRANSPORT_STATE_STOPPED) {
					// setCurrentIndex rejects out-of-range positions; the flag is cleared again
					// because no command, and so no callback, follows.
					if (!setCurrentIndex(position))
					{
						waitForTrackChangeSync = false;
						return;
					}
				}
			}
		}
		// A jump into a different container is sent without any local change; the status poll then
		// sees the new container id and reloads it.
		playbackManager.jumpTo(getTransportInfo().getId(), id, position, new PlaybackManagerClient.GenericActionListener() {
			
			@Override
			public void onSuccess() {
				notifyPositionChanged();
				waitForTrackChangeSync = false;	
				Analytics.sendRemotePlaybackEvent("JumpSuccess", "");
			}
			
			@Override
			public void onFailure(String errorMessage) {
				waitForTrackChangeSync = false;
				notifyTransportError("Remote transport command failed.");
				Analytics.sendRemotePlaybackEvent("JumpFail", "");
			}
		});		
	}

	@Override
	public boolean getShuffleMode() {
		return shuffleMode;
	}
	
	@Override
	public void setShuffleMode(boolean enabled)
	{
		// The local value is set at once for callers; each status poll then overwrites it with the
		// server's value from field 10.
		shuffleMode = enabled;
		playbackManager.setShuffleMode(getTransportInfo().getId(), enabled);
	}
	
	@Override
	public void setRepeatMode(int mode) {
		repeatMode = mode;
		playbackManager.setRepeatMode(getTransportInfo().getId(), mode);
	}

	@Override
	public int getRepeatMode() {
		return repeatMode;
	}
	
	@Override
	public AudioParameters getCurrentAudioParameters()
	{
		// just punt for remote ones...
		return null;
	}
	
	public void startRefreshing()
	{
		// Only one timer runs at a time, so a second call while refreshing does nothing.
		if (updateTimer == null) {
			
			updateTimer = new Timer();
			if (updateTask != null) updateTask.cancel();
			updateTask = new TimerTask() {
						
						int state;
						@Override
						public void run() {
							// Skipped while a command is pending; the task fires again one period
							// later.
							if (!waitForTrackChangeSync) {
								 playbackManager.getDeviceStatus(getTransportInfo().getId(), new PlaybackManagerClient.GetDeviceStatusListener() {
							            @Override
							            public void onSuccess(String result) {
							            	try {
								            	// Checked again because a command may have started
								            	// between sending this request and receiving its
								            	// reply.
								            	if (!waitForTrackChangeSync) {
								                    // The reply is read by position: 1 state, 2
								                    // container id, 3 playlist version, 4 current index,
								                    // 5 next index, 6 elapsed, 7 total, 8 volume, 9
								                    // repeat mode, 10 shuffle bits.
								                    final String[] fields = result.split(",");
							                    
								            	    state = Integer.parseInt(fields[1]);
								            	    // Device states 1 and 2 both map to playing; any
								            	    // value outside 0 to 3 leaves the transport state
								            	    // unchanged.
								            	    switch (state) {
								            	    	case 0: 
								            	    		setTransportState(TRANSPORT_STATE_STOPPED);
								            	    		break;
								            	    	case 1: 
								            	    		setTransportState(TRANSPORT_STATE_PLAYING);
								            	    		break;
								            	    	case 2: 
								            	    		setTransportState(TRANSPORT_STATE_PLAYING);
								            	    		break;
								            	    	case 3: 
								            	    		setTransportState(TRANSPORT_STATE_PAUSED);
								            	    		break;
								            	    } 
								            	    setElapsedSeconds(parseDuration(fields[6]));
								            	    setTotalSeconds(parseDuration(fields[7]));	
								            	    // Passing true notifies listeners, unlike the local
								            	    // change made in setVolume.
								            	    setVolumeInternal(Integer.parseInt(fields[8]), true);
								            	    repeatMode = Integer.parseInt(fields[9]);
								            	    // Only bit 0 of field 10 counts as shuffle; for
								            	    // example 3 gives true and 2 gives false.
								            	    shuffleMode = (Integer.parseInt(fields[10]) & 1) == 1;
								            	    // The index can be applied directly only when the
								            	    // local queue holds the same container, compared
								            	    // ignoring case, at the same version; otherwise the
								            	    // index refers to a different list.
								            	    if (getCurrentQueue().getContainer() != null && getCurrentQueue().getContainer().getId().equalsIgnoreCase(fields[2]) && syncVersion == Integer.parseInt(fields[3]))
								            	    {								            	    	
									            	    setCurrentIndex(Integer.parseInt(fields[4]));
									            	    nextIndex  = Integer.parseInt(fields[5]);	
									            	    syncVersion = Integer.parseInt(fields[3]);
								            	    }
								            	    else
								            	    {
								            	    	if (getCurrentQueue().getContainer() != null)
								            	    	{
								            	    		Lager.d(TAG, String.format("syncing playlist container %s down from server (local version=%s, server version=%s", getCurrentQueue().getContainer().getId(), syncVersion, Integer.parseInt(fields[3])));
								            	    	}
								            	    	// The index, next index and version are applied only
								            	    	// after the container loads; on a load error nothing
								            	    	// changes, so the next poll sees the mismatch again
								            	    	// and retries the load.
								            	    	getCurrentQueue().loadContainer(fields[2], new ContainerLoaderListener() {
															@Override
															public void OnLoadSuccess(MediaContainer c) {
																setCurrentIndex(Integer.parseInt(fields[4]));
										            	    	nextIndex  = Integer.parseInt(fields[5]);
										            	    	syncVersion = Integer.parseInt(fields[3]);
															}
															
															@Override
															public void OnLoadError(String msg) {
															}
														});
								            	    }
								            	}
							            	} catch (Exception ee) {
							            		// A short or malformed reply ends up here; fields
							            		// already applied before the failure keep their new
							            		// values.
							            		Lager.w(TAG, "refresh failed", ee);
							            	}
							            }

							            @Override
							            public void onFailure(String errorMessage) {
							            }
								 });
							}
						}
					};
					// Runs at once, then every SERVER_QUERY_PERIOD_MS on the timer's own thread.
					updateTimer.schedule(updateTask, 0, SERVER_QUERY_PERIOD_MS);
		}
		
	}
	
	/**
	 * Cancels the timer and its task; updateTimer ends up null in all cases so that
	 * startRefreshing can build a new one.
	 */
	public void stopRefreshing() {
		if (updateTimer != null) {
			try {
				updateTimer.cancel();
				updateTask.cancel();
				updateTimer = null;
			} catch (Exception e) {
			} finally {
				updateTimer = null;
			}
		}
	}
	
	/**
	 * Parses hours:minutes:seconds into whole seconds and drops any fraction, so "01:02:03.5"
	 * gives 3600 + 120 + 3 = 3723. Null or blank input gives 0, and input that cannot be parsed,
	 * such as one with fewer than three parts, is logged and also gives 0.
	 */
	private int parseDuration(String value) {
		int result = 0;		
		try {			
			if (value != null && !value.trim().equalsIgnoreCase("")) {
				String[] vals = value.split(":");
				result = Integer.parseInt(vals[0]) * 60 * 60; 
				result += Integer.parseInt(vals[1]) * 60;
				result += (int) Double.parseDouble(vals[2]);				
			}			
		} catch (Exception ex) {
			result = 0;
			Lager.w(TAG, "duration parse failed", ex);
		}
		return result;
	}

	@Override
	public boolean getIsLocal() {
		return false;
	}
	
	/**
	 * Clamps to 0..100, so 150 becomes 100, and sends only when the value differs from the current
	 * one.
	 */
	public void setVolume(int value) {
		if (value < 0) {
			value = 0;
		} else if (value > 100) {
			value = 100;
		}
		if (value != getVolume()) {
			// Stored locally without notifying listeners; the next status poll reports the
			// server's volume and notifies them if it differs.
			setVolumeInternal(value, false);
			playbackManager.setVolume(getTransportInfo().getId(), value, new PlaybackManagerClient.GenericActionListener() {				
				@Override
				public void onSuccess() {					
				}
				@Override
				public void onFailure(String errorMessage) {
					notifyTransportError("Volume change command failed.");
				}
			});
		}
	}
}
