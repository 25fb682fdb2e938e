package com.nortevia;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

/**
 * A second activity that shows a {@link CompanionView} while the game runs in
 * {@link GameActivity}. It closes at once if no game is running.
 *
 * <p>Input still goes to the game: key and motion events are forwarded to the
 * running {@link GameActivity}. Back does nothing here.
 */
public class CompanionHostActivity extends Activity {
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Keep the screen on, and never take focus away from the game.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // Without a running game there is nothing to register with, so the activity closes before
        // setting any content.
        if (GameActivity.current == null) { finish(); return; }
        setContentView(new CompanionView(this));
        GameActivity.current.companionHost = this;
    }

    /** Every input event is the game's. */
    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        // Read once, so the game cannot turn null between the check and the call.
        GameActivity a = GameActivity.current;
        return a != null ? a.dispatchKeyEvent(e) : super.dispatchKeyEvent(e);
    }

    @Override public boolean dispatchGenericMotionEvent(MotionEvent e) {
        GameActivity a = GameActivity.current;
        return a != null ? a.dispatchGenericMotionEvent(e) : super.dispatchGenericMotionEvent(e);
    }

    @Override public void onBackPressed() {}

    @Override protected void onDestroy() {
        GameActivity a = GameActivity.current;
        // Cleared only while it still points here, so a newer host that took over is left in
        // place.
        if (a != null && a.companionHost == this)
            a.companionHost = null;
        super.onDestroy();
    }
}
