package com.welronor.jamcast.android.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welronor.jamcast.android.ConnectedRunnable;
import com.welronor.jamcast.android.ConnectionContext;
import com.welronor.jamcast.android.Lager;
import com.welronor.jamcast.android.R;
import com.welronor.jamcast.android.Server;
import com.welronor.jamcast.android.meta.MediaContainer;
import com.welronor.jamcast.android.meta.PlaylistContainer;

/**
 * List row for one MediaContainer. setContainer is called again on a reused row to show another
 * container.
 */
public class ContainerListItemView extends RelativeLayout {

    private static final String TAG = "ContainerListItemView";

    private RemoteImageView icon;
    private RemoteImageView iconDecorator;
    private View albumArt;
    private TextView title;
    private View quickAction;
    private MediaContainer container;
    private ContainerListItemViewListener listener;

    public ContainerListItemView(Context context) {
        super(context);
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.container_list_item, this, true);

        // this is where the container artwork (if any) goes:
        icon = (RemoteImageView) findViewById(R.id.icon);

        // decorator artwork, used for promoted playlists:
        iconDecorator = (RemoteImageView)findViewById(R.id.icon_decorator);

        // shown once the container has artwork:
        albumArt = findViewById(R.id.album_art);

        title = (TextView) findViewById(R.id.list_item_label);
        quickAction = findViewById(R.id.btn_container_context_menu);
        quickAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // container is whatever the last setContainer gave, or null before the first call.
                if (listener != null) {
                    listener.onShowContextMenu(container);
                }
            }
        });
    }

    public void setListener(ContainerListItemViewListener listener) {
        this.listener = listener;
    }

    /**
     * A promoted playlist gets a generic icon plus a decorator taken from the artwork of its
     * promoting container, which is looked up through the server. Other containers show artwork
     * only when they have an album art URI.
     */
    public void setContainer(MediaContainer container, boolean isScrolling) {
        this.container = container;

        this.title.setText(container.getTitle());
        // A reused row first drops the artwork and decorator it showed for its last container.
        albumArt.setVisibility(View.GONE);
        iconDecorator.setVisibility(View.GONE);

        if (container instanceof PlaylistContainer && ((PlaylistContainer) container).getPromotedByID() != null) {
            albumArt.setVisibility(View.VISIBLE);
            this.icon.setImageResource(R.drawable.playlist_container_icon);

            ConnectionContext.runConnected(new ConnectedRunnable() {

                @Override
                protected void runConnected(Server server) {
                    ContainerListItemView.this.setDecorator(server.getSourceContainer(((PlaylistContainer)container).getPromotedByID()).getAlbumArtURI(), isScrolling);
                }

                @Override
                protected void onError(String err) {
                    Lager.w(TAG, err);
                }
            });

        }
        else if (container.getAlbumArtURI() != null) {
            setAlbumArt(container.getAlbumArtURI(), isScrolling);
        }
    }

    private void setDecorator(String url, boolean isScrolling) {
        iconDecorator.setVisibility(View.VISIBLE);

        boolean load = iconDecorator.prepare(url);

        // While scrolling, the image is reset and every queued image request is cancelled. A later
        // call with isScrolling false loads it.
        if (isScrolling) {
            iconDecorator.reset();
            RemoteImageView.cancelAll();
        }
        else {
            if (load) {
                iconDecorator.load(null);
            }
        }
    }

    private void setAlbumArt(String url, boolean isScrolling) {
        albumArt.setVisibility(View.VISIBLE);
        boolean load = icon.prepare(url);
        if (isScrolling) {
            // while scrolling, reset the image to free up some memory
            // and cancel queued requests
            icon.reset();
            RemoteImageView.cancelAll();
        }
        else {
            if (load) {
                icon.load(null);
            }
        }
    }

    public interface ContainerListItemViewListener {
        void onShowContextMenu(MediaContainer container);
    }
}
