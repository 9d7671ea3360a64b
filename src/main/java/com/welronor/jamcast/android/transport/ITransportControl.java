package com.welronor.jamcast.android.transport;

import com.welronor.jamcast.android.IPlaybackQueue;
import com.welronor.jamcast.android.PlaylistManagerClient;
import com.welronor.jamcast.android.audio.AudioParameters;
import com.welronor.jamcast.android.meta.MediaTrack;

/**
  * Media player controller interface. 
  */
public interface ITransportControl
{

    /**
     * Seconds are the unit used for positions throughout; LocalTransport forwards this value to
     * its listeners unchanged.
     */
    void play();
    void pause();
    void stop();
    void seek(int seconds);
    /**
     * Returns the next track to be played.
     */
    MediaTrack getNextPlaybackInfo();
    /**
     * Jumps to the specified playlist and start play at the indicated position.
     * @param playlistID if the requested playlist is already selected, then this field should be <code>null</code>.
     * @param position the zero-based position in the playlist to begin play.
     */
    void jumpTo(String playlistID, int position);
    AudioParameters getCurrentAudioParameters();
    boolean getShuffleMode();
    /**
     * Returns the current playback position zero-based within the playlist.
     */
    int getCurrentPlaybackPosition();
    boolean getIsLocal();
    /**
     * LocalTransport treats mode 2 as "repeat the same track" and stores the value as a
     * preference.
     */
    void setRepeatMode(int repeat);
    void setShuffleMode(boolean shuffle);
    int getRepeatMode();
    void prev();
    void next();
    void setVolume(int value);
    int getVolume();
    int getElapsedSeconds();
    int getTotalSeconds();
    /**
     * LocalTransport uses 0 for stopped, 1 for playing and 2 for paused.
     */
    int getTransportState();
    /**
     * Positions returned by getCurrentPlaybackPosition index into this queue.
     */
    IPlaybackQueue getCurrentQueue();
    void clearListeners();
    MediaTrack getCurrentPlaybackInfo();
    void addToUserQueue(MediaTrack track, PlaylistManagerClient.AddItemsListner listener);

    TransportInfo getTransportInfo();

    void addListener(TransportBase.TransportStateListener listener);

    void removeListener(TransportBase.TransportStateListener listener);
}
