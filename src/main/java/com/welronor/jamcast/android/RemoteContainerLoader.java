/*
 * Fetches containers from the connected server in pages and reports each result to listeners.
 * loadNextPage registers a loader in the static map by container ID, or adds the listener to the
 * loader already there. The loader asks for the children after those already held, through
 * ConnectionContext.runConnected and a request posted to the main looper; on success, populating
 * the container and notifying listeners also run there. notifySuccess and notifyError deliver the
 * result to every listener of that loader. loadMetadata reads a single metadata entry for the
 * container and merges it in, without using the map.
 */
package com.welronor.jamcast.android;

import android.os.Handler;
import android.os.Looper;

import com.welronor.jamcast.android.meta.MediaContainer;
import com.welronor.jamcast.android.meta.SearchResultContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Asynchronous container loading.
 *
 * Clients create listeners and attempt to load a container.  Only one page load operation will be in
 * progress at a time for a single container, regardless of the number of listeners requesting
 * that container.
 */
public class RemoteContainerLoader {

    @SuppressWarnings("UnusedDeclaration")
    private static final String TAG = "RemoteContainerLoader";

    public static final String __UPNP_BROWSE_FILTER_SIMPLE =
            "upnp:album,upnp:artist,dc:creator,upnp:albumArtURI,res@duration,jc:searchable,jc:viewType,jc:userPersisted,jc:loginMessage,jc:providerID,jc:promotedByID,jc:mediaType";

    /**
     * Comma-separated property list sent as the browse filter: the fields of
     * __UPNP_BROWSE_FILTER_SIMPLE plus five res@ resource attributes.
     */
    public static final String UPNP_BROWSE_FILTER_EXTENDED =
            "upnp:album,upnp:artist,dc:creator,upnp:albumArtURI,res@duration,jc:searchable,jc:viewType,jc:userPersisted,jc:loginMessage,jc:providerID,jc:promotedByID,jc:mediaType,res@sampleFrequency,res@nrAudioChannels,res@bitsPerSample,res@bitrate,res@size";

    /**
     * Same as UPNP_BROWSE_FILTER_EXTENDED plus jc:customSearchClass, and used for searches.
     */
    public static final String UPNP_SEARCH_FILTER_EXTENDED =
            "upnp:album,upnp:artist,dc:creator,upnp:albumArtURI,res@duration,jc:searchable,jc:viewType,jc:userPersisted,jc:loginMessage,jc:providerID,jc:promotedByID,jc:mediaType,res@sampleFrequency,res@nrAudioChannels,res@bitsPerSample,res@bitrate,res@size,jc:customSearchClass";

    /**
     * The map is keyed by container ID and holds a loader only while a page load is in progress.
     * notifySuccess and notifyError remove the entry if it is their own loader's.
     */
    public static Map<String, RemoteContainerLoader> loaders = new HashMap<String, RemoteContainerLoader>();

    /**
     * Synchronized on the class like removeLoader, so the lookup and the put cannot interleave
     * with a removal; two calls for the same ID while a load runs produce one request, and both
     * listeners are told the result.
     */
    public static synchronized void loadNextPage(MediaContainer container, ContainerLoaderListener listener) {

        if (loaders.containsKey(container.getId())) {
            Lager.d(TAG, String.format("already have a loader for %s, adding new listener", container.getTitle()));
            loaders.get(container.getId()).addListener(listener);
        } else {
            RemoteContainerLoader loader = new RemoteContainerLoader(container);
            loader.addListener(listener);
            loaders.put(container.getId(), loader);
            // The entry is stored before loading starts because loadNextPageAsync can report
            // success at once and remove it. Storing it afterwards would leave an entry that no
            // later notify removes, and every later request for that ID would only join a finished
            // loader.
            loader.loadNextPageAsync();
        }
    }

    /**
     * Not recorded in the map, so each call issues its own request, even for the same container.
     */
    public static synchronized void loadMetadata(MediaContainer container, ContainerLoaderListener listener) {
        RemoteContainerLoader loader = new RemoteContainerLoader(container);
        loader.addListener(listener);
        loader.loadMetadata();
    }

    /**
     * Removes the entry only if it still maps to this loader, so a finished loader cannot evict a
     * newer one for the same ID.
     */
    private static synchronized void removeLoader(String containerId, RemoteContainerLoader loader) {
        loaders.remove(containerId, loader);
    }

    /**
     * Bound to the main looper; page requests and successful results are run through it.
     */
    private Handler handler;

    private MediaContainer container;

    /**
     * Guarded by synchronizing on the list itself, not on the loader.
     */
    private ArrayList<ContainerLoaderListener> listeners;

    private RemoteContainerLoader(MediaContainer container) {
        listeners = new ArrayList<ContainerLoaderListener>();
        handler = new Handler(Looper.getMainLooper());

        // preconditions
        if (container == null)
            throw new IllegalArgumentException("container cannot be null");

        this.container = container;
    }

    /**
     * Requests metadata for the container with start 0 and count 1, then merges the first returned
     * item. An empty result makes get(0) throw, which is reported as "Metadata load failed.".
     * Unlike page loads, the outcome is not posted through the handler.
     */
    private synchronized void loadMetadata() {
        ConnectionContext.runConnected(new ConnectedRunnable() {
            @Override
            protected void runConnected(Server server) {
                server.getContentDirectory().browse(ContentDirectoryClient.BROWSE_METADATA,
                        container.getId(),
                        UPNP_BROWSE_FILTER_EXTENDED,
                        0,
                        1,
                        new ContentDirectoryClient.ContentDirectoryClientListener() {
                            @Override
                            public void onActionSuccess(ContentDirectoryClient.BrowseResult result) {
                                try {
                                    container.enrich(result.items.get(0));
                                    notifySuccess(container);
                                } catch (Exception ex) {
                                    Lager.e(TAG, "loadMetadata() failed!", ex);
                                    notifyError("Metadata load failed.");
                                }
                            }

                            @Override
                            public void onActionFailed(String message) {
                                notifyError(message);
                            }
                        });
            }

            @Override
            protected void onError(String message) {
                notifyError(message);
            }
        });
    }

