/*
 * Stands in for a phone in a person's hands: runs the app's LauncherActivity under Robolectric and
 * takes typed commands from standard input, one a line, until end of input or "quit" (see help).
 * Started by stubs/phone/start; named so that surefire does not run it as a test.
 */
package com.nortevia.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWindowManagerGlobal;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowInputEvent;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneHost.Storage.class, PhoneHost.Sounds.class}, qualifiers = "w780dp-h360dp-land-xxhdpi")
public class Phone {
    static final String HELP = String.join("\n",
        "screen                       every shown view, numbered, by screen and window",
        "tap N|TEXT                   touch a view in its middle",
        "type N TEXT                  put text into an edit field;  done N: its Done key",
        "back                         the back key (or close another app's screen)",
        "key down|up KEYCODE          gamepad key (BUTTON_A, DPAD_UP, 96...)",
        "kbd KEYCODE                  keyboard key press (A, ENTER, ESCAPE...)",
        "stick LX LY RX RY | trigger L R | hat X Y    gamepad axes, -1..1",
        "touch down|move|up X Y       touch the front screen",
        "wait MS                      let time pass",
        "png FILE [SCREEN]            picture of a screen (0: the phone's)",
        "broadcast ACTION [--es K V] [--ez K B] [--ei K N]   as am broadcast",
        "pick FOLDER                  answer the folder picker",
        "display add WxH              attach a second screen",
        "sdcard FOLDER|-              insert an SD card backed by FOLDER, or take it out",
        "gamepad                      connect a gamepad",
        "install ok|cancel            answer the install confirmation",
        "quit");

    private final List<View> listed = new ArrayList<>();
    private final float[] pad = new float[8];   // lx ly rx ry lt rt hx hy
    private long touchDown;

