package com.nortevia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

/** The test broadcasts as `am broadcast` sends them: ordered, the answer read from the result. */
@RunWith(RobolectricTestRunner.class)
public class TestControlTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The result code and data of the broadcast. */
    private String ask(String what, Intent extras) {
        String[] out = new String[1];
        app.sendOrderedBroadcast(extras.setAction(TestControl.PREFIX + what), null, new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { out[0] = getResultCode() + " " + getResultData(); }
        }, null, -1, null, null);
        ShadowLooper.idleMainLooper();
        return out[0];
    }

    @Test public void setThenGetAndStopTheGame() {
        assertEquals("1 {\"error\":\"unknown setting frames\",\"set\":{\"crt_filter\":true,\"fps\":2}}",
                ask("SET", new Intent().putExtra("fps", "2").putExtra("crt_filter", true).putExtra("frames", 1)));
        ActivityManager.RunningAppProcessInfo game =
                new ActivityManager.RunningAppProcessInfo("com.nortevia:game", 4321, null);
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(
                new ActivityManager.RunningAppProcessInfo("com.nortevia", 1234, null), game));
        assertEquals("0 {\"settings\":{\"fps\":2,\"crt_filter\":true},\"game_running\":true}", ask("GET", new Intent()));
        assertEquals("0 {\"stopped\":true}", ask("STOP", new Intent()));
        assertTrue(ShadowProcess.wasKilled(4321));
        assertFalse(ShadowProcess.wasKilled(1234));
    }

    @Test public void aWrongValueSetsNothingAndAWrongSizeIsRefused() {
        System.err.println(ask("SET", new Intent().putExtra("fps", "fast").putExtra("show_fps", true)));
        assertEquals("0 {\"settings\":{},\"game_running\":false}", ask("GET", new Intent()));
        assertEquals("1 {\"error\":\"size WxH@DPI or empty\"}", ask("SCREEN", new Intent().putExtra("size", "1280x720")));
        assertEquals("1 {\"error\":\"size WxH@DPI or empty\"}", ask("SCREEN", new Intent()));
        assertEquals("0 {\"stopped\":false}", ask("STOP", new Intent()));
    }
}
