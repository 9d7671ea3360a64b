/*
 * Base fragment that gives subclasses a helper to show short toasts on the UI thread and reports
 * each start to one optional listener through onFragmentStart.
 */
package com.welronor.jamcast.android.fragments;

import android.support.v4.app.Fragment;
import android.widget.Toast;

public class JamcastFragment extends Fragment
{
    public interface JamcastFragmentListener
    {
        void onFragmentStart(JamcastFragment fragment);
    }

    private JamcastFragmentListener listener;

    public void setListener(JamcastFragmentListener listener)
    {
        this.listener = listener;
    }

    protected void toastShort(final String message)
    {
        // Skipped while the fragment has no activity, since there is then nothing to post to or to
        // use as the toast's context.
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
            });

        }

    }

    protected void toastShort(String message, Object... args)
    {
        // Formats before delegating, e.g. ("%d items", 3) shows "3 items"; a pattern that doesn't
        // fit its args throws here on the calling thread.
        toastShort(String.format(message, args));
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // With no listener set, the start simply goes unreported.
        if (listener != null)
        {
            listener.onFragmentStart(this);
        }
    }
}
