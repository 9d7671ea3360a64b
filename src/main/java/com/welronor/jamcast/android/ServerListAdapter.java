/*
 * Shows the preferred server connections from ServerManager in a list, one ServerListItemView per
 * row. It tells a listener when the user taps a row that is not already checked. The list is read
 * at construction and re-read on each notifyDataSetChanged.
 */
package com.welronor.jamcast.android;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welronor.jamcast.android.views.ServerListItemView;

import java.util.List;

public class ServerListAdapter extends BaseAdapter {
	
	public interface ServerListAdapterListener {
		void onConnectionChange(ServerManager.PreferredConnection connection);
	}

	private Activity context;
	private ServerListAdapterListener listener;
	/**
	 * Snapshot taken at construction; changes in ServerManager show only after
	 * notifyDataSetChanged.
	 */
	private List<ServerManager.PreferredConnection> connections = ServerManager.getPreferredConnections();
	
	public ServerListAdapter(Activity context) {
		this.context = context;
	}
	
	public void setListener(ServerListAdapterListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void notifyDataSetChanged() {
		connections = ServerManager.getPreferredConnections();
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return connections.size();
	}

	@Override
	public Object getItem(final int position) {
		return connections.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they are not stable across refreshes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// Recycled views are reused and rebound to the row at this position.
		if (convertView == null)
			convertView = new ServerListItemView(context);
		
		((ServerListItemView)convertView).setServer(connections.get(position));
		// A fresh listener is set on every bind, so a recycled view reports its latest position.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Taps on the checked row, or with no listener set, are ignored; the connection is
				// read from the list current at tap time.
				if (!((ServerListItemView)view).isChecked() && listener != null) {
					listener.onConnectionChange(connections.get(position));
				}
			}
		});
		return convertView;
	}

}
