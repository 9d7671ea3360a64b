/*
 * Binds the children of the current media container to list rows of four kinds: track rows,
 * container rows, track rows in album layout and cover grid cells. getItemViewType picks the kind,
 * and getView creates or reuses the row and fills it. The base class's getView asks for the next
 * page when the last row is shown. Rows check the active transport to highlight the playing track,
 * and they ask the listener whether the list is scrolling so that image loads can be put off.
 */
package com.welronor.jamcast.android;

import android.app.Activity;
import android.net.Uri;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welronor.jamcast.android.meta.AlbumContainer;
import com.welronor.jamcast.android.meta.MediaContainer;
import com.welronor.jamcast.android.meta.MediaItem;
import com.welronor.jamcast.android.meta.MediaTrack;
import com.welronor.jamcast.android.transport.TransportBase;
import com.welronor.jamcast.android.transport.TransportManager;
import com.welronor.jamcast.android.views.ContainerListItemView;
import com.welronor.jamcast.android.views.RemoteImageView;
import com.welronor.jamcast.android.views.TrackListItemView;

public class BrowserListAdapter extends BrowserListAdapterBase
{
	private static final String	TAG	           = "NewBrowserListAdapter";

	/**
	 * View type ids must run from 0 to VIEW_TYPE_COUNT - 1, because the list recycles rows by type
	 * id. Adding a type means raising the count as well.
	 */
	private static final int	VIEW_TYPE_TRACK	= 0;
	private static final int	VIEW_TYPE_CONTAINER	= 1;
	private static final int	VIEW_TYPE_TRACK_ALBUM	= 2;
	private static final int	VIEW_TYPE_COVER_GRID	= 3;
	private static final int	VIEW_TYPE_COUNT	       = 4;
	
	/**
	 * This is reassigned each time an album row is bound, so it only refers to the title view
	 * bound most recently.
	 */
	private TextView titleView;
	
