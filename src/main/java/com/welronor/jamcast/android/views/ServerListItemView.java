/*
 * A list row for one server entry. setServer fills in the display name, an online or authorization
 * status, and a radio button checked when this entry's UDN equals the last connected USN. It also
 * adds up to three address lines, one per connection source, each hidden when that source has no
 * connection. The click listener passed to setOnClickListener is kept so that taps on the radio
 * button also reach it, with the row as the clicked view.
 */
package com.welronor.jamcast.android.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welronor.jamcast.android.ConnectionContext;
import com.welronor.jamcast.android.R;
import com.welronor.jamcast.android.Server;
import com.welronor.jamcast.android.ServerManager;

public class ServerListItemView extends RelativeLayout {
	
	private TextView serverName;
	private TextView onlineStatus;
	private TextView lanStatus;
	private TextView ilsStatus;
	private TextView hostnameStatus;
	private RadioButton radioBtn;
	private Context context;
	private View.OnClickListener listener;
	private ServerManager.PreferredConnection preferred;
	
	public ServerListItemView(Context context) {         
		super(context);
		this.context = context;
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.server_list_item, this, true);
		
		serverName = (TextView) findViewById(R.id.list_item_label);
		onlineStatus = (TextView) findViewById(R.id.lbl_online_status);
		radioBtn = (RadioButton) findViewById(R.id.radio_btn);
		
		lanStatus = (TextView) findViewById(R.id.lbl_lan_status);
		ilsStatus = (TextView) findViewById(R.id.lbl_ils_status);
		hostnameStatus = (TextView) findViewById(R.id.lbl_hostname_status);
	}

	public boolean isChecked() {
		return radioBtn.isChecked();
	}
	
	public void setServer(final ServerManager.PreferredConnection preferred) {
		this.preferred = preferred;
		  
		Server server = preferred.getConnection();
		
		
		serverName.setText(server.getFriendlyNameAndComputer());
		// Authorization wins: an unauthorized server reads Not Authorized whether or not it is
		// online.
		onlineStatus.setText((server.getIsAuthorized()) ? (server.getIsOnline() ? "Online" : "Offline") : "Not Authorized");
		radioBtn.setChecked(preferred.getUDN().equals(ConnectionContext.getLastConnectedUsn()));
		
		// The handler is replaced on each setServer call, so a reused row always checks against
		// the entry it shows now.
		radioBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// when using a radio button in a list, have to manually manage its state
				radioBtn.setChecked(preferred.getUDN().equals(ConnectionContext.getLastConnectedUsn()));
				
				if(listener != null) {
					// Passes the row, not the radio button, so one listener can handle clicks from
					// the row and from its button alike.
					listener.onClick(ServerListItemView.this);
				}
			}
		});
		
		// An SSDP connection fills the LAN line, a manual one the Hostname line and a locator one
		// the Internet line. A missing connection hides its line.
		server = preferred.getConnectionOfSourceType(Server.SERVER_SOURCE_SSDP);
		
		if(server == null) {
			lanStatus.setVisibility(View.GONE);
		}
		else {
			lanStatus.setText(String.format("LAN: %s", getFormattedHostName(server)));
			lanStatus.setVisibility(View.VISIBLE);
		}
		
		server = preferred.getConnectionOfSourceType(Server.SERVER_SOURCE_MANUAL);
		
		if(server == null) {
			hostnameStatus.setVisibility(View.GONE);
		}
		else {
			hostnameStatus.setText(String.format("Hostname: %s", getFormattedHostName(server)));
			hostnameStatus.setVisibility(View.VISIBLE);
		}
		
		server = preferred.getConnectionOfSourceType(Server.SERVER_SOURCE_LOCATOR);
		
		if(server == null) {
			ilsStatus.setVisibility(View.GONE);
		}
		else {
			ilsStatus.setText(String.format("Internet: %s", getFormattedHostName(server)));
			ilsStatus.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void setOnClickListener(View.OnClickListener l) {
		listener = l;
		super.setOnClickListener(l);
	}
	
	private String getFormattedHostName(Server server) {
		// The port 58642 is left off and any other is appended, so port 8080 shows as
		// address:8080.
		return server.getPort() == 58642 ? server.getAddress() : String.format("%s:%s", server.getAddress(), server.getPort());
	}
}
