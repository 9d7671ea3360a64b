/*
 * Shows one browsed media container in one pane of a ViewFlipper (list, album, grid, login,
 * loading, error or empty) and drives playback, queueing and playlist editing from it. The base
 * class calls onLoadPrepare, then onLoadSuccess or onLoadError. onLoadSuccess chooses the list
 * widget, wires its scroll, click, long-click and drag-sort listeners, builds a fresh
 * BrowserListAdapter over the container and selects the pane. Taps and context-menu choices go
 * either to the active transport from TransportManager or, through ConnectionContext.runConnected,
 * to the server's playlist manager, whose callbacks update the container and adapter on the UI
 * thread. Edit mode is an ActionMode that turns on drag-sorting and, when it ends, sends the
 * reordered item list to the server.
 */
package com.welronor.jamcast.android.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.mobeta.android.dslv.DragSortListView;
import com.welronor.jamcast.android.Analytics;
import com.welronor.jamcast.android.AnimationHelper;
import com.welronor.jamcast.android.BrowserContext;
import com.welronor.jamcast.android.BrowserListAdapter;
import com.welronor.jamcast.android.BrowserListAdapterBase;
import com.welronor.jamcast.android.ConnectedRunnable;
import com.welronor.jamcast.android.ConnectionContext;
import com.welronor.jamcast.android.ContextMenuBuilder;
import com.welronor.jamcast.android.CustomAlertDialog;
import com.welronor.jamcast.android.HttpHelper;
import com.welronor.jamcast.android.Lager;
import com.welronor.jamcast.android.PlaylistManagerClient;
import com.welronor.jamcast.android.Preferences;
import com.welronor.jamcast.android.R;
import com.welronor.jamcast.android.Server;
import com.welronor.jamcast.android.StringUtility;
import com.welronor.jamcast.android.meta.AlbumContainer;
import com.welronor.jamcast.android.meta.LoginContainer;
import com.welronor.jamcast.android.meta.MediaContainer;
import com.welronor.jamcast.android.meta.MediaItem;
import com.welronor.jamcast.android.meta.MediaTrack;
import com.welronor.jamcast.android.meta.PlaylistContainer;
import com.welronor.jamcast.android.transport.SimpleTransportStateListener;
import com.welronor.jamcast.android.transport.TransportBase;
import com.welronor.jamcast.android.transport.TransportManager;

import java.io.InputStream;
import java.util.Locale;

public class ContainerListViewFragment extends ContainerFragmentBase {
    private static final String TAG = "ContainerListViewFragment";
    private TextView lblArtistName, lblAlbumName, title, lblError;
    /**
     * mainFlipper holds the panes chosen by the show methods and the load callbacks.
     * albumArtFlipper switches between the placeholder image (child 0) and the downloaded art
     * (child 1).
     */
    private ViewFlipper mainFlipper = null, albumArtFlipper;
    /**
     * Loading row added below a ListView while the container is only partly loaded. It is inflated
     * once in onCreateView, and that same instance is added and removed each time.
     */
    private ViewGroup footer = null;
    private ImageView albumArt1 = null, albumArt2 = null;
    private BrowserListAdapter adapter;
    /**
     * The widget that currently shows the children. It starts as the plain list and onLoadSuccess
     * reassigns it to the album list, the grid or the plain list. Edit mode casts it to
     * DragSortListView.
     */
    private AbsListView displayedListView = null;
    /**
     * titleVisible is read when a load succeeds and saved across recreation. menuEnabled is
     * applied once, in a post from onCreateView.
     */
    private boolean titleVisible = true, menuEnabled = true;
    private Button btnRetry;
    private Menu menu;
    /**
     * Last state reported by the scroll listener. The adapter asks onIsScrolling whether this is a
     * fling, and the end of a fling triggers a full rebind.
     */
    private int scrollState;
    private View titleContainer, root;
    /**
     * Optional. When it is null, edit-mode changes are simply not reported.
     */
    private ContainerEditListener editListener;

    /**
     * Only one listener is kept, so a later call replaces the earlier one.
     */
    public void setContainerEditListener(ContainerEditListener listener) {
        this.editListener = listener;
    }

    /**
     * Receives true when the edit ActionMode starts with an adapter in place, and false when that
     * mode is destroyed.
     */
    public interface ContainerEditListener {
        void onEditModeChanged(boolean isEditMode);
    }

    /**
     * Standalone instance: the title and options menu keep their default visibility and no parent
     * fragment is set.
     */
    public static ContainerListViewFragment remoteInstance(MediaContainer container) {
        ContainerListViewFragment frag = new ContainerListViewFragment();
        frag.setContainer(container);
        return frag;
    }

    /**
     * Instance embedded in a tabbed browser. The title is hidden because the parent shows it, but
     * the options menu stays enabled.
     */
    public static ContainerListViewFragment tabInstance(BrowserFragmentBase parent, MediaContainer container) {
        ContainerListViewFragment frag = new ContainerListViewFragment();
        frag.setContainer(container);
        frag.setTitleIsVisible(false);
        frag.setParentFragment(parent);
        return frag;
    }

