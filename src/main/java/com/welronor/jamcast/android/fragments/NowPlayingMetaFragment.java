package com.welronor.jamcast.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welronor.jamcast.android.R;
import com.welronor.jamcast.android.TransportViewBinder;

/**
 * The metadata page of the now playing screen: the current track bound through a TransportViewBinder.
 */
public class NowPlayingMetaFragment extends JamcastFragment {
    private TransportViewBinder binder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.now_playing_meta, container, false);
        binder = new TransportViewBinder(getActivity());
        binder.bind(root);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        binder.resumeUpdates();
    }

    @Override
    public void onPause() {
        super.onPause();
        binder.pauseUpdates();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (binder != null) {
            binder.unbind();
            binder = null;
        }
    }
}
