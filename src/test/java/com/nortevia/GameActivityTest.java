/*
 * Starts GameActivity under Robolectric and follows what the player or launcher does, through to
 * what the engine writes in its log. start() stops any earlier run, sets up the activity and
 * points its native library folder at the test build. With an env string, it also writes env.txt,
 * hands the SurfaceView a fake surface and waits until the engine logs "start files". The
 * assertions read the engine's log through waitFor(), and some tests point log at another file in
 * the same folder first. stop() waits for the engine thread, destroys the activity and clears a
 * static flag. The end hook also empties the environment variables a run may have left set.
 */
package com.nortevia;

import static android.view.KeyEvent.*;
import static com.nortevia.TestSupport.write;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.*;
import android.hardware.input.*;
import android.system.Os;
import android.view.*;
import android.view.MotionEvent.*;
import android.widget.*;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.TimeUnit;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** The game as the launcher starts it and the player drives it; the test broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<GameActivity> game;
    /**
     * The file waitFor() reads, which is the engine's log unless a test points it at a sibling
     * file in the same folder.
     */
    private File log;

    @After public void end() throws Exception {
        // the game's environment goes with its process
        stop();
        // Each variable is set to empty and not removed, so a later run sees it as empty.
        for (String v : "AUTOLOAD LOAD_FILE ARGS TEST_RUMBLE TEST_COMPANION".split(" ")) Os.setenv("FF9_" + v, "", true);
    }

    /** The runs end here, not in a later test's log. */
    private void stop() throws Exception {
        // Joins each thread with the engine thread's name, allowing up to 5 s each, so that its
        // log lines cannot land in the next test.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("FF9")) t.join(5000);
        if (game != null) game.pause().stop().destroy();
        game = null;
        // The static started flag lasts longer than the activity in this one JVM, so it is cleared
        // to let the next game start its engine again.
        ReflectionHelpers.setStaticField(GameActivity.class, "started", false);
    }

    /** The game; with env (env.txt's lines) its surface comes and the engine runs. */
    private GameActivity start(Intent extras, String env) throws Exception {
        stop();
        game = Robolectric.buildActivity(GameActivity.class, extras).setup();
        GameActivity a = game.get();
        // The engine library is loaded from target/native under the working directory.
        a.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
        // Without env, no surface is created and the engine never runs.
        if (env == null) return a;
        log = new File(new GameInstall(a).files, "ff9.log");
        // The caller's lines come after a default of no name request and a 600 ms run.
        write(new File(log.getParent(), "env.txt"), "FF9_TEST_NAME=\nFF9_TEST_RUN_MS=600\n" + env);
        // A fake holder that returns a real Surface object, so the game receives a surface to hand
        // to the engine.
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            final Surface surface = new Surface();
            @Override public Surface getSurface() { return surface; }
        };
        // Calls surfaceCreated on each callback of the first child, the SurfaceView, which is what
        // starts the engine.
        for (SurfaceHolder.Callback c : shadowOf((SurfaceView) root(a).getChildAt(0)).getFakeSurfaceHolder().getCallbacks())
            c.surfaceCreated(holder);
        // A setup that fails never logs "start files", so the wait is skipped for it.
        if (!env.equals("fail")) { waitFor("start files"); Thread.sleep(50); }
        return a;
    }

    /**
     * The game's own root layout, whose children the tests count by index.
     */
    private static ViewGroup root(GameActivity a) {
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private String waitFor(String what) throws Exception { return TestSupport.waitFor(log, what); }

    private static void idle(int ms) { ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS); }

    /** A key from this device (-1: virtual, read as the gamepad). */
    private static KeyEvent key(int action, int code, int device) {
        // The device id passed here is also set on the event's shadow, so the game can read the
        // event's source device, as it would on a phone.
        KeyEvent e = new KeyEvent(0, 0, action, code, 0, 0, device, 0);
        ((ShadowInputEvent) Shadow.extract(e)).setDevice(InputDevice.getDevice(device));
        return e;
    }

    private static void press(Window w, int... codes) {
        // Only key-downs are sent, so each pressed key stays held for the rest of the test.
        for (int c : codes) w.getDecorView().dispatchKeyEvent(key(ACTION_DOWN, c, -1));
    }

    private ShadowInputManager devices() { return Shadow.extract(app.getSystemService(InputManager.class)); }

    @Test public void launchersExtrasReachTheEngine() throws Exception {
        write(SaveStates.autosave(app), "x");
        // Expected results: test_load "3:7" reaches the engine as LOAD_FILE=900:3:7, and the args
        // " -x y " are trimmed and arrive as -x+y.
        start(new Intent().putExtra("autoload", true).putExtra("test_load", "3:7").putExtra("test_args", " -x y "), "");
        for (String env : new String[] {"AUTOLOAD=1\n", "LOAD_FILE=900:3:7\n", "ARGS=-x+y\n"}) waitFor("env FF9_" + env);
    }

    @Test public void setupFailureShowsTheErrorScreenBLeaves() throws Exception {
        // An empty file where the runtime folder should be makes setup fail with
        // FileNotFoundException.
        write(new GameInstall(app).runtime, "");   // a file in the runtime folder's place
        GameActivity a = start(new Intent(), "fail");
        log = new File(log.getParent(), "setup-error.txt");
        waitFor("java.io.FileNotFoundException");
        // Polls until the root has a third child, the error screen, which is added after the
        // failure.
        for (int i = 0; i < 100 && root(a).getChildCount() < 3; i++, Thread.sleep(20)) idle(0);
        assertTrue(((TextView) root(a).getChildAt(2)).getText().toString().startsWith("The game could not start\n"));
        // Only a key-up of B is sent, and it is enough to close the game.
        a.dispatchKeyEvent(key(ACTION_UP, KEYCODE_BUTTON_B, -1));
        assertTrue(a.isFinishing());
    }

    @Test public void keysSticksTriggersHatAndTestPadFoldIntoOneWord() throws Exception {
        GameActivity a = start(new Intent(), "");
        // An alphabetic keyboard as device 3, so its W key is read as up.
        devices().addInputDevice(new InputDevice.Builder().setId(3).setKeyboardType(InputDevice.KEYBOARD_TYPE_ALPHABETIC).build());
        a.dispatchKeyEvent(key(ACTION_DOWN, KEYCODE_W, 3));   // up
        press(a.getWindow(), KEYCODE_BUTTON_A, KEYCODE_BUTTON_L2);
        PointerCoords c = new PointerCoords();
        float[] xyzLtGasHat = {1, -1, .5f, .5f, 1, 1};
        int[] axes = {MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, 17, 22, 15};
        for (int i = 0; i < axes.length; i++) c.setAxisValue(axes[i], xyzLtGasHat[i]);
        a.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new PointerProperties[] {new PointerProperties()}, new PointerCoords[] {c}, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_JOYSTICK, 0));
        // the test pad holds Y 300 ms; Select+Start is kept from the game
        shadowOf(app).grantPermissions("android.permission.DUMP");
        // A test-pad broadcast that holds Y for 300 ms, after the DUMP permission has been
        // granted.
        app.sendBroadcast(new Intent("com.nortevia.test.PAD").putExtra("buttons", GameActivity.Y).putExtra("ms", 300));
        // Select and Start are pressed at 299 ms, one millisecond before the test pad lets Y go.
        idle(299);
        press(a.getWindow(), KEYCODE_BUTTON_SELECT, KEYCODE_BUTTON_START);
        idle(1);
        String sent = waitFor("buttons=0x1009 lt=128 rt=255 left=32767,32767 right=16384,0\n");
        // Every log line except the pad ones is removed, and each pad line is cut to its button
        // word, which leaves the ordered sequence of words the engine received.
        assertEquals("0x0001 0x1001 0x1009 0x9009 0x9029 0x9009 0x1009 ", sent.replaceAll("(?m)^(?!pad ).*\n", "")
                .replaceAll("pad buttons=(0x....).*\n", "$1 "));
    }

    @Test public void nameDialogDoneSendsTheTextCancelTheOldName() throws Exception {
        for (String name : new String[] {"Zidane", "Garnet"}) {
            // The engine asks for a name with a different default on each run.
            start(new Intent(), "FF9_TEST_RUN_MS=2000\nFF9_TEST_NAME=" + name + "\n");   // the engine hears the reply
            idle(100);
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            EditText edit = (EditText) d.getCurrentFocus();
            edit.setText("Vivi");
            // The first run confirms with Done and expects the typed text back. The second cancels
            // and expects the name the engine asked with.
            if (name.equals("Zidane")) edit.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
            else d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            idle(0);
            assertFalse(d.isShowing());
            waitFor("name reply: " + (name.equals("Zidane") ? "Vivi" : "Garnet"));
        }
    }

    @Test public void rumbleOnTheGamepadLightElseOnThePhoneStrong() throws Exception {
        java.io.ByteArrayOutputStream phone = new java.io.ByteArrayOutputStream();
        // Sends the host's rumble lines into the buffer so the test can read them.
        com.nortevia.phone.PhoneHost.out = new java.io.PrintStream(phone, true);
        com.nortevia.phone.PhoneHost.gamepad();
        start(new Intent(), "FF9_TEST_RUMBLE=0x9040\n");   // the stronger motor's 0x90 = 144 leads
        idle(100);
        // Removes device 7, so a later rumble has to go to the phone; rumble setting 2 is saved in
        // the prefs just after this.
        devices().removeInputDevice(7);
        Settings.prefs(app).edit().putInt("rumble", 2).commit();
        start(new Intent(), null);
        idle(100);
        stop();   // a left game rumbles no more
        // Everything written after this point came from a game that had already stopped.
        int left = phone.size();
        idle(200);
        com.nortevia.phone.PhoneHost.out = System.out;
        String felt = phone.toString();
        // Fails and shows the extra text if the 200 ms idle after stop() added any output.
        assertEquals(felt.substring(left), left, felt.length());
        assertTrue(felt, felt.startsWith("rumble: gamepad 120 ms, amplitude 96\n") && felt.endsWith("rumble: phone 120 ms, amplitude 144\n"));
    }

    @Test public void pictureSettingsAnd120HzWarning() throws Exception {
        Settings.prefs(app).edit().putInt("resolution", 1).putBoolean("crt_filter", true)
                .putBoolean("show_fps", true).putInt("fps", 2).commit();
        com.nortevia.phone.PhoneHost.screenModes();
        // A 1500 ms run, so the engine draws frames for the FPS counter to count.
        GameActivity a = start(new Intent(), "FF9_TEST_RUN_MS=1500\n");
        // The picture settings are applied once the window has focus.
        game.windowFocusChanged(true);
        assertTrue(root(a).getChildAt(2) instanceof CrtOverlay);
        // Mode 1 is chosen, which matches fps setting 2 together with the two screen modes set up
        // above.
        assertEquals(1, a.getWindow().getAttributes().preferredDisplayModeId);
        idle(500);
        Thread.sleep(300);   // the engine draws frames
        idle(500);
        // The counter reads a number with no leading zero, followed by FPS.
        assertTrue(((TextView) root(a).getChildAt(3)).getText().toString().matches("[1-9][0-9]* FPS"));
        idle(15000);   // a 60 Hz screen measured twice, 10 s apart
        // The display report is written to display.txt, next to the engine's log.
        log = new File(log.getParent(), "display.txt");
        waitFor(" 0=320x470@60 1=320x470@120;");
        waitFor(" told the player: ");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your screen is running at 60 Hz"));
    }

    @Test public void selectR1KeepsAStateNamedAfterThePlaceSelectStartLeaves() throws Exception {
        write(SaveStates.autosave(app), "x");
        GameActivity a = start(new Intent(), "FF9_TEST_RUN_MS=2000\nFF9_TEST_COMPANION={\"loc\":\"[FFFFFF]Lindblum {W12}Castle\"}\n");
        press(a.getWindow(), KEYCODE_BUTTON_SELECT, KEYCODE_BUTTON_R1);
        // Polls up to 100 × 20 ms for the save toast, which appears only after the engine has
        // answered.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++, Thread.sleep(20)) idle(0);
        assertEquals("Save state 1: Lindblum Castle", ShadowToast.getTextOfLatestToast());
        assertTrue(SaveStates.describe(app, 1).startsWith("Lindblum Castle, "));
        press(a.getWindow(), KEYCODE_BUTTON_START);
        idle(999);
        // At 999 ms after Start there is still no dialog, and one millisecond later the leave
        // dialog must be showing.
        assertNull(ShadowDialog.getLatestDialog());
        idle(1);
        // from Keep playing right to Leave, then A
        press(ShadowDialog.getLatestDialog().getWindow(), KEYCODE_DPAD_RIGHT, KEYCODE_BUTTON_A);
        idle(0);
        assertEquals(LauncherActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test public void javaCrashLeavesANoteTheNextReportCarries() throws Exception {
        // an earlier test's game installed a keeper writing into that test's folder
        Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
        // A keeper installed by an earlier test would write into that test's folder, so it is
        // replaced by the handler it wraps.
        if (h != null && h.getClass().getSimpleName().equals("CrashKeeper"))
            Thread.setDefaultUncaughtExceptionHandler(ReflectionHelpers.getField(h, "next"));
        start(new Intent(), null);
        Thread t = new Thread(() -> { throw new IllegalStateException("boom"); }, "worker");
        t.start();
        // The thread dies from its uncaught exception, and join() waits until the handler has
        // written its note.
        t.join();
        // The report zip must carry the crash note as its own entry.
        try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(Reports.build(app, false, false))) {
            String note = new String(z.getInputStream(z.getEntry(Reports.JAVA_CRASH)).readAllBytes());
            assertTrue(note, note.contains(", thread worker\njava.lang.IllegalStateException: boom\n"));
        }
    }

    /**
     * Sends the test-control broadcast and returns its result as a code followed by JSON.
     */
    private String ask(String what, Intent extras) { return TestSupport.broadcast(app, TestControl.PREFIX + what, extras); }

    @Test public void setGetStopAndABadScreenSize() {
        // An unknown key makes the result 1, but the valid settings are still applied, and fps "
        // 2" is stored as the number 2.
        assertEquals("1 {\"error\":\"unknown setting frames\",\"set\":{\"crt_filter\":true,\"fps\":2}}",
                ask("SET", new Intent().putExtra("fps", " 2").putExtra("crt_filter", true).putExtra("frames", 1)));
        // Two processes are listed, and the one with the ":game" suffix makes game_running true.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(
                new RunningAppProcessInfo("com.nortevia", 1234, null), new RunningAppProcessInfo("com.nortevia:game", 4321, null)));
        assertEquals("0 {\"settings\":{\"fps\":2,\"crt_filter\":true},\"game_running\":true}", ask("GET", new Intent()));
        assertEquals("0 {\"stopped\":true}", ask("STOP", new Intent()));
        // STOP kills only the game process.
        assertTrue(ShadowProcess.wasKilled(4321) && !ShadowProcess.wasKilled(1234));
        // A size without "@DPI" is refused.
        assertEquals("1 {\"error\":\"size WxH@DPI or empty\"}", ask("SCREEN", new Intent().putExtra("size", "1280x720")));
    }
}