    /**
     * Instance inside search results. Both the title and the options menu are off, so
     * onCreateOptionsMenu is never requested for it.
     */
    public static ContainerListViewFragment searchResultInstance(SearchResultTabbedFragment parent, MediaContainer container) {
        ContainerListViewFragment frag = new ContainerListViewFragment();
        frag.setContainer(container);
        frag.setTitleIsVisible(false);
        frag.setMenuEnabled(false);
        frag.setParentFragment(parent);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered for the fragment's whole lifetime and removed in onDestroy. While the
        // fragment is not resumed, onPause and onResume toggle the listener instead.
        TransportManager.addActiveTransportListener(listener);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Kept so that setRefreshMenuEnabled can reach the refresh item later from the load
        // callbacks.
        this.menu = menu;
        // The menu is cleared before inflating, so repeated calls do not stack duplicate items.
        menu.clear();
        createContainerBrowseMenu(menu, inflater);
        // The device queue gets its own edit items. Every other container may get the search item
        // and the playlist edit items instead.
        if (getContainer() instanceof PlaylistContainer && ((PlaylistContainer) getContainer()).getIsDeviceQueue()) {
            inflater.inflate(R.menu.edit_queue, menu);

		/*
         * Add some additional restrictions for our free users :)
		 */
            if (ConnectionContext.getCurrentServer() != null && ConnectionContext.getCurrentServer().getIsFreeVersion()) {
                // Saving the queue as a new playlist is hidden on a free server.
                menu.findItem(R.id.menu_save).setVisible(false);
            }
        } else {
            // The search item is made visible only when the current browse source reports itself
            // as searchable.
            if (BrowserContext.getCurrentSource() != null && BrowserContext.getCurrentSource().getIsSearchable()) {
                menu.findItem(R.id.menu_search).setVisible(true);
            }

            // This branch is reached only for containers that are not the device queue, so in
            // practice only user-persisted playlists on a non-free server get the edit_playlist
            // items.
            if (isContainerEditable(getContainer()) && ConnectionContext.getCurrentServer() != null && !ConnectionContext.getCurrentServer().getIsFreeVersion())
                inflater.inflate(R.menu.edit_playlist, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        TransportManager.removeActiveTransportStateListener(listener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreateView, where it overrides the value set by the factory method.
        outState.putBoolean("ShowTitle", titleVisible);
    }

    /**
     * Rebinds the adapter whenever the transport position, state or playlist changes, so the rows
     * redraw against the new playback state. Nothing happens while paused or before the first load
     * has created an adapter. The work is posted to the UI thread because adapter notifications
     * must run there.
     */
    private SimpleTransportStateListener listener = new SimpleTransportStateListener() {
        @Override
        public void onPositionChanged() {
            if (!getIsPaused() && adapter != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }

        @Override
        public void onTransportStateChanged(int state) {
            if (!getIsPaused() && adapter != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }

        @Override
        public void onPlaylistChanged() {
            // A playlist change needs the same rebind as a position change.
            onPositionChanged();
        }
    };

    @Override
    public void onPause() {
        // The transport listener is paused alongside the fragment and resumed in onResume.
        listener.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        listener.resume();
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        // The inflated layout is kept in the root field because onLoadSuccess later looks up the
        // album list and grid views inside it.
        this.root = inflater.inflate(R.layout.container_fragment, root, false);
        // Inflated without a parent because it is attached later as a list footer through
        // showFooter.
        footer = (ViewGroup) inflater.inflate(R.layout.loading_list_item, null);

        mainFlipper = (ViewFlipper) this.root.findViewById(R.id.main_flipper);
        // Default widget until a load chooses the album list, the grid or this same list.
        displayedListView = (ListView) this.root.findViewById(android.R.id.list);

        lblAlbumName = (TextView) this.root.findViewById(R.id.album_name_label);
        lblArtistName = (TextView) this.root.findViewById(R.id.artist_name_label);
        albumArtFlipper = (ViewFlipper) this.root.findViewById(R.id.album_art_flipper);
        albumArt1 = (ImageView) this.root.findViewById(R.id.album_art_1);
        albumArt2 = (ImageView) this.root.findViewById(R.id.album_art_2);
        title = (TextView) this.root.findViewById(R.id.title);
        titleContainer = this.root.findViewById(R.id.title_container);
        lblError = (TextView) this.root.findViewById(R.id.error_text);
        btnRetry = (Button) this.root.findViewById(R.id.btn_error_retry);
        // Retry on the error pane reloads the container through refresh, which restarts the
        // onLoadPrepare flow.
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refresh();
            }
        });

        /*
         * Check to see if we have any saved data for the view
		 */
        if (savedInstanceState != null)
            setTitleIsVisible(savedInstanceState.getBoolean("ShowTitle"));

        // setHasOptionsMenu is posted to the root view's queue, so it runs after onCreateView has
        // returned. menuEnabled has been set by the factory method by that time.
        this.root.post(new Runnable() {
            public void run() {
                setHasOptionsMenu(menuEnabled);
            }
        });
        return this.root;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Each item handled here returns true. Unknown items fall through to the base class.
        switch (item.getItemId()) {
            case R.id.menu_search:
                notifySearchRequested();
                handled = true;
                break;
            case R.id.menu_refresh:
                refresh();
                handled = true;
                break;
            case R.id.menu_edit:
                // Starting edit mode turns on drag-sorting and adapter edit rows and hides the
                // mini player. Ending it undoes all of that and uploads the whole item list.
                getActivity().startActionMode(new ActionMode.Callback() {
                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        // Returning false tells the framework the action menu did not change.
                        return false;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                        // The local edit state is torn down first. Then the container's current
                        // order, which includes moves from the drop listener and rows removed by
                        // swipe, is sent to the server.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((DragSortListView) displayedListView).setDragEnabled(false);
                                adapter.setIsEditMode(false);
                                adapter.notifyDataSetChanged();
                                setIsMiniPlayerEnabled(true);

                                ConnectionContext.runConnected(new ConnectedRunnable() {
                                    @Override
                                    protected void runConnected(Server server) {
                                        // The server receives the full item list, not individual
                                        // moves. On failure only a log entry and a toast result,
                                        // and the local order is kept.
                                        server.getPlaylistManager().update(getContainer().getId(), getContainer().getItemList(),
                                                new PlaylistManagerClient.SimpleListener() {
                                                    @Override
                                                    public void onSuccess() {
                                                        /* intentionally blank */
                                                    }

                                                    @Override
                                                    public void onFailure(String reason) {
                                                        Lager.e(TAG, String.format("Playlist update failed: %s", reason));
                                                        getActivity().runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                toastShort("Playlist update failed");
                                                            }
                                                        });
                                                    }
                                                });
                                    }

                                    @Override
                                    protected void onError(String message) {
                                        Lager.e(TAG, String.format("Playlist update failed: %s", message));
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                toastShort("Playlist update failed");
                                            }
                                        });
                                    }
                                });
                                // This runs right after runConnected is called, without waiting
                                // for the update to finish.
                                notifyEditModeChanged(false);
                            }
                        });

                    }

                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        // Returning false when the fragment is detached makes the framework
                        // abandon the action mode.
                        if (getActivity() == null) return false;

                        mode.setTitle(String.format("Editing %s",
                                ((PlaylistContainer) getContainer()).getIsDeviceQueue() ? "Playback Queue" :
                                        getContainer().getTitle()));
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((DragSortListView) displayedListView).setDragEnabled(true);
                                // If there is no adapter yet, dragging is still enabled but the
                                // adapter edit state, the mini player and the edit listener are
                                // left alone.
                                if (adapter == null) {
                                    Lager.w(TAG, "onCreateActionMode(): Adapter is not initialized");
                                } else {
                                    adapter.setIsEditMode(true);
                                    adapter.notifyDataSetChanged();
                                    // The mini player is hidden and disabled for the whole edit
                                    // session. onDestroyActionMode enables it again.
                                    notifyRequestToggleMiniPlayer(false, true);
                                    setIsMiniPlayerEnabled(false);
                                    notifyEditModeChanged(true);
                                }
                            }
                        });
                        return true;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        item.getItemId();
                        return false;
                    }
                });
                handled = true;
                break;
            case R.id.menu_rename:
                rename();
                handled = true;
                break;
            case R.id.menu_clear:
                clear();
                handled = true;
                break;
            case R.id.menu_delete:
                delete();
                handled = true;
                break;
            case R.id.menu_save:
                saveToPlaylist((PlaylistContainer) getContainer());
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Takes effect on the next successful load, where it decides whether titleContainer is
     * visible.
     */
    public void setTitleIsVisible(boolean isVisible) {
        titleVisible = isVisible;
    }

    @Override
    public void notifyAdapterContainerChanged() {
        // Does nothing before the first successful load has created the adapter.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    protected void onLoadSuccess(final MediaContainer container) {
        // Re-enables the refresh item that onLoadPrepare disabled.
        setRefreshMenuEnabled(true);

        if (container instanceof AlbumContainer) {
            lblAlbumName.setText(container.getTitle());
            lblArtistName.setText(((AlbumContainer) container).getArtist());
            // noAlbumArt is shown until the background task decodes the real art and flips to the
            // second image.
            albumArt1.setImageBitmap(noAlbumArt);
            setAlbumArt();

            displayedListView = (ListView) root.findViewById(R.id.album_list);
            // Album view shows the name in its own header, so the separate title is hidden. This
            // value is also saved and restored for later loads.
            titleVisible = false;
        } else {
            // view type 2 is the grid view
            if (container.getViewType() == MediaContainer.VIEW_TYPE_COVER_GRID) {
                displayedListView = (AbsListView) root.findViewById(R.id.grid);
            } else {
                // The plain list is a DragSortListView. Its remove and drop listeners change the
                // container only locally, and the server sees the result when edit mode ends.
                displayedListView = (AbsListView) root.findViewById(android.R.id.list);
                DragSortListView lv = (DragSortListView) displayedListView;
                // A footer is added only when none exists yet, so reloading the same view does not
                // stack loading rows.
                if (lv.getFooterViewsCount() == 0)
                    showFooter();
                lv.setRemoveListener(new DragSortListView.RemoveListener() {
                    @Override
                    public void remove(int which) {
                        removeAt(which);
                    }
                });

                lv.setDropListener(new DragSortListView.DropListener() {
                    @Override
                    public void drop(final int from, final int to) {
                        // A drop onto the same row is ignored. For example, dragging row 2 to 5
                        // calls moveItem(2, 5) and then rebinds.
                        if (from != to && getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((PlaylistContainer) getContainer()).moveItem(from, to);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                });

                // Drag stays off until the edit ActionMode turns it on.
                lv.setDragEnabled(false);
            }
        }

        title.setText(container.getTitle());
        if (titleVisible)
            titleContainer.setVisibility(View.VISIBLE);
        else
            titleContainer.setVisibility(View.GONE);

        // The flag set here makes onIsScrolling report a fling to the adapter. When a fling ends
        // in any other state, the adapter is rebound so that rows bound during the fling are
        // refreshed.
        displayedListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (getActivity() != null) {
                    int oldState = ContainerListViewFragment.this.scrollState;
                    ContainerListViewFragment.this.scrollState = scrollState;
                    if (oldState == AbsListView.OnScrollListener.SCROLL_STATE_FLING
                            && scrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                /* intentionally blank */
            }
        });
        displayedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read from the widget rather than the container, so any header or
                // footer offsets follow the widget's own numbering.
                MediaItem selected = (MediaItem) displayedListView.getItemAtPosition(position);
                // The loading row below a partial list holds no item, so a tap on it does nothing.
                if (selected == null)
                    return;
                // type 0 is a container
                if (selected.getType() == MediaItem.MEDIATYPE_CONTAINER) {
                    notifyContainerClick((MediaContainer) selected);
                } else {
                    MediaTrack track = (MediaTrack) selected;
                    // Inside a playlist or music-album container, a tap plays the container from
                    // that position. Anywhere else, the track is queued, or played at once when
                    // the transport is stopped. The class names are compared case-insensitively.
                    if (!getContainer().getClassName().equalsIgnoreCase("object.container.playlistContainer") && !getContainer().getClassName().equalsIgnoreCase("object.container.album.musicAlbum"))
                        queueTrack(track);
                    else
                        jumpTo(position);
                }
            }
        });

        displayedListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                boolean handled;
                // Long press looks up the loaded container's child at the same position. An item
                // that is neither a track nor a container returns false, so the event is not
                // consumed.
                if (container.getChildAt(position) instanceof MediaTrack) {
                    showTrackContext((MediaTrack) container.getChildAt(position), position);
                    handled = true;
                } else if (container.getChildAt(position) instanceof MediaContainer) {
                    showContainerContext((MediaContainer) container.getChildAt(position), position);
                    handled = true;
                } else
                    handled = false;
                return handled;
            }
        });

        // A new adapter is built on every successful load and replaces the previous one.
        adapter = new BrowserListAdapter(getActivity());
        adapter.setListener(new BrowserListAdapterBase.NewBrowserAdapterListener() {
            @Override
            public void requestShowItemContextMenu(MediaItem item, int position) {
                if (item instanceof MediaTrack)
                    showTrackContext((MediaTrack) item, position);
                else if (item instanceof MediaContainer)
                    showContainerContext((MediaContainer) item, position);
            }

            @Override
            public boolean onIsScrolling() {
                // Only a fling counts as scrolling. Touch scrolling and idle both return false.
                return displayedListView != null && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING;
            }

            @Override
            public void onBrowseSuccess() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            if (getContainer().getIsLoaded())
                                hideFooter();
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }

            @Override
            public void onBrowseError(String message) {
                if (getActivity() != null)
                    toastShort(message);
            }
        });
        adapter.setContainer(getContainer());

        // The adapter is bound to whichever widget was chosen above.
        if (displayedListView instanceof GridView)
            ((GridView) displayedListView).setAdapter(adapter);
        else
            ((ListView) displayedListView).setAdapter(adapter);

        // A partly loaded container keeps the loading row. Further pages come through the
        // adapter's onBrowseSuccess.
        if (container.getIsLoaded())
            hideFooter();
        else
            showFooter();

        // The checks run in order, so an empty container always shows the empty pane. For example,
        // an album with zero children shows the empty pane rather than the album pane.
        if (container.getChildCount() == 0)
        /* Empty view */
            showEmptyView();
        else if (container instanceof LoginContainer)
            showLoginRequired();
        else if (container instanceof AlbumContainer)
            showAlbumView();
        else if (container.getViewType() == MediaContainer.VIEW_TYPE_COVER_GRID)
            showGridView();
        else
            showListView();

        // Runs after every successful load. It shows the setup dialog only on the first ever
        // connection and the changelog only after a version increase.
        welcomeUser();
    }

    public void setMenuEnabled(boolean enabled) {
        menuEnabled = enabled;
    }

    /**
     * Added as an untagged fragment without a back-stack entry.
     */
    private void showChangelog() {
        ChangeLogDialogFragment frag = new ChangeLogDialogFragment();
        getActivity().getFragmentManager().beginTransaction().add(frag, null).commit();
    }

    /**
     * Does nothing while detached, before the menu has been created, or when the current menu has
     * no refresh item.
     */
    private void setRefreshMenuEnabled(final boolean enabled) {
        if (getActivity() != null && menu != null) {
            final MenuItem item = menu.findItem(R.id.menu_refresh);
            if (item != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        item.setEnabled(enabled);
                    }
                });
            }
        }
    }

    private void notifyEditModeChanged(boolean isEditMode) {
        if (editListener != null)
            editListener.onEditModeChanged(isEditMode);
    }

    /**
     * mainFlipper pane indices used in this class are 0 list, 1 album, 2 loading, 3 error, 4
     * empty, 5 grid and 6 login. Each show method switches only when another pane is displayed.
     */
    protected void showListView() {
        if (mainFlipper.getDisplayedChild() != 0)
            mainFlipper.setDisplayedChild(0);
    }

    private void showGridView() {
        if (mainFlipper.getDisplayedChild() != 5)
            mainFlipper.setDisplayedChild(5);
    }

    private void showLoginRequired() {
        if (mainFlipper.getDisplayedChild() != 6)
            mainFlipper.setDisplayedChild(6);
    }

    private void showAlbumView() {
        if (mainFlipper.getDisplayedChild() != 1)
            mainFlipper.setDisplayedChild(1);
    }

    @Override
    protected void onLoadError(final String errorTxt) {
        if (getActivity() != null) {
            setRefreshMenuEnabled(true);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (errorTxt != null)
                        lblError.setText(errorTxt);
                    else
                        lblError.setText("An error has occurred.");
                    if (mainFlipper.getDisplayedChild() != 3)
                        mainFlipper.setDisplayedChild(3);
                }
            });
        }
    }

    @Override
    protected void onLoadPrepare() {
        if (getActivity() != null) {
            setRefreshMenuEnabled(false);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mainFlipper.getDisplayedChild() != 2)
                        mainFlipper.setDisplayedChild(2);
                }
            });
        }
    }

    /**
     * Asks for a name and creates a new server playlist holding this container's items in their
     * current order. On success the playlist menu is asked to refresh.
     */
    private void saveToPlaylist(final PlaylistContainer container) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle("New Playlist");

        final EditText input = new EditText(getActivity());
        input.setHint("Playlist name");
        alert.setView(input);

        alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The name is read when Save is pressed and sent as typed.
                final String name = input.getText().toString();
                ConnectionContext.runConnected(new ConnectedRunnable() {
                    @Override
                    protected void runConnected(Server server) {
                        server.getPlaylistManager().createPlaylist(name, createItemList(container),
                                new PlaylistManagerClient.SimpleListener() {
                                    @Override
                                    public void onSuccess() {
                                        notifyRequestRefreshPlaylistMenu();
                                    }

                                    @Override
                                    public void onFailure(String reason) {
                                        Lager.w(TAG, String.format("Failed to create playlist: %s", reason));
                                        toastShort("Failed to create playlist");
                                    }
                                });
                    }

                    @Override
                    protected void onError(String message) {
                        Lager.w(TAG, String.format("Failed to create playlist: %s", message));
                        toastShort("Failed to create playlist");
                    }
                });
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                /* intentionally blank */
            }
        });

        final AlertDialog dialog = alert.create();
        // The soft keyboard opens with the dialog so the name can be typed straight away.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
        CustomAlertDialog.zap(getActivity(), dialog);
    }

    /**
     * Joins the child ids in their order with single spaces, as the playlist manager's
     * createPlaylist takes them. For example, children with ids a, b and c give "a b c".
     */
    private String createItemList(MediaContainer container) {
        String[] items = new String[container.getChildCount()];

        for (int i = 0; i < items.length; i++) {
            items[i] = container.getChildAt(i).getId();
        }

        return StringUtility.join(items, " ");
    }

    protected void showEmptyView() {
        // Posted to the UI thread, so server callbacks may call it as well as onLoadSuccess.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mainFlipper.getDisplayedChild() != 4)
                        mainFlipper.setDisplayedChild(4);
                }
            });
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    private String getContainerDuration(MediaContainer container) {
        long total = 0;

        for (int i = 0; i < container.getChildCount(); i++) {
            MediaItem item = container.getChildAt(i);
            if (item instanceof MediaTrack)
                total += ((MediaTrack) item).getSeconds();
        }

        long temp = (int) (total / 3600);
        StringBuilder sb = new StringBuilder();
        if (temp > 0) {
            sb.append(temp + ":");
            total -= temp * 3600;
        }

        temp = (int) (total / 60);
        if (temp > 0) {
            sb.append(String.format("%02d:", temp));
            total -= temp * 60;
        }

        sb.append(String.format("%02d", total));

        return sb.toString();
    }

    private void createContainerBrowseMenu(Menu menu, MenuInflater inflater) {
        // Every container gets the browse items. onCreateOptionsMenu then adds queue or playlist
        // items on top.
        inflater.inflate(R.menu.browse, menu);
    }

    private void jumpTo(int position) {
        // Jumps the active transport to the given index within this container's id. Any exception
        // is logged and reported as a toast rather than thrown.
        try {
            TransportManager.getActiveTransport().jumpTo(getContainer().getId(), position);
        } catch (Exception e) {
            Lager.e(TAG, "jump failed", e);
            toastShort("Action failed");
        }
    }

    /**
     * Appends the track to the user queue and, once the server reports the new item count, jumps
     * to the last index. For example, a queue that holds 4 items after the add jumps to index 3,
     * which is the track just added.
     */
    private void playTrack(final MediaTrack track) {
        TransportManager.getActiveTransport().addToUserQueue(track, new PlaylistManagerClient.AddItemsListner() {
            @Override
            public void onSuccess(int itemCount) {
                TransportManager.getActiveTransport().jumpTo(TransportManager.getActiveTransport().getTransportInfo().getUserQueueID(), itemCount - 1);
            }

            @Override
            public void onFailure(String reason) {
                Lager.e(TAG, String.format("playTrack() failed: %s", reason));
                toastShort("Play failed");
            }
        });
    }

    /**
     * Plays immediately when stopped. Otherwise it only appends to the user queue and confirms
     * with a toast naming the track.
     */
    private void queueTrack(final MediaTrack track) {
        // transport state 0: nothing is playing, so play the track right away
        if (TransportManager.getActiveTransport().getTransportState() == TransportBase.TRANSPORT_STATE_STOPPED) {
            playTrack(track);
        } else {
            TransportManager.getActiveTransport().addToUserQueue(track, new PlaylistManagerClient.AddItemsListner() {
                @Override
                public void onSuccess(int itemCount) {
                    toastShort("Queued \"%s\"", track.getTitle());
                }

                @Override
                public void onFailure(String reason) {
                    Lager.e(TAG, String.format("queueTrack() failed: %s", reason));
                    toastShort("Queue failed");
                }
            });
        }
    }

    /**
     * Starts a new download task for each album load.
     */
    private void setAlbumArt() {
        new albumViewImageLoadTask().execute();
    }

    /**
     * Downloads the album art off the UI thread and flips to it on success. On any failure the
     * placeholder stays.
     */
    private class albumViewImageLoadTask extends AsyncTask<Void, Void, Void> {
        Bitmap originalImage = null;

        @Override
        protected void onPreExecute() {
            // Animations are cleared before resetting to the placeholder, so the reset is instant.
            // They are then restored so the later flip to the art fades.
            albumArtFlipper.setInAnimation(null);
            albumArtFlipper.setOutAnimation(null);
            albumArtFlipper.setDisplayedChild(0);
            albumArtFlipper.setInAnimation(AnimationHelper.fadeIn());
            albumArtFlipper.setOutAnimation(AnimationHelper.fadeOut());
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Reads the art URI from the fragment's current album container. A null or blank URI
            // skips the download.
            String uri = ((AlbumContainer) getContainer()).getAlbumArtURI();
            if (uri != null && !uri.trim().equals("")) {
                // try-with-resources closes the stream. Any exception ends the task with no
                // bitmap, so the placeholder stays.
                try (InputStream in = HttpHelper.getContentStream(uri)) {
                    originalImage = BitmapFactory.decodeStream(in);
                } catch (Exception ex) {
                    return null;
                }

                if (originalImage == null) {
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The flip to the second image happens only when a bitmap was decoded.
            if (originalImage != null) {
                //not empty
                albumArt2.setImageBitmap(originalImage);
                albumArtFlipper.setDisplayedChild(1);
            }
        }
    }

    /**
     * Applies only to a ListView, since the grid gets no footer. The footer is added only when the
     * list has none, and the add is posted to the UI thread.
     */
    public void showFooter() {
        if (displayedListView instanceof ListView) {
            if (((ListView) displayedListView).getFooterViewsCount() == 0 && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((ListView) displayedListView).addFooterView(footer);
                    }
                });
            }
        }
    }

    /**
     * Removes the shared footer instance on the UI thread. The grid and a list without a footer
     * are left unchanged.
     */
    public void hideFooter() {
        if (displayedListView instanceof ListView) {
            if (((ListView) displayedListView).getFooterViewsCount() > 0) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((ListView) displayedListView).removeFooterView(footer);
                    }
                });
            }
        }
    }

    /**
     * Builds the track menu. Radio tracks get the radio menu, tracks in an album or playlist get
     * the auto-play menu, and all others get the plain menu. Captions and actions share indices,
     * so the tapped index selects the matching Runnable.
     */
    private void showTrackContext(final MediaTrack track, final int position) {
        ContextMenuBuilder builder;
        if (track.getIsRadio()) {
            builder = buildRadioTrackContext(track, position);
        } else {
            if (getContainer() instanceof AlbumContainer || getContainer() instanceof PlaylistContainer) {
                builder = buildAutoPlayTrackContext(track, position);
            } else {
                builder = buildTrackContext(track, position);
            }
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(track.getTitle());
        final ContextMenuBuilder menu = builder;
        dialogBuilder.setItems(builder.getCaptions(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The dialog is dismissed before the action runs, so an action that opens another
                // dialog starts from a clear screen.
                dialog.dismiss();
                menu.getActionAt(item).run();
            }
        });

        Dialog d = dialogBuilder.create();
        d.show();
        CustomAlertDialog.zap(getActivity(), d);
    }

    /**
     * Radio items can be tuned to by position. They can also be added to favorites on a non-free
     * server, except when this container already is the favorites container.
     */
    private ContextMenuBuilder buildRadioTrackContext(final MediaTrack track, final int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder();
        menu.add("Tune In Now", new Runnable() {
            @Override
            public void run() {
                jumpTo(position);
            }
        });

        if (ConnectionContext.getCurrentServer() != null && !ConnectionContext.getCurrentServer().getIsFreeVersion() && !getContainer().getId().equals(ConnectionContext.getCurrentServer().getGlobalFavoritesContainer().getId())) {
            menu.add("Add To Favorites", new Runnable() {
                @Override
                public void run() {
                    addToFavorites(track);
                }
            });
        }
        return menu;
    }

    /**
     * Plain track menu. Queueing is always offered. Playlist and favorites entries require a
     * connected non-free server, and favorites is skipped inside the favorites container itself.
     */
    private ContextMenuBuilder buildTrackContext(final MediaTrack track, final int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder();
        menu.add("Add To User Queue", new Runnable() {
            @Override
            public void run() {
                queueTrack(track);
            }
        });

        if (ConnectionContext.getCurrentServer() != null && !ConnectionContext.getCurrentServer().getIsFreeVersion()) {
            menu.add("Add To Playlist...", new Runnable() {
                @Override
                public void run() {
                    showPlaylistsDialog(track);
                }
            });

            if (!getContainer().getId().equals(ConnectionContext.getCurrentServer().getGlobalFavoritesContainer().getId())) {
                menu.add("Add To Favorites", new Runnable() {
                    @Override
                    public void run() {
                        addToFavorites(track);
                    }
                });
            }
        }

        // Remove asks the server to delete the item by position and drops it locally only after
        // success.
        if (getContainer() instanceof PlaylistContainer && ((PlaylistContainer) getContainer()).getIsUserPersisted()) {
            menu.add("Remove", new Runnable() {
                @Override
                public void run() {
                    deleteAt(position);
                }
            });
        }

        return menu;
    }

    /**
     * Track menu for albums and playlists. Its first entry plays the container from the pressed
     * track.
     */
    private ContextMenuBuilder buildAutoPlayTrackContext(final MediaTrack track, final int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder();
        menu.add("Play From Here", new Runnable() {
            @Override
            public void run() {
                // Plays this container from the track, as a tap on the track does.
                jumpTo(position);
            }
        });

        // Queueing is left out when this container is the user queue itself.
        if (!getContainer().getId().equals(TransportManager.getActiveTransport().getTransportInfo().getUserQueueID())) {
            menu.add("Add To User Queue", new Runnable() {
                @Override
                public void run() {
                    queueTrack(track);
                }
            });
        }
        if (ConnectionContext.getCurrentServer() != null && !ConnectionContext.getCurrentServer().getIsFreeVersion()) {
            menu.add("Add To Playlist...", new Runnable() {
                @Override
                public void run() {
                    showPlaylistsDialog(track);
                }
            });

            if (!getContainer().getId().equals(ConnectionContext.getCurrentServer().getGlobalFavoritesContainer().getId())) {
                menu.add("Add To Favorites", new Runnable() {
                    @Override
                    public void run() {
                        addToFavorites(track);
                    }
                });
            }
        }

        if (getContainer() instanceof PlaylistContainer && ((PlaylistContainer) getContainer()).getIsUserPersisted()) {
            menu.add("Remove", new Runnable() {
                @Override
                public void run() {
                    deleteAt(position);
                }
            });
        }
        return menu;
    }

    /**
     * The favorites toast appears at once, without waiting for the server. addToPlaylist shows a
     * separate failure toast if the add fails.
     */
    private void addToFavorites(final MediaTrack track) {
        if (ConnectionContext.getCurrentServer() == null) {
            toastShort("No connection");
        } else {
            addToPlaylist(track, ConnectionContext.getCurrentServer().getGlobalFavoritesContainer().getId());
            toastShort("Item added to favorites");
        }
    }

    /**
     * Same flow as addToFavorites, but it adds a container to the server's bookmarks container.
     */
    private void addToBookmarks(final MediaContainer container) {
        if (ConnectionContext.getCurrentServer() == null) {
            toastShort("No connection");
        } else {
            addToPlaylist(container, ConnectionContext.getCurrentServer().getGlobalBookmarksContainer().getId());
            toastShort("Item added to bookmarks");
        }
    }

    /**
     * Container menu. Browse is always offered, and Play Now starts an album or playlist at index
     * 0. Bookmarking needs a non-free server and is hidden while viewing the bookmarks container
     * itself.
     */
    private void showContainerContext(final MediaContainer container, int position) {
        final ContextMenuBuilder menu = new ContextMenuBuilder();

        menu.add("Browse", new Runnable() {
            @Override
            public void run() {
                notifyContainerClick(container);
            }
        });
        if (container instanceof AlbumContainer || container instanceof PlaylistContainer) {
            menu.add("Play Now", new Runnable() {
                @Override
                public void run() {
                    TransportManager.getActiveTransport().jumpTo(container.getId(), 0);
                }
            });
        }

        if (ConnectionContext.getCurrentServer() != null && !ConnectionContext.getCurrentServer().getIsFreeVersion()) {
            if (!getContainer().getId().equals(ConnectionContext.getCurrentServer().getGlobalBookmarksContainer().getId())) {
                menu.add("Add to bookmarks", new Runnable() {
                    @Override
                    public void run() {
                        addToBookmarks(container);
                    }
                });
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(container.getTitle()).setItems(menu.getCaptions(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                menu.getActionAt(item).run();
            }
        });
        Dialog d = builder.create();
        d.show();
        CustomAlertDialog.zap(getActivity(), d);
    }

    /**
     * Removes one item on the server by position. The local row goes away only after the server
     * reports success.
     */
    private void deleteAt(final int position) {
        ConnectionContext.runConnected(new ConnectedRunnable() {
            @Override
            protected void runConnected(Server server) {
                server.getPlaylistManager().deleteItemAt(getContainer().getId(), position, new PlaylistManagerClient.SimpleListener() {
                    @Override
                    public void onSuccess() {
                        removeAt(position);
                    }

                    @Override
                    public void onFailure(String reason) {
                        Lager.w(TAG, String.format("Failed to remove item: %s", reason));
                        toastShort("Failed to remove item");
                    }
                });
            }

            @Override
            protected void onError(String message) {
                Lager.w(TAG, String.format("Failed to remove item: %s", message));
                toastShort("Failed to remove item");
            }
        });
    }

    /**
     * Shared by swipe-remove in edit mode (local only) and deleteAt (after the server succeeds).
     * Removing the last child switches to the empty pane.
     */
    private void removeAt(final int position) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((PlaylistContainer) getContainer()).removeItemAt(position);
                if (getContainer().getChildCount() == 0)
                    showEmptyView();
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void showPlaylistsDialog(final MediaTrack track) {
        // A fragment that is added must be a public static class (API 26+), so the picker is one.
        TrackPlaylistPicker frag = new TrackPlaylistPicker();
        frag.owner = this;
        frag.track = track;

        // With a back-stack entry, the back key removes the picker.
        getActivity().getFragmentManager().beginTransaction().add(frag, null).addToBackStack(null).commit();
    }

    /** The playlist picker for one track of its owner. */
    public static class TrackPlaylistPicker extends PlaylistPickerDialogFragment {
        /**
         * The fragment whose methods perform the picker's actions, together with the track they
         * apply to. Both are set directly before the picker is added.
         */
        private ContainerListViewFragment owner;
        private MediaTrack track;

        @Override
        public void createNewPlaylist() {
            // Creating a new playlist is handed to the owner with just the track's id.
            owner.promptAndCreatePlaylist(track.getId());
        }

        @Override
        public void playlistSelected(PlaylistContainer playlist) {
            owner.addToPlaylist(track, playlist.getId());
        }
    }

    /**
     * Adds a single item to the playlist with the given id. Success is silent, and a failure is
     * logged and shown as a toast.
     */
    private void addToPlaylist(final MediaItem item, final String playlistID) {
        ConnectionContext.runConnected(new ConnectedRunnable() {
            @Override
            protected void runConnected(Server server) {
                server.getPlaylistManager().beginAddItems(playlistID, new String[]{item.getId()},
                        new PlaylistManagerClient.AddItemsListner() {
                            @Override
                            public void onSuccess(int itemCount) {
                                /* intentionally blank */
                            }

                            @Override
                            public void onFailure(String reason) {
                                Lager.w(TAG, String.format("Failed to add item to playlist: %s", reason));
                                toastShort("Failed to add item to playlist");
                            }
                        });
            }

            @Override
            protected void onError(String message) {
                Lager.w(TAG, String.format("Failed to add item to playlist: %s", message));
                toastShort("Failed to add item to playlist");
            }
        });
    }

    /**
     * Reads the installed version code. A missing package falls back to Integer.MAX_VALUE, which
     * is greater than any stored code, so the changelog check passes this time.
     */
    private void welcomeUser() {
        int versionCode;
        try {
            // Returning here skips storing the version code at the end, so the next load repeats
            // the check.
            if (getActivity() == null)
                return;
            versionCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            Lager.w(TAG, "bad things happened getting package info", ex);
            versionCode = Integer.MAX_VALUE;
        }

        // The first connection sets the flag, sends the analytics event and shows the setup dialog
        // instead of the changelog. Later connections compare against the last stored version.
        if (!Preferences.get().getBoolean("pref_has_connected_once", false)) { // FIRST TIME
            Preferences.get().edit().putBoolean("pref_has_connected_once", true).commit();
            Analytics.sendNewUserEvent(Analytics.ACTION_FIRST_SERVER_CONNECT);

            // The flag is already saved, so a detached fragment skips the dialog permanently.
            if (getActivity() == null)
                return;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("You've successfully connected to Jamcast Server and are ready to stream music.\r\n\r\nHave fun!")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            /* intentionally blank */
                        }
                    })
                    .setTitle("Setup Complete");
            try {
                Dialog d = builder.create();
                d.show();
                CustomAlertDialog.zap(getActivity(), d);
            } catch (WindowManager.BadTokenException ex) { /* nothing to do */ }
        } else { // NOT first time
            int lastVersion = Preferences.get().getInt("pref_last_app_version_code", 0);
            // For example, a stored code of 41 with an installed 42 shows the changelog once, and
            // the next load sees 42 and does not.
            if (versionCode > lastVersion)
                showChangelog();
        }
        // Stored after every run that reaches this point, so each upgrade triggers the changelog
        // only once.
        Preferences.get().edit().putInt("pref_last_app_version_code", versionCode).commit();
    }

    /**
     * Confirms, then clears the playlist or device queue on the server. Only after success are the
     * local children cleared and the empty pane shown.
     */
    private void clear() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Confirm Clear")
                .setMessage(String.format("Are you sure you want to clear this %s?", ((PlaylistContainer) getContainer()).getIsDeviceQueue() ? "playback queue" : "playlist"))
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ConnectionContext.runConnected(new ConnectedRunnable() {
                            @Override
                            protected void runConnected(Server server) {
                                server.getPlaylistManager().clear(getContainer().getId(), new PlaylistManagerClient.SimpleListener() {
                                    @Override
                                    public void onSuccess() {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                getContainer().clearChildren();
                                                adapter.notifyDataSetChanged();
                                                showEmptyView();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailure(String reason) {
                                        Lager.w(TAG, String.format("Failed to clear playlist: %s", reason));
                                        toastShort("Failed to clear playlist");
                                    }
                                });
                            }

                            @Override
                            protected void onError(String message) {
                                Lager.w(TAG, String.format("Failed to clear playlist: %s", message));
                                toastShort("Failed to clear playlist");
                            }
                        });
                    }
                }).setNegativeButton("No", null);
        Dialog d = builder.show();
        CustomAlertDialog.zap(getActivity(), d);
    }

    /**
     * Confirms and deletes the playlist on the server. On success it browses to the server's
     * playlists container and refreshes the playlist menu.
     */
    private void delete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Confirm Delete").setMessage("Are you sure you want to delete this playlist?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ConnectionContext.runConnected(new ConnectedRunnable() {
                            @Override
                            protected void runConnected(final Server server) {
                                server.getPlaylistManager().delete(getContainer().getId(),
                                        new PlaylistManagerClient.SimpleListener() {
                                            @Override
                                            public void onSuccess() {
                                                notifyContainerClick(server.getPlaylistsContainer());
                                                notifyRequestRefreshPlaylistMenu();
                                            }

                                            @Override
                                            public void onFailure(String reason) {
                                                Lager.w(TAG, String.format("Failed to delete playlist: %s", reason));
                                                toastShort("Failed to delete playlist");
                                            }
                                        });
                            }

                            @Override
                            protected void onError(String message) {
                                Lager.w(TAG, String.format("Failed to delete playlist: %s", message));
                                toastShort("Failed to delete playlist");
                            }
                        });
                    }
                }).setNegativeButton("No", null);
        Dialog d = builder.show();
        CustomAlertDialog.zap(getActivity(), d);
    }

    /**
     * Prefills the current name, selected. On Save the trimmed name is shown uppercased and
     * applied to the local container right away, before the server answers.
     */
    private void rename() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle("Rename Playlist");

        final EditText input = new EditText(getActivity());
        input.setText(getContainer().getTitle());
        input.setSingleLine(true);
        input.selectAll();
        alert.setView(input);

        alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                final String name = input.getText().toString().trim();
                title.setText(name.toUpperCase(Locale.getDefault()));
                ((PlaylistContainer) getContainer()).rename(name);
                ConnectionContext.runConnected(new ConnectedRunnable() {
                    @Override
                    protected void runConnected(final Server server) {
                        server.getPlaylistManager().rename(getContainer().getId(), name,
                                new PlaylistManagerClient.SimpleListener() {
                                    @Override
                                    public void onSuccess() {
                                        notifyRequestRefreshPlaylistMenu();
                                    }

                                    @Override
                                    public void onFailure(String reason) {
                                        Lager.w(TAG, String.format("Failed to rename playlist: %s", reason));
                                        toastShort("Failed to rename playlist");
                                    }
                                });
                    }

                    @Override
                    protected void onError(String message) {
                        Lager.w(TAG, String.format("Failed to rename playlist: %s", message));
                        toastShort("Failed to rename playlist");
                    }
                });
            }
        });

        alert.setNegativeButton("Cancel", null);

        AlertDialog dialog = alert.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
        CustomAlertDialog.zap(getActivity(), dialog);
    }

    private boolean isContainerEditable(MediaContainer container) {
        // A container is editable when it is a playlist that is either user-persisted or the
        // device queue.
        return container instanceof PlaylistContainer && (((PlaylistContainer) container).getIsUserPersisted() || ((PlaylistContainer) container).getIsDeviceQueue());
    }
}