    @Test public void run() throws Exception {
        PhoneHost.out = System.out;
        String web = System.getProperty("phone.web");
        if (web != null && new File(web).isDirectory()) com.nortevia.web.Web.start(new File(web));
        PhoneHost.downloadsFolder(new File(System.getProperty("phone.downloads", "target/phone/Download")));
        // The app's storage kept between runs: its data folder (PhoneHost.Storage) and shared storage.
        String kept = System.getProperty("phone.storage");
        if (kept != null) ShadowEnvironment.setExternalStoragePublicDirectory(new File(kept, "sdcard").getAbsoluteFile().toPath());
        PhoneHost.packageInstaller();
        PhoneHost.nativeLibraries(new File(System.getProperty("java.library.path").split(":")[0]));
        PhoneHost.gameProcess(false);
        PhoneHost.screenModes();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, "com.nortevia.LauncherActivity"));
        String args = System.getProperty("phone.args");
        if (args != null && new File(args).isFile())
            extras(launch, Files.readAllLines(new File(args).toPath()).stream()
                    .filter(s -> !s.isEmpty()).toArray(String[]::new), 0);
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in))) {
                for (String l; (l = r.readLine()) != null; ) lines.add(l);
            } catch (Exception ignored) {
            }
            lines.add("quit");
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        System.out.println("phone ready: starting the launcher (type help)");
        PhoneHost.start(launch, null, -1);
        PhoneHost.settle();
        while (true) {
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            if (line == null) {
                PhoneHost.advance(20);
                continue;
            }
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (System.console() == null) System.out.println("> " + line);   // typed input shows already
            if (line.equals("quit")) break;
            try {
                List<String> words = new ArrayList<>();
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
                while (m.find()) words.add(m.group(1) != null ? m.group(1) : m.group(2));
                command(words.toArray(new String[0]), line);
                PhoneHost.settle();
            } catch (Throwable t) {
                System.out.println("error: " + t);
            }
            System.out.flush();
        }
    }

    private void command(String[] w, String line) throws Exception {
        switch (w[0]) {
            case "help": System.out.println(HELP); break;
            case "screen": screen(); break;
            case "tap": tap(find(line.substring(4).trim())); break;
            case "type": {
                EditText e = (EditText) find(w[1]);
                e.requestFocus();
                e.setText(line.replaceFirst("^type\\s+\\S+\\s?", ""));
                e.setSelection(e.length());
                System.out.println("typed into " + describe(e));
                break;
            }
            case "done": ((TextView) find(w[1])).onEditorAction(EditorInfo.IME_ACTION_DONE); break;
            case "back":
                if (!PhoneHost.backForeign()) keyPress(KeyEvent.KEYCODE_BACK, 0, InputDevice.SOURCE_KEYBOARD);
                break;
            case "key":
                key(w[1].equals("down") ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, keycode(w[2]),
                        PhoneHost.gamepad(), InputDevice.SOURCE_GAMEPAD);
                break;
            case "kbd": keyPress(keycode(w[1]), PhoneHost.keyboard(), InputDevice.SOURCE_KEYBOARD); break;
            case "stick": axes(0, w, 4); break;
            case "trigger": axes(4, w, 2); break;
            case "hat": axes(6, w, 2); break;
            case "touch": touch(w[1], Float.parseFloat(w[2]), Float.parseFloat(w[3])); break;
            case "wait": PhoneHost.waitFor(Long.parseLong(w[1])); break;
            case "png": png(new File(w[1]), w.length > 2 ? Integer.parseInt(w[2]) : 0); break;
            case "broadcast": broadcast(w); break;
            case "pick":
                System.out.println("picked " + PhoneHost.pick(new File(line.substring(5).trim()).getAbsoluteFile()));
                break;
            case "display": {
                String[] s = w[2].split("x");
                System.out.println("screen " + PhoneHost.secondScreen(Integer.parseInt(s[0]), Integer.parseInt(s[1]))
                        + " attached (" + w[2] + ")");
                break;
            }
            case "sdcard":
                PhoneHost.sdCard(w[1].equals("-") ? null : new File(w[1]).getAbsoluteFile());
                System.out.println(w[1].equals("-") ? "SD card removed" : "SD card inserted");
                break;
            case "gamepad": System.out.println("gamepad connected: device " + PhoneHost.gamepad()); break;
            case "install": PhoneHost.install(w[1].equals("ok")); break;
            default: System.out.println("unknown command; try help");
        }
    }

    // ---- What is on the screens ----

    private void screen() {
        listed.clear();
        for (View root : shown()) {
            Object o = PhoneHost.owner(root);
            String name = o == null ? "window" : o instanceof Activity ? o.getClass().getSimpleName()
                    : kind(o.getClass());
            System.out.println("screen " + root.getDisplay().getDisplayId() + ": " + name);
            List<View> all = new ArrayList<>();
            PhoneHost.collect(root, View.class, all);
            for (View v : all) {
                if (!v.isShown()) continue;
                String d = describe(v);
                if (d == null) continue;
                listed.add(v);
                System.out.println("  " + listed.size() + " " + d);
            }
        }
        for (String t : PhoneHost.toasts()) System.out.println("toast: \"" + t.replace("\n", "\\n") + "\"");
        for (PhoneHost.Entry e : PhoneHost.stack)
            if (e.activity == null && e == PhoneHost.top(e.display))
                System.out.println("screen " + e.display + ": another app: " + e.intent.toUri(0));
        if (PhoneHost.top(0) == null) System.out.println("screen 0: the home screen (the app is closed)");
    }

    /** Windows that can be seen, each screen's in the order they lie on it. */
    private static List<View> shown() {
        List<View> out = new ArrayList<>();
        for (View root : PhoneHost.windows())
            if (root.isAttachedToWindow() && root.getVisibility() == View.VISIBLE && root.getDisplay() != null)
                out.add(root);
        out.sort((a, b) -> Integer.compare(a.getDisplay().getDisplayId(), b.getDisplay().getDisplayId()));
        return out;
    }

    private static String kind(Class<?> c) {
        while (c.isAnonymousClass()) c = c.getSuperclass();
        return c.getSimpleName();
    }

    /** One line for a view a person can see or use; null for a plain layout. */
    private static String describe(View v) {
        boolean group = v instanceof android.view.ViewGroup;
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
        CharSequence desc = v.getContentDescription();
        if (group && !(v instanceof WebView) && !v.isClickable() && desc == null) return null;
        StringBuilder s = new StringBuilder(kind(v.getClass()));
        if (text != null && text.length() > 0) s.append(" \"").append(text.toString().replace("\n", "\\n")).append('"');
        if (v instanceof EditText && ((EditText) v).getHint() != null) s.append(" hint=\"").append(((EditText) v).getHint()).append('"');
        if (desc != null) s.append(" desc=\"").append(desc).append('"');
        if (v instanceof Checkable) s.append(((Checkable) v).isChecked() ? " checked" : " unchecked");
        if (v instanceof WebView) s.append(" url=").append(((WebView) v).getUrl());
        android.graphics.Rect buffer = v instanceof SurfaceView ? ((SurfaceView) v).getHolder().getSurfaceFrame() : null;
        if (buffer != null && !buffer.isEmpty()) s.append(" buffer ").append(buffer.width()).append('x').append(buffer.height());
        if (!v.isEnabled()) s.append(" disabled");
        if (v.isFocused()) s.append(" focused");
        if (v.isClickable()) s.append(" clickable");
        if (!v.getGlobalVisibleRect(new android.graphics.Rect())) s.append(" (scrolled off)");
        return s.toString();
    }

    /** A view by its number in the last listing, or the first shown one with that text, description or hint. */
    private View find(String key) {
        if (key.matches("\\d+")) {
            int n = Integer.parseInt(key);
            if (n < 1 || n > listed.size()) throw new IllegalArgumentException("no view #" + n + "; try screen");
            return listed.get(n - 1);
        }
        for (int exact = 1; exact >= 0; exact--)
            for (View root : shown()) {
                List<View> all = new ArrayList<>();
                PhoneHost.collect(root, View.class, all);
                for (View v : all) {
                    String t = v instanceof TextView ? ((TextView) v).getText().toString() : "";
                    String d = String.valueOf(v.getContentDescription());
                    String h = v instanceof TextView ? String.valueOf(((TextView) v).getHint()) : "";
                    if (v.isShown() && (exact == 1 ? t.equals(key) || d.equals(key) || h.equals(key) : t.contains(key)))
                        return v;
                }
            }
        throw new IllegalArgumentException("no view shows \"" + key + "\"");
    }

    // ---- Input ----

    private static void tap(View v) {
        View root = v.getRootView();
        touchMode(root, true);
        // A person scrolls a view into sight before touching it.
        v.requestRectangleOnScreen(new android.graphics.Rect(0, 0, v.getWidth(), v.getHeight()), true);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        if (v.getWidth() == 0 || v.getHeight() == 0) {
            v.performClick();
        } else {
            float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
            long t = SystemClock.uptimeMillis();
            for (int a : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                MotionEvent e = MotionEvent.obtain(t, SystemClock.uptimeMillis(), a, x, y, 0);
                e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
                root.dispatchTouchEvent(e);
                e.recycle();
            }
        }
        System.out.println("tapped " + describe(v));
    }

    /** The window that has the input focus: the newest shown one that takes focus. */
    private static View focused() {
        List<View> roots = PhoneHost.windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View r = roots.get(i);
            if (!r.isAttachedToWindow() || r.getVisibility() != View.VISIBLE) continue;
            if (r.getLayoutParams() instanceof WindowManager.LayoutParams
                    && (((WindowManager.LayoutParams) r.getLayoutParams()).flags
                        & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0) continue;
            return r;
        }
        throw new IllegalStateException("no window has the focus");
    }

    private static void key(int action, int code, int device, int source) {
        long t = SystemClock.uptimeMillis();
        KeyEvent e = new KeyEvent(t, t, action, code, 0, 0, device, 0, 0, source);
        // the key comes from the device the phone connected
        ((ShadowInputEvent) Shadow.extract(e)).setDevice(InputDevice.getDevice(device));
        View root = focused();
        // As ViewRootImpl does, which dispatching to the root skips: a key that moves or types
        // leaves touch mode, a move that so gave a view the focus is used up, and a move no view
        // used moves the focus (D-pad directions, Tab) with ViewRootImpl's own focus search.
        if (action == KeyEvent.ACTION_DOWN && root.isInTouchMode()) {
            boolean move = e.hasNoModifiers() && viewRoot("isNavigationKey", e);
            if ((move || viewRoot("isTypingKey", e)) && touchMode(root, false) && move) return;
        }
        if (root.dispatchKeyEvent(e) || action != KeyEvent.ACTION_DOWN) return;
        Object stage = ReflectionHelpers.getField(root.getViewRootImpl(), "mFirstPostImeInputStage");
        while (!stage.getClass().getSimpleName().equals("ViewPostImeInputStage")) stage = ReflectionHelpers.getField(stage, "mNext");
        ReflectionHelpers.callInstanceMethod(stage, "performFocusNavigation", ClassParameter.from(KeyEvent.class, e));
    }

    private static boolean viewRoot(String test, KeyEvent e) {
        return ReflectionHelpers.callStaticMethod(android.view.ViewRootImpl.class, test, ClassParameter.from(KeyEvent.class, e));
    }

    /**
     * Touch mode, one for the phone as the window manager keeps it: a touch enters it and a key
     * leaves it, in every window and those opened later. Returns whether leaving it gave a view
     * of root the focus.
     */
    private static boolean touchMode(View root, boolean on) {
        ReflectionHelpers.callStaticMethod(ShadowWindowManagerGlobal.class, "setInTouchMode", ClassParameter.from(boolean.class, on));
        boolean took = false;
        for (View r : PhoneHost.windows())
            if (r.getViewRootImpl() != null && (Boolean) ReflectionHelpers.callInstanceMethod(r.getViewRootImpl(),
                    "ensureTouchModeLocally", ClassParameter.from(boolean.class, on)) && r == root) took = true;
        return took;
    }

    private static void keyPress(int code, int device, int source) {
        key(KeyEvent.ACTION_DOWN, code, device, source);
        key(KeyEvent.ACTION_UP, code, device, source);
    }

    private static int keycode(String s) throws Exception {
        if (s.matches("\\d+")) return Integer.parseInt(s);
        return KeyEvent.class.getField("KEYCODE_" + s.toUpperCase().replaceFirst("^KEYCODE_", "")).getInt(null);
    }

    /** A joystick motion with every axis of the pad as it now stands. */
    private void axes(int from, String[] w, int n) {
        for (int i = 0; i < n; i++) pad[from + i] = Float.parseFloat(w[1 + i]);
        MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
        pp.id = 0; pp.toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
        MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
        int[] axis = {MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
            MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y};
        for (int i = 0; i < axis.length; i++) pc.setAxisValue(axis[i], pad[i]);
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[] {pp}, new MotionEvent.PointerCoords[] {pc},
                0, 0, 1, 1, PhoneHost.gamepad(), 0, InputDevice.SOURCE_JOYSTICK, 0);
        focused().dispatchGenericMotionEvent(e);
        e.recycle();
        System.out.println("pad " + Arrays.toString(pad));
    }

    private void touch(String what, float x, float y) {
        int a = what.equals("down") ? MotionEvent.ACTION_DOWN : what.equals("up") ? MotionEvent.ACTION_UP
                : MotionEvent.ACTION_MOVE;
        long t = SystemClock.uptimeMillis();
        if (a == MotionEvent.ACTION_DOWN) touchDown = t;
        View front = null;
        for (View r : shown()) if (r.getDisplay().getDisplayId() == 0) front = r;
        if (a == MotionEvent.ACTION_DOWN) touchMode(front, true);
        int[] at = new int[2];
        front.getLocationOnScreen(at);
        MotionEvent e = MotionEvent.obtain(touchDown, t, a, x - at[0], y - at[1], 0);
        e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        front.dispatchTouchEvent(e);
        e.recycle();
    }

    // ---- Pictures and broadcasts ----

    private static void png(File f, int display) throws Exception {
        DisplayMetrics m = new DisplayMetrics();
        android.view.Display d = ((android.hardware.display.DisplayManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.DISPLAY_SERVICE)).getDisplay(display);
        d.getRealMetrics(m);
        Bitmap b = Bitmap.createBitmap(m.widthPixels, m.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        for (View r : shown()) {
            if (r.getDisplay().getDisplayId() != display) continue;
            int[] at = new int[2];
            r.getLocationOnScreen(at);
            c.save();
            c.translate(at[0], at[1]);
            r.draw(c);
            c.restore();
        }
        if (f.getParentFile() != null) f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("wrote " + f + " (" + m.widthPixels + "x" + m.heightPixels + ")");
    }

    private static void broadcast(String[] w) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent i = new Intent(w[1]);
        extras(i, w, 2);
        // The shell holds the permissions receivers ask of the sender.
        String perm = null;
        for (ShadowApplication.Wrapper r : shadowOf(app).getRegisteredReceivers())
            if (r.intentFilter.matchAction(w[1]) && r.broadcastPermission != null) perm = r.broadcastPermission;
        final Object[] result = new Object[2];
        app.sendOrderedBroadcast(i, perm, new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent x) {
                result[0] = getResultCode();
                result[1] = getResultData();
            }
        }, null, 0, null, null);
        for (int t = 0; result[0] == null && t < 30000; t += 10) PhoneHost.waitFor(10);
        System.out.println("Broadcast completed: result=" + result[0]
                + (result[1] != null ? ", data=\"" + result[1] + "\"" : ""));
    }

    /** Extras as am gives them: --es K V, --ez K B, --ei K N. */
    static void extras(Intent i, String[] w, int from) {
        for (int k = from; k < w.length; k += 3) {
            if (k + 2 >= w.length) throw new IllegalArgumentException("extra without a value: " + w[k]);
            String key = w[k + 1], v = w[k + 2];
            switch (w[k]) {
                case "--es": i.putExtra(key, v); break;
                case "--ez": i.putExtra(key, Boolean.parseBoolean(v)); break;
                case "--ei": i.putExtra(key, Integer.parseInt(v)); break;
                default: throw new IllegalArgumentException("unknown extra type " + w[k]);
            }
        }
    }
}
