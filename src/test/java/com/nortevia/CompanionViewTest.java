/*
 * Checks the companion panels that the game puts on a second screen as a Presentation dialog. Each
 * test adds an external display, or asks for a virtual one by broadcast, and then starts the game
 * through panels(). panels() stores the activity controller in game, and end() destroys it after
 * the test unless the test has already done that and cleared the field. The engine-state test runs
 * the native loop on its own daemon thread, with environment variables set beforehand. It then
 * drives the panel's keys through click(), which polls the shown text until it changes.
 */
package com.nortevia;

import static com.nortevia.TestSupport.shown;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.app.Presentation;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.system.Os;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CompanionViewTest {
    /**
     * The panel must show the location as "Dali Inn", so the bracketed and braced parts of loc are
     * dropped, and atb 0.75 must appear as "ATB 75%".
     */
    private static final String STATE = "{\"loc\":\"[FFFFFF]Dali {W12}Inn\",\"gil\":1234,"
            + "\"battle\":true,\"party\":[{\"name\":\"Vivi\",\"hp\":512,\"mhp\":620,\"mp\":40,"
            + "\"mmp\":52,\"atb\":0.75}],\"enemies\":[{\"name\":\"Ghost\",\"hp\":90,\"mhp\":200}]}";
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private ActivityController<GameActivity> game;

    @After public void end() {
        if (game != null) game.pause().stop().destroy();
    }

    /** Starts the game and finds its panels. */
    private CompanionView panels() {
        // setup() runs create, start and resume, so the panels are looked for on a fully started
        // activity.
        game = Robolectric.buildActivity(GameActivity.class).setup();
        // The Presentation only appears after the main looper has run for a while, and 300 ms of
        // looper time is what this test allows for it.
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof Presentation);
        // Searches only the Presentation's own window, so the panel found is the one on the other
        // screen and not a view in the activity.
        return find(d.getWindow().getDecorView(), CompanionView.class);
    }

    /**
     * Depth-first search that starts with v itself and returns the first view of the given type,
     * or null when the tree has none.
     */
    private static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    @Test public void theBookAndSelectL1ToggleTheGuidePage() {
        ShadowDisplayManager.addDisplay("w1280dp-h720dp", Display.TYPE_EXTERNAL);
        app.getSharedPreferences("launcher", 0).edit().putString("guide_url", "https://guide.example/p").commit();
        CompanionView p = panels();
        // The guide WebView is looked for from the panel's root view, because it need not sit
        // inside the CompanionView.
        android.webkit.WebView guide = find(p.getRootView(), android.webkit.WebView.class);
        assertEquals(View.GONE, guide.getVisibility());
        TestSupport.find(p, "Guide").performClick();
        assertEquals(View.VISIBLE, guide.getVisibility());
        assertEquals("https://guide.example/p", guide.getUrl());
        // Only key-down events are sent, with Select first, so the toggle must act on the down of
        // L1 while Select is down.
        for (int code : new int[] {KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_BUTTON_L1})
            game.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        assertEquals(View.GONE, guide.getVisibility());
    }

    @Test public void panelsShowTheEngineStateAndTheDeckReachesIt() throws Exception {
        // Keeps the new display's id so that the panels can be shown to have gone to that screen
        // and not the default one.
        int second = ShadowDisplayManager.addDisplay("w1280dp-h720dp", Display.TYPE_EXTERNAL);
        // The engine stand-in runs with a state, as env.txt's FF9_TEST_COMPANION hands it one.
        File log = new File(app.getFilesDir(), "ff9.log");
        Os.setenv("FF9_TEST_COMPANION", STATE, true);
        Os.setenv("FF9_TEST_NAME", "", true);   // an earlier game's name request
        Os.setenv("FF9_TEST_RUN_MS", "20000", true);   // it runs while the deck is used
        // nativeRun blocks for the engine's whole run, so it gets a daemon thread, which cannot
        // keep the test JVM alive.
        Thread engine = new Thread(() -> GameActivity.nativeRun(app.getFilesDir().getPath(),
                log.getPath()));
        engine.setDaemon(true);
        engine.start();
        // Waits at most 100 × 50 ms, 5 s, for the engine to publish the exact STATE string before
        // the game's panels are built.
        for (int i = 0; i < 100 && !STATE.equals(GameActivity.companionState()); i++)
            Thread.sleep(50);
        // Cleared so that later engine runs in this process start without a companion state.
        Os.setenv("FF9_TEST_COMPANION", "", true);
        CompanionView p = panels();
        assertEquals(second, p.getDisplay().getDisplayId());
        String s = shown(p);
        for (String want : new String[] {"Dali Inn", "1234 G", "Vivi", "HP 512/620   MP 40/52",
                "ATB 75%", "Ghost", "HP 90/200"})
            assertTrue(want + " in\n" + s, s.contains(want));

        // Load with no save state, Save from the autosave (named after the place), then Load.
        assertTrue(click(p, "Load").contains("No save states yet"));
        File auto = SaveStates.autosave(app);
        auto.getParentFile().mkdirs();
        Files.write(auto.toPath(), new byte[] {1, 2, 3});
        // Save is tested only once an autosave file exists, and the new slot takes its name from
        // the panel's location.
        assertTrue(click(p, "Save").contains("Save state 1: Dali Inn"));
        assertTrue(click(p, "Load").contains("Loading slot 1: Dali Inn"));
        for (String k : new String[] {"Speed", "Battles", "Battle+"}) TestSupport.find(p, k).performClick();
        String said = new String(Files.readAllBytes(log.toPath()));
        // The taps must reach the engine as the commands 3 to 6, on consecutive lines of its log
        // and in that order.
        assertTrue(said, said.contains("command 3\ncommand 4\ncommand 5\ncommand 6\n"));
    }

    /** Taps a key of the deck and waits for its answer. */
    private static String click(View p, String label) throws Exception {
        // The text before the tap is the baseline, and any change to it counts as the deck's
        // answer.
        String before = shown(p);
        TestSupport.find(p, label).performClick();
        // Sleeping gives the engine thread time to answer, and idling the looper delivers that
        // answer to the view; after about 5 s without a change, the unchanged text is returned and
        // the caller's assertion fails.
        for (int i = 0; i < 100 && shown(p).equals(before); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return shown(p);
    }

    @Test public void afterScreenThePanelsGoToAVirtualScreen() {
        // An ordered broadcast that asks for a virtual screen of 1280×720 pixels at 140 dpi, which
        // the game later creates for its panels.
        app.sendOrderedBroadcast(new Intent(TestControl.PREFIX + "SCREEN")
                .putExtra("size", "1280x720@140"), null);
        // Runs the broadcast's receiver before the game starts.
        ShadowLooper.idleMainLooper();
        Settings.prefs(app).edit().putBoolean("bottom_buttons", false).commit();
        // No second screen and no engine state: a virtual screen, empty panels, no deck.
        CompanionView p = panels();
        int id = p.getDisplay().getDisplayId();
        assertNotEquals(Display.DEFAULT_DISPLAY, id);
        android.util.DisplayMetrics m = new android.util.DisplayMetrics();
        app.getSystemService(DisplayManager.class).getDisplay(id).getRealMetrics(m);
        // The real metrics are formatted like the request, so this check shows the virtual display
        // has exactly the size asked for.
        assertEquals("1280x720@140", m.widthPixels + "x" + m.heightPixels + "@" + m.densityDpi);
        p.show(STATE);
        // After null, only the Guide key is left, so the state shown just before must be cleared.
        p.show(null);   // the engine gone
        assertEquals("Guide", shown(p).trim());
        game.pause().stop().destroy();
        // Cleared so end() does not tear down the activity a second time.
        game = null;
        // The game ended: its virtual screen is gone, so a screen attached later takes the panels.
        assertEquals(0, app.getSystemService(DisplayManager.class).getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).length);
    }
}
