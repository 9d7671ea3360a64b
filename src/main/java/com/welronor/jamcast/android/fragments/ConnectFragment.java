/*
 * Shows a status screen while the app looks for a media server, and tells its listener once a
 * connection is made. onResume starts a search, and onPause or onStop cancel it. Each search takes
 * a new attempt number, and every callback checks both the cancelled flag and that number before
 * it acts. If there was a previous connection, the fragment tries to reconnect and, on failure,
 * asks the user whether to retry or disconnect. Otherwise it connects to any server, sleeping
 * between tries until it succeeds or is cancelled.
 */
package com.welronor.jamcast.android.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.welronor.jamcast.android.BrowserActivity;
import com.welronor.jamcast.android.ConnectionContext;
import com.welronor.jamcast.android.CustomAlertDialog;
import com.welronor.jamcast.android.Lager;
import com.welronor.jamcast.android.Networking;
import com.welronor.jamcast.android.R;

public class ConnectFragment extends BrowserFragmentBase {

	private static final String TAG = "ConnectFragment";
	
	/**
	 * Set by onPause and stopLooking and cleared by onResume; it is volatile because the connect
	 * callbacks read it from whatever thread they arrive on.
	 */
	private volatile boolean cancelled;
	/**
	 * Numbers each connect attempt. A callback of an attempt that a later one replaced, such as
	 * one still pending when the fragment paused and resumed, is dropped like a cancelled one.
	 */
	private volatile int attempts;
	private TextView txtStatus;
	private ConnectFragmentListener listener;
	
	public interface ConnectFragmentListener {
		public void onGotConnection();
	}
	
	public static ConnectFragment newInstance(ConnectFragmentListener listener) {
		ConnectFragment frag = new ConnectFragment();
		// The connect screen hides the mini player. The listener set here is lost if the system
		// recreates the fragment, and onActivityCreated covers that case.
		frag.setIsMiniPlayerEnabled(false);
		frag.listener = listener;		
		return frag;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		// Stops any pending callback from acting; the next onResume clears the flag and starts a
		// fresh attempt.
		cancelled = true;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 	
	{

		View view = inflater.inflate(R.layout.connect_fragment_layout, null);
		txtStatus = (TextView)view.findViewById(R.id.status_text);
		return view;
	}

	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// A fragment the system recreated (rotation, restore) reports to its activity.
		if (listener == null) listener = (BrowserActivity)getActivity();
		// disable the drawer.
		((BrowserActivity)getActivity()).setDrawerEnabled(false);
		// The connect screen offers neither drawer nor up navigation.
		getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);
		getActivity().getActionBar().setHomeButtonEnabled(false);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		cancelled = false;
		startLooking();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		stopLooking();
	}
	
	
    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
    	// inflate any menu items that we support.
    	inflater.inflate(R.menu.connect, menu);
    	super.onCreateOptionsMenu(menu, inflater);    	
    	
    }
	
	private void stopLooking() {
		cancelled = true;
	}
	
	private void startLooking() {
		// Retries that come from the dialog buttons or from the failure loop end here once the
		// fragment has paused or stopped.
		if (cancelled) return;
		final int attempt = ++attempts;
		
		// A prior connection selects a reconnect with a retry prompt; otherwise the search for any
		// server retries on its own.
		if (ConnectionContext.getWasPreviouslyConnected()) {
			setStatusText(getActivity().getString(R.string.reconnecting));
			ConnectionContext.beginReconnect(new ConnectionContext.ConnectListener() {

				@Override
				public void onConnectSucceeded() {
					Lager.d(TAG,
							String.format(
									"onConnectSucceeded() cancelled = %s",
									ConnectFragment.this.cancelled));
					if (!ConnectFragment.this.cancelled && attempt == attempts && listener != null) {
						listener.onGotConnection();
					}
				}

				@Override
				public void onConnectFailed() 
				{
					Lager.d(TAG,
							String.format(
									"onConnectFailed() cancelled = %s",
									ConnectFragment.this.cancelled));
					if (!ConnectFragment.this.cancelled && attempt == attempts && getActivity() != null) 
					{
						getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								// Yes starts a new attempt directly; No first disconnects and then
								// starts a new attempt.
								builder.setMessage("Could not reconnect to last server. Retry?")
										.setCancelable(false)
										.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int id) {
												startLooking();
											}
										}).setNegativeButton("No", new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												ConnectionContext.disconnect();
												startLooking();
												
											}
										})
										.setTitle("Reconnect failed")
										.setIcon(android.R.drawable.ic_dialog_alert);
								   
								   // the user may have left before this runs, so the window token can be gone.
								    try
							        {
								    	// Checked again because the user may have paused, or a
								    	// newer attempt may have begun, between posting this
								    	// runnable and running it.
								    	if (!ConnectFragment.this.cancelled && attempt == attempts) {
											Dialog alert = builder.create();
											alert.show();
											CustomAlertDialog.zap(getActivity(), alert);
								    	}
									}
									catch (WindowManager.BadTokenException ex)
									{
										return;
									}
								
							}
						});					
						
					}
				}
			});
		}
		else {
			setStatusText(getActivity().getString(R.string.waiting_for_server));
			ConnectionContext.beginConnectToAny(new ConnectionContext.ConnectListener() {

				@Override
				public void onConnectSucceeded() 
				{
					if (!ConnectFragment.this.cancelled && attempt == attempts && listener != null) {
						listener.onGotConnection();
					}
				}

				@Override
				public void onConnectFailed() {
					if (cancelled || attempt != attempts) return;
					
					// The retry delay is 1 s when getNetworkType() returns NETWORK_TYPE_LAN, and 3 s otherwise.
					// The sleep blocks whichever thread delivers this callback, and an interrupt
					// ends the retry loop.
					final long sleepMillis = 1000 * (Networking.getNetworkType() == Networking.NETWORK_TYPE_LAN ? 1 : 3);
					try { Thread.sleep(sleepMillis); }
					catch (InterruptedException ex) { return; }
					
					if (!cancelled && attempt == attempts) {
						// Each retry is a new attempt with a new number, so this listener goes
						// quiet once it has handed over.
						startLooking();
					}
				}
			});
		}
		
	}
	
	private void setStatusText(final String text) 
	{
		// Posted to the UI thread because startLooking can run on the connect callback's thread
		// during a retry.
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				txtStatus.setText(text);
				
			}
		});
	}
	
		
}
