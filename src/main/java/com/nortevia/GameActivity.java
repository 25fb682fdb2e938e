/*
 * Hosts a native game engine: the SurfaceView's surface is handed to native code, and on the first
 * surfaceCreated a background thread prepares the runtime, exports its paths as environment
 * variables and blocks in nativeRun until the game exits, after which the process is killed.
 * Gamepad keys, joystick axes, a physical keyboard, the touch overlay, a test broadcast and panel
 * taps each write their own state field, and send() ORs them into one button word for nativePad
 * while watching for BACK combinations that open the guide, keep a save state or ask to leave. A
 * 50 ms poller on the main thread reads the native frame counter, name-entry requests and the
 * rumble level. Panels go to a second display through a Presentation, or to the main display
 * through their own activity when the game sits elsewhere, and the static current field lets
 * static bridges called by those panels reach the live instance. A Choreographer sampler measures
 * the real refresh rate and logs it to display.txt.
 */
package com.nortevia;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Presentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Choreographer;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/** Runs the game: the native side renders into the SurfaceView and reads the
 *  pad state sent from here. */
public class GameActivity extends Activity implements SurfaceHolder.Callback {
    /**
     * Bit flags for the button word passed to nativePad; several can be held at once by OR-ing
     * them, so UP|A is 4097, and every input source builds its own word from these same bits.
     */
    static final int UP=1, DOWN=2, LEFT=4, RIGHT=8, START=16, BACK=32,
            LTHUMB=64, RTHUMB=128, LB=256, RB=512, A=4096, B=8192, X=16384, Y=32768;
    /** Engine commands (nativeCommand) switching a booster on or off; 3 reloads the autosave. */
    static final int HIGH_SPEED = 4, NO_ENCOUNTERS = 5, BATTLE_ASSIST = 6;

    /**
     * The live instance, set in onCreate and cleared in onDestroy only while it still points at
     * this one; the static bridges copy it into a local once, so a clear on another thread cannot
     * turn it null between their check and their use.
     */
    static volatile GameActivity current;

    /**
     * Per-source input state: buttons from pad keys, dpad from the hat axes, keyButtons from a
     * keyboard, touchButtons with touchLt/touchRt from the overlay, testButtons from the broadcast
     * and panel taps; triggers run 0..255 and sticks -32767..32767. Keeping the sources apart
     * means releasing a key on one never clears a bit another still holds.
     */
    private int buttons, dpad, keyButtons, touchButtons, lt, rt, touchLt, touchRt,
            lx, ly, rx, ry, testButtons;
    /**
     * The three Held flags keep the last state of each combination so send() reacts on the press
     * edge only; failed turns the key handler into the error screen's handler.
     */
    private boolean guideHeld, keepHeld, quitHeld, failed;
    /**
     * Main-looper handler: every runnable posted here (poller, display sampler, test release, quit
     * timer) runs on the UI thread.
     */
    private final android.os.Handler ui = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * -1 means no frame count has been sampled yet, so the first poll only records a baseline
     * instead of printing a rate.
     */
    private int lastFrames = -1;
    private long lastFpsAt;
    /**
     * Stays null unless the show_fps setting is on, and the poller then skips the FPS step
     * entirely.
     */
    private android.widget.TextView fpsView;

    /**
     * The open name-entry and leave dialogs; the poller and the dismiss listener clear textDialog,
     * and askQuit checks quitDialog so a second leave dialog is not stacked on the first.
     */
    private AlertDialog textDialog, quitDialog;
    /**
     * rumble is the launcher setting (0 turns the rumble step off, 2 is full strength, anything
     * else two thirds); lastRumble and lastRumbleAt hold the last level sent to the vibrator and
     * when it was sent.
     */
    private int rumble, lastRumble;
    private long lastRumbleAt;
    /**
     * Whether the CRT filter was chosen, kept so the panels built later get the same overlay.
     */
    private boolean crt;
    private TouchControls touch;
    /**
     * Launcher touch setting: 0 automatic, 1 always shown, 2 off; in mode 2 touch stays null and
     * no device listener is registered.
     */
    private int touchMode;
    private static final String TAG = "NorteVia";
    /**
     * Root layout holding the game surface and its overlays; showError later adds its text on top
     * of it.
     */
    private android.widget.FrameLayout root;

    /**
     * Reposts itself every 50 ms on the main thread; each pass samples FPS, handles a pending name
     * request and updates the rumble.
     */
    private final Runnable poller = new Runnable() {
        @Override public void run() {
            try {
                long now = android.os.SystemClock.uptimeMillis();
                // FPS: the game's own counter, sampled twice a second
                if (fpsView != null && now - lastFpsAt >= 500) {
                    int frames = nativeFrames();
                    if (lastFrames >= 0) {
                        // The rate uses the real elapsed time rather than a fixed 500 ms: 30 new
                        // frames over 500 ms give 30 * 1000 / 500 = 60 FPS.
                        double fps = (frames - lastFrames) * 1000.0 / (now - lastFpsAt);
                        fpsView.setText(Math.round(fps) + " FPS");
                    }
                    lastFrames = frames;
                    lastFpsAt = now;
                }
                // The game asks for a name: a dialog in touch mode or without a gamepad
                String asked = nativeTextRequest();
                // In automatic touch mode with a gamepad connected no dialog is opened here.
                if (asked != null && (touchMode == 1 || !gamepadConnected())) showTextDialog(asked);
                // Once the native side no longer has name entry open, the dialog is dismissed;
                // dismiss does not fire the cancel listener, so no reply is sent back from this
                // path.
                if (textDialog != null && !nativeTextOpen()) { textDialog.dismiss(); textDialog = null; }
                if (rumble != 0) {
                    // power holds two 8-bit motor levels and the stronger one drives the single
                    // vibrator: 0x40C0 gives max(0x40, 0xC0) = 192.
                    int power = nativeRumble();
                    // A changed level is sent at once, including a drop to 0 that vibrate turns
                    // into a cancel; an unchanged nonzero level is resent every 100 ms so the 120
                    // ms one-shot pulses overlap into continuous rumble.
                    if (power != lastRumble
                            || (power != 0 && now - lastRumbleAt >= 100)) {
                        lastRumble = power;
                        lastRumbleAt = now;
                        vibrate(Math.max(power >> 8, power & 0xFF));
                    }
                }
            } catch (UnsatisfiedLinkError ignored) {}
            // The poll repeats every 50 ms until onDestroy removes it.
            ui.postDelayed(this, 50);
        }
    };

    /**
     * Any gamepad arriving, leaving or changing re-runs updateTouch so the automatic overlay hides
     * or shows with the pad.
     */
    private final android.hardware.input.InputManager.InputDeviceListener deviceListener =
            new android.hardware.input.InputManager.InputDeviceListener() {
        public void onInputDeviceAdded(int id) { updateTouch(); }
        public void onInputDeviceRemoved(int id) { updateTouch(); }
        public void onInputDeviceChanged(int id) { updateTouch(); }
    };

    /**
     * Ends a timed hold from the test broadcast or tapFromPanel by clearing testButtons; both
     * callers remove a pending release first, so an older timer cannot cut a new press short.
     */
    private final Runnable testRelease = () -> {
        testButtons = 0;
        send();
    };

