package com.nortevia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.system.Os;
import android.view.*;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** The game as the launcher starts it, driven by the player's keys, pads and settings. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<GameActivity> game;
    private File log;

    @After public void end() throws Exception {
        // The engine's leftovers are cleared, its rumble level by an empty run.
        stop();
        for (String v : "AUTOLOAD LOAD_FILE ARGS TEST_RUMBLE TEST_COMPANION".split(" ")) Os.setenv("FF9_" + v, "", true);
        Os.setenv("FF9_TEST_RUN_MS", "0", true);
        GameActivity.nativeRun(app.getFilesDir().getPath(), new File(app.getFilesDir(), "ff9.log").getPath());
    }

    /** The runs end (none logs into a later test's file), the game closes, the next surface starts the engine. */
    private void stop() throws Exception {
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("FF9")) t.join(5000);
        if (game != null) game.pause().stop().destroy();
        game = null;
        ReflectionHelpers.setStaticField(GameActivity.class, "started", false);
    }

    /** Starts the game with these extras; with env (env.txt's lines) its surface comes and the engine runs. */
    private GameActivity start(Intent extras, String env) throws Exception {
        stop();
        game = Robolectric.buildActivity(GameActivity.class, extras).setup();
        GameActivity a = game.get();
        a.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
        if (env == null) return a;
        File files = new GameInstall(a).files;
        Files.write(new File(files, "env.txt").toPath(),
                ("FF9_TEST_NAME=\nFF9_TEST_RUN_MS=600\n" + env).getBytes());
        SurfaceView view = (SurfaceView) root(a).getChildAt(0);
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            final Surface surface = new Surface();
            @Override public Surface getSurface() { return surface; }
        };
        for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
            c.surfaceCreated(holder);
        log = new File(files, "ff9.log");
        if (!env.equals("fail")) { waitFor("start files"); Thread.sleep(50); }
        return a;
    }

    private static ViewGroup root(GameActivity a) {
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private String waitFor(String what) throws Exception {
        String text = "";
        for (int i = 0; i < 250 && !text.contains(what); i++, Thread.sleep(20))
            text = log.isFile() ? new String(Files.readAllBytes(log.toPath())) : "";
        assertTrue(what + " in\n" + text, text.contains(what));
        return text;
    }

    private static void idle(int ms) { ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS); }

    /** A key from the device with this id (-1: a virtual one, read as the gamepad). */
    private static KeyEvent key(int action, int code, int device) {
        KeyEvent e = new KeyEvent(0, 0, action, code, 0, 0, device, 0);
        ((ShadowInputEvent) Shadow.extract(e)).setDevice(InputDevice.getDevice(device));
        return e;
    }

    private static void press(View v, int... codes) {
        for (int c : codes) v.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, c, -1));
    }

    private File autosave() throws Exception {
        File auto = SaveStates.autosave(app);
        auto.getParentFile().mkdirs();
        Files.write(auto.toPath(), new byte[] {1});
        return auto;
    }

    @Test public void theLaunchersExtrasReachTheEngine() throws Exception {
        autosave();
        start(new Intent().putExtra("autoload", true).putExtra("test_load", "3:7")
                .putExtra("test_args", " -x y "), "");
        String text = waitFor("env FF9_TEST_RUN_MS");
        for (String line : new String[] {"env FF9_AUTOLOAD=1\n", "env FF9_LOAD_FILE=900:3:7\n", "env FF9_ARGS=-x+y\n"})
            assertTrue(line + " in\n" + text, text.contains(line));
        assertTrue(new File(new GameInstall(app).runtime, "bcl/README.txt").isFile());
    }

    @Test public void aSetupFailureShowsTheErrorScreenThatOnlyBLeaves() throws Exception {
        File runtime = new GameInstall(app).runtime;
        runtime.getParentFile().mkdirs();
        Files.write(runtime.toPath(), new byte[0]);   // a file where the runtime's folder goes
        GameActivity a = start(new Intent(), "fail");
        for (int i = 0; i < 100 && !(root(a).getChildAt(root(a).getChildCount() - 1) instanceof TextView); i++) {
            Thread.sleep(20);
            idle(0);
        }
        String shown = ((TextView) root(a).getChildAt(root(a).getChildCount() - 1)).getText().toString();
        assertTrue(shown, shown.startsWith("The game could not start\n\nSetting up the runtime failed: "));
        File err = new File(new GameInstall(app).files, "setup-error.txt");
        assertTrue(new String(Files.readAllBytes(err.toPath())).startsWith("java.io.FileNotFoundException"));
        press(a.getWindow().getDecorView(), KeyEvent.KEYCODE_BUTTON_B);   // down only
        a.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, -1));
        assertFalse(a.isFinishing());
        a.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B, -1));
        assertTrue(a.isFinishing());
    }

    @Test public void keyboardPadSticksTriggersHatAndTestPadFoldIntoOneWord() throws Exception {
        GameActivity a = start(new Intent(), "");
        ShadowInputManager im = Shadow.extract(a.getSystemService(InputManager.class));
        im.addInputDevice(new InputDevice.Builder().setId(3).setName("keys").setSources(InputDevice.SOURCE_KEYBOARD)
                .setKeyboardType(InputDevice.KEYBOARD_TYPE_ALPHABETIC).build());
        a.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W, 3));   // up
        press(a.getWindow().getDecorView(), KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_L2);
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.setAxisValue(MotionEvent.AXIS_X, 1);
        c.setAxisValue(MotionEvent.AXIS_Y, -1);
        c.setAxisValue(MotionEvent.AXIS_Z, .5f);
        c.setAxisValue(MotionEvent.AXIS_LTRIGGER, .5f);
        c.setAxisValue(MotionEvent.AXIS_GAS, 1);
        c.setAxisValue(MotionEvent.AXIS_HAT_X, 1);
        a.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[] {new MotionEvent.PointerProperties()},
                new MotionEvent.PointerCoords[] {c}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0));
        // Y held 300 ms by the test pad (its sender holds DUMP); meanwhile Select+Start is kept from the game
        shadowOf(app).grantPermissions("android.permission.DUMP");
        app.sendBroadcast(new Intent("com.nortevia.test.PAD").putExtra("buttons", GameActivity.Y).putExtra("ms", 300));
        idle(299);
        press(a.getWindow().getDecorView(), KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_BUTTON_START);
        idle(1);
        java.util.regex.Matcher words = java.util.regex.Pattern.compile("pad buttons=(0x....)")
                .matcher(waitFor("buttons=0x1009 lt=128 rt=255 left=32767,32767 right=16384,0\n"));
        String sent = "";
        while (words.find()) sent += words.group(1) + " ";
        assertEquals("0x0001 0x1001 0x1009 0x9009 0x9029 0x9009 0x1009 ", sent);
    }

    @Test public void theNameDialogsDoneSendsTheTextAndCancelTheStartingName() throws Exception {
        for (String name : new String[] {"Zidane", "Garnet"}) {
            start(new Intent(), "FF9_TEST_NAME=" + name + "\n");
            idle(100);
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            EditText edit = (EditText) d.getCurrentFocus();
            edit.setText("Vivi");
            if (name.equals("Zidane")) edit.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
            else d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            idle(0);
            assertFalse(d.isShowing());
            waitFor("name reply: " + (name.equals("Zidane") ? "Vivi" : "Garnet"));
        }
    }

    @Test public void rumbleGoesToTheGamepadLightElseToThePhoneStrong() throws Exception {
        // The gamepad's vibrator: the input service names one and takes what it plays.
        Object input = android.hardware.input.InputManagerGlobal.getInstance(), service = ReflectionHelpers.getField(input, "mIm");
        List<Object> onPad = new ArrayList<>();
        ReflectionHelpers.setField(input, "mIm", java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {android.hardware.input.IInputManager.class}, (p, m, args) ->
                m.getName().equals("getVibratorIds") ? new int[] {1}
                        : m.getName().equals("vibrate") && onPad.add(args[1]) ? null : m.invoke(service, args)));
        ShadowInputManager im = Shadow.extract(app.getSystemService(InputManager.class));
        im.addInputDevice(new InputDevice.Builder().setId(7).setName("pad").setHasVibrator(true)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
        android.os.Vibrator phone = app.getSystemService(android.os.VibratorManager.class).getDefaultVibrator();
        shadowOf(phone).setHasAmplitudeControl(true);
        List<?> onPhone = ReflectionHelpers.getStaticField(ShadowVibrator.class, "vibrationEffectSegments");
        start(new Intent(), "FF9_TEST_RUMBLE=0x9040\n");   // the stronger motor at 0x90 = 144
        idle(100);
        assertEquals(List.of(android.os.VibrationEffect.createOneShot(120, 96)), onPad);
        assertEquals(List.of(), onPhone);
        im.removeInputDevice(7);
        Settings.prefs(app).edit().putInt("rumble", 2).commit();
        start(new Intent(), null);
        idle(100);
        assertEquals(144 / 255f, ReflectionHelpers.<Float>callInstanceMethod(onPhone.get(0), "getAmplitude"), 0);
    }

    @Test public void pictureSettingsAndThe120HzWarning() throws Exception {
        Settings.prefs(app).edit().putInt("resolution", 1).putBoolean("crt_filter", true)
                .putBoolean("show_fps", true).putInt("fps", 2).commit();
        Display.Mode m = app.getSystemService(android.hardware.display.DisplayManager.class).getDisplay(0).getMode();
        ShadowDisplayManager.setSupportedModes(0, m, new Display.Mode(9, m.getPhysicalWidth(), m.getPhysicalHeight(), 120));
        GameActivity a = start(new Intent(), "FF9_TEST_RUN_MS=1500\n");
        game.windowFocusChanged(true);
        assertTrue(root(a).getChildAt(2) instanceof CrtOverlay);
        assertEquals(9, a.getWindow().getAttributes().preferredDisplayModeId);
        idle(500);
        Thread.sleep(300);   // the engine draws frames
        idle(500);
        assertTrue(((TextView) root(a).getChildAt(3)).getText().toString().matches("[1-9][0-9]* FPS"));
        // a 60 Hz screen measured twice, 10 s apart
        idle(15000);
        String shown = new String(Files.readAllBytes(new File(new GameInstall(app).files, "display.txt").toPath()));
        for (String line : new String[] {" display 0: mode 0 @ 60 Hz; modes 0=320x470@60 9=320x470@120; power "
                + "saving off, thermal status 0; frame rate setting 2\n", " told the player: 120 chosen"})
            assertTrue(line + " in\n" + shown, shown.contains(line));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your screen is running at 60 Hz"));
    }

    @Test public void selectStartHeldASecondAsksAndLeaveGoesBackToTheLauncher() throws Exception {
        GameActivity a = start(new Intent(), null);
        press(a.getWindow().getDecorView(), KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_BUTTON_START);
        idle(999);
        assertNull(ShadowDialog.getLatestDialog());
        idle(1);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Keep playing has the focus; right, then A takes Leave
        press(d.getWindow().getDecorView(), KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_BUTTON_A);
        idle(0);
        assertEquals(LauncherActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test public void selectR1KeepsAStateNamedAfterThePlace() throws Exception {
        autosave();
        GameActivity a = start(new Intent(), "FF9_TEST_COMPANION={\"loc\":\"[FFFFFF]Lindblum {W12}Castle\"}\n");
        press(a.getWindow().getDecorView(), KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_BUTTON_R1);
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++, Thread.sleep(20)) idle(0);
        assertEquals("Save state 1: Lindblum Castle", ShadowToast.getTextOfLatestToast());
        assertTrue(SaveStates.describe(app, 1).startsWith("Lindblum Castle, "));
    }

    @Test public void aJavaCrashLeavesANoteTheNextReportCarries() throws Exception {
        // The keeper a game of an earlier test installed writes into that test's folder.
        Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
        if (h != null && h.getClass().getSimpleName().equals("CrashKeeper"))
            Thread.setDefaultUncaughtExceptionHandler(ReflectionHelpers.getField(h, "next"));
        start(new Intent(), null);
        Thread t = new Thread(() -> { throw new IllegalStateException("boom"); }, "worker");
        t.start();
        t.join();
        try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(Reports.build(app, false, false))) {
            String note = new String(z.getInputStream(z.getEntry(Reports.JAVA_CRASH)).readAllBytes());
            assertTrue(note, note.contains(", thread worker\njava.lang.IllegalStateException: boom\n"));
        }
    }
}
