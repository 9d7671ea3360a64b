/*
 * Shows the license text from the eula asset as HTML in the base dialog, using the default layout.
 */
package com.welronor.jamcast.android.fragments;

import com.welronor.jamcast.android.Lager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class EulaDialogFragment extends HtmlDialogFragmentBase {

	private static final String TAG = "EulaDialogFragment";

	@Override
	protected String getTitle() {
		return "License Agreement";
	}

	@Override
	protected String getHtml() {
		StringBuilder buf = new StringBuilder();
		
		try {

			InputStream mResourceReader = getActivity().getAssets().open(
					"eula");
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					mResourceReader));
			String line = null;

			while ((line = reader.readLine()) != null) {
				
				// Blank lines become two line breaks, and other lines are joined with nothing
				// between them, so "a" followed by "b" gives "ab".
				if (line.trim().equals("")) {
					buf.append("<br><br>");
				}
				else
					buf.append(line);
			}        
		
			reader.close();
		}
		catch(Exception ex){
			Lager.e(TAG, "Problems reading the changelog", ex);
			// If reading fails, the dialog shows this plain message in place of the text.
			return "Couldn't read the changelog!";
		}
		
		
		return buf.toString();
	}

}
