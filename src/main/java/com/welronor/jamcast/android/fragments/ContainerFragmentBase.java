/*
 * Base for fragments that show one media container. It loads the container's metadata and pages
 * from the server through RemoteContainerLoader, then hands the result to the subclass on the UI
 * thread. A subclass receives onLoadPrepare before loading, then onLoadSuccess or onLoadError, and
 * is asked to redraw when refresh clears the children. The host activity must implement
 * ContainerFragmentListener; the notify helpers forward requests to it and do nothing until
 * onActivityCreated has set it. Only the container's ID is saved for a restore, and the container
 * is reloaded from that ID.
 */
package com.welronor.jamcast.android.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.EditText;

import com.welronor.jamcast.android.ConnectedRunnable;
import com.welronor.jamcast.android.ConnectionContext;
import com.welronor.jamcast.android.ContainerLoaderListener;
import com.welronor.jamcast.android.CustomAlertDialog;
import com.welronor.jamcast.android.Lager;
import com.welronor.jamcast.android.PlaylistManagerClient;
import com.welronor.jamcast.android.R;
import com.welronor.jamcast.android.RemoteContainerLoader;
import com.welronor.jamcast.android.Server;
import com.welronor.jamcast.android.meta.MediaContainer;

public abstract class ContainerFragmentBase extends BrowserFragmentBase {

	
	private static final String TAG = "ContainerFragmentBase";
	
	private MediaContainer container;
	private ContainerFragmentListener listener;
	/**
	 * Shared by all instances and decoded once, on the first onCreate, for subclasses to use as
	 * the default album art.
	 */
	protected static Bitmap noAlbumArt = null;
	
	public interface ContainerFragmentListener {
		public void onContainerClick(MediaContainer container);
		public void onRequestToggleMiniPlayer(boolean isVisible, boolean animate);
		public void onRequestSearch();
		public void onRequestSetMiniPlayerLock(boolean isLocked);
        public void onRequestRefreshActionBarMenu();
        public void onRequestRefreshPlaylistMenu();
	}
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		if (noAlbumArt == null) {
			noAlbumArt = BitmapFactory.decodeResource(getResources(), R.drawable.album_art_default_large);
		}
		
		// A container set before the restore is kept; otherwise a bare container is rebuilt from
		// its saved ID, and onActivityCreated then decides from it whether to load.
		if (savedInstanceState != null && container == null) {
			
			// if the app crashed or OS destroyed us, try to restore our state.
			container = new MediaContainer(savedInstanceState.getString("ContainerID"));
			Lager.d(TAG, String.format("restoring fragment for container %s", container.getId()));
		}
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public final void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Throws ClassCastException if the host activity does not implement
		// ContainerFragmentListener. The container must already be non-null here, from
		// setContainer or from the restore in onCreate, because it is used without a check.
		listener = (ContainerFragmentListener)getActivity();
		Lager.v(TAG, String.format("onActivityCreated"));
		
		// An empty container that has not been loaded yet is fetched; one that already has
		// children, or was loaded even if empty, is bound straight away.
		if (container.getChildCount() == 0 && !container.getIsLoaded()) {
			load();
		}
		else { 
			bindInternal();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);
		
