/*
 * Tests of the launcher as a player drives it: files and preferences are prepared, the activity is
 * built with Robolectric, labels are tapped through TestSupport, and the result is read from the
 * status line, the page box, the started intents or the files written. game() lays out an imported
 * game folder, open() builds the activity, said() and shows() read the status and the page, and
 * started() waits for the next activity start and takes it. The tests for two screens and for
 * returning from the game also drive PhoneHost or reflect into static fields, and restore what
 * they change.
 */
package com.nortevia;

import static com.nortevia.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.view.Display;
import android.view.View;

import com.nortevia.phone.PhoneHost;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The launcher as a player drives it: tap a control, wait for its work, check the effect. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    /**
     * The Robolectric application, whose folders hold the game, settings and save states.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** A game folder as an import leaves it, Memoria.ini included. */
    private File game() throws Exception {
        File g = new GameInstall(app).game;
        // Only the presence of each required file matters here, so each gets a one-byte body.
        for (String f : GameInstall.REQUIRED) write(new File(g, f), "x");
        // FieldFPS starts at 30, so later checks can see the launcher rewrite it.
        write(new File(g, "Memoria.ini"), "[Graphics]\nFieldFPS = 30\n");
        return g;
    }

    private static LauncherActivity open(Intent i) {
        // setup() takes the activity through create, start and resume; i may be null for a plain
        // launch.
        return Robolectric.buildActivity(LauncherActivity.class, i).setup().get();
    }

    /**
     * The status line, where the launcher reports results.
     */
    private static String said(LauncherActivity a) { return a.status.getText().toString(); }

    /**
     * Every text shown in the page box, joined.
     */
    private static boolean shows(LauncherActivity a, String text) { return shown(a.box).contains(text); }

    private static Intent started(LauncherActivity a) throws Exception {
        // Activity starts may come from background work, so this polls until one is recorded;
        // getNextStartedActivity then removes it from the shadow's queue.
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test public void openShowsTheGameState() throws Exception {
        // A MoguriMain folder in the game folder makes the page report "Moguri Mod: found".
        new File(game(), "MoguriMain").mkdirs();
        // The stored choice says the SD card, but the test has none, so the page must report it
        // missing.
        Settings.prefs(app).edit().putBoolean("storage_sd", true).commit();
        // A native crash recorded for the game process gives the launcher a last exit to describe.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .addApplicationExitInfo("com.nortevia:game", 42, ApplicationExitInfo.REASON_CRASH_NATIVE, 0);
        LauncherActivity a = open(null);
        String s = shown(a.box);
        assertTrue(s, s.contains("ready to play") && s.contains("Moguri Mod: found")
                && s.contains("SD card with your files is missing") && s.contains("Last game: "));
    }

    @Test public void testPlayStartsTheGameWithTheTestExtras() throws Exception {
        game();
        // With EXTRA_PLAY set, the launcher starts the game at once and passes the test extras
        // through unchanged.
        Intent game = started(open(new Intent(app, LauncherActivity.class).putExtra(TestControl.EXTRA_PLAY, true)
                .putExtra("test_load", "1:2").putExtra("test_args", "-x y").putExtra("autoload", true)));
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("1:2", game.getStringExtra("test_load"));
        assertEquals("-x y", game.getStringExtra("test_args"));
        assertTrue(game.getBooleanExtra("autoload", false));
    }

    @Test public void importFromAFolderWithoutTheGameSaysSo() throws Exception {
        LauncherActivity a = open(null);
        assertTrue(shows(a, "isn't imported yet"));
        // Before an import there is no Play button.
        assertNull(find(a.box, "Play"));
        tap(a.box, "Import the game");
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // A folder the documents provider serves, holding other games.
        File pc = new File(app.getCacheDir(), "pc");
        write(new File(pc, "Games/Other/Other.exe"), "x");
        // The picker's result is a documents-tree URI that PhoneHost serves from pc, which holds
        // only another game.
        shadowOf(a).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(PhoneHost.documentsTree(pc)));
        until(() -> said(a).contains("doesn't hold FINAL FANTASY IX"));
    }

    @Test public void continueWritesTheSettingsThenLoadsTheAutosave() throws Exception {
        File ini = new File(game(), "Memoria.ini");
        Settings.set(app, Settings.find("music_volume"), 2);
        // With no autosave yet, Continue is not offered.
        assertNull(find(open(null).box, "Continue"));
        write(SaveStates.autosave(app), "auto");
        LauncherActivity a = open(null);
        tap(a.box, "Continue");
        Intent game = started(a);
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(game.getBooleanExtra("autoload", false));
        // The stored music volume of 2 was written to the ini as MusicVolume = 50 before the game
        // started.
        assertTrue(read(ini).contains("MusicVolume = 50"));
    }

    @Test public void swapScreensPutsTheGameOnTheSecondScreenAndThePanelsHere() throws Exception {
        game();
        Settings.set(app, Settings.find("swap_screens"), 1);
        PhoneHost.reset();
        PhoneHost.gameProcess(false);   // no earlier game's process
        // Adds a 1280×720 second display and keeps its id for the check below.
        int second = PhoneHost.secondScreen(1280, 720);
        // The engine isn't part of this job: the game's surface starts none.
        ReflectionHelpers.setStaticField(GameActivity.class, "started", true);
        try {
            PhoneHost.start(new Intent(app, LauncherActivity.class), null, -1);
            tap(PhoneHost.windows().get(0), "Play");
            // Polls up to 500 times, 20 ms apart, for the game activity to exist.
            for (int i = 0; i < 500 && GameActivity.current == null; i++) PhoneHost.waitFor(20);
            assertEquals(second, GameActivity.current.getDisplay().getDisplayId());
            List<CompanionView> panels = new ArrayList<>();
            for (View w : PhoneHost.windows()) PhoneHost.collect(w, CompanionView.class, panels);
            // Exactly one companion panel exists; it lives in CompanionHostActivity on the default
            // display, while the game is on the second display.
            assertEquals(1, panels.size());
            assertTrue(panels.get(0).getContext() instanceof CompanionHostActivity);
            assertEquals(Display.DEFAULT_DISPLAY, panels.get(0).getDisplay().getDisplayId());
        } finally {
            // Cleanup runs even when a check fails, so the static "started" flag and any open game
            // don't reach the next test.
            if (GameActivity.current != null) GameActivity.current.finish();
            PhoneHost.settle();
            ReflectionHelpers.setStaticField(GameActivity.class, "started", false);
        }
    }

    @Test public void aSettingMovesOnIsStoredAndWritesMemoriaIni() throws Exception {
        File ini = new File(game(), "Memoria.ini");
        LauncherActivity a = open(null);
        tap(a.box, "Settings");
        // One tap moves the frame rate from Smooth 60 to Smooth 120, stored as 2.
        tap(a.box, "Frame rate: Smooth 60");
        assertNotNull(find(a.box, "Frame rate: Smooth 120"));
        assertEquals(2, Settings.get(app, Settings.find("fps")));
        tap(a.box, "Widescreen: On");
        assertNotNull(find(a.box, "Widescreen: Off"));
        // The ini is read only after the status says the last change was saved.
        until(() -> said(a).equals("Widescreen: Off, saved."));
        // FieldFPS changed from game()'s 30 to 120, and widescreen off is written as 0.
        assertTrue(read(ini).contains("FieldFPS = 120") && read(ini).contains("WidescreenSupport = 0"));
    }

    @Test public void aSaveStateIsRestoredThenDeleted() throws Exception {
        game();
        write(SaveStates.data(app, 2), "state two");
        // slot2.txt holds the name the page shows for slot 2.
        write(new File(SaveStates.dir(app), "slot2.txt"), "Alexandria");
        LauncherActivity a = open(null);
        tap(a.box, "Save states");
        assertTrue(shows(a, "Slot 1: empty") && shows(a, "Slot 2: Alexandria, "));
        tap(a.box, "Restore");
        until(() -> said(a).startsWith("Slot 2 is the autosave now"));
        // Restore copied slot 2's data into the autosave.
        assertEquals("state two", read(SaveStates.autosave(app)));
        tap(a.box, "Delete");
        // Delete then empties slot 2 on the page.
        until(() -> shows(a, "Slot 2: empty"));
    }

    @Test public void achievementsListTheUnlockedAndTheSteamLine() throws Exception {
        // Two unlocked ids; the page shows them as "Jump rope" and "Blackjack".
        write(Achievements.file(app), "ff9_ach_jump_rope\nach_blackjack\n");
        // Steam's state lists two achievements, one unlocked, hence "On Steam: 1 of 2 unlocked."
        write(new File(new SteamLink(app).dir, "state.txt"), "ach a 1\nach b 0\n");
        LauncherActivity a = open(null);
        tap(a.box, "Achievements");
        String s = shown(a.box);
        assertTrue(s, s.contains("2 unlocked:") && s.contains("Jump rope") && s.contains("Blackjack")
                && s.contains("Steam: not signed in") && s.contains("On Steam: 1 of 2 unlocked."));
    }

    @Test public void downloadFromSteamAsksForSignInFirst() throws Exception {
        LauncherActivity a = open(null);
        tap(a.box, "Steam");
        tap(a.box, "Download from Steam");
        // The download button stays available after the sign-in prompt.
        until(() -> shows(a, "Sign in to Steam first") && find(a.box, "Download from Steam") != null);
    }

    @Test public void storageWithTheCardGoneMovesBackToThisDevice() throws Exception {
        // SD storage is chosen but no card exists, so the page reports it missing and offers a
        // move back.
        Settings.prefs(app).edit().putBoolean("storage_sd", true).commit();
        LauncherActivity a = open(null);
        tap(a.box, "Storage");
        assertTrue(shows(a, "(this device).") && shows(a, " free there.") && shows(a, "SD card with your files is missing"));
        tap(a.box, "Move back to this device");
        // The move has finished once the stored choice is no longer SD and the page shows that no
        // card is inserted.
        until(() -> !Storage.onSd(app) && shows(a, "No SD card is inserted."));
        assertTrue(said(a).contains("on this device now"));
    }

    @Test public void reportWithSavesGoesToDownloadsThenTheIssuePage() throws Exception {
        game();
        write(new File(Reports.savesDir(app), "SavedData_ww.dat"), "save");
        File downloads = new File(app.getCacheDir(), "Download");
        // Downloads is redirected into the cache so the test can list what the launcher copied
        // there.
        PhoneHost.downloadsFolder(downloads);
        // An earlier report of this minute (or the next) is there, so Downloads names this one " (1)".
        for (int m = 0; m < 2; m++) write(new File(downloads, "NorteVia-report-" + DateTimeFormatter.ofPattern(
                "yyyyMMdd-HHmm").format(LocalDateTime.now().plusMinutes(m)) + ".zip"), "");
        LauncherActivity a = open(null);
        tap(a.box, "Report a problem");
        tap(a.box, "Include my saves");
        tap(a.box, "Make the report");
        // The launcher opens the issue page with ACTION_VIEW once the report is made.
        Intent view = started(a);
        until(() -> said(a).startsWith("The report is in Downloads as NorteVia-report-"));
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Reports.issueUrl(app), view.getData());
        // The report zip in the cache; its bytes must match the copy in Downloads.
        File[] zips = new File(app.getCacheDir(), "reports").listFiles();
        try (ZipFile z = new ZipFile(zips[0])) { assertNotNull(z.getEntry("saves/SavedData_ww.dat")); }
        // Takes the file name between " as " and ". Attach" in the status line.
        String name = said(a).replaceAll(".* as (.*?)\\. Attach.*", "$1");
        // Both the current and the next minute's names were taken beforehand, so this report is "
        // (1)" whichever minute it falls in.
        assertTrue(name, name.endsWith(" (1).zip"));
        assertArrayEquals(Files.readAllBytes(zips[0].toPath()), Files.readAllBytes(new File(downloads, name).toPath()));
        // The test broadcast's report with the newest save state and without the saves.
        write(SaveStates.data(app, 3), "state");
        // The REPORT broadcast's reply is a status code, a space, then JSON listing the entries.
        String report = broadcast(app, TestControl.PREFIX + "REPORT", new Intent().putExtra("state", true));
        assertTrue(report, report.startsWith("0 "));
        org.json.JSONArray entries = new org.json.JSONObject(report.substring(2)).getJSONArray("entries");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) names.add(entries.getString(i));
        // Each entry is a path and a size: slot 3 holds "state", 5 bytes, and no saves/ entry
        // appears because this report leaves the saves out.
        assertTrue(names.toString(), names.contains("savestates/slot3.dat 5")
                && names.stream().noneMatch(n -> n.startsWith("saves/")));
    }

    @Test public void backFromTheGameTheMenuSoundsItWrotePlay() throws Exception {
        // Sfx keeps its sound ids and pool in static fields, which outlive a single test.
        java.lang.reflect.Field ids = Sfx.class.getDeclaredField("ids"), pool = Sfx.class.getDeclaredField("pool");
        ids.setAccessible(true);
        pool.setAccessible(true);
        ((java.util.Map<?, ?>) ids.get(null)).clear();   // an earlier test's sounds
        org.robolectric.android.controller.ActivityController<LauncherActivity> c =
                Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity a = c.get();
        // The game's run writes the sounds; the launcher comes back.
        File cancel = new File(Sfx.dir(a), Sfx.CANCEL + ".ogg");
        write(cancel, "x");
        // The lifecycle steps stand in for coming back from the game, which makes the launcher
        // load the sounds the game wrote.
        c.pause().stop().restart().start().resume();
        tap(a.box, "Settings");
        a.onBackPressed();
        // Back from Settings played the cancel sound from the file written above.
        assertTrue(shadowOf((android.media.SoundPool) pool.get(null)).wasPathPlayed(cancel.getPath()));
    }

    @Test public void backReturnsHomeThenLeaves() throws Exception {
        LauncherActivity a = open(null);
        tap(a.box, "Settings");
        a.onBackPressed();
        // The first back returns to the home page and keeps the launcher open; the second back
        // finishes it.
        assertEquals("home", a.page);
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
