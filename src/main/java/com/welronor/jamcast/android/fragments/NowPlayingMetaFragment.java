package com.welronor.jamcast.android.fragments;

import com.welronor.jamcast.android.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import com.welronor.jamcast.android.TransportViewBinder;
import com.welronor.jamcast.android.fragments.JamcastFragment;

public class NowPlayingMetaFragment
extends JamcastFragment {
    private TransportViewBinder binder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.now_playing_meta, container, false);
        this.binder = new TransportViewBinder(this.getActivity());
        this.binder.bind(root);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.binder.resumeUpdates();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.binder.pauseUpdates();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (this.binder != null) {
            this.binder.unbind();
            this.binder = null;
        }
    }
}