    // Test hook: a broadcast (sender needs the DUMP permission) holds the given
    // buttons for the given time
    private final BroadcastReceiver testPad = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            ui.removeCallbacks(testRelease);
            // A new broadcast replaces the held buttons outright rather than adding to them.
            testButtons = intent.getIntExtra("buttons", 0);
            send();
            // The hold defaults to 100 ms and is clamped to 16..10000 ms, so an "ms" of 5 holds
            // for 16 ms and 60000 holds for ten seconds.
            ui.postDelayed(testRelease, Math.max(16, Math.min(10000, intent.getIntExtra("ms", 100))));
        }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Native methods can only be called after this load; surfaceCreated loads again, which the
        // runtime treats as a no-op for a library already loaded.
        System.loadLibrary("ff9");
        current = this;
        Reports.installCrashHandler(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        root = new android.widget.FrameLayout(this);
        SurfaceView view = new SurfaceView(this);
        // The callbacks below pass each new surface to the native side and start the game on the
        // first one.
        view.getHolder().addCallback(this);
        // Render resolution: a smaller back buffer scaled up to the screen
        // (0 = native, 1 = three quarters, otherwise half)
        SharedPreferences launcher = getSharedPreferences("launcher", MODE_PRIVATE);
        int scale = launcher.getInt("resolution", 0);
        if (scale > 0) {
            android.util.DisplayMetrics m = new android.util.DisplayMetrics();
            getDisplay().getRealMetrics(m);
            float f = scale == 1 ? 0.75f : 0.50f;
            // On a 2400x1080 screen setting 1 gives 1800x810 and setting 2 gives 1200x540; the
            // long side always becomes the width, and & ~1 clears the lowest bit so both sizes are
            // even, turning an odd 1081 into 1080.
            int w = Math.round(Math.max(m.widthPixels, m.heightPixels) * f) & ~1;
            int h = Math.round(Math.min(m.widthPixels, m.heightPixels) * f) & ~1;
            view.getHolder().setFixedSize(w, h);
        }
        // Views stack in the order added: game surface, touch overlay, CRT overlay, FPS text on
        // top.
        root.addView(view);
        // Touch controls unless turned off (2); updateTouch decides when they show.
        touchMode = launcher.getInt("touch_controls", 0);
        if (touchMode != 2) {
            // The overlay reports its whole state in one call; replacing the three fields and
            // calling send() folds it in with the other sources.
            touch = new TouchControls(this, (tb, tlt, trt) -> {
                touchButtons = tb; touchLt = tlt; touchRt = trt; send();
            });
            // An empty layout string is passed on as it is when none was saved.
            touch.setLayout(launcher.getString("touch_layout", ""));
            root.addView(touch, new android.widget.FrameLayout.LayoutParams(
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT));
            ((android.hardware.input.InputManager) getSystemService(INPUT_SERVICE))
                    .registerInputDeviceListener(deviceListener, null);
        }
        if (launcher.getBoolean("crt_filter", false)) {
            root.addView(new CrtOverlay(this), new android.widget.FrameLayout.LayoutParams(
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT));
        }
        if (launcher.getBoolean("show_fps", false)) {
            fpsView = new android.widget.TextView(this);
            fpsView.setTextColor(0xFFFFFF00);
            fpsView.setTextSize(14);
            fpsView.setShadowLayer(3, 1, 1, 0xFF000000);
            fpsView.setPadding(16, 8, 16, 8);
            root.addView(fpsView, new android.widget.FrameLayout.LayoutParams(
                    android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                    android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                    android.view.Gravity.END | android.view.Gravity.TOP));
        }
        // Defaults to 1, so rumble is on at two-thirds strength unless changed.
        rumble = launcher.getInt("rumble", 1);
        crt = launcher.getBoolean("crt_filter", false);
        setContentView(root);
        // Content lays out under the system bars; together with the cutout mode below, the surface
        // covers the whole physical screen.
        getWindow().setDecorFitsSystemWindows(false);
        // Draw under the notch and the rounded corners too
        WindowManager.LayoutParams wp = getWindow().getAttributes();
        wp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        getWindow().setAttributes(wp);
        getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0xFF000000));
        // Ask for 120 Hz when 120 FPS is chosen (setting 2), otherwise 60 Hz.
        int fpsSetting = launcher.getInt("fps", 1);
        // Every other fps setting asks for 60 Hz.
        preferRefreshRate(fpsSetting == SMOOTH_120 ? 120 : 60);
        startDisplayWatch(fpsSetting);
        // Panels on the second screen, when there is one
        if (launcher.getBoolean("bottom_screen", true)) showCompanion();
        // Started once here and removed only in onDestroy.
        ui.post(poller);
        // Called after showCompanion so companionOn is already known when automatic mode decides.
        updateTouch();
        hideSystemUi();
        // The DUMP permission limits who may send the test broadcast; Android 13 and later take
        // the exported flag explicitly, older versions the four-argument form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(testPad,
                    new android.content.IntentFilter("com.nortevia.test.PAD"),
                    "android.permission.DUMP", null, android.content.Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(testPad,
                    new android.content.IntentFilter("com.nortevia.test.PAD"),
                    "android.permission.DUMP", null);
        }
    }

    /**
     * Launcher "fps" value meaning 120 FPS; drives both the refresh request and the low-rate
     * warning.
     */
    private static final int SMOOTH_120 = 2;

    /**
     * Picks, among modes with the current physical size, the one whose rate is nearest hz and
     * requests it through the window: with 60, 90 and 120 Hz modes, 120 picks 120 and 60 picks 60.
     * The strict < keeps the first mode found on a tie, and no display or no candidate leaves the
     * window untouched.
     */
    private void preferRefreshRate(float hz) {
        Display d = getDisplay();
        if (d == null) return;
        Display.Mode cur = d.getMode(), best = null;
        for (Display.Mode m : d.getSupportedModes()) {
            // same resolution only: changing mode must not change the render size
            if (m.getPhysicalWidth() != cur.getPhysicalWidth()
                    || m.getPhysicalHeight() != cur.getPhysicalHeight()) continue;
            if (best == null || Math.abs(m.getRefreshRate() - hz)
                    < Math.abs(best.getRefreshRate() - hz)) best = m;
        }
        if (best == null) return;
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.preferredDisplayModeId = best.getModeId();
        getWindow().setAttributes(lp);
        Log.i(TAG, "display mode " + best.getRefreshRate() + " Hz");
    }

    /**
     * Null and virtual devices are never counted as gamepads.
     */
    private static boolean isGamepad(android.view.InputDevice d) {
        if (d == null || d.isVirtual()) return false;
        int s = d.getSources();
        // Every bit of SOURCE_GAMEPAD or SOURCE_JOYSTICK must match. Virtual devices never count.
        return (s & android.view.InputDevice.SOURCE_GAMEPAD) == android.view.InputDevice.SOURCE_GAMEPAD
                || (s & android.view.InputDevice.SOURCE_JOYSTICK) == android.view.InputDevice.SOURCE_JOYSTICK;
    }

    /**
     * Scans every input device on each call; the poller calls it only while a name is being asked,
     * and updateTouch on start and device changes.
     */
    private static boolean gamepadConnected() {
        for (int id : android.view.InputDevice.getDeviceIds())
            if (isGamepad(android.view.InputDevice.getDevice(id))) return true;
        return false;
    }

    /**
     * Does nothing in touch mode 2. When the overlay hides with something still pressed, its state
     * is zeroed and sent so no button stays held on the game side.
     */
    private void updateTouch() {
        if (touch == null) return;
        // Always shown in mode 1; in auto mode only without panels and without a gamepad.
        boolean show = touchMode == 1
                || (touchMode == 0 && !companionOn && !gamepadConnected());
        touch.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show && (touchButtons | touchLt | touchRt) != 0) {
            touchButtons = 0; touchLt = touchRt = 0;
            send();
        }
    }

    // Refresh rate check: the request, the screen's modes and the measured
    // rate are written to display.txt.
    private static final long DISPLAY_EVERY_MS = 10_000;
    /**
     * displayFps is the launcher fps setting; displayHzSeen starts at -1 so the first measurement
     * always differs by more than 5 and is logged; displayLowSamples counts consecutive capped
     * samples; displayToldLow makes the warning one-time; displayFileStarted makes this instance's
     * first write truncate display.txt and later ones append; displayWatching keeps the sampling
     * chain alive.
     */
    private int displayFps;
    private int displayHzSeen = -1;
    private int displayLowSamples;
    private boolean displayToldLow, displayWatching, displayFileStarted;

    /**
     * Logs one header line with the display id, current and supported modes, power saving, thermal
     * status and the setting, then takes the first rate sample after 3 seconds.
     */
    private void startDisplayWatch(int fpsSetting) {
        displayFps = fpsSetting;
        Display d = getDisplay();
        StringBuilder t = new StringBuilder("display ")
                .append(d == null ? "?" : d.getDisplayId());
        if (d != null) {
            t.append(": mode ").append(d.getMode().getModeId()).append(" @ ")
                    .append(Math.round(d.getMode().getRefreshRate())).append(" Hz; modes");
            for (Display.Mode m : d.getSupportedModes())
                t.append(' ').append(m.getModeId()).append('=')
                        .append(m.getPhysicalWidth()).append('x')
                        .append(m.getPhysicalHeight()).append('@')
                        .append(Math.round(m.getRefreshRate()));
        }
        android.os.PowerManager power =
                (android.os.PowerManager) getSystemService(POWER_SERVICE);
        if (power != null) {
            t.append("; power saving ").append(power.isPowerSaveMode() ? "on" : "off");
            t.append(", thermal status ").append(power.getCurrentThermalStatus());
        }
        t.append("; frame rate setting ").append(fpsSetting);
        displayLog(t.toString());
        displayWatching = true;
        ui.postDelayed(displaySample, 3_000);
    }

    /**
     * One shared Runnable instance so onDestroy's removeCallbacks can find the pending sample.
     */
    private final Runnable displaySample = this::sampleDisplayRate;

    /**
     * Counts Choreographer frames over at least one second: the first callback only sets the start
     * time and each later one adds a frame, so 61 callbacks spanning 1.0 s give 60 frames and 60
     * Hz. After reporting it waits DISPLAY_EVERY_MS before the next window, so samples come about
     * 11 s apart; clearing displayWatching ends the chain at either step.
     */
    private void sampleDisplayRate() {
        if (!displayWatching) return;
        Choreographer ch = Choreographer.getInstance();
        ch.postFrameCallback(new Choreographer.FrameCallback() {
            long startNanos; int frames;
            @Override public void doFrame(long frameTimeNanos) {
                if (!displayWatching) return;
                if (startNanos == 0) startNanos = frameTimeNanos;
                else frames++;
                if (frameTimeNanos - startNanos < 1_000_000_000L) {
                    ch.postFrameCallback(this);
                    return;
                }
                displayMeasured(Math.round(frames * 1e9f / (frameTimeNanos - startNanos)));
                ui.postDelayed(displaySample, DISPLAY_EVERY_MS);
            }
        });
    }

    private void displayMeasured(int hz) {
        Display d = getDisplay();
        int modeHz = d == null ? 0 : Math.round(d.getMode().getRefreshRate());
        // logged only when the rate moves by more than 5 Hz
        if (Math.abs(hz - displayHzSeen) > 5) {
            // A reading of 63 after 60 stays silent, while 120 after 60 is logged and becomes the
            // new reference.
            displayHzSeen = hz;
            android.os.PowerManager pm =
                    (android.os.PowerManager) getSystemService(POWER_SERVICE);
            displayLog("screen at " + hz + " Hz (mode " + modeHz + " Hz"
                    + (pm != null && pm.isPowerSaveMode() ? ", power saving on" : "") + ")");
        }
        float best = 0;
        if (d != null)
            for (Display.Mode m : d.getSupportedModes())
                best = Math.max(best, m.getRefreshRate());
        // Capped means measured at most 70 Hz while some mode of the screen reaches 90 Hz or more.
        boolean capped = hz <= 70 && best >= 90;
        // The counter grows only while the 120 setting is chosen and resets on any uncapped
        // sample; samples land roughly 4 s and 15 s after start, so the earliest warning comes
        // after about 15 s.
        displayLowSamples = displayFps == SMOOTH_120 && capped ? displayLowSamples + 1 : 0;
        // Told once, after two low samples in a row, while the game window has focus.
        if (displayLowSamples >= 2 && !displayToldLow && hasWindowFocus()) {
            displayToldLow = true;
            displayLog("told the player: 120 chosen, the screen is held at "
                    + hz + " Hz");
            android.widget.Toast.makeText(this,
                    "Your screen is running at 60 Hz, so 120 FPS can't go above 60. "
                            + "Turn off power saving and set the screen's refresh rate to "
                            + "its highest, or choose 60 FPS.",
                    android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each line goes to logcat and to display.txt in the install's files directory with a
     * wall-clock time; the file is opened and closed per line, and a write failure is only logged
     * so measuring goes on.
     */
    private void displayLog(String line) {
        android.util.Log.i(TAG, line);
        java.io.File f = new java.io.File(new GameInstall(this).files, "display.txt");
        boolean append = displayFileStarted;
        displayFileStarted = true;
        try (java.io.FileWriter w = new java.io.FileWriter(f, append)) {
            w.write(new java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US)
                    .format(new java.util.Date()) + " " + line + "\n");
        } catch (java.io.IOException e) {
            android.util.Log.w(TAG, "display.txt: " + e);
        }
    }

    /** Panels on the second display. */
    private Presentation companion;
    // Panels shown by their own activity on the main display when the screens are swapped.
    Activity companionHost;
    // Back button shown on the second display while the guide is open.
    private Presentation guideTab;
    /**
     * Static and volatile because updateTouch and the setup thread read it; set only after a panel
     * window shows or the host activity is started.
     */
    private static volatile boolean companionOn;
    // The virtual screen and its picture, kept while the panels draw into it; onDestroy releases both.
    private android.media.ImageReader virtualScreen;
    /**
     * Created only for the test screen; onDestroy releases it and then closes its ImageReader.
     */
    private android.hardware.display.VirtualDisplay virtualDisplay;

    // Walkthrough page on the second display, loaded the first time it opens.
    private WebView guide;
    private String guidePending;

    /**
     * Chooses where the panels go: the first presentation display, else a virtual display from the
     * test setting, else none.
     */
    private void showCompanion() {
        DisplayManager dm = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        Display[] panel = dm.getDisplays(
                DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        // TestControl SCREEN ("WxH@DPI"): without a second screen, a virtual one takes the panels.
        String[] vs = getSharedPreferences("launcher", MODE_PRIVATE)
                .getString(TestControl.TEST_SCREEN, "").split("[x@]");
        // The setting splits on x and @, so "1080x1240@320" gives width 1080, height 1240 and
        // density 320; an empty setting splits into a single part and is skipped. The ImageReader
        // gives the virtual display a surface to draw into, holding at most two images.
        if (panel.length == 0 && vs.length == 3) {
            int w = Integer.parseInt(vs[0]), h = Integer.parseInt(vs[1]);
            virtualScreen = android.media.ImageReader.newInstance(w, h, android.graphics.PixelFormat.RGBA_8888, 2);
            virtualDisplay = dm.createVirtualDisplay("panels", w, h, Integer.parseInt(vs[2]),
                    virtualScreen.getSurface(), DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION);
            panel = new Display[] { virtualDisplay.getDisplay() };
        }
        if (panel.length == 0) { Log.i(TAG, "no second display"); return; }
        Display target = panel[0];
        // The game itself is on a secondary display: the panels go to the main
        // display in an activity of their own.
        Display mine = getDisplay();
        // The host activity goes into a new task on the default display; companionOn and
        // FF9_COMPANION are set only once startActivity returns, so a refused launch leaves both
        // unset.
        if (mine != null && mine.getDisplayId() != Display.DEFAULT_DISPLAY) {
            Log.i(TAG, "screens swapped: panels on the main display");
            try {
                ActivityOptions opts = ActivityOptions.makeBasic();
                opts.setLaunchDisplayId(Display.DEFAULT_DISPLAY);
                startActivity(new Intent(this, CompanionHostActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_NO_ANIMATION),
                        opts.toBundle());
                companionOn = true;
                try { android.system.Os.setenv("FF9_COMPANION", "1", true); }
                catch (Exception ignored) {}
            } catch (RuntimeException ex) {
                Log.w(TAG, "panels not shown on the main display: " + ex);
            }
            return;
        }
        Log.i(TAG, "panels on display " + target.getDisplayId()
                + " \"" + target.getName() + "\"");
        // Forwarding keys and motion to the activity keeps the pad driving the game when this
        // window receives the events.
        companion = new Presentation(this, target) {
            // Keys and motion reaching the panels go to the game.
            @Override public boolean dispatchKeyEvent(KeyEvent e) {
                return GameActivity.this.dispatchKeyEvent(e);
            }
            @Override public boolean dispatchGenericMotionEvent(MotionEvent e) {
                return GameActivity.this.dispatchGenericMotionEvent(e);
            }
        };
        // Not focusable, so focus stays with the game window and its key handling.
        companion.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        android.widget.FrameLayout cRoot = new android.widget.FrameLayout(companion.getContext());
        cRoot.addView(new CompanionView(companion.getContext()));
        String guideUrl = getSharedPreferences("launcher", MODE_PRIVATE).getString("guide_url", "");
        if (!guideUrl.isEmpty()) {
            // The walkthrough WebView starts hidden and never takes focus; toggleGuide shows it
            // and loads guidePending on first use.
            guide = new WebView(companion.getContext());
            guide.getSettings().setJavaScriptEnabled(true);
            guide.getSettings().setDomStorageEnabled(true);
            guide.setWebViewClient(new WebViewClient());
            guide.setFocusable(false);
            guide.setVisibility(View.GONE);
            cRoot.addView(guide, new android.widget.FrameLayout.LayoutParams(
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT));
            // Only queued here; the page loads when the guide first opens.
            guidePending = guideUrl;
        }
        if (crt) cRoot.addView(new CrtOverlay(companion.getContext()),
                new android.widget.FrameLayout.LayoutParams(
                        android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                        android.widget.FrameLayout.LayoutParams.MATCH_PARENT));
        companion.setContentView(cRoot);
        // A display may refuse the window; the game then runs without panels.
        try {
            companion.show();
            // Set only after show succeeds, so a refused display leaves automatic touch mode and
            // the native side as if there were no panels.
            companionOn = true;
            try { android.system.Os.setenv("FF9_COMPANION", "1", true); }
            catch (Exception ignored) {}
        } catch (RuntimeException ex) {
            Log.w(TAG, "panels not shown: " + ex);
            companion = null;
        }
    }

    /** The guide opened: the panels are hidden, the back tab shows, and the game
     *  is brought back in front on its own display a little later. */
    static void guideOpened() {
        // Callable from any thread; the work is posted to the UI thread. After 900 ms the activity
        // is reordered to the front on its own display with a refocus extra, which onNewIntent
        // logs; a failed launch is only logged.
        final GameActivity self = current;
        if (self == null) return;
        self.runOnUiThread(() -> {
            if (self.companion != null) self.companion.hide();
            self.showGuideTab(true);
            self.ui.postDelayed(() -> {
                try {
                    ActivityOptions opts = ActivityOptions.makeBasic();
                    if (self.getDisplay() != null)
                        opts.setLaunchDisplayId(self.getDisplay().getDisplayId());
                    self.startActivity(new Intent(self, GameActivity.class)
                            .putExtra("refocus", true)
                            .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                    | Intent.FLAG_ACTIVITY_NO_ANIMATION),
                            opts.toBundle());
                } catch (RuntimeException ex) {
                    Log.w(TAG, "game not brought back in front: " + ex);
                }
            }, 900);
        });
    }

    /**
     * Reached when the reorder from guideOpened brings this existing instance forward instead of
     * creating a new one.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "back in front"
                + (intent.getBooleanExtra("refocus", false) ? " (guide open)" : ""));
    }

    /** Hides the panels. */
    static void panelsAside() {
        // Only hides: the Presentation and its views stay alive, so showPanels can bring them back
        // as they were.
        GameActivity self = current;
        if (self == null) return;
        self.runOnUiThread(() -> {
            if (self.companion != null) self.companion.hide();
        });
    }

    /** The guide closed: the back tab goes and the panels come back. */
    static void guideClosed() {
        GameActivity self = current;
        if (self == null) return;
        self.runOnUiThread(() -> {
            self.showGuideTab(false);
            self.showPanels();
        });
    }

    /**
     * Does nothing when there are no panels or they are already showing.
     */
    private void showPanels() {
        if (companion != null && !companion.isShowing()) companion.show();
    }

    /** A small back button in the second display's bottom-right corner while the
     *  guide is open; tapping it brings the panels back. */
    private void showGuideTab(boolean on) {
        // Turning the tab off only hides its window so the same one is reused next time; turning
        // it on needs the panels, since it goes on their display.
        if (!on) {
            if (guideTab != null) guideTab.hide();
            return;
        }
        if (companion == null) return;
        if (guideTab == null) {
            // Built once and kept until onDestroy; input reaching it is forwarded to the game like
            // the panels'.
            guideTab = new Presentation(this, companion.getDisplay()) {
                @Override public boolean dispatchKeyEvent(KeyEvent e) {
                    return GameActivity.this.dispatchKeyEvent(e);
                }
                @Override public boolean dispatchGenericMotionEvent(MotionEvent e) {
                    return GameActivity.this.dispatchGenericMotionEvent(e);
                }
            };
            final float d = getResources().getDisplayMetrics().density;
            View backKey = new View(guideTab.getContext()) {
                // A drawn arrow pointing left.
                final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
                final android.graphics.Path arrow = new android.graphics.Path();
                @Override protected void onDraw(Canvas c) {
                    // The arrow scales with the button: in a 104 px square s is about 25 px, the
                    // shaft runs from cx+25 to cx-25, and the head's ends sit 2.5 px left of
                    // centre and 22.5 px above and below it.
                    float w = getWidth(), h = getHeight(),
                            cx = w / 2f, cy = h / 2f, s = Math.min(w, h) * 0.24f;
                    pen.setColor(0xFFFFFFFF);
                    pen.setStyle(Paint.Style.STROKE);
                    pen.setStrokeWidth(3.2f * d);
                    pen.setStrokeCap(Paint.Cap.ROUND);
                    pen.setStrokeJoin(Paint.Join.ROUND);
                    arrow.reset();                           // the shaft
                    arrow.moveTo(cx + s, cy);
                    arrow.lineTo(cx - s, cy);
                    arrow.moveTo(cx - 0.10f * s, cy - 0.9f * s);   // the head
                    arrow.lineTo(cx - s, cy);
                    arrow.lineTo(cx - 0.10f * s, cy + 0.9f * s);
                    c.drawPath(arrow, pen);
                }
            };
            backKey.setContentDescription("Back to the panels");
            // Rounded key: a vertical gradient with a light rim.
            android.graphics.drawable.GradientDrawable keycap =
                    new android.graphics.drawable.GradientDrawable(
                    android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[] {0xF06A7088, 0xF02A2D3A});
            keycap.setCornerRadius(12 * d);
            keycap.setStroke((int) (2 * d), 0xFFDCD6C4);
            backKey.setBackground(keycap);
            backKey.setOnClickListener(v -> {
                v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
                showGuideTab(false);
                showPanels();
            });
            // A 52 dp square, so 104 px at density 2.
            int sz = (int) (52 * d);
            guideTab.setContentView(backKey, new android.view.ViewGroup.LayoutParams(sz, sz));
            Window w = guideTab.getWindow();
            // Not focusable and not touch-modal: taps outside the button reach
            // the windows beneath.
            w.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            // No dimming and a transparent background around the button.
            w.clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0));
            WindowManager.LayoutParams pill = w.getAttributes();
            pill.width = WindowManager.LayoutParams.WRAP_CONTENT;
            pill.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // With gravity BOTTOM|END, x and y count inward from the right and bottom edges, so
            // the button sits 16 dp from that corner.
            pill.gravity = android.view.Gravity.BOTTOM | android.view.Gravity.END;
            pill.x = (int) (16 * d);  // off the corner
            pill.y = (int) (16 * d);
            w.setAttributes(pill);
            // A touch outside never closes the tab; only the button or guideClosed hides it.
            guideTab.setCanceledOnTouchOutside(false);
        }
        guideTab.show();
    }

    /**
     * Replaces any open name dialog. OK and Done reply with the typed text, Cancel and back reply
     * with the start text, so closing the dialog by hand always answers the native side;
     * AlertDialog buttons dismiss on their own, while the Done path dismisses explicitly.
     */
    private void showTextDialog(String start) {
        if (textDialog != null) textDialog.dismiss();
        final android.widget.EditText edit = new android.widget.EditText(this);
        edit.setSingleLine(true);
        edit.setText(start);
        // Cursor goes after the seeded name so typing extends it.
        edit.setSelection(start.length());
        // names are at most twelve characters
        edit.setFilters(new android.text.InputFilter[] {
                new android.text.InputFilter.LengthFilter(12) });
        edit.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        // Inset the text box from the dialog's edges.
        int margin = (int) (20 * getResources().getDisplayMetrics().density);
        android.widget.FrameLayout wrap = new android.widget.FrameLayout(this);
        wrap.setPadding(margin, margin / 2, margin, 0);
        wrap.addView(edit);
        AlertDialog d = new AlertDialog.Builder(this,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Name")
                .setView(wrap)
                .setPositiveButton("OK", (x, y) -> nativeTextReply(edit.getText().toString()))
                .setNegativeButton("Cancel", (x, y) -> nativeTextReply(start))
                .setOnCancelListener(c -> nativeTextReply(start))
                .create();
        edit.setOnEditorActionListener((v, action, e) -> {
            if (action != android.view.inputmethod.EditorInfo.IME_ACTION_DONE) return false;
            nativeTextReply(edit.getText().toString());
            d.dismiss();
            return true;
        });
        d.setOnDismissListener(c -> {
            // Cleared only if this dialog still owns the slot, so a replacement opened meanwhile
            // keeps its reference.
            if (textDialog == d) textDialog = null;
            hideSystemUi();   // the keyboard brings the system bars back
        });
        // Keyboard shown as soon as the dialog opens.
        d.getWindow().setSoftInputMode(
                android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        textDialog = d;
        d.show();
        // Focus goes to the text box so the keyboard types into it at once.
        edit.requestFocus();
    }

    /**
     * Uses the first connected gamepad that has vibrators, else the device's own vibrator; each
     * call is one 120 ms pulse, and power 0 cancels instead.
     */
    private void vibrate(int power) {
        android.os.VibratorManager manager = null;
        for (int id : android.view.InputDevice.getDeviceIds()) {
            android.view.InputDevice device = android.view.InputDevice.getDevice(id);
            if (isGamepad(device) && device.getVibratorManager().getVibratorIds().length > 0) {
                manager = device.getVibratorManager();
                break;
            }
        }
        android.os.Vibrator v = manager != null ? manager.getDefaultVibrator()
                : ((android.os.VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE))
                        .getDefaultVibrator();
        if (v == null || !v.hasVibrator()) return;
        if (power == 0) { v.cancel(); return; }
        // setting 2 is full strength, otherwise two thirds
        int strength = rumble == 2 ? power : power * 2 / 3;
        // The clamp keeps the amplitude within 1..255, the range createOneShot accepts, so power
        // 1, which becomes 0 after the two-thirds step, is raised to 1.
        strength = Math.max(1, Math.min(255,strength));
        // Without amplitude control the level is dropped and the pulse uses the default strength.
        int amp = v.hasAmplitudeControl() ? strength : android.os.VibrationEffect.DEFAULT_AMPLITUDE;
        v.vibrate(android.os.VibrationEffect.createOneShot(120, amp));
    }

    /**
     * Stops the display sampling and the poller first so neither fires on a destroyed activity,
     * unregisters the receiver inside a try since that call throws when nothing is registered,
     * then closes both presentations, the host activity, and the virtual display before its
     * ImageReader.
     */
    @Override protected void onDestroy() {
        displayWatching = false;
        ui.removeCallbacks(displaySample);
        ui.removeCallbacks(poller);
        if (touch != null)
            ((android.hardware.input.InputManager) getSystemService(INPUT_SERVICE))
                    .unregisterInputDeviceListener(deviceListener);
        try { unregisterReceiver(testPad); } catch (Exception ignored) {}
        if (companion != null) {
            companion.dismiss();
            companion = null;
        }
        if (guideTab != null) {
            guideTab.dismiss();
            guideTab = null;
        }
        if (companionHost != null) {
            companionHost.finish();
            companionHost = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualScreen.close();
        }
        // A newer instance may already have replaced current; clearing only this one's reference
        // leaves theirs in place.
        if (current == this) current = null;
        super.onDestroy();
    }

    /**
     * Callable from any thread; lays a full-screen text over the game and sets failed so keys only
     * lead back out.
     */
    private void showError(String what, String detail) {
        // may be called from the setup thread
        runOnUiThread(() -> {
            android.widget.TextView t = new android.widget.TextView(this);
            t.setText(what + "\n\n" + detail
                    + "\n\nPress B to go back. Report a problem in the launcher sends the details.");
            t.setTextColor(0xFFFFFFFF);
            t.setTextSize(18);
            t.setPadding(60, 60, 60, 60);
            t.setBackgroundColor(android.graphics.Color.rgb(12, 14, 24));
            root.addView(t);
            failed = true;
        });
    }

    /**
     * Hides the bars; a swipe shows them briefly. Called on focus gain and after the name dialog
     * closes.
     */
    private void hideSystemUi() {
        android.view.WindowInsetsController wc = getWindow().getInsetsController();
        if (wc == null) return;
        wc.hide(android.view.WindowInsets.Type.systemBars());
        wc.setSystemBarsBehavior(
                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    /**
     * Every new surface goes to the native side, but the runtime starts only once per process
     * because started is static; a recreated activity only hands over its new surface.
     */
    @Override public void surfaceCreated(SurfaceHolder h) {
        System.loadLibrary("ff9");
        nativeSetSurface(h.getSurface());
        if (started) return;
        started = true;
        GameInstall install = new GameInstall(this);
        // Setup and the game run on the "FF9" thread so the UI thread stays free; nativeRun blocks
        // there until the game ends.
        new Thread(() -> {
            try {
                install.extractRuntime();
                String nativeLibDir = getApplicationInfo().nativeLibraryDir;
                // Paths reach the native side as environment variables of this process, all set
                // before nativeRun starts.
                android.system.Os.setenv("FF9_BCL", new java.io.File(install.runtime, "bcl").getPath(), true);
                android.system.Os.setenv("FF9_ENGINE", new java.io.File(install.runtime, "engine").getPath(), true);
                android.system.Os.setenv("FF9_NATIVE", nativeLibDir, true);
                android.system.Os.setenv("FF9_MANAGED",
                        new java.io.File(install.game, "x64/FF9_Data/Managed").getPath(), true);
                android.system.Os.setenv("FF9_GAME", install.game.getPath(), true);
                android.system.Os.setenv("LD_LIBRARY_PATH", nativeLibDir, true);
                android.system.Os.setenv("FF9_COMPANION", companionOn ? "1" : "0", true);
                android.system.Os.setenv("FF9_WORLDMAP_DIR",
                        new java.io.File(install.files, "worldmap").getPath(), true);
                android.system.Os.setenv("FF9_UI_SOUNDS",
                        Sfx.dir(this).getPath(), true);
                android.system.Os.setenv("FF9_ACHIEVEMENTS",
                        Achievements.file(this).getPath(), true);
                // Start from the autosave when the intent or the start setting
                // asks for it, and only if one exists.
                if ((getIntent().getBooleanExtra("autoload", false)
                                || getSharedPreferences("launcher", MODE_PRIVATE).getInt("start", 0) == 1)
                        && SaveStates.autosave(this).isFile())
                    android.system.Os.setenv("FF9_AUTOLOAD", "1", true);
                // Test hooks: a save to load ("n:m") and extra engine arguments.
                String loadExt = getIntent().getStringExtra("test_load");
                // "2:5" becomes FF9_LOAD_FILE=900:2:5; anything other than two digit groups around
                // a colon is ignored.
                if (loadExt != null && loadExt.matches("\\d+:\\d+"))
                    android.system.Os.setenv("FF9_LOAD_FILE", "900:" + loadExt, true);
                String argsExt = getIntent().getStringExtra("test_args");
                if (argsExt != null)
                    android.system.Os.setenv("FF9_ARGS", argsExt.trim().replace(' ', '+'), true);
                // FF9_TEST_ and FF9_TRACE_ lines in files/env.txt become
                // environment variables.
                java.io.File envFile = new java.io.File(install.files, "env.txt");
                if (envFile.isFile())
                    for (String line : new String(java.nio.file.Files.readAllBytes(envFile.toPath()),
                            java.nio.charset.StandardCharsets.UTF_8).split("\n")) {
                        // eq > 0 needs a non-empty name before =; name and value are trimmed, so
                        // "FF9_TEST_X = 1" sets FF9_TEST_X to "1", and lines with other prefixes
                        // are skipped.
                        int eq = line.indexOf('=');
                        if (eq > 0 && (line.startsWith("FF9_TEST_") || line.startsWith("FF9_TRACE_")))
                            android.system.Os.setenv(line.substring(0, eq).trim(),
                                    line.substring(eq + 1).trim(), true);
                    }
            } catch (Exception e) {
                // Any setup failure writes the stack trace to setup-error.txt, shows the error
                // screen and returns without starting the game.
                Log.e(TAG, "runtime setup failed", e);
                Reports.writeText(new java.io.File(install.files, "setup-error.txt"),
                        Log.getStackTraceString(e));
                showError("The game could not start", "Setting up the runtime failed: " + e.getMessage());
                return;
            }
            java.io.File runLog = new java.io.File(install.files, "ff9.log");
            // Keeps one earlier run log: the last ff9.log is renamed to ff9.prev.log before the
            // new run writes its own.
            if (runLog.isFile())
                runLog.renameTo(new java.io.File(install.files, "ff9.prev.log"));
            int code = nativeRun(install.files.getPath(), runLog.getPath());
            Log.i(TAG, "game exited " + code);
            runOnUiThread(this::finish);
            // Once the game returns the whole process ends; finish is posted to the UI thread just
            // before.
            android.os.Process.killProcess(android.os.Process.myPid());
        }, "FF9").start();
    }
    /**
     * Static, so it survives activity recreation within the same process.
     */
    private static boolean started;

    @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int hgt) {
        // Re-sent on every change so the native side always holds the current surface.
        nativeSetSurface(h.getSurface());
    }

    @Override public void surfaceDestroyed(SurfaceHolder h) {
        // null tells the native side the surface is gone and must not be drawn into.
        nativeSetSurface(null);
    }

    @Override public void onWindowFocusChanged(boolean f) {
        super.onWindowFocusChanged(f);
        if (f) hideSystemUi();
    }

    /**
     * With BACK and START both held, quit is true, the game gets the word without those two bits,
     * and askQuit is posted for one second; releasing either first cancels it. BACK+LB and BACK+RB
     * still reach the game unchanged.
     */
    private void send() {
        // Pad, keyboard, touch and test input fold into one button word.
        int b = buttons | dpad | testButtons | keyButtons | touchButtons;
        // Select+Start is held back from the game: held, it asks to leave.
        boolean quit = (b & (BACK | START)) == (BACK | START);
        // Triggers take the stronger of pad and touch; the sticks come only from the pad.
        nativePad(quit ? b & ~(START | BACK) : b, Math.max(lt, touchLt), Math.max(rt, touchRt), lx, ly, rx, ry);
        // Guide: BACK+LB. Edge-triggered, so a held combination toggles once.
        boolean guide = (b & (BACK | LB)) == (BACK | LB);
        if (guide && !guideHeld) toggleGuide();
        guideHeld = guide;
        // Keep the current state: BACK+RB.
        boolean keep = (b & (BACK | RB)) == (BACK | RB);
        if (keep && !keepHeld) keepState();
        keepHeld = keep;
        // Leave: Select+Start held for a full second; the timer is cancelled
        // the moment the combination breaks.
        if (quit != quitHeld) {
            quitHeld = quit;
            if (quit) ui.postDelayed(askQuit, 1000); else ui.removeCallbacks(askQuit);
        }
    }

    /**
     * True once the panels were built with a non-empty guide URL.
     */
    static boolean hasGuide() { return current != null && current.guide != null; }

    // Bridges for the panels.
    static void toggleGuideFromPanel() { if (current != null) current.toggleGuide(); }
    /**
     * Ignored when the native method is missing.
     */
    static void commandFromPanel(int cmd) {
        try { nativeCommand(cmd); } catch (UnsatisfiedLinkError ignored) {}
    }
    // Panel button press: the button is held briefly so the game sees a press.
    static void tapFromPanel(int button) {
        // Like the test broadcast but with a fixed 120 ms hold; it replaces any test buttons
        // already held.
        GameActivity a = current;
        if (a == null) return;
        a.ui.removeCallbacks(a.testRelease);
        a.testButtons = button;
        a.send();
        a.ui.postDelayed(a.testRelease, 120);
    }

    // Panel Save/Load: Save keeps a new save state, Load restores the newest one.
    static void keepStateFromPanel(final java.util.function.Consumer<String> reply) {
        if (current != null) current.keepState(reply);
    }

    /**
     * Among slots 1..10 picks the used one with the newest file time; the strict > keeps the lower
     * slot on a tie. It restores that slot, sends engine command 3, and replies with only the text
     * before the first comma of the slot's description. Runs on the caller's thread.
     */
    static void loadLatestFromPanel(final java.util.function.Consumer<String> reply) {
        GameActivity a = current;
        if (a == null) return;
        int best = -1;
        long bestTime = 0;
        for (int i = 1; i <= 10; i++)
            if (SaveStates.used(a, i) && SaveStates.data(a, i).lastModified() > bestTime) {
                bestTime = SaveStates.data(a, i).lastModified();
                best = i;
            }
        if (best < 0) { reply.accept("No save states yet (Save keeps one)"); return; }
        try {
            SaveStates.restore(a, best);
            commandFromPanel(3);
            String d = SaveStates.describe(a, best);
            reply.accept("Loading slot " + best + (d == null ? "" : ": " + d.split(",")[0]));
        } catch (Exception e) {
            reply.accept("Could not load: " + e.getMessage());
        }
    }

    /**
     * Without a guide nothing happens; otherwise each call flips its visibility.
     */
    private void toggleGuide() {
        if (guide == null) return;
        // the page is loaded the first time the guide opens
        if (guidePending != null) {
            guide.loadUrl(guidePending);
            guidePending = null;
        }
        guide.setVisibility(guide.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /**
     * One Runnable instance so send() can remove the pending quit timer.
     */
    private final Runnable askQuit = this::askQuit;

    private void keepState() { keepState(null); }

    /**
     * The location comes from the "loc" field of the native JSON; a missing method or bad JSON
     * leaves it empty and the slot is then reported as "kept". Saving runs on a worker thread, and
     * the result goes back on the UI thread to reply or, without one, a toast.
     */
    private void keepState(final java.util.function.Consumer<String> reply) {
        // Name the slot after where the party is standing
        String where = "";
        try { where = CompanionView.clean(
                new JSONObject(String.valueOf(companionState())).optString("loc")); }
        catch (Exception ignored) {}
        final String fWhere = where;
        new Thread(() -> {
            String text;
            try {
                text = "Save state " + SaveStates.keep(this, fWhere)
                        + ": " + (fWhere.isEmpty() ? "kept" : fWhere);
            } catch (Exception e) {
                text = "No save state: " + e.getMessage();
            }
            final String msg = text;
            runOnUiThread(() -> {
                if (reply != null) reply.accept(msg);
                else android.widget.Toast.makeText(this, msg,
                        android.widget.Toast.LENGTH_SHORT).show();
            });
        }).start();
    }

    /**
     * Null when the native method is missing; keepState turns that null into the text "null",
     * whose parse failure it catches.
     */
    static String companionState() {
        try {
            return nativeCompanion();
        } catch (UnsatisfiedLinkError e) {
            return null;
        }
    }

    /**
     * Reached after BACK+START is held for a second. Clearing quitHeld lets a later press start a
     * new timer; an open dialog or finishing activity stops here. Pad, dpad, keyboard and test
     * words and both triggers are zeroed and a neutral pad is sent so nothing stays pressed while
     * the dialog takes keys; sticks keep their values and touch input is left as it is.
     */
    private void askQuit() {
        quitHeld = false;
        if (isFinishing() || (quitDialog != null && quitDialog.isShowing())) return;
        testButtons = dpad = buttons = keyButtons = lt = rt = 0;
        nativePad(0, 0, 0, lx, ly, rx, ry);

        // Keep playing starts focused. D-pad moves between the buttons,
        // A/Enter/Center take Leave when it is focused, B/Back dismiss.
        final android.widget.Button leave, stay;
        android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(this,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                        .setTitle("Leave the game?")
                        .setMessage("You go back to the launcher. Anything since your last save is lost.")
                        .setPositiveButton("Leave", (x, y) -> leaveGame())
                        .setNegativeButton("Keep playing", null);
        // The buttons exist only once the dialog is shown, so they are fetched after show.
        quitDialog = b.show();
        stay = quitDialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE);
        leave = quitDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
        // The focused button is underlined so a controller player can see it.
        final Runnable updateFocus = () -> {
            for (android.widget.Button btn : new android.widget.Button[] { stay, leave }) {
                if (btn != null) btn.setPaintFlags(btn.isFocused()
                        ? btn.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG
                        : btn.getPaintFlags() & ~android.graphics.Paint.UNDERLINE_TEXT_FLAG);
            }
        };
        if (stay != null) {
            // Focusable in touch mode so requestFocus works even after touch input.
            stay.setFocusableInTouchMode(true);
            stay.requestFocus();
        }
        if (leave != null) leave.setFocusableInTouchMode(true);
        updateFocus.run();
        quitDialog.setOnKeyListener((dlg, keyCode, ev) -> {
            // Key releases other than A and B fall through to the dialog; those two are consumed.
            if (ev.getAction() != android.view.KeyEvent.ACTION_DOWN) {
                return keyCode == android.view.KeyEvent.KEYCODE_BUTTON_A
                        || keyCode == android.view.KeyEvent.KEYCODE_BUTTON_B;
            }
            switch (keyCode) {
                case android.view.KeyEvent.KEYCODE_BACK:
                case android.view.KeyEvent.KEYCODE_BUTTON_B:
                    dlg.dismiss();
                    return true;
                case android.view.KeyEvent.KEYCODE_DPAD_LEFT:
                    if (stay != null) stay.requestFocus();
                    updateFocus.run();
                    return true;
                case android.view.KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (leave != null) leave.requestFocus();
                    updateFocus.run();
                    return true;
                case android.view.KeyEvent.KEYCODE_ENTER:
                case android.view.KeyEvent.KEYCODE_BUTTON_A:
                case android.view.KeyEvent.KEYCODE_DPAD_CENTER:
                    // Enter, A and centre act on Leave only when it has focus; on Keep playing
                    // they just close the dialog.
                    if (leave != null && leave.isFocused()) leave.performClick();
                    else dlg.dismiss();
                    return true;
            }
            return false;
        });
    }

    /**
     * The launcher is started in a new task before finish, and the process is killed 300 ms later
     * so both calls run before it ends.
     */
    private void leaveGame() {
        Log.i(TAG, "leaving the game (Select+Start)");
        // Back to the launcher, then this process ends.
        startActivity(new Intent(this, LauncherActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
        ui.postDelayed(() -> android.os.Process.killProcess(android.os.Process.myPid()), 300);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        // While the error screen is up every key is consumed, and only a B or back release closes
        // the activity.
        if (failed) {
            // On the error screen, B or back leaves.
            if (e.getAction() == KeyEvent.ACTION_UP
                    && (e.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B
                        || e.getKeyCode() == KeyEvent.KEYCODE_BACK))
                finish();
            return true;
        }
        android.view.InputDevice dev = e.getDevice();
        // A physical alphabetic keyboard has its own key map; everything else
        // is read as a gamepad.
        if (dev == null || dev.isVirtual() || isGamepad(dev)
                || dev.getKeyboardType() != android.view.InputDevice.KEYBOARD_TYPE_ALPHABETIC) {
            int bit = bit(e.getKeyCode());
            // Unmapped keys such as volume fall through to the default handling.
            if (bit == 0) return super.dispatchKeyEvent(e);
            if (e.getKeyCode() == KeyEvent.KEYCODE_BUTTON_L2 || e.getKeyCode() == KeyEvent.KEYCODE_BUTTON_R2) return true;   // triggers are read from the axes
            // Actions other than down and up change no bit, but send still runs.
            if (e.getAction() == KeyEvent.ACTION_DOWN) buttons |= bit;
            else if (e.getAction() == KeyEvent.ACTION_UP) buttons &= ~bit;
            send();
            return true;
        }
        // Alphabetic keyboards write keyButtons, so releasing a key never clears a pad bit.
        int bit = keyboardBit(e.getKeyCode());
        if (bit == 0) return super.dispatchKeyEvent(e);
        if (e.getAction() == KeyEvent.ACTION_DOWN) keyButtons |= bit;
        else if (e.getAction() == KeyEvent.ACTION_UP) keyButtons &= ~bit;
        send();
        return true;
    }

    /**
     * 0.5 becomes 16384 and -1 becomes -32767; readings past ±1 are clamped.
     */
    private static int axis(float v) {
        // symmetric range, clamped to +-32767
        return Math.max(-32767, Math.min(32767, Math.round(v * 32767)));
    }

    @Override public boolean onGenericMotionEvent(MotionEvent e) {
        // Only joystick sources are read; other motion goes to the default handler.
        if ((e.getSource() & android.view.InputDevice.SOURCE_JOYSTICK) == 0) return super.onGenericMotionEvent(e);
        lx = axis(e.getAxisValue(MotionEvent.AXIS_X));
        // Vertical axes are negated so pushing up is positive: AXIS_Y of -1 gives ly = 32767.
        ly = -axis(e.getAxisValue(MotionEvent.AXIS_Y));   // +Y down in Android space
        rx = axis(e.getAxisValue(MotionEvent.AXIS_Z));
        ry = -axis(e.getAxisValue(MotionEvent.AXIS_RZ));
        // Triggers come as LTRIGGER/RTRIGGER or as BRAKE/GAS; the fuller of the two is taken.
        lt = Math.round(Math.max(e.getAxisValue(MotionEvent.AXIS_LTRIGGER),
                e.getAxisValue(MotionEvent.AXIS_BRAKE)) * 255);
        // Trigger range 0..1 scales to 0..255, so 0.5 gives 128.
        rt = Math.round(Math.max(e.getAxisValue(MotionEvent.AXIS_RTRIGGER),
                e.getAxisValue(MotionEvent.AXIS_GAS)) * 255);
        float hx = e.getAxisValue(MotionEvent.AXIS_HAT_X);
        float hy = e.getAxisValue(MotionEvent.AXIS_HAT_Y);
        // A hat past ±0.5 sets a direction, and a diagonal sets two bits: hx 1 with hy -1 gives
        // RIGHT|UP = 9.
        dpad = (hx > .5f ? RIGHT : 0) | (hx < -.5f ? LEFT : 0)
             | (hy < -.5f ? UP : 0) | (hy > .5f ? DOWN : 0);
        send();
        return true;
    }

    /**
     * Pad key map: Select and the system back key both give BACK; keys not listed give 0.
     */
    private static int bit(int k) {
        switch (k) {
            case KeyEvent.KEYCODE_DPAD_UP: return UP;
            case KeyEvent.KEYCODE_DPAD_DOWN: return DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT: return LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return RIGHT;
            case KeyEvent.KEYCODE_BUTTON_SELECT: return BACK;
            case KeyEvent.KEYCODE_BUTTON_START: return START;
            case KeyEvent.KEYCODE_BACK: return BACK;
            case KeyEvent.KEYCODE_BUTTON_L1: return LB;
            case KeyEvent.KEYCODE_BUTTON_R1: return RB;
            case KeyEvent.KEYCODE_BUTTON_A: return A;
            case KeyEvent.KEYCODE_BUTTON_B: return B;
            case KeyEvent.KEYCODE_BUTTON_X: return X;
            case KeyEvent.KEYCODE_BUTTON_Y: return Y;
            case KeyEvent.KEYCODE_BUTTON_THUMBL: return LTHUMB;
            case KeyEvent.KEYCODE_BUTTON_THUMBR: return RTHUMB;
            default: return 0;
        }
    }

    /** Keyboard map: arrows or W S A D move, Enter/Space confirm (A),
     *  Escape/Backspace cancel (B), Shift X, Tab Y, P start, backslash select,
     *  Q E shoulders. */
    private static int keyboardBit(int k) {
        switch (k) {
            case KeyEvent.KEYCODE_DPAD_UP: case KeyEvent.KEYCODE_W: return UP;
            case KeyEvent.KEYCODE_DPAD_DOWN: case KeyEvent.KEYCODE_S: return DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT: case KeyEvent.KEYCODE_A: return LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT: case KeyEvent.KEYCODE_D: return RIGHT;
            case KeyEvent.KEYCODE_ENTER: case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_SPACE: return A;
            case KeyEvent.KEYCODE_ESCAPE: case KeyEvent.KEYCODE_DEL: return B;
            case KeyEvent.KEYCODE_SHIFT_LEFT: case KeyEvent.KEYCODE_SHIFT_RIGHT: return X;
            case KeyEvent.KEYCODE_TAB: return Y;
            case KeyEvent.KEYCODE_P: return START;
            case KeyEvent.KEYCODE_BACKSLASH: return BACK;
            case KeyEvent.KEYCODE_Q: return LB;
            case KeyEvent.KEYCODE_E: return RB;
            default: return 0;
        }
    }

    /**
     * Receives the view's Surface, or null once it is destroyed.
     */
    static native void nativeSetSurface(Object surface);
    /**
     * Runs the game on the calling thread and returns its exit code; called once from the setup
     * thread.
     */
    static native int nativeRun(String filesDir, String logFile);
    /**
     * buttons is the folded word; lt and rt run 0..255; sticks run -32767..32767 with up positive.
     */
    static native void nativePad(int buttons, int lt, int rt, int lx, int ly, int rx, int ry);
    /**
     * The poller treats null as nothing asked; otherwise the text seeds the name dialog.
     */
    static native String nativeTextRequest();
    /**
     * Answer to a name request: the edited text, or the start text on cancel.
     */
    static native void nativeTextReply(String text);
    static native boolean nativeTextOpen();
    /**
     * Running frame counter; the poller turns its difference into FPS.
     */
    static native int nativeFrames();
    /**
     * Two 8-bit motor levels packed in one int; 0 stops the rumble.
     */
    static native int nativeRumble();
    /**
     * JSON text whose "loc" field keepState uses to name save states.
     */
    static native String nativeCompanion();
    /**
     * Engine commands such as HIGH_SPEED, NO_ENCOUNTERS, BATTLE_ASSIST and 3.
     */
    static native void nativeCommand(int command);

}
