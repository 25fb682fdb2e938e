/*
 * Tests of the launcher's Mods page: the catalog list with search and filters, the download queue,
 * and the installed list that rewrites Memoria.ini. Each test starts from freshMods(), writes
 * catalog XML into ModCatalog.cached, then open() builds a launcher and taps Mods. click() taps
 * the nth label and idles the main looper. until() waits for a condition, then flushes the
 * launcher's worker and the looper so the page shows the latest state. The launcher field set by
 * open() is the one until() reflects into.
 */
package com.nortevia;

import static com.nortevia.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher's Mods page: catalog, download queue, installed mods. */
@RunWith(RobolectricTestRunner.class)
public class ModsTest {
    private final Context c = RuntimeEnvironment.getApplication();
    private File game;
    /**
     * Set by open(); until() reads its worker executor.
     */
    private LauncherActivity launcher;

    /**
     * Also called mid-test to stand in for a new start of the app.
     */
    @Before public void fresh() throws Exception {
        freshMods();   // each test has its own folders; a new start of the app
        game = ModCatalog.game(c);
    }

    @Test public void catalogSearchCategoriesInstalledOnly() throws Exception {
        // Alpha's patch notes give a download size of 12.5 MB, shown as "12.5MB"; Beta has an
        // empty category.
        catalog(mod("Alpha", "Look", 0, "1.0", "<PatchNotes>Download Size: 12.5 MB</PatchNotes>"),
                mod("Beta", "", 0, "1.10", ""));
        // Beta counts as installed at 1.9 through its folder and version file.
        install("Beta", "1.9");
        View p = open();
        assertTrue(shown(p).contains("Alpha 1.0\nby AuAlpha, 12.5MB\nAbout Alpha\nInstall\n"));
        // 1.10 is newer than 1.9; no category is "Other"
        assertTrue(shown(p).contains("Beta 1.10\nby AuBeta, installed 1.9, update available\nAbout Beta\nUpdate\n"));
        ((TextView) find(p, "Search", 0)).setText("about alp");
        // The search matched Alpha's description regardless of case ("about alp" against "About
        // Alpha").
        assertTrue(shown(p).contains("Alpha 1.0") && !shown(p).contains("Beta 1.10"));
        ((TextView) find(p, "Search", 0)).setText("");
        click(p, "Other", 0);
        // Beta's empty category files it under "Other".
        assertTrue(!shown(p).contains("Alpha 1.0") && shown(p).contains("Beta 1.10"));
        click(p, "All", 0);
        click(p, "Installed only", 0);
        // All is chosen first, so only the installed filter applies and only Beta remains.
        assertTrue(!shown(p).contains("Alpha 1.0") && shown(p).contains("Beta 1.10"));
    }

