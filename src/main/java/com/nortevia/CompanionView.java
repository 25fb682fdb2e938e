package com.nortevia;

import android.content.Context;
import android.view.View;

/** The panels on the second screen. */
public class CompanionView extends View {
    public CompanionView(Context c) { super(c); }

    static String clean(String loc) { return loc == null ? "" : loc.trim(); }
}
