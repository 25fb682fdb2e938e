package com.nortevia;

import android.app.Activity;
import android.os.Bundle;

/** The launcher: the game's state and every job the app offers, built in code. */
public class LauncherActivity extends Activity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
    }

    // ---- Mods ----
}
