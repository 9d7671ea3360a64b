/*
 * Declares a queue of media tracks with index-based reads and edits, loaded from a playlist
 * container. A single listener is told, with the queue itself, when its contents change.
 */
package com.welronor.jamcast.android;

import com.welronor.jamcast.android.meta.MediaTrack;
import com.welronor.jamcast.android.meta.PlaylistContainer;

public interface IPlaybackQueue {
	/**
	 * Receives the queue whose contents changed.
	 */
	public interface PlaylistChangeListener {
		void playlistChanged(IPlaybackQueue queue);
	}
	
	public void addTrack(final MediaTrack track, final PlaylistManagerClient.AddItemsListner listener);
	
	public void removeAt(int position);

	public void clear();
	
	public void setListener(PlaylistChangeListener listner);
	
	public void loadContainer(String containerId, ContainerLoaderListener listener);

	public void move(int from, int to);

	public PlaylistContainer getContainer();
	
	public MediaTrack getAt(int position);
	
	public int size();
}
