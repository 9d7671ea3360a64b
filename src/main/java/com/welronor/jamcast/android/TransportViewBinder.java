/*
 * Keeps a now-playing screen in step with whichever transport TransportManager reports as active.
 * bind looks up widgets under a root view, wires their clicks and seek-bar drags to calls on the
 * active transport, registers two listeners, and then resets and refreshes the view; unbind
 * removes the listeners. Transport callbacks and a 500 ms timer push state back into the widgets
 * through runOnUiThread, and most widgets are null-checked, so a layout may omit them. The
 * isPaused flag is shared by the timer and refresh: pauseUpdates and unbind set it, which stops
 * the timer and makes refresh return early, and resumeUpdates clears it and refreshes once.
 */
package com.welronor.jamcast.android;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welronor.jamcast.android.audio.AudioParameters;
import com.welronor.jamcast.android.meta.MediaTrack;
import com.welronor.jamcast.android.transport.ITransportControl;
import com.welronor.jamcast.android.transport.LocalTransport;
import com.welronor.jamcast.android.transport.TransportBase;
import com.welronor.jamcast.android.transport.TransportManager;
import com.welronor.jamcast.android.views.RemoteImageView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Shared code that binds {@link TransportManager} active transport events to UI elements.
 */
public class TransportViewBinder {
    /**
     * Log tag passed to every Lager call in this class.
     */
    private static final String TAG = "TransportViewBinder";
    /**
     * Milliseconds each blink phase waits before its 20 ms fade starts; see blink for the full
     * cycle.
     */
    private static final int BLINK_DELAY = 250;

    private Activity activity;                      // The parent activity of this manager
    /**
     * Root passed to bind; every widget lookup searches under it.
     */
    private View root;

    /**
     * True from pauseUpdates (also reached through unbind) until resumeUpdates. While it is true
     * no timer runs, and refresh returns without touching the view.
     */
    private boolean isPaused = false;
    /**
     * Non-null only while a polling timer is scheduled; cancelUpdates cancels it and sets it back
     * to null, and that null check makes a second cancel do nothing.
     */
    private Timer updateTimer;
    /**
     * Task scheduled on updateTimer; a new one is created each time resumeUpdatesInternal runs.
     */
    private UpdateTask updateTask;

    // Controls
    private RemoteImageView albumArt;               // Album art for currently playing track
    private ImageButton playButton;
    private ImageButton stopButton;
    private ImageButton nextButton;
    private ImageButton prevButton;
    private ImageButton repeatButton;
    private ImageButton shuffleButton;
    private SeekBar seekBar;                        // Seek progress bar

    private TextView lblArtist;
    private TextView lblTitle;
    private TextView lblAlbum;
    private TextView lblTotalTime;                  // Total duration
    private TextView lblElapsedTime;                // Progress bar label
    private TextView lblNowPlayingList;
    private TextView lblStatus;
    private TextView lblActiveZone;
    private ImageView zoneImage;
    /**
     * Blink animations, created lazily while blinking and set back to null by blink(false); a null
     * aniFadeOut is what ends the fade loop.
     */
    private Animation aniFadeOut;
    /**
     * Built the first time aniFadeOut ends, not in blink(true) itself.
     */
    private Animation aniFadeIn;
    // Track information
    private static BitmapDrawable albumArtDefault;
    private View upNextContainer;                   // Container view; rendered hidden when no upcoming track exists
    private TextView lblUpNextTitle;

    /**
     * Static count of bind calls minus unbind calls across all instances, logged after each
     * change.
     */
    private static int bindCount;

    /**
     * A generic listener for {@link com.welronor.jamcast.android.transport.TransportManager} changes, such as
     * switching the active transport. Player state changes such as pause, play, etc are handled by {@link #listener}.
     *
     * @see #listener
     */
    private TransportManager.TransportManagerListener transportChangeListener = new TransportManager.TransportManagerListener() {
        @Override
        public void onActiveTransportChanged(ITransportControl transport) {
            // Switching the active transport can change every field shown, so the whole view is
            // refreshed.
            refresh();
        }
    };

