package com.nortevia;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortevia.phone.PhoneHost;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The launcher as a player drives it: tap a control, wait for its work, check the effect. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** A game folder as an import leaves it, Memoria.ini included. */
    private File game() throws Exception {
        File g = new GameInstall(app).game;
        for (String f : GameInstall.REQUIRED) write(new File(g, f), "x");
        write(new File(g, "Memoria.ini"), "[Graphics]\nFieldFPS = 30\n");
        return g;
    }

    private static void write(File f, String s) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), s.getBytes(UTF_8));
    }

    private static String read(File f) throws Exception { return new String(Files.readAllBytes(f.toPath()), UTF_8); }

    private static LauncherActivity open(Intent i) {
        return Robolectric.buildActivity(LauncherActivity.class, i).setup().get();
    }

    /** Runs the main looper, clock included, until the background work is done. */
    private static void until(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static TextView find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    private static void tap(LauncherActivity a, String text) {
        TextView t = find(a.box, text);
        assertNotNull(text, t);
        t.performClick();
    }

    private static String said(LauncherActivity a) { return a.status.getText().toString(); }

    private static boolean shows(LauncherActivity a, String text) { return shown(a.box).contains(text); }

    private static String shown(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(shown(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    private static Intent started(LauncherActivity a) throws Exception {
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test public void openShowsTheGameState() throws Exception {
        new File(game(), "MoguriMain").mkdirs();
        Settings.prefs(app).edit().putBoolean("storage_sd", true).commit();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .addApplicationExitInfo("com.nortevia:game", 42, ApplicationExitInfo.REASON_CRASH_NATIVE, 0);
        LauncherActivity a = open(null);
        String s = shown(a.box);
        assertTrue(s, s.contains("ready to play") && s.contains("Moguri Mod: found")
                && s.contains("SD card with your files is missing") && s.contains("Last game: "));
    }

    @Test public void testPlayStartsTheGameWithTheTestExtras() throws Exception {
        game();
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
        assertNull(find(a.box, "Play"));
        tap(a, "Import the game");
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        shadowOf(a).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(
                Uri.parse("content://docs/tree/games")));
        until(() -> said(a).contains("doesn't hold FINAL FANTASY IX"));
    }

    @Test public void continueWritesTheSettingsThenLoadsTheAutosave() throws Exception {
        File ini = new File(game(), "Memoria.ini");
        Settings.set(app, Settings.find("music_volume"), 2);
        assertNull(find(open(null).box, "Continue"));
        write(SaveStates.autosave(app), "auto");
        LauncherActivity a = open(null);
        tap(a, "Continue");
        Intent game = started(a);
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(game.getBooleanExtra("autoload", false));
        assertTrue(read(ini).contains("MusicVolume = 50"));
    }

    @Test public void swapScreensStartsTheGameOnTheSecondScreen() throws Exception {
        game();
        Settings.set(app, Settings.find("swap_screens"), 1);
        int second = ((DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE)).createVirtualDisplay("second",
                1280, 720, 240, null, DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION).getDisplay().getDisplayId();
        LauncherActivity a = open(null);
        tap(a, "Play");
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        ShadowActivity.IntentForResult game = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(second, android.app.ActivityOptions.fromBundle(game.options).getLaunchDisplayId());
    }

    @Test public void aSettingMovesOnIsStoredAndWritesMemoriaIni() throws Exception {
        File ini = new File(game(), "Memoria.ini");
        LauncherActivity a = open(null);
        tap(a, "Settings");
        tap(a, "Frame rate: Smooth 60");
        assertNotNull(find(a.box, "Frame rate: Smooth 120"));
        assertEquals(2, Settings.get(app, Settings.find("fps")));
        tap(a, "Widescreen: On");
        assertNotNull(find(a.box, "Widescreen: Off"));
        until(() -> said(a).equals("Widescreen: Off, saved."));
        assertTrue(read(ini).contains("FieldFPS = 120") && read(ini).contains("WidescreenSupport = 0"));
    }

    @Test public void aSaveStateIsRestoredThenDeleted() throws Exception {
        game();
        write(SaveStates.data(app, 2), "state two");
        write(new File(SaveStates.dir(app), "slot2.txt"), "Alexandria");
        LauncherActivity a = open(null);
        tap(a, "Save states");
        assertTrue(shows(a, "Slot 1: empty") && shows(a, "Slot 2: Alexandria, "));
        tap(a, "Restore");
        until(() -> said(a).startsWith("Slot 2 is the autosave now"));
        assertEquals("state two", read(SaveStates.autosave(app)));
        tap(a, "Delete");
        until(() -> shows(a, "Slot 2: empty"));
    }

    @Test public void achievementsListTheUnlockedAndTheSteamLine() throws Exception {
        write(Achievements.file(app), "ff9_ach_jump_rope\nach_blackjack\n");
        write(new File(new SteamLink(app).dir, "state.txt"), "ach a 1\nach b 0\n");
        LauncherActivity a = open(null);
        tap(a, "Achievements");
        String s = shown(a.box);
        assertTrue(s, s.contains("2 unlocked:") && s.contains("Jump rope") && s.contains("Blackjack")
                && s.contains("Steam: not signed in") && s.contains("On Steam: 1 of 2 unlocked."));
    }

    @Test public void steamSignInByQrCodeThenSignOut() throws Exception {
        File steam = new File(app.getCacheDir(), "steam");
        write(new File(steam, "account.txt"), "vivi");
        write(new File(steam, "owned.txt"), "377840");
        write(new File(steam, "schema-377840.txt"), "377840 { stats { 1 { bits { 0 { name A display { name { english Jump } } } } } } }");
        System.setProperty("steam.standin.dir", steam.getPath());
        try {
            LauncherActivity a = open(null);
            tap(a, "Steam");
            tap(a, "Sign in to Steam");
            assertEquals("Connecting to Steam...", said(a));
            tap(a, "Cancel");
            until(() -> said(a).equals("Sign-in cancelled."));
            tap(a, "Sign in to Steam");
            until(() -> ((android.widget.ImageView) a.box.getChildAt(3)).getDrawable() != null);
            write(new File(steam, "approved"), "");
            until(() -> said(a).equals("Signed in as vivi, achievements synced."));
            tap(a, "Sign out");
            until(() -> find(a.box, "Sign in to Steam") != null && !new SteamLink(app).signedIn());
        } finally {
            System.clearProperty("steam.standin.dir");
        }
    }

    @Test public void downloadFromSteamAsksForSignInFirst() throws Exception {
        LauncherActivity a = open(null);
        tap(a, "Steam");
        tap(a, "Download from Steam");
        until(() -> shows(a, "Sign in to Steam first") && find(a.box, "Download from Steam") != null);
    }

    @Test public void storageWithTheCardGoneMovesBackToThisDevice() throws Exception {
        Settings.prefs(app).edit().putBoolean("storage_sd", true).commit();
        LauncherActivity a = open(null);
        tap(a, "Storage");
        assertTrue(shows(a, "(this device).") && shows(a, " free there.") && shows(a, "SD card with your files is missing"));
        tap(a, "Move back to this device");
        until(() -> !Storage.onSd(app) && shows(a, "No SD card is inserted."));
        assertTrue(said(a).contains("on this device now"));
    }

    @Test public void reportWithSavesGoesToDownloadsThenTheIssuePage() throws Exception {
        game();
        write(new File(Reports.savesDir(app), "SavedData_ww.dat"), "save");
        File downloads = new File(app.getCacheDir(), "Download");
        PhoneHost.downloadsFolder(downloads);
        // An earlier report of this minute (or the next) is there, so Downloads names this one " (1)".
        for (int m = 0; m < 2; m++) write(new File(downloads, "NorteVia-report-" + DateTimeFormatter.ofPattern(
                "yyyyMMdd-HHmm").format(LocalDateTime.now().plusMinutes(m)) + ".zip"), "");
        LauncherActivity a = open(null);
        tap(a, "Report a problem");
        tap(a, "Include my saves");
        tap(a, "Make the report");
        Intent view = started(a);
        until(() -> said(a).startsWith("The report is in Downloads as NorteVia-report-"));
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Reports.issueUrl(app), view.getData());
        File[] zips = new File(app.getCacheDir(), "reports").listFiles();
        try (ZipFile z = new ZipFile(zips[0])) { assertNotNull(z.getEntry("saves/SavedData_ww.dat")); }
        String name = said(a).replaceAll(".* as (.*?)\\. Attach.*", "$1");
        assertTrue(name, name.endsWith(" (1).zip"));
        assertArrayEquals(Files.readAllBytes(zips[0].toPath()), Files.readAllBytes(new File(downloads, name).toPath()));
    }

    @Test public void backReturnsHomeThenLeaves() throws Exception {
        LauncherActivity a = open(null);
        tap(a, "Settings");
        a.onBackPressed();
        assertEquals("home", a.page);
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
