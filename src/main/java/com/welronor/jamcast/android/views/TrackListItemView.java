package com.welronor.jamcast.android.views;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welronor.jamcast.android.ConnectionContext;
import com.welronor.jamcast.android.Lager;
import com.welronor.jamcast.android.R;
import com.welronor.jamcast.android.Server;
import com.welronor.jamcast.android.meta.MediaTrack;

/**
 * Track list item within the track list.
 */
public class TrackListItemView extends RelativeLayout {

	/** The log tag. */
	private static final String TAG = "TrackListItemView";

	/**
	 * Receives the quick action menu request for the track bound to a row.
	 */
	public interface TrackListItemViewListener {

		/**
		 * Called when the quick action menu for this track is requested.
		 * 
		 * @param track
		 *            the track whose menu is requested.
		 */
		public void onShowContextMenu(MediaTrack track);
	}

	/** The activity context. */
	private Context context;

	/** The album art URL. */
	private String albumArtUrl;

	/** The album art image view. */
	private RemoteImageView albumArt;

	/** The song title text view. */
	private TextView txtTitle;

	/** The song artist text view. */
	private TextView txtArtist;

	/** The song album text view. */
	private TextView txtAlbum;

	/** The track list context menu toggle button. */
	private View contextMenu;

	/** The drag handle image. */
	private ImageView dragHandleImage;

	/**
	 * Instantiates a new track list item view.
	 * 
	 * @param context
	 *            the activity context to use.
	 */
	public TrackListItemView(Context context) {
		super(context);

		this.context = context;

		// expand the layout
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.track_list_item, this, true);

		// get a reference to the album art image, and the three list TextView's
		albumArt = (RemoteImageView) findViewById(R.id.album_art);
		txtTitle = (TextView) findViewById(R.id.txt_title);
		txtArtist = (TextView) findViewById(R.id.txt_artist);
		txtAlbum = (TextView) findViewById(R.id.txt_album);

		contextMenu = findViewById(R.id.btn_track_context_menu);

		dragHandleImage = (ImageView) findViewById(R.id.img_drag_handle);
	}

	/**
	 * Set the media track to use within the list item.
	 * 
	 * @param track
	 *            the media track for this list item.
	 * @param isCurrentTrack
	 *            true if this is the currently playing track.
	 * @param isScrolling
	 *            true if the list is scrolling; album art is not loaded then.
	 * @param listener
	 *            the listener to notify on context menu events.
	 */
	public void setTrack(final MediaTrack track, boolean isCurrentTrack,
			boolean isScrolling, final TrackListItemViewListener listener) {

		// Every call resets the texts, the menu listener and the album art, so a reused row keeps
		// nothing from its previous track.
		txtAlbum.setText(track.getAlbum());
		txtArtist.setText(track.getArtist());

		// update the title to be BOLD if this is the current track
		TypedValue value = new TypedValue();
		int colorAttribute;
		// The title color comes from a theme attribute, and getContext() is cast to Activity to
		// read the theme. Any other context type throws.
		if (isCurrentTrack) {
			colorAttribute = R.attr.currentTrackTextColor;
			
			// set the text to bold			
			txtTitle.setText(Html.fromHtml(String.format("<b>%s</b>", track.getTitle())), TextView.BufferType.SPANNABLE);
		} else {
			colorAttribute = R.attr.primaryTextColor;
			txtTitle.setText(track.getTitle(), TextView.BufferType.SPANNABLE);
		}
		
		((Activity) getContext()).getTheme().resolveAttribute(colorAttribute, value, true);
		txtTitle.setTextColor(value.data);

		// The listener is replaced on every call so that it captures the track bound now.
		contextMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onShowContextMenu(track);
			}
		});

		// check to see if we have album art
		// -- try to create a new remote image view

		if (null != track.getAlbumArtURI()
				&& !track.getAlbumArtURI().trim().equals("")) {
			try {
				Uri albumArtUri = Uri.parse(track.getAlbumArtURI());

				// check the uri to see if we are on the server that's also
				// serving album art
				albumArtUrl = track.getAlbumArtURI();
				Server server = ConnectionContext.getCurrentServer();
				// When the art is served by the connected server (same host and port), "/128" is
				// appended to the URL. A URI with no host makes getHost() return null; the
				// exception from that lands in the catch below and the row shows no art.
				if (null != server
						&& albumArtUri.getHost().equalsIgnoreCase(
								server.getAddress())
						&& albumArtUri.getPort() == server.getPort()) {
					// this is an exact match on the server, so we want to
					// re-scale the size of the picture we use
					albumArtUrl += String.format("/%s", 128);
				}

				// load the new album art url
				boolean doLoad = albumArt.prepare(albumArtUrl);

				// While the list scrolls nothing is loaded. cancelAll() is static, so each row
				// bound during a scroll cancels pending loads for every RemoteImageView.
				if (isScrolling) {
					albumArt.reset();
					RemoteImageView.cancelAll();
				} else if (doLoad) {
					// The image is fetched only when prepare() reports that a load is needed.
					albumArt.load(null);
				}
			} catch (Exception ex) {
				// couldn't set the track, so load without album art
				Lager.w(TAG,
						String.format("Album art load failed: %s",
								ex.toString()));
				// Any failure while parsing or loading falls back to the no-art icon instead of
				// failing the bind.
				albumArt.setNoAlbumArt();
			}
		} else {
			// set the no album art icon
			albumArt.setNoAlbumArt();
		}
	}

	/**
	 * Sets the visibility of the drag handler on the track list item.
	 * 
	 * @param visible
	 *            set to true to display the drag handle; false to hide it.
	 */
	public void setDragHandleIsVisible(boolean visible) {
		// INVISIBLE keeps the handle's space in the layout, so the row's content does not shift
		// when it is toggled.
		dragHandleImage.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Sets whether or not the quick action menu for this track should be
	 * visible.
	 * 
	 * @param visiable
	 *            set to true to show the menu toggle button; false to hide it.
	 */
	public void setQuickActionIsVisiable(boolean visiable) {
		contextMenu.setVisibility(visiable ? View.VISIBLE : View.INVISIBLE);
	}
}
