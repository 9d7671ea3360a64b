/*
 * Shows a dialog that lists the transports from TransportManager, marks the active one, and makes
 * a tapped row the active transport. The adapter and the refresh and click listeners all share one
 * transports list and the dialog, created once in onCreateDialog. Pressing refresh shows flipper
 * child 1 while TransportManager reloads. It then shows child 0 with the refilled list, or child 2
 * if the refresh fails. Picking a different remote while another remote is playing also shows a
 * dismissible nag after the dialog closes.
 */
package com.welronor.jamcast.android.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.welronor.jamcast.android.CustomAlertDialog;
import com.welronor.jamcast.android.R;
import com.welronor.jamcast.android.transport.ITransportControl;
import com.welronor.jamcast.android.transport.LocalTransport;
import com.welronor.jamcast.android.transport.RemoteTransport;
import com.welronor.jamcast.android.transport.TransportManager;

import java.util.ArrayList;

/**
 * This dialog lists all available transports. It also allows the
 * end-user to refresh the list of transports.
 * 
 */
public class TransportDialogFragment extends DialogFragment {
	private ViewFlipper flipper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	        
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {	  
		// Keeps this fragment instance, and so the flipper field, across configuration changes
		// instead of rebuilding it.
		setRetainInstance(true);
		
		final ArrayList<ITransportControl> transports = TransportManager.getTransports();
		// ArrayAdapter keeps the passed list as its backing store, so the clear and addAll in the
		// refresh callback refill transports itself, which getView and the click handler both
		// index by position.
		final ArrayAdapter<ITransportControl> adapter = new ArrayAdapter<ITransportControl>(getActivity(), android.R.layout.simple_spinner_item, transports) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null)
				{
					LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.transport_dropdown_list_item, parent, false);
				}

				TextView name = (TextView)convertView.findViewById(R.id.friendly_name);
				ImageView image = (ImageView)convertView.findViewById(R.id.image);

				// The local transport always shows the fixed label "Local"; remote ones show their
				// friendly name.
				name.setText(transports.get(position) instanceof LocalTransport ? "Local" : transports.get(position).getTransportInfo().getFriendlyName());
				
				if (transports.get(position).getTransportInfo().getIconDrawable() != null)
				{
					image.setImageDrawable(transports.get(position).getTransportInfo().getIconDrawable());
				}
				else
				{
					// A recycled row drops the icon of the transport it showed before.
					image.setImageDrawable(null);
				}
				
				int color;
				// Both branches set the typeface and color, because a recycled row may still carry
				// the bold style of the previously active transport.
				boolean isSelected = transports.get(position).getTransportInfo().getId() == TransportManager.getActiveTransport().getTransportInfo().getId();
				TypedValue typedValue = new TypedValue();
				if (isSelected)
				{
					color = R.attr.altTextColor;
					name.setTypeface(null, Typeface.BOLD);
				}
				else
				{
					color = R.attr.primaryTextColor;
					name.setTypeface(null, Typeface.NORMAL);
				}
				
				// With resolveRefs true, the theme attribute resolves to a concrete color value in
				// typedValue.data.
				getActivity().getTheme().resolveAttribute(color, typedValue, true);
				name.setTextColor(typedValue.data);
				return convertView;
			};
		};
		
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.transport_dialog_fragment_layout, null, false);
		// Flipper children as used here: 0 shows the list, 1 is shown while refreshing, 2 is shown
		// after a failed refresh.
		flipper = (ViewFlipper) view.findViewById(R.id.flipper);
		final ListView list = (ListView)view.findViewById(R.id.list);
		list.setAdapter(adapter);
		
		final View refresh = view.findViewById(R.id.btn_refresh);		
		refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				flipper.setDisplayedChild(1);
				// The button stays disabled until one of the two callbacks re-enables it, so
				// refreshes never overlap.
				refresh.setEnabled(false);
				TransportManager.beginRefreshTransports(new TransportManager.TransportManagerRefreshListener(){
					@Override
					public void onRefreshCompleted() {
						// Views must only be touched on the UI thread, so the callback posts its
						// work there, through the button: a dialog closed meanwhile has no activity.
						refresh.post(new Runnable() {
							@Override
							public void run() {
								refresh.setEnabled(true);
								adapter.clear();
								adapter.addAll(TransportManager.getTransports());
								adapter.notifyDataSetChanged();
								flipper.setDisplayedChild(0);
							}			
						});
					}
					
					@Override
					public void onRefreshFailed(String reason) {
						refresh.post(new Runnable() {
							@Override
							public void run() {
								refresh.setEnabled(true);
								flipper.setDisplayedChild(2);
							}
						});
					}
				});
			}
		});		

		final Dialog dialog = new Dialog(getActivity(), R.style.Dialog);		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				boolean showNag = false;
				// Tapping the already active transport only closes the dialog, with no switch and
				// no nag.
				if (TransportManager.getActiveTransport().getTransportInfo().getId() != adapter.getItem(position).getTransportInfo().getId())
				{
					// Decided before the switch, from the transports' current states.
					showNag = needsPremiumNag(adapter.getItem(position));
					
					// The old transport's listeners are dropped before the new one becomes active.
					TransportManager.getActiveTransport().clearListeners();
					TransportManager.setActiveTransport(transports.get(position));
				}
				// The dialog closes first; the nag then opens on the activity.
				dialog.dismiss();
				
				if (showNag)
				{
					CustomAlertDialog.nag(getActivity(), "Playback is limited to one remote device at a time.", "pref_nag_suppress_multizone");
				}
			}
		});
		
		dialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return dialog;
	}
	
	// True when another remote transport is already in state 1 (playing)
	private boolean needsPremiumNag(ITransportControl selected)
	{		
		// Example: remote A is in state 1 and the user picks remote B, so this returns true.
		// Picking the local transport never nags, and a selection is never counted against itself
		// because matching ids are skipped.
		if (selected instanceof RemoteTransport)
		{
			ArrayList<ITransportControl> transports = TransportManager.getTransports();
			for (int i = 0; i < transports.size(); i++)
			{
				ITransportControl transport = transports.get(i);
				if (transport instanceof RemoteTransport && transport.getTransportState() == 1 && transport.getTransportInfo().getId() != selected.getTransportInfo().getId())
				{
					return true;
				}
			}
		}
		return false;
	}	
}