    /**
     * This listener updates when audio starts, stops, and generally changes state
     */
    private TransportBase.TransportStateListener listener = new TransportBase.TransportStateListener() {
        @Override
        public void onTransportStateChanged(final int state) {
            // The widget updates are posted with runOnUiThread, so they run on the UI thread
            // whatever thread reports the change.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Failures are logged with Lager.w instead of thrown, so a bad update does not
                    // escape the posted task.
                    try {
                        // State 0 is stopped
                        if (state == TransportBase.TRANSPORT_STATE_STOPPED) {
                            // On stop, reset returns the labels, seek bar and buttons to idle; any
                            // other state re-reads everything through refresh, which posts its own
                            // UI-thread task.
                            reset();
                        } else {
                            refresh();
                        }

                        // Blinking runs only while paused; every other state, stopped included,
                        // clears any running blink.
                        blink(state == TransportBase.TRANSPORT_STATE_PAUSED);
                    } catch (Exception e) {
                        Lager.w(TAG, "onTransportStateChanged() update failed", e);
                    }
                }
            });
        }

        @Override
        public void onTrackStarted() {
            // A new track changes the title, times, buttons and up-next line, so a full refresh is
            // needed.
            refresh();
        }

        @Override
        public void onPlaylistChanged() {
            // Queue size and position feed the playlist label and the play button, hence a full
            // refresh.
            refresh();
        }

        @Override
        public void onTransportConnecting(final int idx) {
            // runOnUiThread runs tasks in the order they are handed over, so refresh's task, which
            // may call reset and blank the status label, runs before the "Connecting..." text
            // below is set.
            refresh();

            if (lblStatus != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The text appears only when the connecting index equals the active
                            // transport's current playback position; connections for other queue
                            // entries leave the label unchanged.
                            if (idx == TransportManager.getActiveTransport().getCurrentPlaybackPosition()) {
                                lblStatus.setText("Connecting...");
                            }
                        } catch (Exception e) {
                            Lager.w(TAG, "onTransportConnecting() update failed", e);
                        }
                    }
                });
            }
        }

        @Override
        public void onTransportError(final String err) {
            refresh();

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The toast is created inside the posted task, so it is made and shown on the
                    // UI thread.
                    Toast.makeText(activity, err, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void onAudioBufferStatus(final boolean isBuffering, final double progress) {
            if (lblStatus == null) {
                // No status label bound
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String audioParams;
                        // The percentage is shown only when isBuffering is true and progress is
                        // positive. The cast truncates, so 42.7 becomes "Buffering... 42%".
                        // Otherwise the audio parameters are shown.
                        if (isBuffering && progress > 0) {
                            audioParams = String.format("Buffering... %s%%", (int) progress);
                        } else {
                            // When not buffering, or when progress is zero or below, the label
                            // falls back to the format and bit-rate text, for example "FLAC
                            // 900kbps" for format flac at 900000 bits per second.
                            audioParams = formatAudioParams();
                        }
                        lblStatus.setText(audioParams);
                    } catch (Exception e) {
                        Lager.w(TAG, "onAudioBufferStatus() update failed", e);
                    }
                }
            });
        }

        @Override
        public void onSeekComplete() {
            // Pairs with the pauseUpdates made when a seek-bar drag starts: the timer restarts and
            // the refresh skipped during the drag runs. If updates were not paused, this call does
            // nothing.
            resumeUpdates();

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (lblStatus != null) {
                            // Replaces the "Buffering..." text set when the drag ended.
                            lblStatus.setText(formatAudioParams());
                        }
                        if (seekBar != null) {
                            seekBar.setEnabled(true);
                        }
                    } catch (Exception e) {
                        Lager.w(TAG, "onSeekComplete() update failed", e);
                    }
                }
            });
        }

        @Override
        public void onPositionChanged() {
            // A position change affects the playlist counter, metadata and times, so everything is
            // refreshed.
            refresh();
        }

        @Override
        public void onVolumeChange(int volume) {

        }
    };

    /**
     * Only stores the activity and prepares the shared default art; no view is touched until bind.
     */
    public TransportViewBinder(Activity activity) {
        this.activity = activity;

        // albumArtDefault is static, so the bitmap is decoded once and then shared by every
        // instance; later constructions skip the decode.
        if (albumArtDefault == null) {
            albumArtDefault = new BitmapDrawable(BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.album_art_default_large));
        }
    }

    /**
     * Binds this fragment to a transport view, and registers for state updates
     */
    public void bind(View view) {
        // A missing active transport is only logged and binding continues; refresh then returns
        // early until a transport exists.
        if (TransportManager.getActiveTransport() == null) {
            Lager.w(TAG, "binding to null transport");
        }

        // listener follows player state and transportChangeListener follows switches of the active
        // transport; unbind removes both.
        TransportManager.addActiveTransportListener(listener);
        TransportManager.addListener(transportChangeListener);

        // Any lookup below yields null when the layout lacks that id, which is why later code
        // checks each widget before use.
        this.root = view;

        repeatButton = (ImageButton) root.findViewById(R.id.btn_repeat);
        shuffleButton = (ImageButton) root.findViewById(R.id.btn_shuffle);

        playButton = (ImageButton) root.findViewById(R.id.now_playing_play);
        stopButton = (ImageButton) root.findViewById(R.id.now_playing_stop);
        prevButton = (ImageButton) root.findViewById(R.id.now_playing_previous);
        nextButton = (ImageButton) root.findViewById(R.id.now_playing_next);
        seekBar = (SeekBar) root.findViewById(R.id.now_playing_seek);
        lblElapsedTime = (TextView) root.findViewById(R.id.lbl_track_time_1);
        lblTotalTime = (TextView) root.findViewById(R.id.lbl_track_time_2);
        lblTitle = (TextView) root.findViewById(R.id.lbl_title);
        lblArtist = (TextView) root.findViewById(R.id.lbl_artist);
        lblAlbum = (TextView) root.findViewById(R.id.lbl_album);
        lblActiveZone = (TextView) root.findViewById(R.id.lbl_active_zone);
        zoneImage = (ImageView) root.findViewById(R.id.zone_image);

        lblNowPlayingList = (TextView) root.findViewById(R.id.lbl_now_playing_list);
        albumArt = (RemoteImageView) root.findViewById(R.id.album_art);

        // Acts as a toggle: pause when the active transport reports playing, and play in every
        // other state, paused and stopped included.
        if (playButton != null) {
            playButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Lager.v(TAG, "Pause button pressed by user");
                    // State 1 is playing
                    if (TransportManager.getActiveTransport().getTransportState() == TransportBase.TRANSPORT_STATE_PLAYING) {
                        TransportManager.getActiveTransport().pause();
                    } else {
                        Lager.v(TAG, "Stop button pressed by user");
                        TransportManager.getActiveTransport().play();
                    }
                }
            });
        }

        if (stopButton != null) {
            // The status text is set before stop() is called; if a stopped-state callback follows,
            // reset clears it to an empty string.
            stopButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (lblStatus != null) {
                                    lblStatus.setText("Stopping...");
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    });

                    Lager.v(TAG, "Stop button pressed by user");
                    TransportManager.getActiveTransport().stop();
                }
            });
        }

        // Previous and next are disabled while stopped and hidden in radio mode, so presses reach
        // the transport only outside those states.
        if (prevButton != null) {
            prevButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TransportManager.getActiveTransport().prev();
                }
            });
        }

        if (nextButton != null) {
            nextButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TransportManager.getActiveTransport().next();
                }
            });
        }

        if (repeatButton != null) {
            repeatButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Cycle through repeat modes 0 (off), 1 (all), 2 (one)
                    int mode = TransportManager.getActiveTransport().getRepeatMode() + 1;
                    // Any value past REPEAT_ONE wraps to REPEAT_OFF.
                    if (mode > TransportBase.REPEAT_ONE) {
                        mode = TransportBase.REPEAT_OFF;
                    }

                    TransportManager.getActiveTransport().setRepeatMode(mode);
                    // The up-next line is redrawn too because it is read from getNextPlaybackInfo
                    // after the mode change; no full refresh runs here.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshRepeatButtonImage();
                            refreshUpNext();
                        }
                    });
                }
            });
        }

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The new mode is the inverse of what the transport reports now, not of a
                    // locally kept copy, so the button follows the transport even if the mode was
                    // set by other code.
                    TransportManager.getActiveTransport().setShuffleMode(!TransportManager.getActiveTransport().getShuffleMode());
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                refreshUpNext();
                                refreshShuffleButtonImage();
                            } catch (Exception ignored) {
                            }
                        }
                    });
                }
            });
        }

        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Also fires for the timer's setProgress calls, not just drags, so the elapsed
                // label follows the thumb in both cases; progress is in seconds because
                // refreshTime sets the maximum to the track length in seconds.
                public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                lblElapsedTime.setText(formatSeconds(progress));
                            } catch (Exception ignored) {
                            }
                        }
                    });
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Stops the timer and sets isPaused so that neither the timer nor refresh
                    // moves the thumb while the user drags; onSeekComplete resumes both.
                    pauseUpdates();
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (lblStatus != null) {
                                    lblStatus.setText("Buffering...");
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    });

                    // Seeks to the thumb position in seconds. Updates stay paused until the
                    // transport reports onSeekComplete.
                    TransportManager.getActiveTransport().seek(seekBar.getProgress());
                }
            });
        }

        // reset first clears whatever the layout or an earlier binding showed, then refresh fills
        // in the active transport's state, unless updates are paused.
        reset();
        refresh();

        // Any existing timer is cancelled before a new one starts, so rebinding does not leave two
        // timers polling. If updates were paused before bind, no timer starts until resumeUpdates.
        cancelUpdates();
        if (!isPaused) {
            resumeUpdatesInternal();
        }

        bindCount++;

        Lager.v(TAG, String.format("<< bind() [bindCount=%s]", bindCount));
    }

    public void unbind() {
        Lager.v(TAG, ">> unbind()");
        // pauseUpdates stops the timer and sets isPaused, so later refresh calls return early. A
        // later bind does not restart the timer on its own because isPaused stays true;
        // resumeUpdates must be called.
        pauseUpdates();

        TransportManager.removeActiveTransportStateListener(listener);
        TransportManager.removeListener(transportChangeListener);
        bindCount--;

        Lager.v(TAG, String.format("<< unbind() [bindCount=%s]", bindCount));
    }

    public void resumeUpdates() {
        Lager.v(TAG, ">> resumeUpdates()");
        // Has an effect only after pauseUpdates. Calls made while already running leave the
        // existing timer alone. The refresh skipped while paused runs now.
        if (isPaused) {
            // No cancel is needed first: isPaused becomes true only in pauseUpdates, right after
            // cancelUpdates has run.
            resumeUpdatesInternal();
            isPaused = false;
            refresh();
        }
    }

    private void resumeUpdatesInternal() {
        updateTimer = new Timer();
        updateTask = new UpdateTask();
        // The first update runs at once (delay 0), then every 500 ms on the Timer's own background
        // thread; UpdateTask posts the widget work to the UI thread.
        updateTimer.schedule(updateTask, 0, 500);
    }

    public void pauseUpdates() {
        Lager.v(TAG, ">> pauseUpdates()");
        // A second call while already paused does nothing.
        if (!isPaused) {
            cancelUpdates();

            isPaused = true;
        }
    }

    private void cancelUpdates() {
        // Ensure timer is terminated
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTask.cancel();
            // Clearing updateTimer leaves isPaused alone, so after UpdateTask stops itself on its
            // error limit, resumeUpdates does not restart polling; pauseUpdates followed by
            // resumeUpdates, or a new bind, does.
            updateTimer = null;
        }
    }

    /**
     * Periodic timer task that updates the elapsed time display on the UI thread
     */
    private class UpdateTask extends TimerTask {
        /**
         * Consecutive failures, reset to zero after any successful update.
         */
        private int errorCnt;

        public void run() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (seekBar != null) {
                            // The seek bar's maximum is the duration in seconds, set in
                            // refreshTime, so elapsed seconds map directly to the thumb position.
                            seekBar.setProgress(TransportManager.getActiveTransport().getElapsedSeconds());
                        }

                        if (lblElapsedTime != null) {
                            lblElapsedTime.setText(formatSeconds(TransportManager.getActiveTransport().getElapsedSeconds()));
                        }

                        errorCnt = 0;
                    } catch (Exception e) {
                        Lager.w(TAG, "UpdateTask error", e);
                        errorCnt++;

                        // Polling stops on the fourth failure in a row, when errorCnt reaches 4
                        // and exceeds 3; a success in between starts the count again.
                        if (errorCnt > 3) {
                            Lager.e(TAG, "UpdateTask error count exceeded");
                            cancelUpdates();
                        }
                    }
                }
            });
        }
    }

    /**
     * General sync routine that covers entire fragment content
     */
    public void refresh() {
        // Without an active transport nothing changes, and the widgets keep what reset or the last
        // refresh left.
        if (TransportManager.getActiveTransport() == null) {
            return;
        }

        // While updates are paused, for example during a seek-bar drag, a full refresh is skipped.
        // This keeps the labels and the thumb from being overwritten. The same flag is set by
        // unbind. resumeUpdates refreshes once it clears the flag.
        if (isPaused) {
            return;
        }

        // Each step below runs in its own try block, so one failing step, for example on a null
        // transport field, does not stop the later ones.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Order matters: toggleRadioMode makes the time labels and seek bar visible or
                    // gone, reset may then hide and disable them for a stopped transport, and
                    // refreshTime runs late so it settles the time labels.
                    toggleRadioMode();
                } catch (Exception ex) {
                    Lager.w(TAG, "toggleRadioMode() failed", ex);
                }

                try {
                    refreshZoneInfo();
                } catch (Exception ex) {
                    Lager.w(TAG, "refreshZoneInfo() failed", ex);
                }

                // reset runs only for a stopped transport; the later steps refill what they can,
                // so a stopped transport with a valid position still shows its track's title,
                // artist and album.
                if (TransportManager.getActiveTransport().getTransportState() == TransportBase.TRANSPORT_STATE_STOPPED) {
                    try {
                        reset();
                    } catch (Exception ex) {
                        Lager.w(TAG, "reset() failed", ex);
                    }
                }

                try {
                    refreshMetadata();
                } catch (Exception ex) {
                    Lager.w(TAG, "refreshMetadata() failed", ex);
                }

                try {
                    refreshButtons();
                } catch (Exception ex) {
                    Lager.w(TAG, "refreshButtons() failed", ex);
                }

                try {
                    refreshTime();
                } catch (Exception ex) {
                    Lager.w(TAG, "refreshTime() failed", ex);
                }

                try {
                    refreshUpNext();
                } catch (Exception ex) {
                    Lager.w(TAG, "refreshUpNext() failed", ex);
                }

                try {
                    // Checked here as well as in onTransportStateChanged, so a view bound while
                    // the transport is paused starts blinking.
                    blink(TransportManager.getActiveTransport().getTransportState() == TransportBase.TRANSPORT_STATE_PAUSED);
                } catch (Exception ex) {
                    Lager.w(TAG, "blink() failed", ex);
                }
            }
        });
    }

    /**
     * Toggles button visibility and time display for radio streams
     */
    private void toggleRadioMode() {
        // Radio mode applies only when a current track exists and reports getIsRadio; with no
        // current track every control is shown.
        boolean isRadioMode = false;
        if (TransportManager.getActiveTransport().getCurrentPlaybackInfo() != null) {
            isRadioMode = TransportManager.getActiveTransport().getCurrentPlaybackInfo().getIsRadio();
        }

        if (nextButton != null) {
            // GONE removes these controls from layout, unlike the INVISIBLE that reset uses for
            // the time labels, so no empty gap remains.
            nextButton.setVisibility(isRadioMode ? View.GONE : View.VISIBLE);
        }

        if (prevButton != null) {
            prevButton.setVisibility(isRadioMode ? View.GONE : View.VISIBLE);
        }

        if (shuffleButton != null) {
            shuffleButton.setVisibility(isRadioMode ? View.GONE : View.VISIBLE);
        }

        if (repeatButton != null) {
            repeatButton.setVisibility(isRadioMode ? View.GONE : View.VISIBLE);
        }

        if (lblElapsedTime != null) {
            lblElapsedTime.setVisibility(isRadioMode ? View.GONE : View.VISIBLE);
        }

        if (lblTotalTime != null) {
            lblTotalTime.setVisibility(isRadioMode ? View.GONE : View.VISIBLE);
        }

        if (seekBar != null) {
            seekBar.setVisibility(isRadioMode ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Clears all labels, and sets buttons to idle state
     */
    private void reset() {
        // Stops any pause blink first so the cleared time labels do not keep flashing.
        blink(false);

        if (seekBar != null) {
            seekBar.setProgress(0);
            seekBar.setEnabled(false);
        }

        if (lblElapsedTime != null) {
            // The labels get a placeholder and are also hidden; toggleRadioMode or refreshTime
            // decides later whether they show again.
            lblElapsedTime.setText("--:--");
            lblElapsedTime.setVisibility(View.INVISIBLE);
        }

        if (lblTotalTime != null) {
            lblTotalTime.setText("--:--");
            lblTotalTime.setVisibility(View.INVISIBLE);
        }

        if (lblTitle != null) {
            lblTitle.setText("");
        }

        if (lblArtist != null) {
            lblArtist.setText("");
        }

        if (lblAlbum != null) {
            lblAlbum.setText("");
        }

        if (lblStatus != null) {
            lblStatus.setText("");
        }

        if (albumArt != null) {
            albumArt.setNoAlbumArt();
        }

        if (stopButton != null) {
            stopButton.setEnabled(false);
        }

        if (nextButton != null) {
            nextButton.setEnabled(false);
        }

        if (prevButton != null) {
            prevButton.setEnabled(false);
        }

        if (playButton != null) {
            // The icon goes back to play whatever the state; refreshPlayButton later picks play or
            // pause.
            playButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.button_play_selector));

            // Play stays enabled only while ConnectionContext reports a connection and the active
            // transport has a non-empty queue to start.
            if (ConnectionContext.getIsConnected()) {
                playButton.setEnabled(TransportManager.getActiveTransport() != null &&
                        TransportManager.getActiveTransport().getCurrentQueue() != null &&
                        TransportManager.getActiveTransport().getCurrentQueue().size() > 0);
            } else {
                playButton.setEnabled(false);
            }
        }

        if (upNextContainer != null) {
            upNextContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Updates play state of the repeat button
     */
    private void refreshRepeatButtonImage() {
        if (repeatButton != null) {
            // Any mode other than REPEAT_ALL or REPEAT_ONE shows the off icon.
            if (TransportManager.getActiveTransport().getRepeatMode() == TransportBase.REPEAT_ALL) {
                repeatButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_repeat_all));
            } else if (TransportManager.getActiveTransport().getRepeatMode() == TransportBase.REPEAT_ONE) {
                repeatButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_repeat_one));
            } else {
                repeatButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_repeat_off));
            }
        }
    }

    /**
     * Updates play state of the shuffle button
     */
    private void refreshShuffleButtonImage() {
        if (shuffleButton != null) {
            if (TransportManager.getActiveTransport().getShuffleMode()) {
                shuffleButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_shuffle_on));
            } else {
                shuffleButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_shuffle_off));
            }
        }
    }

    /**
     * Updates next/prev button enable/disable state
     */
    private void refreshNextPrev() {
        // Next and previous are enabled in every state except stopped, paused included.
        boolean isStopped = TransportManager.getActiveTransport().getTransportState() == TransportBase.TRANSPORT_STATE_STOPPED;

        if (nextButton != null) {
            nextButton.setEnabled(!isStopped);
        }

        if (prevButton != null) {
            prevButton.setEnabled(!isStopped);
        }
    }

    /**
     * Updates play/pause button state
     */
    private void refreshPlayButton() {
        if (playButton != null) {
            // A missing or empty queue disables play, whatever the transport state.
            if (TransportManager.getActiveTransport() != null && TransportManager.getActiveTransport().getCurrentQueue() != null && TransportManager.getActiveTransport().getCurrentQueue().size() != 0) {
                playButton.setEnabled(true);

                // Play / pause button display state
                if (TransportManager.getActiveTransport().getTransportState() == TransportBase.TRANSPORT_STATE_STOPPED ||
                        TransportManager.getActiveTransport().getTransportState() == TransportBase.TRANSPORT_STATE_PAUSED) {
                    // Stopped and paused both show play, matching the click handler, which calls
                    // play() for any state but playing.
                    playButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.button_play_selector));
                } else {
                    playButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.button_pause_selector));
                }
            } else {
                playButton.setEnabled(false);
            }
        }
    }

    /**
     * Updates stop button state
     */
    private void refreshStopButton() {
        if (stopButton != null) {
            if (TransportManager.getActiveTransport().getTransportState() == TransportBase.TRANSPORT_STATE_STOPPED) {
                stopButton.setEnabled(false);
            } else {
                stopButton.setEnabled(true);
            }
        }
    }

    /**
     * Formats a duration in seconds to mm:ss or h:mm:ss
     */
    private String formatSeconds(int seconds) {
        // Integer division already truncates, so Math.floor leaves the value unchanged. Example:
        // 3725 gives hours 1, leaving 125, then minutes 2 and seconds 5, formatted "1:02:05"; 125
        // alone gives "02:05" because the hour part is left out when it is zero.
        int hours = (int) Math.floor(seconds / 3600);
        seconds = seconds - (hours * 3600);

        int minutes = (int) Math.floor(seconds / 60);
        seconds = seconds - (minutes * 60);

        String hourStr = "";
        if (hours > 0) {
            hourStr = String.format("%s:", hours);
        }

        // Minutes and seconds are zero-padded to two digits; hours are not padded.
        return String.format("%s%02d:%02d", hourStr, minutes, seconds);
    }

    /**
     * Pulls an int duration in seconds from a 00:00:00 string
     */
    private int parseDuration(String val) {
        // Null or empty input counts as zero seconds; any non-numeric part makes Integer.parseInt
        // throw NumberFormatException.
        if (val == null || val.equals("")) {
            return 0;
        }

        // Parts are read from the right: the last is seconds, then minutes, then hours, so "05",
        // "2:05" and "1:02:05" all parse. Example: "1:02:05" gives 5 + 2*60 + 1*3600 = 3725. Parts
        // further left than the third from the end are ignored.
        String[] parts = val.split(":");

        int seconds = Integer.parseInt(parts[parts.length - 1]);

        if (parts.length > 1) {
            seconds += Integer.parseInt(parts[parts.length - 2]) * 60;
        }

        if (parts.length > 2) {
            seconds += Integer.parseInt(parts[parts.length - 3]) * 60 * 60;
        }

        return seconds;
    }

    /**
     * Refreshes 'total time' and 'elapsed time' display, if active
     */
    private void refreshTime() {
        // With no current queue position, or a stopped transport, the times are hidden and nothing
        // else changes; the seek bar keeps its last maximum.
        if (TransportManager.getActiveTransport().getCurrentPlaybackPosition() == TransportBase.QUEUE_POSITION_UNDEFINED ||
                TransportManager.getActiveTransport().getTransportState() == TransportBase.TRANSPORT_STATE_STOPPED) {
            if (lblTotalTime != null) {
                lblTotalTime.setVisibility(View.INVISIBLE);
            }

            if (lblElapsedTime != null) {
                lblElapsedTime.setVisibility(View.INVISIBLE);
            }

            return;
        }

        if (TransportManager.getActiveTransport().getCurrentPlaybackInfo() != null) {
            // The (int) cast narrows the track length; a length of zero means unknown and triggers
            // the fallback to the audio parameters below.
            int duration = (int) TransportManager.getActiveTransport().getCurrentPlaybackInfo().getSeconds();

            if (duration == 0) {
                // If there is no duration set from metadata, check audio paramaters object
                AudioParameters audioInfo = TransportManager.getActiveTransport().getCurrentAudioParameters();
                if (audioInfo != null && audioInfo.getSeconds() > 0) {
                    duration = audioInfo.getSeconds();
                }
            }

            if (duration > 0) {
                if (lblTotalTime != null) {
                    lblTotalTime.setVisibility(View.VISIBLE);
                    lblTotalTime.setText(formatSeconds(duration));
                }

                if (seekBar != null) {
                    // The maximum is the duration in seconds, which is why seek progress and
                    // getElapsedSeconds share one scale.
                    seekBar.setMax(duration);

                    // Only enable seekbar if data available
                    if (TransportManager.getActiveTransport().getCurrentAudioParameters() != null) {
                        // With audio parameters present, the bar is enabled only for a positive
                        // file size; without them its enabled state stays as reset or
                        // onSeekComplete last set it.
                        seekBar.setEnabled(TransportManager.getActiveTransport().getCurrentAudioParameters().getFileSize() > 0);
                    }
                }
            } else {
                // Neither source gave a length: total time is hidden and seeking is disabled,
                // while the elapsed label is left as it is.
                if (lblTotalTime != null) {
                    lblTotalTime.setVisibility(View.INVISIBLE);
                }

                if (seekBar != null) {
                    seekBar.setEnabled(false);
                }
            }
        }
    }

    /**
     * Updates state of play, pause, stop, shuffle, repeat and next/prev buttons
     */
    private void refreshButtons() {
        // The helpers share one try block in refresh, so the first one that throws stops the ones
        // after it.
        refreshRepeatButtonImage();
        refreshShuffleButtonImage();
        refreshPlayButton();
        refreshStopButton();
        refreshNextPrev();
    }

    /**
     * Updates display labels, including artist, album, title
     */
    private void refreshMetadata() {
        // A negative position means there is no current track; the labels keep their previous
        // text, which after reset is empty.
        if (TransportManager.getActiveTransport().getCurrentPlaybackPosition() < 0) {
            return;
        }

        MediaTrack playbackInfo = TransportManager.getActiveTransport().getCurrentPlaybackInfo();

        if (playbackInfo != null) {
            if (lblTitle != null) {
                lblTitle.setText(playbackInfo.getTitle());
            }

            if (lblArtist != null) {
                lblArtist.setText(playbackInfo.getArtist());
            }

            if (lblAlbum != null) {
                lblAlbum.setText(playbackInfo.getAlbum());
            }

            if (albumArt != null) {
                // A track without an art URI falls back to setNoAlbumArt, the same call reset
                // uses.
                if (playbackInfo.getAlbumArtURI() != null) {
                    if (albumArt.prepare(playbackInfo.getAlbumArtURI())) {
                        albumArt.load(null);
                    }
                } else {
                    // Load default album art
                    albumArt.setNoAlbumArt();
                }
            }
        } else {
            Lager.w(TAG, "no current playback info");
        }
    }

    /**
     * Refreshes zone info and list name
     */
    private void refreshZoneInfo() {
        if (lblActiveZone != null) {
            // Any LocalTransport is labelled "Local"; other transports show the friendly name from
            // getTransportInfo.
            lblActiveZone.setText(TransportManager.getActiveTransport() instanceof LocalTransport ? "Local" : TransportManager.getActiveTransport().getTransportInfo().getFriendlyName());
        }

        if (zoneImage != null) {
            zoneImage.setImageDrawable(TransportManager.getActiveTransport().getTransportInfo().getIconDrawable());
        }

        if (lblNowPlayingList != null) {
            // Without a queue or a queue container the label reads "empty".
            if (TransportManager.getActiveTransport().getCurrentQueue() != null && TransportManager.getActiveTransport().getCurrentQueue().getContainer() != null) {
                if (TransportManager.getActiveTransport().getCurrentPlaybackInfo() != null &&
                        TransportManager.getActiveTransport().getCurrentPlaybackInfo().getIsRadio()) {
                    lblNowPlayingList.setText(String.format("%s (Radio)", TransportManager.getActiveTransport().getCurrentQueue().getContainer().getTitle()));
                } else {
                    // The position is zero-based, so it is shown plus one. Example: position 2 in
                    // a 10-track queue titled "Mix" shows "(3/10) Mix"; a radio track in that
                    // queue shows "Mix (Radio)" instead.
                    lblNowPlayingList.setText(String.format("(%s/%s) %s", TransportManager.getActiveTransport().getCurrentPlaybackPosition() + 1, TransportManager.getActiveTransport().getCurrentQueue().size(), TransportManager.getActiveTransport().getCurrentQueue().getContainer().getTitle()));
                }
            } else {
                lblNowPlayingList.setText("empty");
            }
        }
    }

    /**
     * Returns "" when there are no audio parameters, and also when any getter in the chain yields
     * null, because the NullPointerException is caught while res is still empty.
     */
    private String formatAudioParams() {
        String res = "";
        try {
            AudioParameters audioInfo = TransportManager.getActiveTransport().getCurrentAudioParameters();
            if (audioInfo == null) {
                return "";
            }

            String bitRateStr = "";

            // The bit rate is divided by 1000 in float and rounded: 128000 gives 128 and "
            // 128kbps", while 400 gives 0 and no bit-rate text.
            int rate = Math.round((TransportManager.getActiveTransport().getCurrentAudioParameters().getBitRate() / 1000f));
            if (rate > 0) {
                bitRateStr = String.format(" %skbps", rate);
            }

            res = String.format("%s%s", prettyParams(TransportManager.getActiveTransport().getCurrentAudioParameters()), bitRateStr);
        } catch (NullPointerException ignored) {
        }

        return res;
    }

    /**
     * Format names are tested first, then codec names, then s16be, and anything unmatched comes
     * back as its raw format name. Because of that order, a file with format "wav" is labelled WAV
     * whatever its codec, while format "ogg" with codec "vorbis" becomes OGG. A null format name,
     * or a null codec name once the format checks fail, throws NullPointerException, which
     * formatAudioParams catches.
     */
    private String prettyParams(AudioParameters params) {
        return params.getFormatName().equals("wav") ? "WAV" :
                (params.getFormatName().equals("shn") ? "Shorten" :
                        (params.getFormatName().equals("flac") ? "FLAC" :
                                (params.getFormatName().equals("mp3") ? "MP3" :
                                        (params.getFormatName().equals("aiff") ? "AIFF" :
                                                (params.getCodecName().equals("vorbis") ? "OGG" :
                                                        (params.getCodecName().equals("aac") ? "AAC" :
                                                                (params.getCodecName().equals("alac") ? "ALAC" :
                                                                        (params.getFormatName().equals("s16be") ? "LPCM" : params.getFormatName()
                                                                        )
                                                                )
                                                        )
                                                )
                                        )
                                )
                        )
                );
    }

    /**
     * Updates "Up Next" information and display in controls view
     */
    private void refreshUpNext() {
        // The repeat and shuffle click handlers call this after changing the mode, as well as
        // refresh.
        if (upNextContainer != null) {
            if (TransportManager.getActiveTransport().getNextPlaybackInfo() != null) {
                MediaTrack item = TransportManager.getActiveTransport().getNextPlaybackInfo();
                if (item == null) {
                    Lager.w(TAG, "Next transport position is out of bounds.");
                    return;
                }

                lblUpNextTitle.setText(item.getTitle());
                upNextContainer.setVisibility(View.VISIBLE);
            } else {
                upNextContainer.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Starts or stops the blink animation of the elapsed time label
     */
    private void blink(boolean show) {
        // Without an elapsed-time label there is nothing to animate, and the fade fields are left
        // untouched.
        if (lblElapsedTime == null) {
            return;
        }

        if (show) {
            // The fade-out is built once and reused, so repeated blink(true) calls restart the
            // same animation on the label.
            if (aniFadeOut == null) {
                // One cycle is a 250 ms wait, a 20 ms fade to transparent, another 250 ms wait and
                // a 20 ms fade back, about 540 ms before the fade-out starts again.
                aniFadeOut = new AlphaAnimation(1, 0);
                aniFadeOut.setDuration(20);
                aniFadeOut.setStartOffset(BLINK_DELAY);
                aniFadeOut.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation anim) {
                    }

                    public void onAnimationRepeat(Animation anim) {
                    }

                    // Each animation's end starts the other, forming a loop that lasts until
                    // blink(false) clears the fields.
                    public void onAnimationEnd(Animation anim) {
                        if (aniFadeIn == null) {
                            aniFadeIn = new AlphaAnimation(0, 1);
                            aniFadeIn.setDuration(20);
                            aniFadeIn.setStartOffset(BLINK_DELAY);
                            aniFadeIn.setAnimationListener(new Animation.AnimationListener() {
                                public void onAnimationStart(Animation anim) {
                                }

                                public void onAnimationRepeat(Animation anim) {
                                }

                                public void onAnimationEnd(Animation anim) {
                                    // This null check ends the loop: blink(false) sets aniFadeOut
                                    // to null, so the last fade-in does not start it again.
                                    if (aniFadeOut != null) {
                                        lblElapsedTime.startAnimation(aniFadeOut);
                                    }
                                }
                            });
                        }
                        lblElapsedTime.startAnimation(aniFadeIn);
                    }
                });
            }

            lblElapsedTime.startAnimation(aniFadeOut);
        } else {
            // clearAnimation stops the phase now running; cancelling, resetting and nulling both
            // animations makes the next blink(true) build fresh ones with new listeners.
            lblElapsedTime.clearAnimation();
            if (aniFadeIn != null) {
                aniFadeIn.cancel();
                aniFadeIn.reset();
                aniFadeIn = null;
            }
            if (aniFadeOut != null) {
                aniFadeOut.cancel();
                aniFadeOut.reset();
                aniFadeOut = null;
            }
        }
    }
}
