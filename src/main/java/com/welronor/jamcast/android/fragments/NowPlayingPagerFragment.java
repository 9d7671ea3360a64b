/*
 * Builds the full now-playing screen: a two-page pager whose page 0 lists the active transport's
 * current queue and page 1 shows a NowPlayingMetaFragment, plus a transport binder and a shortcut
 * bar that opens the device dialog. setShowListOnStart must be called before the view is created
 * for the screen to open on the queue page instead of page 1. While resumed, the fragment listens
 * to TransportManager so a change of active transport swaps the container shown in the queue list.
 * qFragment is shared between the pager adapter, which creates it, and that listener, which
 * updates it.
 */
package com.welronor.jamcast.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.welronor.jamcast.android.BrowserActivity;
import com.welronor.jamcast.android.R;
import com.welronor.jamcast.android.TransportViewBinder;
import com.welronor.jamcast.android.transport.ITransportControl;
import com.welronor.jamcast.android.transport.TransportManager;
import com.welronor.jamcast.android.views.CustomViewPager;
import com.welronor.jamcast.android.views.TransportShortcutBar;
import com.viewpagerindicator.PageIndicator;

public class NowPlayingPagerFragment extends JamcastFragment
{
    private static final String TAG = "NowPlayingPagerFragment";
    private ContainerListViewFragment qFragment;
    private View root;
    private CustomViewPager pager;
    private PageIndicator pageIndicator;
    private TransportViewBinder binder;

    /**
     * Read only in onCreateView to choose the pager's first page, so setting it after the view
     * exists changes nothing.
     */
    private boolean showListOnStart;

    private TransportShortcutBar shortcutBar;

    public void setShowListOnStart()
    {
        showListOnStart = true;
    }

    public NowPlayingPagerFragment()
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The binder exists only once onCreateView has run, so a fragment destroyed before its
        // view was built skips unbinding.
        if (binder != null)
        {
            binder.unbind();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        root = inflater.inflate(R.layout.now_playing_full, null);
        binder = new TransportViewBinder(getActivity());
        binder.bind(root);

        shortcutBar = (TransportShortcutBar) root.findViewById(R.id.shortcut_bar);
        shortcutBar.setListener(new TransportShortcutBar.TransportShortcutBarListener()
        {
            @Override
            public void onShowDeviceDialog()
            {
                TransportDialogFragment frag = new TransportDialogFragment();
                getActivity().getSupportFragmentManager().beginTransaction().add(frag, null).commit();
            }
        });

        pager = (CustomViewPager) root.findViewById(R.id.pager);
        pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager())
        {
            @Override
            public int getCount()
            {
                // Fixed at two pages: index 0 is the queue list, index 1 the metadata page.
                return 2;
            }

            @Override
            public Fragment getItem(int position)
            {
                JamcastFragment fragment;
                if (position == 0)
                {
                    // Each call replaces qFragment, so after the adapter rebuilds page 0 the
                    // transport listener updates the newest queue fragment.
                    qFragment = new ContainerListViewFragment();
                    qFragment.setContainerEditListener(new ContainerListViewFragment.ContainerEditListener()
                    {
                        @Override
                        public void onEditModeChanged(boolean isEditMode)
                        {
                            // Paging is turned off while the queue is being edited, so horizontal
                            // swipes don't switch pages mid-edit.
                            pager.setPagingEnabled(!isEditMode);
                        }
                    });
                    qFragment.setContainer(TransportManager.getActiveTransport().getCurrentQueue().getContainer());
                    qFragment.setTitleIsVisible(false);
                    fragment = qFragment;
                }
                else
                {
                    fragment = new NowPlayingMetaFragment();
                }

                return fragment;
            }
        });

        pageIndicator = (PageIndicator) root.findViewById(R.id.indicator);
        // Page 1 is the default; page 0 is used only when setShowListOnStart was called.
        pageIndicator.setViewPager(pager, showListOnStart ? 0 : 1);

        return root;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret = false;
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                // Home is reported as handled without doing anything here; every other item
                // returns false so other handlers can take it.
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Added in onResume and removed in onPause, so transport changes while paused aren't applied;
     * a null qFragment means the queue page hasn't been created yet.
     */
    private TransportManager.TransportManagerListener tmListener = new TransportManager.TransportManagerListener()
    {
        @Override
        public void onActiveTransportChanged(ITransportControl transport)
        {
            if (qFragment != null)
            {
                qFragment.setContainer(transport.getCurrentQueue().getContainer());
                qFragment.refresh();
            }
        }
    };

    @Override
    public void onPause()
    {
        super.onPause();
        // Unregistering and pausing the binder together keeps the screen from updating while it
        // isn't in front.
        TransportManager.removeListener(tmListener);
        binder.pauseUpdates();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        TransportManager.addListener(tmListener);
        // Mirrors onPause; the next line then requires the host to be a BrowserActivity and
        // disables its drawer on each resume.
        binder.resumeUpdates();
        ((BrowserActivity) getActivity()).setDrawerEnabled(false);
    }
}
