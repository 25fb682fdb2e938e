/*
 * Launches the system install confirmation in its own task and finishes as soon as the user comes
 * back from it. Before launching, it broadcasts an event that moves the game's panels aside. On
 * finishing, it broadcasts the end of the install, and the nested receiver turns both events into
 * static calls on GameActivity and GuideInstaller.
 */
package com.nortevia;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Hosts the system's install confirmation: tells the game to move its panels aside, opens the
 * confirmation, and finishes once it comes back from it, reporting the end of the install.
 */
public class GuideHostActivity extends Activity {
    private static final String TAG = "ff9guide";
    static final String EXTRA_CONFIRM = "confirm";
    private static final String EVENT = "event";
    private static final int EVENT_ASIDE = 1;
    private static final int EVENT_INSTALL_ENDED = 2;

    /**
     * The first onResume comes before any pause, so the activity only finishes on a resume that
     * follows a pause after the launch.
     */
    private boolean launched;
    private boolean paused;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Intent confirm = getIntent().getParcelableExtra(EXTRA_CONFIRM);
        // With nothing to show, done() still reports the end so the installer's busy flag is
        // cleared.
        if (confirm == null) {
            done();
            return;
        }
        try {
            tell(EVENT_ASIDE);
            startActivity(confirm);
            launched = true;
        } catch (RuntimeException error) {
            Log.w(TAG, "install confirmation could not open: " + error);
            done();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (launched && paused) {
            done();
        }
    }

    private void done() {
        tell(EVENT_INSTALL_ENDED);
        finish();
        // Zero resources remove the closing animation.
        overridePendingTransition(0, 0);
    }

    private void tell(int event) {
        sendBroadcast(new Intent(this, Events.class)
            .putExtra(EVENT, event));
    }

    /** Forwards what happens with this activity to the game. */
    public static class Events extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int event = intent.getIntExtra(EVENT, 0);
            if (event == EVENT_ASIDE) {
                GameActivity.panelsAside();
            } else if (event == EVENT_INSTALL_ENDED) {
                // Clears the installer's flag so a new download can start.
                GuideInstaller.busy = false;
                GameActivity.guideClosed();
            }
        }
    }
}
