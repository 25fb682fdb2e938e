package com.nortevia;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class TouchControlsTest {
    private final List<String> heard = new ArrayList<>();

    /** A pad filling a 1000x500 view, with A, the d-pad, L2, B and R2 placed by the layout. */
    private TouchControls pad() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        TouchControls t = new TouchControls(a, (b, lt, rt) -> heard.add(b + " " + lt + " " + rt));
        t.setLayout("a:0.9,0.5,0.1;dpad:0.2,0.5,0.3;l2:0.1,0.1,0.1;b:0.7,0.5,0.1;r2:0.9,0.1,0.1");
        a.setContentView(t, new ViewGroup.LayoutParams(1000, 500));
        t.layout(0, 0, 1000, 500);
        return t;
    }

    /** A touch event; xy holds each finger's place, the pointer ids are 0, 1, ... */
    private static MotionEvent ev(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = i;
            p[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = xy[2 * i];
            c[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, n, p, c, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    private static final int SECOND = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

    @Test public void aAndDpadGiveTheirWordsOnlyOnChange() {
        TouchControls t = pad();
        t.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 900, 250));
        t.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 910, 255));   // still on A
        // The d-pad is 150 px round about (200, 250): its upper-left corner is up and left.
        t.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 120, 170));
        t.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 200, 350));
        t.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 200, 350));
        assertEquals(List.of(GameActivity.A + " 0 0",
                (GameActivity.UP | GameActivity.LEFT) + " 0 0",
                GameActivity.DOWN + " 0 0", "0 0 0"), heard);
    }

    @Test public void everyFingerPressesAndSlidesAndLifts() {
        TouchControls t = pad();
        t.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 100, 50));                            // L2
        t.dispatchTouchEvent(ev(MotionEvent.ACTION_POINTER_DOWN | SECOND, 100, 50, 700, 250)); // B
        t.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 100, 50, 900, 50));                   // to R2
        t.dispatchTouchEvent(ev(MotionEvent.ACTION_POINTER_UP, 100, 50, 900, 50));             // L2 off
        t.dispatchTouchEvent(ev(MotionEvent.ACTION_CANCEL, 900, 50));
        assertEquals(List.of("0 255 0", GameActivity.B + " 255 0", "0 255 255", "0 0 255",
                "0 0 0"), heard);
    }

    @Test public void hidingReleasesAndAHiddenPadPressesNothing() {
        TouchControls t = pad();
        t.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 900, 250));
        t.setVisibility(View.GONE);
        t.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 700, 250));
        assertEquals(List.of(GameActivity.A + " 0 0", "0 0 0"), heard);
    }

}
