/*
 * Runs the first-run setup wizard: onCreate wires the buttons, and every change of page goes
 * through flipped, which either shows the buttons or starts a background wait. The Wi-Fi page
 * polls on its own thread and calls next once a LAN network appears; the search page retries
 * ConnectionContext.beginConnectToAny until it succeeds, then saves the setup-complete preference
 * and opens BrowserActivity. The cancelled flag and the loops counter stop stale waits, and
 * onResume calls flipped again to restart the wait for the page showing.
 */
package com.welronor.jamcast.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.welronor.jamcast.android.fragments.SetupHelpDialogFragment;

/**
 * Wizard on a ViewFlipper. Children 0 and 1 show the buttons, child 2 waits for a LAN network,
 * and child 3 searches for a server and finishes setup on success.
 */
public class SetupActivity extends Activity {

    private static final String TAG = "SetupActivity";

    private Button btnNext;
    private Button btnPrev;
    private ViewFlipper flipper;
    private View wait;
    private TextView waitMessage;
    /**
     * Set by onPause and cleared by onResume and flipped; the Wi-Fi poll and the connection
     * retries check it and stop when true.
     */
    private volatile boolean cancelled;
    /**
     * Numbers each loop started. A loop that a later one replaced, such as one still waiting when
     * the activity paused and resumed, stops like a cancelled one.
     */
    private volatile int loops;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_welcome);
        this.setTitle("First Time Setup");
        flipper = (ViewFlipper) findViewById(R.id.flipper);
        wait = findViewById(R.id.wait);
        waitMessage = ((TextView) findViewById(R.id.waitmessage));

        btnNext = ((Button) findViewById(R.id.btn_next));
        btnNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                next();
            }
        });

        btnPrev = ((Button) findViewById(R.id.btn_prev));
        btnPrev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                prev();
            }
        });

        ((Button) findViewById(R.id.btn_wifi_settings)).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        ((Button) findViewById(R.id.btn_help)).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                SetupHelpDialogFragment frag = new SetupHelpDialogFragment();
                getFragmentManager().beginTransaction().add(frag, null).commit();
            }
        });

        // onResume, which follows onCreate, calls flipped again; on a waiting page the second call
        // takes a new loop number, so only its wait keeps going.
        flipped();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The Wi-Fi poll and retries stop at their next check.
        cancelled = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        cancelled = false;
        // Restarts the wait for whichever page was showing, with a fresh loop number.
        flipped();
    }

    private void next() {
        // Posted to the UI thread because waitForWifi calls next from its background thread.
        runOnUiThread(new Runnable() {

            public void run() {
                // From child 1 it jumps straight to 3 when already on a LAN network; from child 3
                // only flipped runs again.
                switch (flipper.getDisplayedChild()) {
                case 0:
                    Analytics.sendNewUserEvent("StartedSetup");
                    flipper.setDisplayedChild(1);
                    break;
                case 1:
                    if (Networking.isConnected() && Networking.getNetworkType() == Networking.NETWORK_TYPE_LAN) {
                        flipper.setDisplayedChild(3); // skip "hook up to wifi"
                    }
                    else {
                        flipper.setDisplayedChild(2);
                    }
                    break;
                // With the buttons hidden on this page, waitForWifi's call to next lands here.
                case 2:
                    flipper.setDisplayedChild(3);
                    break;
                }
                flipped();
            }
        });
    }

    private void prev() {
        runOnUiThread(new Runnable() {

            public void run() {
                switch (flipper.getDisplayedChild()) {
                // Only the first two pages offer to skip; on pages 2 and 3 this just calls
                // flipped, which restarts that page's wait.
                case 0:
                case 1:
                    new AlertDialog.Builder(SetupActivity.this).setMessage("Are you sure you want to skip the setup wizard?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // Saves the same flag as setupComplete, with commit so it is written
                            // before the browser activity opens.
                            Preferences.get().edit().putBoolean("pref_setup_complete", true).commit();
                            Analytics.sendNewUserEvent("SkippedSetup");
                            startActivity(new Intent(SetupActivity.this, BrowserActivity.class));
                            finish();
                        }

                    }).setNegativeButton("No", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                        }

                    }).show();
                    // Sent as soon as the dialog is shown, before the user answers.
                    Analytics.sendNewUserEvent("ViewTroubleshooting");
                    break;
                }
                flipped();
            }
        });
    }

    private void flipped() {
        // Each page change starts with cancelled cleared, so the new wait isn't stopped by an
        // earlier pause.
        cancelled = false;
        switch (flipper.getDisplayedChild()) {
        case 0:
            showButtons();
            btnPrev.setText("Skip");
            break;

        case 1:
            showButtons();
            btnPrev.setText("Skip");
            break;

        case 2:
            showWaiting("Waiting for wifi connection...");
            waitForWifi();
            break;

        case 3:
            showWaiting("Looking for Jamcast Server...");
            lookForServer();
            break;
        }
    }

    private void showButtons() {
        runOnUiThread(new Runnable() {

            public void run() {
                btnPrev.setVisibility(View.VISIBLE);
                btnNext.setVisibility(View.VISIBLE);
                wait.setVisibility(View.GONE);
            }
        });
    }

    private void showWaiting(final String msg) {
        runOnUiThread(new Runnable() {

            public void run() {
                btnPrev.setVisibility(View.GONE);
                btnNext.setVisibility(View.GONE);
                wait.setVisibility(View.VISIBLE);
                waitMessage.setText(msg);
            }
        });
    }

    private void setupComplete() {
        Preferences.get().edit().putBoolean("pref_setup_complete", true).commit();
        startActivity(new Intent(this, BrowserActivity.class));
        finish();
    }

    /**
     * Retries until connected or cancelled. After each failure it waits 1 s on a LAN network,
     * otherwise 3 s.
     */
    private void lookForServer() {
        final int loop = ++loops;
        ConnectionContext.beginConnectToAny(new ConnectionContext.ConnectListener() {

            public void onConnectFailed() {
                if (!cancelled && loop == loops) {
                    int delay = Networking.getNetworkType() == Networking.NETWORK_TYPE_LAN ? 1 : 3; // retry sooner on wifi
                    delay *= 1000; // seconds to ms
                    try {
                        // The sleep runs on the thread that delivered the failure; the checks
                        // after it drop the retry if the activity paused or a newer loop started
                        // meanwhile.
                        Thread.sleep(delay);
                    }
                    catch (InterruptedException e) {
                        // An interrupt ends this loop without a retry.
                        return;
                    }
                    if (!cancelled && loop == loops) {
                        // The retry takes a new loop number, so this callback's own loop is
                        // replaced by it and any late result for it is ignored.
                        lookForServer();
                    }
                }
            }

            public void onConnectSucceeded() {
                // Success is not checked against cancelled, so a late success still completes
                // setup; a replaced loop leaves it to the loop that replaced it.
                if (loop != loops) return;
                showWaiting("Server found! Initializing...");
                // Saves the setup-complete flag, opens the browser activity and finishes this one.
                setupComplete();
            }
        });
    }

    private void waitForWifi() {
        final int loop = ++loops;
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    // Polls once a second until connected on a LAN network or cancelled.
                    while (!cancelled && loop == loops && (!Networking.isConnected() || Networking.getNetworkType() != Networking.NETWORK_TYPE_LAN)) {
                        Thread.sleep(1000);
                    }
                    // The loop also ends when stopped; only a current, uncancelled loop moves on,
                    // taking the wizard from page 2 to page 3.
                    if (!cancelled && loop == loops) {
                        Analytics.sendNewUserEvent("EnabledWifi");
                        next();
                    }
                }
                catch (Exception ex) {
                    // An InterruptedException from the sleep also lands here and is logged as an
                    // error, ending the wait.
                    Lager.e(TAG, String.format("wifi wait thread error: %s", ex.getMessage()));
                }
            }
        };
        t.start();
    }
}
