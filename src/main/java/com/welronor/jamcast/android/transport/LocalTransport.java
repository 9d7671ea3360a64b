package com.welronor.jamcast.android.transport;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.IBinder;

import com.welronor.jamcast.android.ContainerLoaderListener;
import com.welronor.jamcast.android.IPlaybackQueue;
import com.welronor.jamcast.android.JamcastApplication;
import com.welronor.jamcast.android.Lager;
import com.welronor.jamcast.android.Networking;
import com.welronor.jamcast.android.PerformanceConfiguration;
import com.welronor.jamcast.android.Preferences;
import com.welronor.jamcast.android.RemoteControlReceiver;
import com.welronor.jamcast.android.Server;
import com.welronor.jamcast.android.audio.AudioParameters;
import com.welronor.jamcast.android.audio.MediaPlayerListener;
import com.welronor.jamcast.android.audio.MediaPlayerService;
import com.welronor.jamcast.android.meta.MediaContainer;
import com.welronor.jamcast.android.meta.MediaResource;
import com.welronor.jamcast.android.meta.MediaTrack;

import java.util.ArrayList;
import java.util.Random;

/**
 * Transport that plays media on this device.
 */
public class LocalTransport extends TransportBase
{

    /**
     * The track, queue index and resource chosen for playback.
     */
    public class PlaybackContext
    {
        /**
         * Queue index of the track, already mapped through the shuffle order when shuffle is on;
         * startPlayback copies it into the current position.
         */
        private int idx;
        private MediaResource res;
        private MediaTrack track;

        public PlaybackContext(MediaTrack track, int idx, MediaResource res)
        {
            this.idx = idx;
            this.res = res;
            this.track = track;
        }

        private int getIdx()
        {
            return this.idx;
        }

        public MediaResource getResource()
        {
            return res;
        }

        public MediaTrack getTrack()
        {
            return track;
        }
    }

    private final static String TAG = "LocalTransport";

    private Intent serviceIntent;

    private boolean shuffleMode;
    private int repeatMode;

    private Random random = new Random();
    private ArrayList<Integer> randomQ;
    private boolean isServiceConnected = false;

    /**
     * Next position in play order to fetch, counted in randomQ positions when shuffled and in
     * queue indices otherwise.
     */
    private int fetchIndex = 0;

    private AudioParameters audioParams;
    private PlaybackContext playbackCtx;

    //entities listening for local transport change.
    private ArrayList<LocalTransportControlListener> controlListeners = new ArrayList<LocalTransportControlListener>();

    /**
     * Creates a new instance of the LocalTransport class
     *
     * @param server the currently selected server
     * @param transportInfo the selected transport information
     */
    private LocalTransport(final Server server, final TransportInfo transportInfo)
    {
        super(server, transportInfo);
    }

    @Override
    public void initialize() {
        super.initialize();
        //call load container for initial transports.
        getCurrentQueue().loadContainer(getTransportInfo().getUserQueueID(), null);
    }

    /**
     * The constructor is private, so this is the way to get an instance with the stored shuffle
     * and repeat preferences applied.
     */
    public static LocalTransport newInstance(final Server server, final TransportInfo transportInfo)
    {
        LocalTransport lt = new LocalTransport(server, transportInfo);

        //set default transport playback mode.
        lt.setShuffleMode(Preferences.get().getBoolean("pref_shuffle_mode", false));
        lt.setRepeatMode(Preferences.get().getInt("pref_repeat_mode", REPEAT_OFF));
        return lt;
    }

    @Override
    public MediaTrack getNextPlaybackInfo()
    {
        return getNextIndex() == -1 ? null : getCurrentQueue().getAt(getNextIndex());
    }

    private int getNextIndex()
    {
        // The current position is a queue index; shuffled, the next one follows it in randomQ.
        int position = shuffleMode && getCurrentPlaybackPosition() != QUEUE_POSITION_UNDEFINED ? randomQ.indexOf(getCurrentPlaybackPosition()) : getCurrentPlaybackPosition();
        // Returns -1 when no position is set or the current one is the last in the play order;
        // there is no wrap-around.
        return position == -1 || position >= getCurrentQueue().size() - 1 ? -1
            : shuffleMode ? randomQ.get(position + 1) : position + 1;
    }

