/*
 * Shared base for browser list adapters: it holds the media container, exposes its children as
 * list items and loads further pages on demand. browseAsync hands the container to
 * RemoteContainerLoader with this adapter as the callback. OnLoadSuccess and OnLoadError then
 * report to the listener and clear the loading flag, which allows only one page request at a time.
 */
package com.welronor.jamcast.android;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welronor.jamcast.android.meta.MediaContainer;
import com.welronor.jamcast.android.meta.MediaItem;

public abstract class BrowserListAdapterBase extends BaseAdapter implements ContainerLoaderListener
{
	private static final String		TAG		         = "BrowserListAdapterBase";
	private MediaContainer			container;
	private Activity				context;
	private NewBrowserAdapterListener listener;
	private boolean isEditMode;

	/**
	 * True from browseAsync until a load callback arrives, and any requests made in between are
	 * dropped.
	 */
	private boolean isLoading = false;
	
	public BrowserListAdapterBase(Activity context)
	{
		this.context = context;
	}
	
	protected final Activity getContext()
	{
		return this.context;
	}
	
	protected final LayoutInflater getLayoutInflater()
	{
		return this.context.getLayoutInflater();	
	}

	protected MediaContainer getContainer()
	{
		return container;
	}

	public void setContainer(MediaContainer container)
	{
		Lager.v(TAG, "setContainer");
		this.container = container;
	}
	
	public void setIsEditMode(boolean isEditMode)
	{
		this.isEditMode = isEditMode;
	}
	
	public boolean getIsEditMode()
	{
		return this.isEditMode;
	}
	
	public NewBrowserAdapterListener getListener()
	{
		return listener;
	}

	public void setListener(NewBrowserAdapterListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * A container must be set first. Calls made while a page is loading are ignored, not queued.
	 */
	public void browseAsync()
	{		
		if(isLoading)
		{
			Lager.w(TAG, "already browsing, ignoring...");
			return;
		}
		else
		{
			isLoading = true;
		}
		
		Lager.v(TAG, String.format("browseAsync for container %s", container.getTitle()));
		RemoteContainerLoader.loadNextPage(container, this);

	}

	/**
	 * A null container reads as an empty list.
	 */
	@Override
	public final int getCount()
	{
		if(container == null)
			return 0;
		else
			return (container.getChildCount());
	}

	@Override
	public final Object getItem(int position)
	{
		return container.getChildAt(position);
	}

	@Override
	public final long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Showing the last row of a partly loaded container fetches the next page. With 20
		// children, showing position 19 calls browseAsync.
		if(!container.getIsLoaded() && position >= (this.getCount() - 1))
		{
			this.browseAsync();
		}
		return convertView;
	}
	
	/**
	 * The loading flag is cleared in finally, so a listener that throws cannot block later page
	 * loads.
	 */
	public void OnLoadSuccess(MediaContainer container)
	{
		try
		{
			Lager.v(TAG, "onLoadComplete");
			if(listener != null)
				listener.onBrowseSuccess();
		}
		finally
		{
			isLoading = false;
		}
	}

	/**
	 * Handles a failed load the same way: the message goes to the listener and the flag is cleared
	 * either way.
	 */
	public void OnLoadError(String message)
	{
		try
		{
			Lager.v(TAG, "onLoadError");
			if(listener != null)
				listener.onBrowseError(message);
		}
		finally
		{
			isLoading = false;
		}
	}

	public static interface NewBrowserAdapterListener
	{
		public void onBrowseSuccess();
		public void onBrowseError(String message);
		public boolean onIsScrolling();
		public void requestShowItemContextMenu(MediaItem item, int position);
	}
}