		if (container != null) {
			outstate.putString("ContainerID", container.getId());
		}
		
	}
	
	/**
	 * Clears the children and notifies the adapter before reloading, so the list drops old rows
	 * while the new load runs. This runs on the UI thread because the adapter is touched.
	 */
	protected final void refresh() {
		
		if (container == null) {
			Lager.w(TAG, "avoiding null container reference (unexpected)");
		}
		else {
		
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					container.clearChildren();
					notifyAdapterContainerChanged();
					
					load();
				}
			});
		}
	}
	
	public abstract void notifyAdapterContainerChanged();
	
	/**
	 * A null argument is logged and ignored, which leaves the previous container in place.
	 */
	public void setContainer(MediaContainer container) {
		
		if (container == null) {
			Lager.w(TAG, "null container!");
		}
		else {
			this.container = container;
			Lager.v(TAG, String.format("set container %s", container.getTitle()));
		}
	
	}
	
	public MediaContainer getContainer() {
		return container;
	}
	
	/**
	 * itemList is passed to the server unchanged. The name is read when Save is pressed, and an
	 * empty name is sent as is.
	 */
	protected void promptAndCreatePlaylist(final String itemList)
	{
		

		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				
		alert.setTitle("New Playlist");

		// Set an EditText view to get user input 
		final EditText input = new EditText(getActivity());
		input.setHint("Playlist name");
		alert.setView(input);
		alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
	
			@Override
			public void onClick(DialogInterface dialog,int whichButton) {
				
				final String name = input.getText().toString();
				ConnectionContext.runConnected(new ConnectedRunnable() {
					
					@Override
					protected void runConnected(Server server) {
						server.getPlaylistManager().createPlaylist(name, itemList, new PlaylistManagerClient.SimpleListener() {
								
							@Override
							public void onSuccess() {
								// On success the only action is the playlist menu refresh request,
								// and it is not posted to the UI thread here.
								notifyRequestRefreshPlaylistMenu();
							}
		
							@Override
							public void onFailure(final String reason) {
								// The failure toast appears only while the fragment is still
								// attached; otherwise the failure is dropped without a log.
								if (getActivity() != null) {
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Lager.w(TAG, String.format("Failed to create playlist: %s", reason));
											toastShort("Failed to create playlist");
										}
									});
								}
							}						
						});
					}
		
						
					@Override
					protected void onError(final String message) {
						if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Lager.w(TAG, String.format("Failed to create playlist: %s", message));
									toastShort("Failed to create playlist");
								}
							});
						}
					}
				});
				 
			}
		});
	
		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});
		

		AlertDialog dialog = alert.create();
		// Opens the keyboard together with the dialog so the name can be typed at once.
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
		dialog.show();
		CustomAlertDialog.zap(getActivity(), dialog);
	}
	
	/**
	 * onLoadPrepare always runs first, so the subclass can show a loading state before either
	 * outcome arrives. A container that needs metadata is fetched in two steps, metadata and then
	 * the first page; otherwise only the next page is loaded.
	 */
	private void load() {
		
		onLoadPrepare();
		
		if (container == null) {
			notifyLoadError("No container!");
		}
		else if (container.getNeedsMetadata()) {
			
			Lager.d(TAG, String.format("meta load needed for container %s...", container.getId()));
			
			RemoteContainerLoader.loadMetadata(container, new ContainerLoaderListener() {
	
				@Override
				public void OnLoadSuccess(MediaContainer container) {
	
					Lager.d(TAG, String.format("meta load success for container %s \"%s\", loading page...", container.getId(), container.getTitle()));
					
					loadNextPage();
				}
	
				@Override
				public void OnLoadError(String message) {
					notifyLoadError(message);
					
				}});
		}
		else {
			loadNextPage();
		}
	}
	
	private void loadNextPage() {

		RemoteContainerLoader.loadNextPage(container, new ContainerLoaderListener() {

			@Override
			public void OnLoadSuccess(MediaContainer container) 
			{
				// If there is a race, and we got MORE than what we requested, bind with the bigger one....
				
				if (container.getChildCount() > ContainerFragmentBase.this.container.getChildCount())
					ContainerFragmentBase.this.container = container;
				
				// The current container is bound in either case. For example, if the kept
				// container has 50 children and the callback's has 100, the callback's container
				// replaced it just above; with equal counts the current one stays.
				bindInternal();
			}

			@Override
			public void OnLoadError(String message) {
				notifyLoadError(message);
				
			}});
	}
	
	protected abstract void onLoadPrepare();
	protected abstract void onLoadSuccess(MediaContainer container);
	protected abstract void onLoadError(String message);
	
	private void bindInternal() {
		
		// if we can quickly disconnect and reconnect, then there is a race
		// such that we could both finish loading the activity's layout and get meta data.
		// check to make sure we're still attached before messing with the ui.
		
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// The subclass receives the container first, and then the host is asked to
					// rebuild its action bar menu for the loaded content.
					onLoadSuccess(container);
					notifyRequestRefreshActionbarMenu();
				}
			});
		}
	}
	
	/**
	 * Errors are delivered on the UI thread and are dropped if the fragment is detached.
	 */
	private void notifyLoadError(final String message) {
		
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onLoadError(message);
				}
			});
		}
		
	}
	
	/**
	 * Each notify helper does nothing while listener is null, that is, before onActivityCreated
	 * has set it.
	 */
	private void notifyRequestRefreshActionbarMenu() {
		if (listener != null) {
			listener.onRequestRefreshActionBarMenu();
		}
	}
	
    protected final void notifyRequestToggleMiniPlayer(boolean isVisible, boolean animate) {
    	if (listener != null) {
    		listener.onRequestToggleMiniPlayer(isVisible, animate);
    	}
    }
    
    protected final void notifyContainerClick(MediaContainer container) {
    	if (listener != null) {
    		listener.onContainerClick(container);
    	}
    }
    
    protected final void notifySearchRequested() {
    	if (listener != null) {
    		listener.onRequestSearch();
    	}
    }
    
    protected final void notifyRequestRefreshPlaylistMenu() {
    	if (listener != null) {
    		listener.onRequestRefreshPlaylistMenu();
    	}
    }
    
    protected final void notifyRequestSetMiniPlayerLock(boolean isLocked) {
    	if (listener != null) {
    		listener.onRequestSetMiniPlayerLock(isLocked);
    	}
    	
    }
	
	
}