    /**
     * Called for each track to play, starting from fetchIndex. Returns null when nothing playable
     * is found.
     */
    public PlaybackContext fetchNext()
    {
        // Repeat all goes on from the start of the play order after its end.
        if (getRepeatMode() == REPEAT_ALL && fetchIndex >= getCurrentQueue().size()) {
            fetchIndex = 0;
        }

        // 1. calculate the index of the next track; repeat mode 2 repeats the same track.
        int nextIdx = getRepeatMode() == REPEAT_ONE ? fetchIndex : fetchIndex++;

        // 2. fetch the player context for the next track to be played.
        return fetchInternal(nextIdx);
    }
    
    /**
     * Returns null for -1, for an index past the end, with no network, or when no resource fits;
     * each failure except the index checks is reported as a transport error.
     */
    private PlaybackContext fetchInternal(int nextIdx)
    {

        PlaybackContext ctx = null;
        if (nextIdx == QUEUE_POSITION_UNDEFINED)
        {
            Lager.w(TAG, ">> fetchInternal() for QUEUE_POSITION_UNDEFINED");
        }
        else if (nextIdx >= getCurrentQueue().size())
        {
            Lager.d(TAG, String.format(">> fetchInternal() for index %s exceeds size of current queue %s", nextIdx, getCurrentQueue().size()));
        }
        else
        {   
            // if shuffle, then fetch the randomized index
            if (getShuffleMode()) {
            	// From here on nextIdx is a queue index, not a play-order position.
            	nextIdx = randomQ.get(nextIdx);
            }

            // alert the UI that we are preparing for playback, which may take some time for the remote/network call
            notifyConnecting(nextIdx);

            // ensure network is available, otherwise exit player
            if (!Networking.isConnected()) {
                notifyTransportError("No network available.");
            } else {
                // obtain the media track reference for the current playlist and selected index.
                final MediaTrack t = getCurrentQueue().getAt(nextIdx);

                if (t == null) {
                	Lager.d(TAG, String.format("current=%s next=%s", getCurrentPlaybackPosition(), getNextIndex()));
                    notifyTransportError("Server object unavailable.");
                    int position = getShuffleMode() ? randomQ.indexOf(nextIdx) : nextIdx;
                    if (position < getCurrentQueue().size() - 1) {
                        // Skips a missing entry by trying the one after it in play order; each
                        // consecutive missing entry adds one level of recursion, and the last
                        // entry gets no retry.
                        ctx = fetchInternal(position + 1);
                    }
                } else {
                    // choose the MediaResource appropriately
                    final MediaResource res = this.chooseResource(t);

                    if (res == null) {
                        notifyTransportError("No playback stream is available.");
                    } else {
                        // return the context object
                        ctx = new PlaybackContext(t, nextIdx, res);
                        Lager.d(TAG, String.format("current=%s next=%s", getCurrentPlaybackPosition(), getNextIndex()));
                    }
                }
            }
        }
        return ctx;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onPlay()
    {
        startPlaying(true);
    }

    /**
     * moveTransport=false keeps the current position, as used by jumpTo and by regaining audio
     * focus.
     */
    private void startPlaying(boolean moveTransport)
    {
        // state 1: playing
        if (getTransportState() == TRANSPORT_STATE_PLAYING)
        {
            /*
             * We are already playing, so no action is required to start
             * playback.
             */
            return;
        }

        // state 2: paused
        if (getTransportState() == TRANSPORT_STATE_PAUSED)
        {
            Lager.d(TAG, "RESUME");
            // Resuming from pause only notifies listeners and does not request audio focus again.
            notifyResume();
            return;
        }

        AudioManager amgr = (AudioManager) JamcastApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        final int result = amgr.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        // If focus is refused, the state stays unchanged and nothing is started.
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        {
            Lager.w(TAG, "Audio focus denied!");
            notifyTransportError("Audio playback is prohibited at this time.");
            return;
        }

        // Headset media buttons go to RemoteControlReceiver from now on.
        amgr.registerMediaButtonEventReceiver(new ComponentName(JamcastApplication.getContext(), RemoteControlReceiver.class));

        // The state is set before the service starts, so a second call returns early at the
        // playing check.
        setTransportState(TRANSPORT_STATE_PLAYING);

        // start from the beginning of the queue.
        if (moveTransport)
        {
            this.fetchIndex = 0;
            setCurrentIndex(0);
            // Shuffled, the play order is built here; setShuffleMode leaves it to play when stopped.
            if (getShuffleMode()) {
                shuffle();
            }
        }

        // create the local service intent
        if (this.serviceIntent == null) {
            this.serviceIntent = new Intent(JamcastApplication.getContext(), MediaPlayerService.class);
        }
        // Started as well as bound, so the service keeps running after unbindService; playback is
        // wired up in onServiceConnected.
        JamcastApplication.getContext().startService(this.serviceIntent);
        JamcastApplication.getContext().bindService(this.serviceIntent, this.conn, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause()
    {
        setTransportState(TRANSPORT_STATE_PAUSED);
        notifyPause();
    }

    @Override
    public void onStop()
    {
        Lager.d(TAG, "STOP");

        try
        {
            // Kept in its own try so a focus failure cannot skip notifyStop and the unbind.
            AudioManager amgr = (AudioManager) JamcastApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
            amgr.abandonAudioFocus(audioFocusListener);
        }
        catch (Exception ex)
        {
            Lager.w(TAG, "failure abandoning audio focus", ex);
        }

        notifyStop();

        // try unbinding the service.
        if (isServiceConnected)
        {
            try
            {
                if (conn != null)
                {
                    JamcastApplication.getContext().unbindService(this.conn);
                }
            }
            catch (IllegalArgumentException iae)
            {
                // we can ignore this due to expected exceptional situations.
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void seek(final int seconds)
    {
        notifySeek(seconds);
    }

    @Override
    public void jumpTo(final String playlistID, final int position)
    {
        if (playlistID != null) {
        	// Position and fetch index are only set after the new playlist has loaded; on load
        	// failure nothing changes except the error report.
        	getCurrentQueue().loadContainer(playlistID, new ContainerLoaderListener() {

				@Override
				public void OnLoadSuccess(
						MediaContainer container) {
		            setCurrentIndex(position);
		            if (getShuffleMode()) {
		                // Puts the chosen entry first in the shuffled order, so fetchIndex 0 plays
		                // it.
		                shuffle(position);
		                fetchIndex = 0;
		            } else {
		                fetchIndex = position;
		            }
		            if (getTransportState() == TRANSPORT_STATE_STOPPED) {
		                startPlaying(false);
		            } else {
		                // Playing or paused, the chosen track replaces the current one and plays.
		                notifyTransportTrackChange();
		            }
				}
				
				@Override
				public void OnLoadError(String errorMessage) {
					notifyTransportError(errorMessage);
				}
			});
        } else {
	        setCurrentIndex(position);
	        if (getShuffleMode()) {
	            shuffle(position);
	            fetchIndex = 0;
	        } else {
	            fetchIndex = position;
	        }
	        // With no new playlist, this only repositions and never starts playback.
	        notifyTransportTrackChange();
        }
    }

    public void shuffle()
    {
        shuffle(-1);
    }
    
    /**
     * prioritize must be -1 or a valid queue index; -1 means no entry is forced first. Example:
     * size 4, prioritize 2 gives [2, then 0, 1, 3 in random order]. An empty queue leaves randomQ
     * empty.
     */
    private void shuffle(int prioritize) {
        // build a random order of queue indices, with the prioritized index first
        if (randomQ == null) {
            randomQ = new ArrayList<Integer>();
        }
        // The same list instance is reused and refilled.
        randomQ.clear();

        if (prioritize > -1) {
            randomQ.add(prioritize);
        }
        
        ArrayList<Integer> indices = new ArrayList<Integer>();
        for (int i = 0; i < getCurrentQueue().size(); i++) {
        	if (i != prioritize) {
        		indices.add(i);
        	}
        }
        
        while (randomQ.size() < getCurrentQueue().size()) {
            int idx = random.nextInt(indices.size());
            randomQ.add(indices.get(idx));
            indices.remove(idx);
        }
    }

    /**
     * Selects the MediaResource best matching the current network type and the performance settings.
     */
    private MediaResource chooseResource(final MediaTrack track)
    {
        if (!Networking.isConnected()) {
            Lager.w(TAG, "chooseResource(): No network!");
            return null;
        }
        MediaResource r = null;
        int bitrate = PerformanceConfiguration.get(Networking.getNetworkType()).getBitrate();

        if (!track.hasResources()) {
            Lager.d(TAG, "track has no resources!");
            return null;
        }

        // A positive bitrate accepts only an OGG resource; there is no fallback to the native one.
        if (bitrate > 0) {
            Lager.d(TAG, "choosing OGG resource");
            r = track.getResource("application/ogg");
            if (r == null) {
                Lager.w(TAG, "OGG resource not available");
                return null;
            }

            /*
             * If the native resource is already OGG, only request the bit rate when
             * downsampling is enabled in the preferences.
             */
            if (track.getResource(0).getMimeType().equals("application/ogg")) {
                if (Preferences.get().getBoolean("pref_downsample", false)) {
                    r.setRequestedBitrate(bitrate);
                }
            } else {
                r.setRequestedBitrate(bitrate);
            }
        } else {
            // bitrate == 0; wants native resource at 0-index
            r = track.getResource(0);
            Lager.d(TAG, String.format("native resource is %s", r.getMimeType()));

            // verify that the resource is supported.
            if (!this.isPlaybackSupported(r)) {
                Lager.d(TAG, String.format("resource %s is unsupported", r.getMimeType()));
                // May still be null if the track has no L16 resource.
                r = track.getResource("audio/L16");
            }
        }

        // log which resource was selected
        if (r == null) {
            Lager.w(TAG, "no resource was selected!");
        } else {
            Lager.d(TAG, String.format("resource selected is %s", r.getMimeType()));
        }

        // return the resource selected.
        return r;
    }

    @Override
    public AudioParameters getCurrentAudioParameters()
    {
        return this.audioParams;
    }

    @Override
    public final boolean getShuffleMode()
    {
        return shuffleMode;
    }

    @Override
    public int getRepeatMode()
    {
        return this.repeatMode;
    }

    @Override
    public void setShuffleMode(boolean val)
    {
        this.shuffleMode = val;
        // update preference
        Preferences.get().edit().putBoolean("pref_shuffle_mode", val).commit();

        // if we're not stopped, we must shuffle, otherwise it happens on play.
        if (getTransportState() != TRANSPORT_STATE_STOPPED) {
            // The current position is a queue index and stays; the next fetch keeps its distance
            // from the current track in the new play order.
            int current = getCurrentPlaybackPosition();
            if (getShuffleMode()) {
                // perform shuffle with the current track first
                shuffle(current);

                if (current != QUEUE_POSITION_UNDEFINED) {
                    fetchIndex -= current;
                }
            } else {
                // shuffle is being turned off: the play order is the queue order again
                if (current != QUEUE_POSITION_UNDEFINED) {
                    fetchIndex += current - randomQ.indexOf(current);
                }
            }
            // Under repeat all the fetch may have wrapped round to before the current track.
            if (fetchIndex < 0) {
                fetchIndex += getCurrentQueue().size();
            }
        }
    }

    @Override
    public void setRepeatMode(int repeat)
    {
        this.repeatMode = repeat;
        // update preference
        Preferences.get().edit().putInt("pref_repeat_mode", repeat).commit();
    }

    private void stopPlaying()
    {
        this.audioParams = null;
        this.playbackCtx = null;
        // The old order is dropped so it cannot be applied to the reloaded queue.
        if (randomQ != null) {
            randomQ.clear();
        }
        //reload the user queue container here.
        getCurrentQueue().loadContainer(getTransportInfo().getUserQueueID(), null);
    }

    @Override
    public void playlistChanged(IPlaybackQueue newPlaylist)
    {
        // re-shuffle the list every time the queue is updated, with the current track first; the
        // next fetch keeps its distance from it.
        if (getShuffleMode()) {
            int current = getCurrentPlaybackPosition();
            if (current != QUEUE_POSITION_UNDEFINED) {
                fetchIndex -= randomQ.indexOf(current);
                // Under repeat all the fetch may have wrapped round to before the current track.
                if (fetchIndex < 0) {
                    fetchIndex += randomQ.size();
                }
            }
            shuffle(current);
        }
        super.playlistChanged(newPlaylist);
    }
    
    /**
     * A null or blank type is unsupported; apart from that, only WMA is rejected. The comparison
     * is exact and case-sensitive after trimming.
     */
    private boolean isPlaybackSupported(final MediaResource res)
    {
        boolean isSupported = true;

        String cmp = res.getMimeType();
        if (cmp != null) {
            cmp = cmp.trim();
        }

        if (cmp == null || cmp.isEmpty()) {
            Lager.w(TAG, "Null or empty mime type!");
            return false;
        }

        // WMA encoded streams are not supported.
        if (cmp.equals("audio/x-ms-wma")) {
            isSupported = false;
        }

        return isSupported;
    }

    /* Binder Service Connection */
    private ServiceConnection conn = new ServiceConnection()
    {

        // Android calls this only when the connection is lost unexpectedly, not after
        // unbindService.
        public void onServiceDisconnected(ComponentName name)
        {
            isServiceConnected = false;
        }

        public void onServiceConnected(ComponentName name, IBinder service)
        {
            isServiceConnected = true;
            MediaPlayerService playerService=((MediaPlayerService.MediaPlayerBinder) service).getService();
            // Hands the transport and player callbacks to the service; playback is driven from
            // there.
            playerService.initialize(LocalTransport.this, mediaPlayerListener);
        }
    };

    /**
     * Implements the audio focus listener callback.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener()
    {

        public void onAudioFocusChange(int focusChange)
        {
            Lager.d(TAG, String.format(">> onAudioFocusChange() focusChange=%s", focusChange));

            switch (focusChange)
            {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // Passes false, so regaining focus never rewinds to the start of the queue.
                    startPlaying(false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    stop();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    pause();
                    break;
                // Other changes, such as transient loss with ducking, are ignored.
                default:
                    break;
            }
        }

    };

    /**
     * Implemented by entities who are interested in using the LocalTransport and who should receive these events about what has occurred with the local transport element. This is specific to the local
     * transport and is not intended to be representative of all transports.
     *
     */
    public interface LocalTransportControlListener
    {
        void onTransportTrackChange();

        void onTransportPause();

        void onTransportResume();

        void onTransportSeek(int seconds);

        void onTransportStop();
    }

    /**
     * The list is iterated directly during notification, so listeners must not add or remove
     * themselves inside a callback.
     */
    public void addTransportControlListener(LocalTransportControlListener listener)
    {
        this.controlListeners.add(listener);
    }

    public void removeTransportControlListener(LocalTransportControlListener listener)
    {
        this.controlListeners.remove(listener);
    }

    protected void notifySeek(final int seconds)
    {
        for (LocalTransportControlListener t : this.controlListeners)
        {
            t.onTransportSeek(seconds);
        }
    }

    protected void notifyPause()
    {
        for (LocalTransportControlListener t : this.controlListeners)
        {
            t.onTransportPause();
        }
    }

    protected void notifyResume()
    {
        for (LocalTransportControlListener t : this.controlListeners)
        {
            t.onTransportResume();
        }
    }

    protected void notifyStop()
    {
        // State is cleared before listeners run, so they see no audio parameters or playback
        // context.
        stopPlaying();
        for (LocalTransportControlListener t : this.controlListeners)
        {
            t.onTransportStop();
        }
    }

    protected void notifyTransportTrackChange()
    {
        for (LocalTransportControlListener t : this.controlListeners)
        {
        	t.onTransportTrackChange();
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean getIsLocal()
    {
        return true;
    }

    @Override
    public void setVolume(int value) {
        // volume is not controlled by the local transport.
    }
    
    public static interface FetchHandler {
    	void onFetchSuccess(PlaybackContext ctx);
    	void onFetchFailed(String message);
    }
    
    /*
     * Implementation of the MediaPlayerListener, this interface allows the MediaPlayerService to notify the UI of events that have occurred 
     * during the playback of a particular media track. These notifications can be used to either update UI aspects of a particular item, or to 
     * send notifications back to the controller to notify it that it is time to initiate playback of the next item.
     */
    private MediaPlayerListener mediaPlayerListener = new MediaPlayerListener()
    {

        @Override
        public void updateState(int newState)
        {
            // state 0: end of stream
            if (newState == MediaPlayerService.DOWNLOAD_STATE_STOPPED)
            {
                // End of stream stops the transport, which clears the playback state and the
                // shuffle order.
                stop();
            }
        }

        @Override
        public void error(String errorMessage)
        {
            // A null message is replaced so listeners always receive text.
            notifyTransportError(errorMessage == null ? "An error occurred during playback." : errorMessage);
        }

        @Override
        public void seekComplete()
        {
            notifySeekComplete();
        }

        @Override
        public void bufferStatus(Boolean isBuffering, double percentBuffered)
        {
            notifyAudioBufferStatus(isBuffering, percentBuffered);
        }

        @Override
        public void pausePlayback()
        {
            // Changes only the state; pause listeners are not notified.
            setTransportState(TRANSPORT_STATE_PAUSED);
        }

        @Override
        public void updatePlaybackProgress(int seconds)
        {
            setElapsedSeconds(seconds);
        }

        @Override
        public void resumePlayback()
        {
            setTransportState(TRANSPORT_STATE_PLAYING);
        }

        @Override
        public void startPlayback(final PlaybackContext context, final AudioParameters params)
        {

        	audioParams = params;
            playbackCtx = context;
            // set the current local index to the index returned in the context.
            setCurrentIndex(context.getIdx());
            Lager.d(TAG, String.format("### now playing idx %s -- %s", getCurrentPlaybackPosition(), context.getResource().getUrl()));
            notifyTrackStarted();
        }
    };
}