    @Test public void queueInstallsMovesCancelsRetriesAndRestores() throws Exception {
        File zip = new File(c.getCacheDir(), "C.zip");
        zip.getParentFile().mkdirs();
        try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip))) {
            z.putNextEntry(new java.util.zip.ZipEntry("C/ModDescription.xml"));
            z.write("<Mod><Name>C</Name></Mod>".getBytes());
        }
        com.sun.net.httpserver.HttpServer web = serve(zip);
        // D's download is long: a MiB every tenth of a second, until the phone hangs up.
        web.createContext("/D.zip", x -> {
            // Announces 64 << 20 bytes (64 MiB) and sends 1 MiB every 100 ms, so the download is
            // still running when Cancel is tapped.
            x.sendResponseHeaders(200, 64 << 20);
            try {
                for (int i = 0; i < 64; i++) { x.getResponseBody().write(new byte[1 << 20]); Thread.sleep(100); }
            } catch (Exception hungUp) {}
            x.close();
        });
        String at = "<DownloadUrl>http://localhost:" + web.getAddress().getPort();
        // For C and D, the extra DownloadUrl points at the local server, and the test expects
        // those two to use it; A and B keep only mods.invalid.
        catalog(mod("A", "", 0, "1", ""), mod("B", "", 0, "1", ""), mod("C", "", 0, "1", at + "/C.zip</DownloadUrl>"),
                mod("D", "", 0, "1", at + "/D.zip</DownloadUrl>"));
        // A running game process makes queued installs wait.
        gameRunning(true);
        View p = open();
        // Three Install taps queue A, then B, then C.
        for (int i = 0; i < 3; i++) click(p, "Install", 0);
        until(() -> shown(p).contains("A: Waiting for the game to close\nCancel\n"));
        click(p, "Down", 0);
        assertEquals("A C B", names());
        click(p, "Cancel", 0);     // cancelled while it waits for the game
        until(() -> shown(p).contains("A: Cancelled\nRetry\nC: Waiting for the game to close\n"));
        click(p, "Retry", 0);
        // Retry put A back at the end of the queue.
        assertEquals("C B A", names());
        // The app stops, and starts again
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("mod-downloads")) { t.interrupt(); t.join(); }
        // The worker thread is stopped above; a fresh app and a new page must restore the order "C
        // B A" from disk.
        fresh();
        View q = open();
        assertEquals("C B A", names());
        // With the game closed, C installs from the local server, while A and B fail on their
        // mods.invalid URLs.
        gameRunning(false);
        until(() -> shown(q).contains("C: Installed\nB: Failed - mods.invalid"));
        until(() -> shown(q).contains("A: Failed - mods.invalid"));
        assertTrue(new File(game, "C/ModDescription.xml").isFile() && ini().contains("FolderNames = \"C\"\n"));
        click(q, "Clear finished", 0);
        assertTrue(shown(q).contains("Downloads\nNothing is downloading.\n"));
        // Clearing the finished items also removed the saved queue file.
        assertFalse(new File(ModCatalog.dir(c), "queue.txt").exists());
        click(q, "Install", 2);    // D's, after A's and B's
        until(() -> shown(q).contains("D: Downloading"));
        // A tap on Cancel still lands after the download's progress has redrawn the queue.
        View cancel = find(q, "Cancel", 0);
        // The page text before the press, so the wait below sees a redraw between the press and
        // the release.
        String before = shown(q);
        cancel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        until(() -> !shown(q).equals(before));
        // The release lands after the redraw and still counts as a tap.
        cancel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        until(() -> shown(q).contains("D: Cancelled\nRetry\n"));
        web.stop(0);
    }

    @Test public void installedOnOffOrderSubModsRemove() throws Exception {
        catalog(mod("M1", "", 5, "1", "<SubMod><Name>Hi</Name><InstallationPath>Hi</InstallationPath>"
                        + "<Group>g</Group><Default/></SubMod><SubMod><Name>Lo</Name><InstallationPath>Lo"
                        + "</InstallationPath><Group>g</Group><Priority>-1</Priority></SubMod>"),
                mod("M2", "", 1, "1", ""), mod("M3", "", 3, "1", ""));
        // Folders for both of M1's sub-mods and for M2 and M3, so each counts as installed.
        for (String f : new String[] {"M1/Hi", "M1/Lo", "M2", "M3"}) new File(game, f).mkdirs();
        write(new File(game, "Memoria.ini"), "[Mod]\nFolderNames =\n");
        View p = open();
        click(p, "All on", 0);     // highest priority first, the default sub-mod before its mod
        // All on orders by priority: M1 (5), M3 (3), M2 (1); M1's default sub-mod Hi loads just
        // before M1.
        until(() -> ini().contains("FolderNames = \"M1/Hi\", \"M1\", \"M3\", \"M2\"\n"));
        click(p, "M3", 0);
        until(() -> ini().contains("FolderNames = \"M1/Hi\", \"M1\", \"M2\"\n"));
        click(p, "Up", 1);
        until(() -> ini().contains("FolderNames = \"M2\", \"M1/Hi\", \"M1\"\n"));
        // M3 goes back in before M2, the first mod with a lower priority than its 3.
        click(p, "M3", 0);         // back on, before the first mod of a lower priority
        until(() -> ini().contains("FolderNames = \"M3\", \"M2\", \"M1/Hi\", \"M1\"\n"));
        click(p, "Lo", 0);         // one pick per group; a negative priority loads after its mod
        // Picking Lo drops Hi from the group; Lo's priority of -1 places it after M1.
        until(() -> ini().contains("FolderNames = \"M3\", \"M2\", \"M1\", \"M1/Lo\"\n"));
        assertTrue(ini().contains("ActiveSubMods = \"M1/Lo\"\n"));
        click(p, "Lo", 0);         // a group never goes empty: its default comes back
        // Turning off Lo would leave the group empty, so the default Hi is active again.
        until(() -> ini().contains("ActiveSubMods = \"M1/Hi\"\n"));
        click(p, "Remove", 2);
        until(() -> !new File(game, "M1").exists());
        // After M1 is removed, its folder is gone and the ini keeps only M3 and M2, with no active
        // sub-mods.
        until(() -> ini().contains("FolderNames = \"M3\", \"M2\"\nPriorities = \"M3\", \"M2\"\nActiveSubMods = \n"));
    }

    private static String mod(String name, String category, int priority, String version, String more) {
        // Every mod gets author "Au<name>", description "About <name>" and a mods.invalid download
        // URL; "more" adds tags at the end.
        return "<Mod><Name>" + name + "</Name><Version>" + version + "</Version><InstallationPath>" + name
                + "</InstallationPath><Author>Au" + name + "</Author><Category>" + category + "</Category>"
                + "<Priority>" + priority + "</Priority><Description>About " + name + "</Description>"
                + "<DownloadUrl>https://mods.invalid/" + name + ".zip</DownloadUrl>" + more + "</Mod>";
    }

    private void catalog(String... mods) throws Exception {
        // The cached catalog is read in place of a fetched one.
        write(ModCatalog.cached(c), "<Catalog>" + String.join("", mods) + "</Catalog>");
    }

    private void install(String folder, String version) throws Exception {
        new File(game, folder).mkdirs();
        // A folder in the game plus a <folder>.version file mark a mod as installed at that
        // version.
        write(new File(ModCatalog.dir(c), folder + ".version"), version);
    }

    private void gameRunning(boolean on) {
        List<ActivityManager.RunningAppProcessInfo> ps = new ArrayList<>();
        // A fake process named "<package>:game" with pid 4242 marks the game as running; an empty
        // list marks it closed.
        if (on) ps.add(new ActivityManager.RunningAppProcessInfo(c.getPackageName() + ":game", 4242, null));
        shadowOf((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(ps);
    }

    private String names() {
        // The queue's names, space-separated, in its current order.
        return DownloadQueue.get(c).snapshot().stream().map(it -> it.mod.name)
                .collect(java.util.stream.Collectors.joining(" "));
    }

    private String ini() {
        // A missing ini reads as empty, so waits on its text keep polling instead of failing.
        try { return read(new File(game, "Memoria.ini")); }
        catch (Exception e) { return ""; }
    }

    /** The launcher, on its Mods page. */
    private View open() {
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        click(launcher.box, "Mods", 0);
        // The activity's content root, which holds every view of the page.
        return launcher.findViewById(android.R.id.content);
    }

    private static void click(View root, String label, int nth) {
        tap(root, label, nth);
        // Runs what the tap posted to the main thread before the caller checks the page.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the workers and the UI thread until cond holds, then lets the page redraw. */
    private void until(BooleanSupplier cond) throws Exception {
        TestSupport.until(cond);
        // the job that met it has posted its redraw once the next one runs
        java.lang.reflect.Field work = LauncherActivity.class.getDeclaredField("worker");
        // Waits until the worker has run an empty task submitted after the met condition, then
        // idles the main looper so the redraw it posted runs.
        work.setAccessible(true);
        ((java.util.concurrent.ExecutorService) work.get(launcher)).submit(() -> {}).get();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
