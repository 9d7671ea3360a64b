/*
 * Shows the saved preferred connections as a list, lets the user switch the active connection
 * after a confirmation dialog, and reloads the list from ServerManager when the refresh menu item
 * is chosen. onCreateView builds the flipper, list and adapter. onActivityCreated and the refresh
 * callback both go through bind, which updates the adapter on the UI thread and then shows either
 * the list page or the empty page. startRefreshing shows the loading page and disables the refresh
 * item, and the item is enabled again only when bind runs.
 */
package com.welronor.jamcast.android.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.welronor.jamcast.android.ConnectionContext;
import com.welronor.jamcast.android.CustomAlertDialog;
import com.welronor.jamcast.android.Networking;
import com.welronor.jamcast.android.R;
import com.welronor.jamcast.android.ServerListAdapter;
import com.welronor.jamcast.android.ServerManager;

public class ServerListFragment extends PreferenceFragment
{
	private ServerListAdapter adapter;
	private ListView listView = null;
	private ProgressDialog pd;
	private ViewFlipper flipper = null;
	private MenuItem refreshButton;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called, refreshButton stays null and the
		// refresh item never appears.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.server_list, null);
		flipper = (ViewFlipper) root.findViewById(R.id.flipper);
		listView = (ListView) root.findViewById(android.R.id.list);
		listView.setDivider(getResources().getDrawable(R.drawable.shape_list_divider));
		listView.setDividerHeight(1);
		// A new adapter is made each time the view is built; bind reaches it through
		// listView.getAdapter(), so listView must be set first.
		adapter = new ServerListAdapter(getActivity());

		adapter.setListener(new ServerListAdapter.ServerListAdapterListener()
		{
			@Override
			public void onConnectionChange(final ServerManager.PreferredConnection connection)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Confirm").setMessage("Are you sure you want to change connections?");

				final AlertDialog dialog = builder.create();

				dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Confirming sets the chosen connection as active and then closes the
						// whole activity, so the user leaves the connection screen at once.
						getActivity().runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								ConnectionContext.setActiveConnection(connection.getConnection());
								getActivity().finish();
							}
						});
					}
				});

				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						return;
					}
				});

				dialog.show();
				CustomAlertDialog.zap(getActivity(), dialog);
			}
		});

		listView.setAdapter(adapter);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle("Connections");
		// Shows whatever connections ServerManager already holds without refreshing; no
		// connections means the empty page.
		bind();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.server_list, menu);
		// May stay null if the menu has not been built yet, which is why startRefreshing and bind
		// both check it.
		refreshButton = menu.findItem(R.id.menu_refresh);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;

		switch (item.getItemId())
		{
		case R.id.menu_refresh:
			startRefreshing();
			handled = true;
			break;

		default:
			handled = false;
			break;
		}

		return handled;
	}

	private void startRefreshing()
	{
		// With no network the refresh is skipped: the empty page and a toast are shown, and the
		// refresh item stays enabled.
		if (!Networking.isConnected())
		{
			showEmpty();
			Toast.makeText(getActivity(), "No network available.", Toast.LENGTH_SHORT).show();
		}
		else
		{
			showLoading();

			if (refreshButton != null)
			{
				// The item stays disabled until bind runs from the refresh callback, so a second
				// refresh cannot start while one is in progress.
				refreshButton.setEnabled(false);
			}

			ServerManager.refreshAsync(new ServerManager.ServerManagerRefreshListener()
			{
				@Override
				public void onRefreshComplete()
				{
					// bind posts its own work to the UI thread, so the thread this callback
					// arrives on does not matter.
					bind();
				}
			});
		}
	}

	private void bind()
	{
		// getActivity() is null once the fragment is detached; a refresh that finishes after that
		// point changes nothing.
		if (getActivity() != null)
		{
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						((ServerListAdapter) listView.getAdapter()).notifyDataSetChanged();
					}
					finally
					{
						// Inside finally, so the refresh item is re-enabled and a page is chosen
						// even if notifyDataSetChanged throws.
						if (refreshButton != null)
						{
							refreshButton.setEnabled(true);
						}

						// For example, zero preferred connections shows flipper child 2 (empty);
						// one or more shows child 1 (list).
						if (ServerManager.getPreferredConnections().size() == 0)
						{
							showEmpty();
						}
						else
						{
							showList();
						}
					}
				}
			});
		}
	}

	private void showEmpty()
	{
		// Child indices must match the order of the flipper's children in the server_list layout:
		// 0 loading, 1 list, 2 empty.
		flipper.setDisplayedChild(2);
	}

	private void showList()
	{
		flipper.setDisplayedChild(1);
	}

	private void showLoading()
	{
		flipper.setDisplayedChild(0);
	}
}
