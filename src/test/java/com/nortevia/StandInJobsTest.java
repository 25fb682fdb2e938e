package com.nortevia;

import static com.nortevia.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.nortevia.phone.PhoneHost;
import com.nortevia.web.Web;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Jobs that reach the stand-ins (documents, SD card, Steam, the web, the installer), as a player runs them. */
@RunWith(RobolectricTestRunner.class)
public class StandInJobsTest {
    /**
     * A new folder for each test, holding the web, Steam, SD card and picked-folder fixtures.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The status the Memoria download leaves when its checksum fails; it is matched with
     * startsWith or contains because more text can follow it.
     */
    private static final String CHECKSUM = "The download stopped: the Memoria download did not match its checksum.";

    /**
     * Runs before each test, so the mods' cached folders and download queue start as on a new app
     * start.
     */
    @Before public void fresh() throws Exception {
        PhoneHost.reset();
        freshMods();
    }

    /**
     * Puts back every static a test may have set. SteamFiles.status goes back to "", which is what
     * the next Steam test expects to read first.
     */
    @After public void end() throws Exception {
        Web.stop();
        PhoneHost.sdCard(null);
        PhoneHost.out = System.out;
        System.clearProperty("steam.standin.dir");
        SteamFiles.status = "";
        GuideInstaller.status = null;
        freshMods();
    }

    /** A file of that many zeros, sparse. */
    private static void sparse(File f, long size) throws Exception {
        // RandomAccessFile cannot create a file in a missing folder, so the parents are made
        // first.
        f.getParentFile().mkdirs();
        // setLength grows the file to the size without writing its bytes, so even a 1 GB patcher
        // is cheap to make.
        try (java.io.RandomAccessFile r = new java.io.RandomAccessFile(f, "rw")) { r.setLength(size); }
    }

    /** The web stand-in serving https://PATH: the text, or that many zeros. */
    private void web(String path, Object body) throws Exception {
        File f = new File(tmp.getRoot(), "web/" + path);
        // Any body that is not a String must be a Long (70000L, 1L << 30); an Integer would throw
        // ClassCastException here.
        if (body instanceof String) write(f, (String) body); else sparse(f, (Long) body);
        // Called after each file is written, always with the same web root.
        Web.start(new File(tmp.getRoot(), "web"));
    }

    /** Memoria's patcher: a small one ends in the checksum, a big one lasts long enough to stop. */
    private void patcher(long size) throws Exception {
        // Neither size matches the checksum. 1 << 20 bytes finishes quickly and fails the check,
        // while 1L << 30 still runs when Stop is sent.
        web("downloads.example/memoria/releases/download/v2026.11.09/Memoria.Patcher.exe", size);
    }

    /** Signed in to the Steam stand-in with a token it issued, to an account owning 377840. */
    private File signedIn() throws Exception {
        // A new folder is made for each call, so signedIn can run only once per test.
        File steam = tmp.newFolder("steam");
        write(new File(steam, "owned.txt"), "377840\n");
        write(new File(steam, "tokens.txt"), "vivi 00ff\n");
        // The schema for 377840, with one achievement, ACH_A, on bit 0 of stat 1, shown as "Jump
        // rope".
        write(new File(steam, "schema-377840.txt"), "377840 { stats { 1 { bits { 0 { name ACH_A display { name { english \"Jump rope\" } } } } } } }");
        System.setProperty("steam.standin.dir", steam.getPath());
        // commit writes synchronously, so the account is in place before any launcher page reads
        // it.
        new SteamLink(app).prefs().edit().putString("account", "vivi").putString("token", "00ff").commit();
        return steam;
    }

    /**
     * Builds LauncherActivity through create, start and resume, and returns it.
     */
    private static LauncherActivity open() { return Robolectric.buildActivity(LauncherActivity.class).setup().get(); }

    /**
     * An exact match against the status line's current text, not a prefix.
     */
    private static boolean said(LauncherActivity a, String s) { return a.status.getText().toString().equals(s); }

