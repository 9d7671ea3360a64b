/*
 * Playback queue whose entries live in the container held by PlaybackQueueBase. addTrack changes
 * that container, notifies observers and then sends the add to the server through
 * PlaylistManagerClient. move, clear and removeAt change the container and notify, without a
 * server call.
 */
package com.welronor.jamcast.android;

import com.welronor.jamcast.android.meta.MediaTrack;

public class RemotePlaybackQueue extends PlaybackQueueBase {

    @SuppressWarnings("UnusedDeclaration")
    private static final String TAG = "RemotePlaybackQueue";
    private PlaylistManagerClient playlistManager;

    public static RemotePlaybackQueue instantiate(PlaylistManagerClient playlistManager) {
        return new RemotePlaybackQueue(playlistManager);
    }

    private RemotePlaybackQueue(PlaylistManagerClient playlistManager) {
        this.playlistManager = playlistManager;
    }

    /**
     * The local add and its notification happen before the server replies, and a failure reported
     * to the listener does not undo them.
     */
    @Override
    public void addTrack(MediaTrack track, final PlaylistManagerClient.AddItemsListner listner) {
        getContainer().addChild(track);
        notifyPlaylistChanged();

        playlistManager.beginAddItems(getContainer().getId(), new String[]{track.getId()}, new PlaylistManagerClient.AddItemsListner() {
            @Override
            public void onSuccess(int count) {
                if (listner != null)
                    listner.onSuccess(count);
            }

            @Override
            public void onFailure(String message) {
                if (listner != null)
                    listner.onFailure(message);
            }
        });
    }

    @Override
    public void move(int from, int to) {
        getContainer().moveItem(from, to);

        notifyPlaylistChanged();
    }

    @Override
    public void clear() {
        // An empty queue is left as it is, with no change notification.
        if (getContainer().getChildCount() == 0)
            return;

        getContainer().clearChildren();
        notifyPlaylistChanged();
    }

    @Override
    public void removeAt(int position) {
        // Out-of-range positions are ignored; with 5 children, positions 0 to 4 are removed and 5
        // simply returns.
        if (position < 0 || position >= getContainer().getChildCount())
            return;

        getContainer().removeItemAt(position);
        notifyPlaylistChanged();
    }
}
