package com.nortevia;

import static com.nortevia.TestSupport.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class GameRunTest {
    @Test public void engineRunsWithItsEnvironmentPadAndName() throws Exception {
        GameActivity a = Robolectric.buildActivity(GameActivity.class).setup().get();
        // the phone's folder of the app's native libraries
        a.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
        File files = new GameInstall(a).files;
        Files.write(new File(files, "env.txt").toPath(),
                "FF9_TEST_NAME=Zidane\nFF9_TEST_RUN_MS=1500\n".getBytes());
        ViewGroup root = a.findViewById(android.R.id.content);
        SurfaceView view = (SurfaceView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
        // the phone creates the surface
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            final Surface surface = new Surface();
            @Override public Surface getSurface() { return surface; }
        };
        for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
            c.surfaceCreated(holder);
        File log = new File(files, "ff9.log");
        waitFor(log, "start");
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
        // the poller asks the engine; the name dialog opens
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.getCurrentFocus()).setText("Vivi");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String text = waitFor(log, "end after");
        for (String line : new String[] {"surface=set", "env FF9_TEST_NAME=Zidane",
                "env FF9_GAME=" + new File(files, "game"), "pad buttons=0x1000 ",
                "pad buttons=0x0000 ", "name reply: Vivi"})
            assertTrue(line + " in\n" + text, text.contains(line));
        assertTrue(text, !text.contains(", 0 frames"));
    }
}