	public BrowserListAdapter(Activity context)
	{
		super(context);

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		// Lets the base class start loading the next page when this is the last position and the
		// container is not fully loaded.
		super.getView(position, convertView, parent);
		
		final int viewType = this.getItemViewType(position);

		// The list only hands back a recycled view of the same view type, so a new view is built
		// only when none is supplied.
		if(convertView == null)
		{
			switch(viewType)
			{
				case VIEW_TYPE_TRACK:
					convertView = new TrackListItemView(this.getContext());
					break;
				case VIEW_TYPE_CONTAINER:
					convertView = new ContainerListItemView(this.getContext());
					break;
				case VIEW_TYPE_TRACK_ALBUM:
					convertView = this.getLayoutInflater().inflate(R.layout.album_view_list_item, null);
					break;
				case VIEW_TYPE_COVER_GRID:
					convertView = this.getLayoutInflater().inflate(R.layout.album_grid_list_item, null);
					break;
			}
		}

		final MediaItem item = this.getContainer().getChildAt(position);
		
		if(viewType == VIEW_TYPE_CONTAINER)
		{
			// A missing listener counts as not scrolling.
			boolean scrolling = ((this.getListener() != null && this.getListener().onIsScrolling()));
			((ContainerListItemView) convertView).setContainer((MediaContainer) item, scrolling);
			((ContainerListItemView) convertView).setListener(new ContainerListItemView.ContainerListItemViewListener()
			{
				public void onShowContextMenu(MediaContainer container)
				{
					if(BrowserListAdapter.this.getListener() != null)
					{
						BrowserListAdapter.this.getListener().requestShowItemContextMenu(container, position);
					}
				}
			});
		}
		else if(viewType == VIEW_TYPE_TRACK_ALBUM)
		{
			titleView = ((TextView) convertView.findViewById(R.id.track_list_item_title));
			titleView.setText(item.getTitle());
			
			// The text colour is a theme attribute resolved at bind time, so it follows the light
			// or dark theme. The playing track gets the current-track colour and a bold title.
			int color = R.attr.primaryTextColor;
			TypedValue colorVal = new TypedValue();
			if(isPlaying(item))
			{
				color = R.attr.currentTrackTextColor;
				titleView.setText(Html.fromHtml(String.format("<b>%s</b>", item.getTitle())), TextView.BufferType.SPANNABLE);
			}
			else
			{
				titleView.setText(item.getTitle(), TextView.BufferType.SPANNABLE);
			}
            this.getContext().getTheme().resolveAttribute(color, colorVal, true);
            titleView.setTextColor(colorVal.data);
            
            
            convertView.findViewById(R.id.btn_track_context_menu).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					BrowserListAdapter.this.getListener().requestShowItemContextMenu(item, position);
				}
			});
		}
		else if(viewType == VIEW_TYPE_COVER_GRID)
		{
			// Album cells show the artist on its own line and keep the title to one line. Other
			// containers hide the artist line and allow the title two lines. Both branches set
			// each of these properties, so a recycled cell never keeps the other layout.
			if(item instanceof AlbumContainer)
			{
				((TextView) convertView.findViewById(R.id.track_list_item_artist)).setText(((AlbumContainer)item).getArtist(), TextView.BufferType.SPANNABLE);
				convertView.findViewById(R.id.track_list_item_artist).setVisibility(View.VISIBLE);
				((TextView) convertView.findViewById(R.id.track_list_item_album)).setMaxLines(1);
				((TextView) convertView.findViewById(R.id.track_list_item_album)).setSingleLine(true);
			}
			else
			{
				convertView.findViewById(R.id.track_list_item_artist).setVisibility(View.GONE);
				((TextView) convertView.findViewById(R.id.track_list_item_album)).setSingleLine(false);
				((TextView) convertView.findViewById(R.id.track_list_item_album)).setMaxLines(2);
			}
			((TextView) convertView.findViewById(R.id.track_list_item_album)).setText(item.getTitle(), TextView.BufferType.SPANNABLE);
			
			convertView.findViewById(R.id.btn_container_context_menu).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					BrowserListAdapter.this.getListener().requestShowItemContextMenu(item, position);
				}
			});
			// Cover art is drawn 360 pixels square and, when it comes from the current server,
			// requested at that size.
			setAlbumArt(item, (RemoteImageView) convertView.findViewById(R.id.album_art), 360);
		}
		else if(viewType == VIEW_TYPE_TRACK)
		{
			boolean scrolling = ((this.getListener() != null && this.getListener().onIsScrolling()));
			
			TrackListItemView tlview = (TrackListItemView) convertView;
			tlview.setTrack((MediaTrack)item, isPlaying(item), scrolling, new TrackListItemView.TrackListItemViewListener()
			{
				public void onShowContextMenu(MediaTrack track)
				{
					if(BrowserListAdapter.this.getListener() != null)
					{
						BrowserListAdapter.this.getListener().requestShowItemContextMenu(track, position);
					}		
				}
			});
			// In edit mode the drag handle takes the place of the quick action button.
			tlview.setDragHandleIsVisible(BrowserListAdapter.this.getIsEditMode());
			tlview.setQuickActionIsVisiable(!BrowserListAdapter.this.getIsEditMode());
		}

		return convertView;
	}
	
	/**
	 * The item is cast to MediaTrack, so this is only called for track rows.
	 */
	private boolean isPlaying(MediaItem item)
	{
		// True only when a transport is active, its state is not stopped, and its playback id matches
		// the item's id, ignoring case.
		return (TransportManager.getActiveTransport() != null &&
	            TransportManager.getActiveTransport().getTransportState() != TransportBase.TRANSPORT_STATE_STOPPED &&
	            TransportManager.getActiveTransport().getCurrentPlaybackInfo() != null && 
	            TransportManager.getActiveTransport().getCurrentPlaybackInfo().getId() != null &&
	            TransportManager.getActiveTransport().getCurrentPlaybackInfo().getId().equalsIgnoreCase(((MediaTrack)item).getId()));
	}
	
	/**
	 * Makes the image view a square of size by size, then loads the album art unless the list is
	 * scrolling.
	 */
	private void setAlbumArt(MediaItem item, final RemoteImageView img, int size)
	{
		if(img != null)
		{
			img.getImageView().getLayoutParams().height = size;
			img.getImageView().getLayoutParams().width = size;
			
			if(item.getAlbumArtURI() != null && !item.getAlbumArtURI().trim().equals(""))
			{
				try
				{
					Uri aaparsed = Uri.parse(item.getAlbumArtURI());
					String aaURI = item.getAlbumArtURI();
					Server currentServer = ConnectionContext.getCurrentServer();
					if(currentServer == null)
						Lager.w(TAG, "album art load failed, server not available");
					
					// Only art served by the current server gets the size suffix, which needs the
					// host to match the server address and the port to match its port. For size
					// 360, a URI ending in /art/7 becomes /art/7/360.
					if(currentServer != null && currentServer.getAddress().equalsIgnoreCase(aaparsed.getHost()) && aaparsed.getPort() == currentServer.getPort())
					{
						aaURI += String.format("/%s", size);
					}
					
					// prepare reports whether this URI still has to be loaded, and the load below
					// depends on that result.
					final boolean needsload = img.prepare(aaURI);
					
					// During a scroll no image is fetched, so fast flings do not queue requests
					// for rows that have already scrolled away.
					if(getListener() != null && getListener().onIsScrolling())
					{
						img.reset();//but do reset to show default
						RemoteImageView.cancelAll();//and cancel all loads in progress
					}
					else
					{
						if(needsload)
							img.load(null);
					}
					
				}
				catch(Exception ex)
				{
					// A bad URI or a failed load only logs a warning and does not stop the row
					// from being bound.
					Lager.w(TAG, String.format("Album art load failed: %s", ex.toString()));
				}
			}
			else
			{
				// A null or blank art URI puts the view into its no-album-art state.
				img.setNoAlbumArt();
			}
		}
	}

	/**
	 * Must match the number of view type ids that getItemViewType returns.
	 */
	@Override
	public int getViewTypeCount()
	{
		return VIEW_TYPE_COUNT;
	}

	/**
	 * A container of the cover grid view type shows every child as a cover grid cell. Otherwise
	 * children of the track type are tracks, using the album layout inside a musicAlbum container,
	 * and every other type is a container row.
	 */
	@Override
	public int getItemViewType(int position)
	{
		//cover grid
		if(this.getContainer().getViewType() == MediaContainer.VIEW_TYPE_COVER_GRID)
			return VIEW_TYPE_COVER_GRID;
		
		// Any child that is not a track falls back to a container row, including types the switch
		// does not list. For example, a track inside an object.container.album.musicAlbum
		// container gives VIEW_TYPE_TRACK_ALBUM (2), and the same track anywhere else gives
		// VIEW_TYPE_TRACK (0).
		int retval = VIEW_TYPE_CONTAINER;
		switch(this.getContainer().getChildAt(position).getType())
		{
			case MediaItem.MEDIATYPE_TRACK:
				//track view
				retval = VIEW_TYPE_TRACK;
				//move to album style view if this is an album
				if(this.getContainer().getClassName().equals("object.container.album.musicAlbum"))
					retval = VIEW_TYPE_TRACK_ALBUM;
				break;
		}
		return retval;
	}
}
