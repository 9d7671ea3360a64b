/*
 * Supplies the title and HTML body of the open-source credits dialog to HtmlDialogFragmentBase by
 * reading the "oss" asset line by line and turning each blank line into a paragraph break.
 */
package com.welronor.jamcast.android.fragments;

import com.welronor.jamcast.android.Lager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class OpenSourceDialogFragment extends HtmlDialogFragmentBase
{
    private static final String TAG = "OpenSourceDialogFragment";


    @Override
    protected String getTitle()
    {
        return "Open Source Credits";
    }

    @Override
    protected String getHtml()
    {
        StringBuilder buf = new StringBuilder();
        try
        {
            InputStream stream = getActivity().getAssets().open("oss");
            BufferedReader in = new BufferedReader(new InputStreamReader(stream));

            String line;
            // Lines are joined with no separator, e.g. "a", "", "b" gives "a<br><br>b" while "a",
            // "b" gives "ab".
            while ((line = in.readLine()) != null)
            {
                // Blank lines separate paragraphs
                if (line.trim().equals(""))
                {
                    buf.append("<br><br>");
                }
                else
                {
                    buf.append(line);
                }
            }
            in.close();
            return buf.toString();
        }
        catch (Exception ex)
        {
            Lager.e(TAG, "Problems reading the open source license", ex);
            return "Couldn't read the open source license!";
        }
    }

}
