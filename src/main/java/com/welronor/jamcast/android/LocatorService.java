/*
 * Finds a server by pairing token. It posts a small XML document to the locator URL, taken from
 * preferences or a fixed default, and parses the JSON array reply. A Server is built from the
 * array's first element and then refreshed from the network. Request and parse errors propagate to
 * the caller; failures in building or refreshing the server are logged and return null.
 */
package com.welronor.jamcast.android;

import android.text.TextUtils;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;

public class LocatorService {
	private static final String TAG = "LocatorService";

	public static Server locate(String pairingToken) throws ClientProtocolException, JSONException, IOException, HttpException, RestServiceFaultException {
		String url = Preferences.get().getString(Preferences.PREF_LOCATOR_URL, "https://locator.example/Services/AndroidServices.svc/restSecure/Locate3/");
		// escape the token so it cannot alter the request XML
		String xml = String.format("<?xml version=\"1.0\" encoding=\"utf-8\" ?><locate><pairingToken>%s</pairingToken></locate>",
				pairingToken == null ? null : TextUtils.htmlEncode(pairingToken));
		// Any status other than 200, or an X-Service-Fault header, throws before any server is
		// built.
		JSONArray jsonArray = HttpHelper.getJSONArray(url, xml, "application/locateXml");
		Server server;
		try {
			// An empty array throws JSONException here, which is caught and gives null.
			server = Server.fromJSON(jsonArray.getJSONObject(0), Server.SERVER_SOURCE_LOCATOR);
			server.refreshFromNetwork();
		} catch (Exception ex) {
			Lager.w(TAG, String.format("Could not add located device: %s", ex.getMessage()));
			server = null;
		}
		
		return server;
	}
}
