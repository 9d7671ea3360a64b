/*
 * Shows the changelog dialog by turning the changelog.txt asset into simple HTML for the base
 * dialog's web view, and wires a layout-specific rate button that opens the app's store page.
 */
package com.welronor.jamcast.android.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.welronor.jamcast.android.AppStore;
import com.welronor.jamcast.android.Lager;
import com.welronor.jamcast.android.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ChangeLogDialogFragment extends HtmlDialogFragmentBase {

	private static final String TAG = "ChangeLogDialogFragment";

	@Override
	protected String getTitle() {
		return "What's New?";
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		setRetainInstance(true);

		// getContentView is only filled in by the base class's onCreateDialog, so the rate button
		// can only be looked up after this call.
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		
		((Button)getContentView().findViewById(R.id.btn_rate)).setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				
				String url = "market://details?id=com.welronor.jamcast.android";
				// Amazon builds link to the Amazon product page instead of the market URL; either
				// way the dialog closes once the view intent is launched.
				if (AppStore.getIsAmazon()) {
					 url = "http://www.amazon.com/gp/product/B00L1H4BW4";
				}
				
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    	        ChangeLogDialogFragment.this.getActivity().startActivity(intent);
				
				ChangeLogDialogFragment.this.dismiss();
	
			}
		});
		
		return dialog;
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.changelog_dialog;
	}

	@Override
	protected String getHtml() {
		StringBuilder buf = new StringBuilder();

		try {

			InputStream mResourceReader = getActivity().getAssets().open(
					"changelog.txt");
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					mResourceReader));
			String line = null;

			while ((line = reader.readLine()) != null) {

				// Each line maps on its own: a blank line closes a list, one starting with "--"
				// opens a list, one starting with "- " becomes an item, and anything else becomes
				// a heading; e.g. "1.2", "--", "- Faster", "" yields
				// <h1>1.2</h1><ul><li>Faster</li></ul>.
				if (line.trim().equals("")) {
					buf.append("</ul>");
				} else if (line.startsWith("--")) {
					buf.append("<ul>");
				} else if (line.startsWith("- ")) {
					buf.append("<li>" + line.substring(2) + "</li>");
				} else {
					buf.append("<h1>" + line + "</h1>");
				}
			}

			reader.close();
		} catch (Exception ex) {
			Lager.e(TAG, "Problems reading the changelog", ex);
			// On any read failure the dialog shows this plain message instead of partial HTML.
			return "Couldn't read the changelog!";
		}

		return buf.toString();
	}

}
