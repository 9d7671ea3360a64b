package com.welronor.jamcast.android.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.welronor.jamcast.android.ConnectedRunnable;
import com.welronor.jamcast.android.ConnectionContext;
import com.welronor.jamcast.android.ContainerLoaderListener;
import com.welronor.jamcast.android.Lager;
import com.welronor.jamcast.android.R;
import com.welronor.jamcast.android.RemoteContainerLoader;
import com.welronor.jamcast.android.Server;
import com.welronor.jamcast.android.meta.MediaContainer;
import com.welronor.jamcast.android.meta.PlaylistContainer;
import com.welronor.jamcast.android.meta.SourceContainer;

/**
 * The layout component responsible for displaying the navigation sidebar.
 */
public class SourceMenuView extends ViewFlipper {

	/** The log tag. */
	private static final String TAG = "SourceMenu";

	/** The maximum number of playlists to display in the menu bar. */
	private static final int MAX_NUM_PLAYLISTS_IN_MENU = 4;

	/** The context. */
	private Context context;

	/** The event handler. */
	private Handler handler;

	/** The context inflater. */
	private LayoutInflater inflater;

	/** The click listener. */
	private SourceMenuListener listener;

	/** The view flipper. */
	private ViewFlipper flipper;

	/** The user's favorites container. */
	private View favorites;

	/** The user's bookmarks container. */
	private View bookmarks;

	/** The user's history container. */
	private View history;

	/** The now playing indicator. */
	private View nowPlaying;

	/** The premium items section. */
	private View premiumItems;

	/** The currently selected item. */
	private SourceMenuItemView selectedItem;

	/** The interface notified on source menu click events. */
	public interface SourceMenuListener {

		/**
		 * Called when an item is clicked.
		 * 
		 * @param item
		 *            the item that was clicked.
		 */
		public void onItemClick(MediaContainer item);

		/** Called when the currently playing link is clicked. */
		public void onNowPlayingClick();
	}

	/**
	 * Instantiates a new source menu view.
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attribute set from the XML layout
	 */
	public SourceMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	/**
	 * Instantiates a new source menu view.
	 * 
	 * @param context
	 *            the context
	 */
	public SourceMenuView(Context context) {
		super(context);

		init(context);
	}

	/**
	 * Sets the listener for the source menu.
	 * 
	 * @param listener
	 *            the listener to set.
	 */
	public void setListener(SourceMenuListener listener) {
		this.listener = listener;
	}

