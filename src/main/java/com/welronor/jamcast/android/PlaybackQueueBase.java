package com.welronor.jamcast.android;

import android.os.Handler;
import android.os.Looper;

import com.welronor.jamcast.android.meta.MediaContainer;
import com.welronor.jamcast.android.meta.MediaTrack;
import com.welronor.jamcast.android.meta.PlaylistContainer;

/**
 * Template for playlist-based playback queues. This provides a very basic implementation
 * that is intended to be extended to add functionality. However, implementers may certainly
 * take the implementation instead of building their own.
 * 
 */
public abstract class PlaybackQueueBase implements IPlaybackQueue {
    private static final String TAG = "PlaybackQueueBase";

    private PlaylistContainer container;
    private PlaylistChangeListener listener;

    @Override
    public final PlaylistContainer getContainer() {
        return container;
    }

    @Override
    public final MediaTrack getAt(int position) {
        // Out-of-range positions, or no container yet, give null rather than throwing.
        if (position >= 0 && position < size()) {
            return (MediaTrack)getContainer().getChildAt(position);
        }
        return null;
    }

    @Override
    public void loadContainer(final String containerID, final ContainerLoaderListener listener) {
        // Lists read the container on the main thread, so it is cleared and filled there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    loadContainer(containerID, listener);
                }
            });
            return;
        }
        // Reload the container completely under the target ID
        if (container != null && containerID.equals(container.getId())) {
            // Reload what's already there...
            container.clearChildren();
        } else {
            // A different ID replaces the container. The same ID clears and reuses the existing
            // object, so anyone holding it sees the reload.
            setContainer(new PlaylistContainer(containerID, true));
        }
        // Metadata is loaded first, and only then the first page of children. Later pages are not
        // loaded here.
        RemoteContainerLoader.loadMetadata(container, new ContainerLoaderListener() {

            @Override
            public void OnLoadSuccess(MediaContainer container) {
                // This parameter shadows the field, so getContainer() is needed to reach the
                // queue's own container.
                RemoteContainerLoader.loadNextPage(container, new ContainerLoaderListener() {

                    @Override
                    public void OnLoadSuccess(MediaContainer container) {
                        Lager.d(TAG, String.format("q container %s %s loaded", getContainer().getTitle(),
                                container.getTitle()));
                        if (listener != null) {
                            listener.OnLoadSuccess(container);
                        }
                        // The caller's listener is told of the load before playlist-change
                        // listeners are notified.
                        notifyPlaylistChanged();
                    }

                    @Override
                    public void OnLoadError(String errmsg) {
                        Lager.w(TAG, errmsg);
                        if (listener != null) {
                            listener.OnLoadError(errmsg);
                        }
                    }
                });
            }

            @Override
            public void OnLoadError(String errmsg) {
                Lager.w(TAG, errmsg);
                if (listener != null) {
                    listener.OnLoadError(errmsg);
                }
            }
        });
    }

    protected void setContainer(PlaylistContainer container) {
        this.container = container;
    }

    @Override
    public final int size() {
        // Size is 0 until a container has been set.
        return container == null ? 0 : container.getChildCount();
    }

    @Override
    public final void setListener(PlaylistChangeListener listener) {
        this.listener = listener;
    }

    protected final void notifyPlaylistChanged() {
        // There is only one listener. setListener replaces it, and null turns notifications off.
        if (listener != null) {
            listener.playlistChanged(this);
        }
    }
}
