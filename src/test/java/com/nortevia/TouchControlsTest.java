/*
 * Feeds built touch events to TouchControls and records each report of its listener as "buttons lt
 * rt" in heard. The tests check that a press is reported only when the state changes, that each
 * finger presses, slides and lifts on its own, and that hiding the pad releases what it held. Two
 * tests start GameActivity with the touch_controls preference set and two fingers held on the
 * default layout's Select and Start. With mode 1 the leave dialog shows; with mode 0 an added
 * gamepad hides the pad and releases the buttons, so no dialog appears.
 */
package com.nortevia;

import static org.junit.Assert.*;

import android.app.Activity;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.view.*;
import java.util.*;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class TouchControlsTest {
    /**
     * ACTION_POINTER_DOWN (5) with pointer index 1 in the index bits: 5 | 1 << 8 = 261, a second
     * finger going down.
     */
    private static final int DOWN = MotionEvent.ACTION_DOWN, MOVE = MotionEvent.ACTION_MOVE,
            SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    /**
     * Each report as "buttons lt rt"; a trigger shows 255 when pressed and 0 when not.
     */
    private final List<String> heard = new ArrayList<>();

    /** A 1000x500 pad with A, the d-pad, L2, B and R2 placed by the layout. */
    private TouchControls pad() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        TouchControls t = new TouchControls(a, (b, lt, rt) -> heard.add(b + " " + lt + " " + rt));
        // The first two numbers of each entry match fractions of the pad the tests touch: a at
        // 0.9,0.5 is pressed at 900,250 on the 1000x500 pad.
        t.setLayout("a:0.9,0.5,0.1;dpad:0.2,0.5,0.3;l2:0.1,0.1,0.1;b:0.7,0.5,0.1;r2:0.9,0.1,0.1");
        a.setContentView(t, new ViewGroup.LayoutParams(1000, 500));
        // Lays the pad out at 1000x500, so the fractions above map to the pixel coordinates the
        // tests use.
        t.layout(0, 0, 1000, 500);
        return t;
    }

    /** A touch event with a finger (ids 0, 1, ...) at each x, y pair. */
    private static MotionEvent ev(int action, float... xy) {
        // Two coordinates per finger; finger i gets pointer id i.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = i;
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = xy[2 * i];
            c[i].y = xy[2 * i + 1];
        }
        // n pointers from a touchscreen source, at time 0.
        return MotionEvent.obtain(0, 0, action, n, p, c, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test public void aAndDpadGiveTheirWordsOnlyOnChange() {
        TouchControls t = pad();
        t.dispatchTouchEvent(ev(DOWN, 900, 250));
        // A move that stays on A changes nothing, so nothing is reported.
        t.dispatchTouchEvent(ev(MOVE, 910, 255));   // still A
        t.dispatchTouchEvent(ev(MOVE, 120, 170));   // the d-pad's upper left
        t.dispatchTouchEvent(ev(MOVE, 200, 350));
        t.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 200, 350));
        // A, then up-left, then down, then the release; there is no entry for the move within A.
        assertEquals(List.of(GameActivity.A + " 0 0", (GameActivity.UP | GameActivity.LEFT) + " 0 0",
                GameActivity.DOWN + " 0 0", "0 0 0"), heard);
    }

    @Test public void everyFingerPressesAndSlidesAndLifts() {
        TouchControls t = pad();
        // 100,50 is 0.1,0.1 of the pad, which is L2.
        t.dispatchTouchEvent(ev(DOWN, 100, 50));                    // L2
        t.dispatchTouchEvent(ev(SECOND_DOWN, 100, 50, 700, 250));   // B
        t.dispatchTouchEvent(ev(MOVE, 100, 50, 900, 50));           // B slides to R2
        // POINTER_UP carries no index bits, so index 0, the L2 finger, lifts.
        t.dispatchTouchEvent(ev(MotionEvent.ACTION_POINTER_UP, 100, 50, 900, 50));
        t.dispatchTouchEvent(ev(MotionEvent.ACTION_CANCEL, 900, 50));
        // Traced: L2 gives "0 255 0"; B is added; B slides onto R2, so B drops and rt becomes 255;
        // L2 lifts to "0 0 255"; the cancel releases all.
        assertEquals(List.of("0 255 0", GameActivity.B + " 255 0", "0 255 255", "0 0 255", "0 0 0"), heard);
    }

    @Test public void hidingReleasesAndAHiddenPadPressesNothing() {
        TouchControls t = pad();
        t.dispatchTouchEvent(ev(DOWN, 900, 250));
        // Going GONE reports the release at once, as "0 0 0".
        t.setVisibility(View.GONE);
        // A move over B on the hidden pad adds no report.
        t.dispatchTouchEvent(ev(MOVE, 700, 250));
        assertEquals(List.of(GameActivity.A + " 0 0", "0 0 0"), heard);
    }

    /** GameActivity with touch_controls at mode, holding Select and Start of the default layout. */
    private TouchControls gameHoldingSelectStart(int mode) {
        // A new game process: no panels shown by an earlier game in this JVM.
        try {
            java.lang.reflect.Field on = GameActivity.class.getDeclaredField("companionOn");
            on.setAccessible(true);
            // companionOn is a static and could still be set by an earlier test's game.
            on.setBoolean(null, false);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
        // commit, so the game reads the mode when it is created.
        RuntimeEnvironment.getApplication().getSharedPreferences("launcher", 0).edit()
                .putInt("touch_controls", mode).commit();
        Activity g = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The content view's first child is the game's root; the pad is found among its children.
        ViewGroup root = (ViewGroup) ((ViewGroup) g.findViewById(android.R.id.content)).getChildAt(0);
        TouchControls t = null;
        for (int i = 0; i < root.getChildCount(); i++)
            if (root.getChildAt(i) instanceof TouchControls) t = (TouchControls) root.getChildAt(i);
        // Fails with a NullPointerException if no TouchControls child exists.
        assertEquals(View.VISIBLE, t.getVisibility());
        // The default layout's Select and Start, at 0.42 and 0.58 of the width and 0.9 of the
        // height.
        float x = .42f * t.getWidth(), x2 = .58f * t.getWidth(), y = .9f * t.getHeight();
        g.dispatchTouchEvent(ev(DOWN, x, y));
        // The second finger goes down while the first stays on Select.
        g.dispatchTouchEvent(ev(SECOND_DOWN, x, y, x2, y));
        return t;
    }

    @Test public void alwaysShownPadHeldSelectStartAsksToLeave() {
        gameHoldingSelectStart(1);
        // Gives the held pair one second of main-looper time.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test public void autoHidesWithAGamepadAndReleasesWhatItHeld() {
        TouchControls t = gameHoldingSelectStart(0);
        ShadowInputManager im = Shadow.extract(t.getContext().getSystemService(InputManager.class));
        // Device 7 reports both gamepad and joystick sources.
        im.addInputDevice(new InputDevice.Builder().setId(7).setName("pad")
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
        // The platform tells its listeners that device 7 was added (message 1).
        ReflectionHelpers.callInstanceMethod(InputManagerGlobal.getInstance(), "sendMessageToInputDeviceListenersLocked",
                ClassParameter.from(int.class, 1), ClassParameter.from(int.class, 7));
        // Delivers the device-added message, so the pad's auto-hide reacts.
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, t.getVisibility());
        // Released: the held Select+Start no longer leads to the leave question.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // No dialog at all, since the pad let go of Select and Start when it hid.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