	/**
	 * Common initializer for constructors.
	 * 
	 * @param context
	 *            the activity context to use.
	 */
	private void init(Context context) {
		// In the layout editor nothing is inflated and every field stays null, so the other
		// methods must not run there.
		if (!isInEditMode()) {

			this.context = context;
			// All view changes are posted through this main-looper handler, so they run on the UI
			// thread whichever thread calls in, including loader callbacks.
			handler = new Handler(Looper.getMainLooper());

			inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// With attachToRoot set, the layout's children become children of this view, so the
			// inner flipper and menu items are found with findViewById below.
			inflater.inflate(R.layout.source_menu_layout, this, true);

			// init the view flipper
			flipper = (ViewFlipper) findViewById(R.id.flipper);

			// init the favorites menu item
			favorites = findViewById(R.id.favorites);
			// init the bookmarks menu item
			bookmarks = findViewById(R.id.bookmarks);
			// init the history menu item
			history = findViewById(R.id.history);
			// init the now playing indicator
			nowPlaying = findViewById(R.id.now_playing);
			// init the premium items section
			premiumItems = findViewById(R.id.premium_items);

			// set the on-click listener for the now playing indicator
			nowPlaying.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					notifyNowPlayingClick();
				}
			});

			// set the on-click listener for the favorites menu item
			favorites.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// see if we are connected

					if (ConnectionContext.getCurrentServer() != null) {

						// With no current server the click is dropped and the listener is not
						// notified; the bookmarks and history items behave the same way.
						notifyItemClick(ConnectionContext.getCurrentServer()
								.getGlobalFavoritesContainer());
					}
				}
			});

			// set the on-click listener for the bookmarks menu item
			bookmarks.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// see if we are connected

					if (ConnectionContext.getCurrentServer() != null) {

						notifyItemClick(ConnectionContext.getCurrentServer()
								.getGlobalBookmarksContainer());
					}
				}
			});

			// set the on-click listener for the history menu item
			history.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// see if we are connected

					if (ConnectionContext.getCurrentServer() != null) {

						notifyItemClick(ConnectionContext.getCurrentServer()
								.getGlobalHistoryContainer());
					}
				}
			});

		} // !isInEditMode()
	}

	/**
	 * Refresh the playlists section of the menu.
	 */
	public void refreshPlaylists() {

		// Posted runnables run in order on the main thread, so the loading child is shown before
		// the rebuild starts.
		toggleLoadingView(true);

		// refresh the playlists from the server
		if (ConnectionContext.getCurrentServer() != null)
			ConnectionContext.getCurrentServer().getPlaylistsContainer()
					.clearChildren();
		bindInternal();
	}

	/**
	 * Refresh the entire menu.
	 */
	public void refreshAll() {

		toggleLoadingView(true);
		if (ConnectionContext.getCurrentServer() != null) {

			if (ConnectionContext.getCurrentServer().getPlaylistsContainer() != null)
				ConnectionContext.getCurrentServer().getPlaylistsContainer()
						.clearChildren();
			if (ConnectionContext.getCurrentServer().getRootContainer() != null)
				ConnectionContext.getCurrentServer().getRootContainer()
						.clearChildren();
		}
		bindInternal();
	}

	/**
	 * Bind the UI widgets to an item source. Shows the loading view while the
	 * sources and playlists are loaded from the server.
	 */
	public void bind() {

		toggleLoadingView(true);
		bindInternal();
	}

	/**
	 * Kicks off the event to do the actual work of binding.
	 */
	private void bindInternal() {

		// Premium visibility is decided on each bind because the current server can change between
		// binds; with no server the section is hidden.
		handler.post(new Runnable() {
			@Override
			public void run() {

				// check for the free version
				if (ConnectionContext.getCurrentServer() == null)
					premiumItems.setVisibility(View.GONE);
				else
					premiumItems
							.setVisibility((ConnectionContext
									.getCurrentServer().getIsFreeVersion()) ? View.GONE
									: View.VISIBLE);
				// getSources chains into getPlaylists, which is the only path that switches the
				// flipper to the menu; any load or connection failure switches to the error child
				// instead.
				getSources();

			} // run()
		});
	}

	/**
	 * Toggle the loading view.
	 * 
	 * @param enable
	 *            set to true to bring the loading view into focus; false to
	 *            enable the menu view.
	 */
	private void toggleLoadingView(final boolean enable) {

		handler.post(new Runnable() {
			@Override
			public void run() {

				// Child indices follow the order in source_menu_layout: 0 is loading, 1 is the
				// menu and 2 (see showError) is the error state. Reordering that layout changes
				// what these show.
				flipper.setDisplayedChild(enable ? 0 : 1);
			}
		});
	}

	/**
	 * Shows the error state.
	 */
	private void showError() {

		handler.post(new Runnable() {
			@Override
			public void run() {
				flipper.setDisplayedChild(2);
			}
		});
	}

	/**
	 * Shortcut to generate a new menu separator.
	 * 
	 * @return a brand new menu seperator.
	 */
	private View newMenuSeperator() {

		// Inflated with no parent, so the separator's size and side margins are set here: full
		// width and 1 pixel high, with the margin dimension truncated to whole pixels.
		View view = inflater.inflate(R.layout.source_menu_item_seperator, null);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 1);
		lp.setMargins(
				(int) getResources().getDimension(
						R.dimen.source_menu_seperator_margin), 0,
				(int) getResources().getDimension(
						R.dimen.source_menu_seperator_margin), 0);
		view.setLayoutParams(lp);
		return view;
	}

	/**
	 * Get the sources currently found on the server.
	 */
	private void getSources() {

		// call the method to get the source (given the caller is connected to
		// the server)
		ConnectionContext.runConnected(new ConnectedRunnable() {
			@Override
			protected void runConnected(Server server) {

				// see if we have this container loaded
				if (server.getRootContainer().getIsLoaded()) {

					// immediately build the source menu
					buildSourceMenu(server.getRootContainer());
					// Sources are built before playlists; the loading view is cleared only once
					// the playlists are done.
					getPlaylists();

				} else {

					// get root container
					RemoteContainerLoader.loadNextPage(
							server.getRootContainer(),
							new ContainerLoaderListener() {

								@Override
								public void OnLoadSuccess(
										final MediaContainer container) {

									// build the source menu
									handler.post(new Runnable() {
										@Override
										public void run() {

											buildSourceMenu(container);
											getPlaylists();
										}
									});
								}

								@Override
								public void OnLoadError(String errorMessage) {

									// showError posts to the handler itself, so it can be called
									// straight from the loader callback.
									showError();
								}
							});
				}
			}

			@Override
			protected void onError(String connectionError) {

				showError();
			}
		});
	}

	/**
	 * Build the source menu.
	 * 
	 * @param topLevelContainer
	 *            the top-level sources container.
	 */
	private void buildSourceMenu(MediaContainer topLevelContainer) {

		LinearLayout sourceMenu = (LinearLayout) findViewById(R.id.source_list);
		// Cleared first so repeated binds replace the entries instead of appending to them.
		sourceMenu.removeAllViews();

		// generate the sources view
		for (int x = 0; x < topLevelContainer.getChildCount(); x++) {
			// get the source
			final MediaContainer source = (MediaContainer) topLevelContainer
					.getChildAt(x);

			// skip the container with id "50" (the global favorites
			// container); it is not added to the source menu
			if (source.getId().equals("50"))
				continue;

			SourceMenuItemView view = new SourceMenuItemView(context);

			view.setTitle(source.getTitle());
			if (source.getAlbumArtURI() != null) {
				view.setIcon(source.getAlbumArtURI());
			}

			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Posting defers the selection and the listener call until the current click
					// dispatch has finished.
					handler.post(new Runnable() {
						@Override
						public void run() {

							select(view);
							notifyItemClick(source);
						}
					});
				}
			});

			sourceMenu.addView(view);
			// Every source, including the last one, is followed by a separator.
			sourceMenu.addView(newMenuSeperator());

		} // generate sources view

	} // buildSourceMenu()

	/**
	 * Display the playlists.
	 */
	private void getPlaylists() {

		// get playlists

		ConnectionContext.runConnected(new ConnectedRunnable() {
			@Override
			protected void runConnected(final Server server) {

				// see if we have this container loaded
				if (server.getPlaylistsContainer().getIsLoaded()) {
					buildPlaylistMenu(server.getPlaylistsContainer());
					toggleLoadingView(false); // this element is the last to load

				} else {

					RemoteContainerLoader.loadNextPage(
							server.getPlaylistsContainer(),
							new ContainerLoaderListener() {

								@Override
								public void OnLoadSuccess(
										final MediaContainer container) {
									// build the playlist menu
									handler.post(new Runnable() {
										@Override
										public void run() {
											buildPlaylistMenu(container);
											// this element is the last to load
											toggleLoadingView(false);
										}
									});
								}

								@Override
								public void OnLoadError(String errorMessage) {
									showError();
								}
							});

				}
			}

			@Override
			protected void onError(String connectionError) {
				showError();
			}
		});
	}

	/**
	 * Build the playlist menu.
	 * 
	 * @param container
	 *            the playlists container to use.
	 */
	private void buildPlaylistMenu(final MediaContainer container) {

		LinearLayout playlistsMenu = (LinearLayout) findViewById(R.id.playlist_list);
		playlistsMenu.removeAllViews();

		// generate the playlists view
		int cnt = Math.min(MAX_NUM_PLAYLISTS_IN_MENU, container.getChildCount());
		// cnt caps the rows at MAX_NUM_PLAYLISTS_IN_MENU. For example, 10 children give 4 slots
		// plus a "More..." item. A non-playlist child within those slots is skipped without
		// replacement, so fewer rows can appear.
		for (int x = 0; x < cnt; x++) {

			// generate new views for the playlists menu
			SourceMenuItemView view = new SourceMenuItemView(context);

			if (!(container.getChildAt(x) instanceof PlaylistContainer)) {
				Lager.e(TAG, String.format(
						"object \"%s\" is not a playlist; skipping...",
						container.getChildAt(x).getTitle()));
				continue;
			}

			// grab the playlist at the current position
			final PlaylistContainer playlist = (PlaylistContainer) container
					.getChildAt(x);

			view.setTitle(playlist.getTitle());
			// The decorator shows the art of the source that promoted the playlist. If that source
			// is missing, this is only logged and the row is still added.
			if (playlist.getPromotedByID() != null
					&& ConnectionContext.getCurrentServer() != null) {
				SourceContainer src = ConnectionContext.getCurrentServer()
						.getSourceContainer(playlist.getPromotedByID());
				if (src == null) {
					Lager.e(TAG, String.format(
							"Could not find source %s for playlist \"%s\"",
							playlist.getPromotedByID(), playlist.getTitle()));
				} else
					view.setDecorator(src.getAlbumArtURI());
			}

			// The icon is always the fixed playlist drawable; source art appears only as a
			// decorator.
			view.setIcon(R.drawable.source_menu_playlist_icon);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							select(view);
							notifyItemClick(playlist);
						}
					});
				}
			});

			// playlists menu
			playlistsMenu.addView(view, new LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			playlistsMenu.addView(newMenuSeperator());
		}

		// add "more..." item
		if (container.getChildCount() > MAX_NUM_PLAYLISTS_IN_MENU) {
			// generate new views for the playlists menu
			SourceMenuItemView view = new SourceMenuItemView(context);

			// This row appears only when there are more children than the cap, and it is the only
			// row with no separator after it.
			view.setTitle("More...");
			view.hideIcon();
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// This click is not passed through select(), so the previously selected row
					// keeps its highlight, and the whole playlists container goes to the listener.
					notifyItemClick(container);
				}
			});

			playlistsMenu.addView(view, new LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * Sets the current item in the source menu that's selected.
	 * 
	 * @param item
	 *            the item to set as selected.
	 */
	private void select(SourceMenuItemView item) {

		// deselect current
		if (selectedItem != null)
			selectedItem.setIsSelected(false);

		// select new
		selectedItem = item;
		// At most one item is highlighted at a time; item must not be null.
		item.setIsSelected(true);
	}

	/**
	 * Notifies the click listener of a menu item click.
	 * 
	 * @param item
	 *            the item that was clicked.
	 */
	private void notifyItemClick(MediaContainer item) {
		// If no listener has been set, clicks are ignored.
		if (listener != null) {
			listener.onItemClick(item);
		}
	}

	/**
	 * Notifies the click listener of a now playing click.
	 */
	private void notifyNowPlayingClick() {
		if (listener != null) {
			listener.onNowPlayingClick();
		}
	}
}
