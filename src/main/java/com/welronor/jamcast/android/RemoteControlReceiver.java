/*
 * Turns media-button key broadcasts into commands on the transport that TransportManager reports
 * as active. Only key presses are acted on, and the state of the active transport decides whether
 * play/pause resumes or pauses playback.
 */
package com.welronor.jamcast.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.welronor.jamcast.android.transport.TransportBase;
import com.welronor.jamcast.android.transport.TransportManager;

public class RemoteControlReceiver extends BroadcastReceiver {

    @SuppressWarnings("UnusedDeclaration")
    private static final String TAG = "RemoteControlReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // An intent without a key event leaves event null; the next line then throws, and the
            // catch logs and ignores it.
            KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            // Key-up and other actions are skipped, so one press and release sends one command.
            if (event.getAction() != KeyEvent.ACTION_DOWN)
                return;

            // Without an active transport there is nothing to control, so the event is dropped.
            if (TransportManager.getActiveTransport() == null)
                return;

            Lager.v(TAG, String.format("Handling event for keycode %s...", event.getKeyCode()));

            // Key codes not listed fall through the switch with no effect.
            switch (event.getKeyCode()) {
                // A playing transport is paused. Any other state leads to play.
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    // toggle between pause and play
                    if (TransportManager.getActiveTransport().getTransportState() == TransportBase.TRANSPORT_STATE_PLAYING)
                        TransportManager.getActiveTransport().pause();
                    else
                        TransportManager.getActiveTransport().play();
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    TransportManager.getActiveTransport().stop();
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    TransportManager.getActiveTransport().next();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    TransportManager.getActiveTransport().prev();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    TransportManager.getActiveTransport().play();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    TransportManager.getActiveTransport().pause();
                    break;
            }
        } catch (Exception ex) {
            // Any exception is logged as a warning and swallowed, so none escape onReceive.
            Lager.w(TAG, "failed to handle media button intent", ex);
        }
    }
}
