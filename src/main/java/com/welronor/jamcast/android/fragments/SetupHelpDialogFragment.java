/*
 * Supplies HtmlDialogFragmentBase with the title, HTML body and CSS for a troubleshooting dialog.
 * getHtml reads the guide from the app's assets line by line and returns fixed text if reading
 * fails. getStyle resolves theme attributes into text colours for the CSS.
 */
package com.welronor.jamcast.android.fragments;

import android.util.TypedValue;

import com.welronor.jamcast.android.Lager;
import com.welronor.jamcast.android.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SetupHelpDialogFragment extends HtmlDialogFragmentBase
{

	private static final String TAG = "SetupHtmlDialogFragment";

	@Override
	protected String getHtml()
	{
		StringBuilder buf = new StringBuilder();
		InputStream html;
		try
		{
			// The asset is opened by its exact name, which has no file extension.
			html = getActivity().getAssets().open("setup_troubleshooting_guide");
			BufferedReader in = new BufferedReader(new InputStreamReader(html));
			String line;

			while ((line = in.readLine()) != null)
			{
				// Any whitespace-only line becomes two line breaks. Other lines are joined with no
				// separator, because readLine removes the newline.
				if (line.trim().equals(""))
				{
					buf.append("<br><br>");

					continue;
				}

				buf.append(line);
			}

			in.close();
		}
		catch (Exception e)
		{
			// On any failure, the fixed message replaces everything, including any lines already
			// read.
			Lager.e(TAG, "Problems reading the document", e);
			return "Couldn't read the document!";
		}

		return buf.toString();
	}

	@Override
	protected String getTitle()
	{
		return "Troubleshooting";
	}

	@Override
	protected String getStyle()
	{
		TypedValue typedValue = new TypedValue();
		getActivity().getTheme().resolveAttribute(R.attr.primaryTextColor, typedValue, true);

		// Masking keeps only the RGB bytes and drops alpha; for example, 0xFF336699 becomes
		// 0x336699 and is written as "#336699".
		int foreColor = (0xFFFFFF & (typedValue.data));

		// The same TypedValue is reused, so this call overwrites the value that foreColor was read
		// from.
		getActivity().getTheme().resolveAttribute(R.attr.altTextColor, typedValue, true);

		int headerColor = (0xFFFFFF & (typedValue.data));

		return "<style type=\"text/css\">" +
				// Body text
				String.format("body { color: #%06X; }", foreColor) + String.format("h1 { margin-left: 0px; font-size: 14pt; color: #%06X; }", headerColor)
				+ "li { margin-left: 0px; font-size: 12pt; margin-bottom:8px}" + "p { font-size:12pt;}" + "ul { padding-left: 30px;}"
				+ String.format("a { color: #%06X; }", (0xFFFFFF & getResources().getColor(R.color.jamcast_green))) + "</style>";
	}
}
