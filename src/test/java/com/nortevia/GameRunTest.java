/*
 * Robolectric tests that run the native engine and check, through the engine's log file ff9.log,
 * what it saw. The first test builds GameActivity directly, writes env.txt, lets PhoneHost create
 * the surface, sends one button press and answers the name dialog before reading the log. The
 * second drives the launcher through PhoneHost: a test Play with a load extra, a STOP broadcast,
 * then a plain Play. It also captures PhoneHost.out to check the phone's rumble and process lines.
 * PhoneHost is static, so the second test resets it first and points out back at System.out at the
 * end.
 */
package com.nortevia;

import static com.nortevia.TestSupport.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.nortevia.phone.PhoneHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GameRunTest {
    @Test public void engineRunsWithItsEnvironmentPadAndName() throws Exception {
        // This game's process is new: its engine has no surface yet, whatever an earlier test's had.
        System.loadLibrary("ff9");
        GameActivity.nativeSetSurface(null);
        GameActivity a = Robolectric.buildActivity(GameActivity.class).setup().get();
        // the phone's folder of the app's native libraries
        a.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
        File files = new GameInstall(a).files;
        // The test variables are in place before the surface exists; the log must later echo the
        // FF9_TEST_NAME line.
        write(new File(files, "env.txt"), "FF9_TEST_NAME=Zidane\nFF9_TEST_RUN_MS=1500\n");
        PhoneHost.surfaces();   // the phone creates the surface
        File log = new File(files, "ff9.log");
        // Blocks until the engine logs its start, so the key events below reach a running engine.
        waitFor(log, "start");
        // A press then a release: the log must show the pressed mask 0x1000 and then 0x0000.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
        // the poller asks the engine; the name dialog opens
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The newest dialog is the name prompt, and its focused view is the text field the reply
        // is typed into.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.getCurrentFocus()).setText("Vivi");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the positive button posted, so the reply reaches the engine, which logs it as
        // "name reply: Vivi".
        shadowOf(Looper.getMainLooper()).idle();
        // Waits for the engine's closing line and keeps the whole log text for the checks below.
        String text = waitFor(log, "end after");
        // The pad lines end in a space, so a longer mask that begins with the same digits can't
        // match.
        for (String line : new String[] {"surface=set", "env FF9_TEST_NAME=Zidane",
                "env FF9_GAME=" + new File(files, "game"), "pad buttons=0x1000 ",
                "pad buttons=0x0000 ", "name reply: Vivi"})
            assertTrue(line + " in\n" + text, text.contains(line));
        // The end line must not report zero frames, so the engine drew at least one.
        assertTrue(text, !text.contains(", 0 frames"));
    }

    /** STOP ends the game, as the launcher then tells; a Play after it starts clean and ends by itself. */
    @Test public void aStoppedGameIsToldAndTheNextPlayStartsClean() throws Exception {
        // PhoneHost's state is static and may hold an earlier test's windows and processes.
        PhoneHost.reset();
        PhoneHost.gameProcess(false);   // no earlier game's process
        ByteArrayOutputStream phone = new ByteArrayOutputStream();
        // Autoflush is on, so each line the phone prints is in the buffer when it is read.
        PhoneHost.out = new PrintStream(phone, true);
        Context app = RuntimeEnvironment.getApplication();
        PhoneHost.nativeLibraries(new File("target/native").getAbsoluteFile());
        GameInstall g = new GameInstall(app);
        // Each required game file exists (content "x"), so the launcher offers Play.
        for (String f : GameInstall.REQUIRED) write(new File(g.game, f), "x");
        write(new File(g.files, "env.txt"), "FF9_TEST_RUN_MS=1000\nFF9_TEST_RUMBLE=0x40\n");
        // The extra "3:4" comes back in the engine's environment as FF9_LOAD_FILE=900:3:4, which
        // the next wait looks for.
        PhoneHost.start(new Intent(app, LauncherActivity.class).putExtra(TestControl.EXTRA_PLAY, true)
                .putExtra("test_load", "3:4"), null, -1);
        PhoneHost.settle();
        File log = new File(g.files, "ff9.log");
        running(log, "env FF9_LOAD_FILE=900:3:4");
        PhoneHost.advance(100);
        app.sendBroadcast(new Intent(TestControl.PREFIX + "STOP"));
        PhoneHost.settle();
        // What the phone printed up to the stop; it must end with the rumble line and then the
        // game process's end.
        String rumbled = phone.toString();
        assertTrue(rumbled, rumbled.contains("rumble: phone 120 ms, amplitude 42\nprocess ended: com.nortevia:game\n"));
        waitFor(log, "end after");
        // Deleting the log means the next waits only match lines from the second run.
        log.delete();
        PhoneHost.advance(500);   // the ended game's poller is gone
        assertTrue(launcher().contains("Last game: stopped from outside (signal 9), "));
        // Nothing new is printed during the 500 ms after the stop, so no rumble came from the
        // ended game.
        assertTrue(phone.toString(), phone.toString().equals(rumbled));
        // Taps Play in whichever shown window holds it.
        for (View w : PhoneHost.windows()) if (w.isShown() && find(w, "Play") != null) tap(w, "Play");
        PhoneHost.settle();
        // The second Play carries no load extra, so its environment has no FF9_LOAD_FILE.
        assertFalse(running(log, "end after").contains("FF9_LOAD_FILE"));
        // Polls up to 100 times, 20 ms apart, for the launcher to report that the game closed
        // itself.
        for (int i = 0; i < 100 && !launcher().contains("Last game: closed itself, "); i++) PhoneHost.waitFor(20);
        assertTrue(launcher().contains("Last game: closed itself, "));
        PhoneHost.out = System.out;
    }

    /** The phone runs until the log has it. */
    private static String running(File log, String what) throws Exception {
        // Polls up to 500 rounds of 20 ms while the file is missing or lacks the text, then hands
        // over to TestSupport.waitFor for the final read.
        for (int i = 0; i < 500 && !(log.isFile() && read(log).contains(what)); i++)
            PhoneHost.waitFor(20);
        return waitFor(log, what);
    }

    /** What the phone's shown windows say. */
    private static String launcher() {
        StringBuilder s = new StringBuilder();
        // Hidden windows are skipped, so a page that has left the screen can't satisfy a check.
        for (View w : PhoneHost.windows()) if (w.isShown()) s.append(shown(w));
        return s.toString();
    }
}