    private synchronized void loadNextPageAsync() {

        Lager.v(TAG, String.format(">> loadNextPageAsync() for container %s \"%s\"",
                container.getId(),
                container.getTitle()));

        // check to see if we already have this container loaded
        if (container.getIsLoaded()) {
            Lager.d(TAG, String.format("container %s \"%s\" already loaded, exiting with success",
                    container.getId(),
                    container.getTitle()));
            // Reported synchronously on the caller's thread, which removes the map entry that
            // loadNextPage has just added.
            notifySuccess(container);
            return;
        }

        // confirm this isn't an empty search result
        if (container instanceof SearchResultContainer && ((SearchResultContainer) container).getKeywords().isEmpty()) {
            Lager.d(TAG, "SearchResultContainer with no keywords; exiting.");
            notifySuccess(container);
            return;
        }
        // The offset is the number of children already held, so repeated calls walk through the
        // pages; with 50 children loaded, the next request starts at 50.
        final int offset = container.getChildCount();

        // special-case handling for search, album and playlist containers
        int count = 0;
        // Search results, albums and playlists keep a count of 0, which a UPnP ContentDirectory
        // reads as all remaining entries; other containers use the page-size preference, or 50 if
        // it is unset.
        if (!(container instanceof SearchResultContainer) &&
                !container.getClassName().equals("object.container.album.musicAlbum") &&
                !container.getClassName().equals("object.container.playlistContainer")) {
            count = Integer.parseInt(Preferences.get().getString(Preferences.PREF_BROWSE_PAGE_SIZE, "50"));
        }

        // define load listener
        ContentDirectoryClient.ContentDirectoryClientListener l =
                new ContentDirectoryClient.ContentDirectoryClientListener() {

                    @Override
                    public void onActionSuccess(final ContentDirectoryClient.BrowseResult result) {

                        // invoke from the MainThread to avoid threading issues
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // populate and the listener calls run on the main thread; any
                                // exception from them is reported as "Page load failed.".
                                try {
                                    container.populate(result);
                                    Lager.v(TAG, String.format("container %s \"%s\" %s/%s items loaded",
                                            container.getId(),
                                            container.getTitle(),
                                            Integer.toString(container.getChildCount()),
                                            Integer.toString(container.getTotalMatches())));
                                    notifySuccess(container);
                                } catch (Exception ex) {
                                    Lager.e(TAG, "loadNextPageAsync() failed!", ex);
                                    notifyError("Page load failed.");
                                }
                            }
                        });
                    }

                    @Override
                    public void onActionFailed(String message) {
                        // Failures are not posted through the handler, so listeners may be called
                        // on the callback's thread.
                        Lager.w(TAG, String.format("Container %s \"%s\" load failed: %s",
                                container.getId(),
                                container.getTitle(),
                                message));
                        notifyError(message);
                    }
                };


        // count is reassigned above, so the anonymous class needs this final copy to capture it.
        final int finalCount = count;
        ConnectionContext.runConnected(new ConnectedRunnable() {
            @Override
            protected void runConnected(final Server server) {
                // The request itself is issued from the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A search is scoped to the provider ID of the current source and uses
                            // the same offset and page count as a browse.
                            if (container instanceof SearchResultContainer) {
                                if (((SearchResultContainer) container).getKeywords().isEmpty())
                                    notifySuccess(container);
                                else
                                    server.getContentDirectory().search(BrowserContext.getCurrentSource().getProviderID(),
                                            ((SearchResultContainer) container).getKeywords(),
                                            UPNP_SEARCH_FILTER_EXTENDED,
                                            true,
                                            true,
                                            true,
                                            offset,
                                            finalCount,
                                            l);
                            } else {
                                server.getContentDirectory().browse(ContentDirectoryClient.BROWSE_DIRECT_CHILDREN,
                                        container.getId(),
                                        UPNP_BROWSE_FILTER_EXTENDED,
                                        offset,
                                        finalCount,
                                        l);
                            }
                        } catch (Exception ex) {
                            // An exception while issuing the request is reported with its message,
                            // which can be null.
                            notifyError(ex.getMessage());
                        }
                    }
                });
            }

            // Called by ConnectionContext in place of runConnected; the message is passed on
            // unchanged.
            @Override
            protected void onError(String message) {
                notifyError(message);
            }
        });
    }

    private void addListener(ContainerLoaderListener listener) {
        // Both adding and notifying lock the list, so loadNextPage can add a listener from another
        // thread while a notify runs without corrupting the list.
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    private void notifySuccess(MediaContainer container) {
        // The entry is removed before listeners run, so a listener that calls loadNextPage again
        // starts a new loader rather than joining this finished one.
        removeLoader(container.getId(), this);
        synchronized (listeners) {
            for (ContainerLoaderListener listener : listeners) {
                listener.OnLoadSuccess(container);
            }
        }
    }

    private void notifyError(String message) {
        // Same order as notifySuccess; every listener receives the message unchanged.
        removeLoader(container.getId(), this);
        synchronized (listeners) {
            for (ContainerLoaderListener listener : listeners) {
                listener.OnLoadError(message);
            }
        }
    }
}