    /** Every text the status line says from now on. */
    private static List<String> heard(TextView status) {
        // Only texts set after the listener is added are recorded. The list keeps growing while
        // the test runs, so assertions read it after until() returns.
        List<String> said = new ArrayList<>();
        status.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { said.add(s.toString()); }
        });
        return said;
    }

    @Test public void importFromAPickedFolderSaysWhatIsMissingThenReady() throws Exception {
        // pc stands for the folder the player picks; the game sits two levels down inside it.
        File pc = tmp.newFolder("pc"), g = new File(pc, "Games/FINAL FANTASY IX");
        // Every required file except Memoria.ini, so the first import must report that one file as
        // missing.
        for (String f : GameInstall.REQUIRED) if (!f.equals("Memoria.ini")) write(new File(g, f), "x");
        // A stray x86 folder in the picked copy; the final check expects none in the imported
        // game.
        write(new File(g, "x86/old.dll"), "x");
        LauncherActivity a = open();
        // Pass 0 imports without Memoria.ini, and pass 1 imports again after the file is written
        // at the end of pass 0.
        for (int pass = 0; pass < 2; pass++) {
            tap(a.box, "Import the game");
            Intent pick = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
            // Delivers the picker's answer as if the player chose pc: a documents-tree URI for
            // that folder.
            shadowOf(a).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(PhoneHost.documentsTree(pc)));
            List<String> said = heard(a.status);
            // The last status each pass must reach: the missing-file report first, then the ready
            // message.
            String end = pass == 0 ? "Files missing from the imported copy: Memoria.ini" : "Done: the game is imported and ready to play.";
            until(() -> said(a, end));
            // Only what a pass copied is counted.
            assertTrue(said.toString(), said.contains(pass == 0 ? "Imported 6 files (0 MB)." : "Imported 1 files (0 MB)."));
            // Writes Backend = 0; the imported copy is later expected to hold Backend = 2.
            write(new File(g, "Memoria.ini"), "[Graphics]\nBackend = 0\n");
        }
        assertTrue(shown(a.box).contains("FINAL FANTASY IX is ready to play.") && find(a.box, "Play") != null);
        // The app's own game folder, where the import puts the files.
        File game = new GameInstall(app).game;
        assertTrue(read(new File(game, "Memoria.ini")).contains("Backend = 2"));
        assertFalse(new File(game, "x86").exists());
    }

    @Test public void filesMoveToTheSdCardAndBack() throws Exception {
        // card stands for the SD card's root; the game folder starts on this device.
        File card = tmp.newFolder("card"), game = new GameInstall(app).game;
        // end() sets this back to null.
        PhoneHost.sdCard(card);
        write(new File(game, "x64/FF9_Data/mainData"), "main");
        sparse(new File(game, "StreamingAssets/p0data11.bin"), 64 << 20);   // enough for one progress line
        LauncherActivity a = open();
        tap(a.box, "Storage");
        assertTrue(shown(a.box).contains("SD card: "));
        List<String> said = heard(a.status);
        tap(a.box, "Move to the SD card");
        until(() -> said(a, "Your files are on the SD card now."));
        // 64 << 20 bytes is 67,108,864 bytes, which shows as 64 MB, and the 4-byte mainData does
        // not change the rounded total.
        assertTrue(said.toString(), said.contains("Moving your files: 64 MB of 64 MB") && said.contains("Removing the old copy"));
        // Where the move must put a file: the app's own folder under Android/data on the card.
        File moved = new File(card, "Android/data/" + app.getPackageName() + "/files/game/x64/FF9_Data/mainData");
        // All of these must hold together: on the card, the old copy gone, and the page naming the
        // SD card.
        assertTrue(Storage.onSd(app) && moved.isFile() && !game.exists() && shown(a.box).contains("(SD card)."));
        tap(a.box, "Move back to this device");
        until(() -> said(a, "Your files are on this device now."));
        assertTrue(!Storage.onSd(app) && new File(game, "x64/FF9_Data/mainData").isFile() && !moved.exists());
    }

    /**
     * A one-mod catalog with version 1.0, the name also used as the install path; the page lists
     * it as "NAME 1.0".
     */
    private static String mod(String name) {
        return "<Catalog><Mod><Name>" + name + "</Name><Version>1.0</Version><InstallationPath>" + name
                + "</InstallationPath><DownloadUrl>https://mods.example/m.zip</DownloadUrl></Mod></Catalog>";
    }

    @Test public void theModsPageFetchesThenRefreshesTheCatalog() throws Exception {
        String catalog = "raw.githubusercontent.com/Albeoris/Memoria/mod-catalog/MemoriaCatalog.xml";
        web(catalog, mod("Alpha"));
        LauncherActivity a = open();
        tap(a.box, "Mods");
        View page = a.findViewById(android.R.id.content);
        // No catalog yet: the page fetches it.
        until(() -> shown(page).contains("Alpha 1.0"));
        // Replaces the served catalog so that Refresh has something new to fetch.
        web(catalog, mod("Beta"));
        tap(page, "Refresh the catalog");
        until(() -> shown(page).contains("The catalog is up to date.") && shown(page).contains("Beta 1.0"));
        // Alpha is gone, so the refresh replaced the listed mods rather than adding to them.
        assertFalse(shown(page).contains("Alpha 1.0"));
    }

    @Test public void theBookInstallsPixelGuideAfterTheSystemsConfirmation() throws Exception {
        // The APK is 70000 bytes, the size the release JSON below gives for its asset.
        web("github.com/guide-author/Pixel-Guide-Android/releases/download/v3/PixelGuide-arm64.apk", 70000L);
        // The latest-release answer names tag v3 and one asset whose download URL is the APK
        // served above.
        web("api.github.com/repos/guide-author/Pixel-Guide-Android/releases/latest", "{\"tag_name\":\"v3\",\"assets\":[{\"name\":"
                + "\"PixelGuide-arm64.apk\",\"size\":70000,\"browser_download_url\":\"https://github.com/guide-author/"
                + "Pixel-Guide-Android/releases/download/v3/PixelGuide-arm64.apk\"}]}");
        // What the phone prints is captured, so the test can wait for the install confirmation to
        // open and later check what was opened.
        ByteArrayOutputStream phone = new ByteArrayOutputStream();
        PhoneHost.out = new PrintStream(phone, true);
        PhoneHost.packageInstaller();
        PhoneHost.secondScreen(1280, 720);
        // The engine isn't part of this job: the game's surface starts none.
        ReflectionHelpers.setStaticField(GameActivity.class, "started", true);
        try {
            // Starts the game's activity, whose windows hold the companion panels.
            PhoneHost.start(new Intent(app, GameActivity.class), null, -1);
            PhoneHost.settle();
            List<CompanionView> panels = new ArrayList<>();
            // Gathers CompanionView instances from every window; the test uses the first one.
            for (View w : PhoneHost.windows()) PhoneHost.collect(w, CompanionView.class, panels);
            CompanionView p = panels.get(0);
            // The first round cancels the confirmation and the second accepts it, so the guide is
            // installed only once, in round two.
            for (boolean ok : new boolean[] {false, true}) {
                // Cleared each round, so only this round's output is searched.
                phone.reset();
                tap(p, "Guide");
                // Polls for at most 300 × 20 ms, 6 s, until the confirmation screen is reported.
                for (int i = 0; i < 300 && !phone.toString().contains("opened: install confirmation"); i++) PhoneHost.waitFor(20);
                PhoneHost.advance(300);   // the panel reads the status four times a second
                assertTrue(shown(p), shown(p).contains("Installing Pixel Guide: confirm on this screen"));
                // Answers the confirmation: false cancels, true installs.
                PhoneHost.install(ok);
                PhoneHost.advance(300);
                assertTrue(shown(p), shown(p).contains(ok ? "Pixel Guide installed: tap the book to open it" : "Pixel Guide install cancelled"));
                // busy is cleared after either answer, which the next tap on Guide needs.
                assertFalse(GuideInstaller.busy);
            }
            // getPackageInfo throws NameNotFoundException if the guide was not installed.
            assertNotNull(app.getPackageManager().getPackageInfo(CompanionView.PIXEL_GUIDE, 0));
            // Installed, the book opens it; its back tab brings the panels back.
            phone.reset();
            tap(p, "Guide");
            PhoneHost.settle();
            assertTrue(phone.toString(), phone.toString().contains("opened: ") && phone.toString().contains(CompanionView.PIXEL_GUIDE));
            // While the guide is open, the panel is hidden.
            assertFalse(p.isShown());
            View back = null;
            // The first shown window that holds the back tab; the tap below fails if none does.
            for (View w : PhoneHost.windows()) if (w.isShown() && back == null) back = find(w, "Back to the panels");
            back.performClick();
            PhoneHost.settle();
            assertTrue(p.isShown());
        } finally {
            // The game's process ends, and its statics with it.
            if (GameActivity.current != null) GameActivity.current.finish();
            PhoneHost.settle();
            // Puts the static back, so that later tests start the engine as usual.
            ReflectionHelpers.setStaticField(GameActivity.class, "started", false);
        }
    }

    /** A test broadcast to the manifest's TestControl: its JSON, the result code checked. */
    private JSONObject control(String op, Intent i) throws Exception {
        // The answer is "CODE DATA"; splitting at the first space keeps JSON with spaces whole.
        String[] r = broadcast(app, TestControl.PREFIX + op, i).split(" ", 2);
        JSONObject j = new JSONObject(r[1]);
        // The code must be "1" exactly when the JSON carries an error, and "0" otherwise.
        assertEquals(j.toString(), j.has("error") ? "1" : "0", r[0]);
        return j;
    }

    private JSONObject steam(String op) throws Exception {
        // Every Steam op here works in a scratch folder under the test's temporary root.
        return control("STEAM_DOWNLOAD", new Intent().putExtra("op", op).putExtra("dir", tmp.getRoot() + "/scratch"));
    }

    @Test public void steamDownloadByTestControlEndsAtTheChecksumThenTheLauncherStopsOne() throws Exception {
        signedIn();
        patcher(1 << 20);
        // Before any job, the op reports idle with an empty status.
        assertEquals("{\"busy\":false,\"status\":\"\"}", steam("status").toString());
        // The path goes into the game folder and back out with "..", and the op refuses it as the
        // player's game folder.
        assertEquals("not the player's game folder", control("STEAM_DOWNLOAD", new Intent().putExtra("op", "memoria")
                .putExtra("dir", new GameInstall(app).game + "/x/..")).getString("error"));
        assertTrue(steam("download").getBoolean("busy"));
        until(() -> !SteamFiles.busy);
        // The 1 MB patcher finishes and fails its checksum.
        assertTrue(steam("status").getString("status").startsWith(CHECKSUM));
        LauncherActivity a = open();
        tap(a.box, "Steam");
        // The Steam page shows the last failure and offers to download again.
        assertTrue(shown(a.box), shown(a.box).contains(CHECKSUM) && find(a.box, "Download from Steam") != null);
        assertTrue(steam("memoria").getBoolean("busy"));
        until(() -> !SteamFiles.busy);
        // For the memoria op, the status names the op and the exception.
        assertEquals("memoria failed: java.io.IOException: the Memoria download did not match its checksum", steam("status").getString("status"));
        patcher(1L << 30);
        steam("memoria");
        steam("stop");
        until(() -> !SteamFiles.busy);
        // Stopping ends the job with an InterruptedException named "stopped".
        assertEquals("memoria failed: java.lang.InterruptedException: stopped", steam("status").getString("status"));

        // From the launcher's Steam page: a download, its status and Stop.
        tap(a.box, "Download from Steam");
        // Which status shows depends on how far the download has got, so either one is accepted.
        assertTrue(shown(a.box), find(a.box, "Stop") != null && find(a.box, "Download from Steam") == null
                && (shown(a.box).contains("Starting\n") || shown(a.box).contains("Downloading Memoria v2026.11.09")));
        tap(a.box, "Stop");
        until(() -> shown(a.box).contains("Download stopped. Download again to go on where it stopped."));
    }
}
