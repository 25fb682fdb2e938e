package com.nortevia;

import android.content.Context;
import android.view.View;

/** The on-screen pad over the game. */
public class TouchControls extends View {
    interface Listener { void onPad(int buttons, int lt, int rt); }

    public TouchControls(Context c, Listener l) { super(c); }

    void setLayout(String layout) {}
}
