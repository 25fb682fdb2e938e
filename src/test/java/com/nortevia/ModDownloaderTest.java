/*
 * Tests of mod installs served by a local HttpServer. The first builds a 7z archive with the
 * external 7z tool, packing 6,000,000 random bytes with PPMd so that unpacking lasts long enough
 * to watch its progress and cancel an update mid-way. It drives DownloadQueue and polls each
 * item's phase, total and got fields. The second calls ModDownloader.install on a zip whose entry
 * points outside the target folder and expects an IOException with a fixed message.
 */
package com.nortevia;

import static com.nortevia.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModDownloaderTest {
    @Test public void sevenZipModInstallsWithProgressAndACancelKeepsTheOldOne() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        freshMods();   // a new process: no queue or paths kept from an earlier test's application
        // one file of noise, packed with PPMd, which takes seconds to unpack
        File src = new File(c.getCacheDir(), "src/Slow");
        src.mkdirs();
        byte[] bytes = new byte[6_000_000];
        // A fixed seed makes the same bytes every run; random bytes barely compress.
        new Random(9).nextBytes(bytes);
        Files.write(new File(src, "a.bin").toPath(), bytes);
        // The archive is made from the parent folder, so it holds Slow/a.bin.
        HttpServer web = serve(pack(src.getParentFile(), "-m0=PPMd", "Slow"));
        ModCatalog.Mod mod = mod("Slow", "1.0", web), update = mod("Slow", "2.0", web);
        DownloadQueue q = DownloadQueue.get(c);

        q.add(mod, false);
        DownloadQueue.Item it = q.pending(mod);
        boolean progress = false;
        // Polls every 5 ms until the item leaves the queue, noting whether unpacking progress ever
        // showed the full 6,000,000-byte total.
        while (q.pending(mod) != null) {
            progress |= unpacking(it, bytes.length);
            Thread.sleep(5);
        }
        // The item's error is the failure message if the phase isn't "Installed".
        assertEquals(it.error, "Installed", it.phase);
        assertTrue(progress);
        File installed = new File(ModCatalog.folder(c, mod), "a.bin");
        assertEquals(bytes.length, installed.length());

        // an update cancelled while it unpacks ends as Cancelled and leaves the old install
        q.add(update, true);
        it = q.pending(update);
        // Waits up to 3000 rounds of 5 ms for the update to be mid-unpack.
        for (int i = 0; i < 3000 && !unpacking(it, bytes.length); i++) Thread.sleep(5);
        assertTrue(it.phase + " " + it.total, unpacking(it, bytes.length));
        q.cancel(it);
        while (q.pending(update) != null) Thread.sleep(5);
        web.stop(0);
        assertEquals("Cancelled", it.phase);
        // The cancelled update left version 1.0 recorded and the old file at full length.
        assertEquals("1.0", ModCatalog.installedVersion(c, mod));
        assertEquals(bytes.length, installed.length());
    }

    @Test public void aZipEntryLeavingTheFolderFails() throws Exception {
        File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bad.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("../evil.txt"));
            z.write('x');
        }
        HttpServer web = serve(zip);
        ModCatalog.Mod bad = mod("Bad", "1.0", web);
        // mod() always builds a .7z URL; this one must end in .zip like the archive served.
        bad.url = bad.url.replace(".7z", ".zip");
        try {
            ModDownloader.install(RuntimeEnvironment.getApplication(), bad);
            fail();
        } catch (IOException e) {
            // The message names the offending entry exactly as it appears in the archive.
            assertEquals("the archive has a bad path: ../evil.txt", e.getMessage());
        } finally {
            web.stop(0);
        }
    }

    /** A .7z made by 7z in dir: its options, then what goes in. */
    private static File pack(File dir, String... args) throws Exception {
        File archive = new File(dir, "mod.7z");
        // Runs "7z a <archive> <args>" in dir, so 7z must be on the PATH; its output goes to
        // 7z.log and a non-zero exit fails the test.
        List<String> command = new ArrayList<>(List.of("7z", "a", archive.getPath()));
        command.addAll(List.of(args));
        assertEquals(0, new ProcessBuilder(command).directory(dir)
                .redirectOutput(new File(dir, "7z.log")).start().waitFor());
        return archive;
    }

    /** The unpacker's own progress: its total is the size unpacked, not the archive's. */
    private static boolean unpacking(DownloadQueue.Item it, long size) {
        // got < size leaves out the finished state, so a true result means unpacking is still
        // under way.
        return "Unpacking".equals(it.phase) && it.total == size && it.got < size;
    }

    private static ModCatalog.Mod mod(String folder, String version, HttpServer web) {
        ModCatalog.Mod m = new ModCatalog.Mod();
        // Name and install folder are the same, and the URL asks the local server for <folder>.7z
        // on its own port.
        m.name = m.folder = folder;
        m.version = version;
        m.url = "http://localhost:" + web.getAddress().getPort() + "/" + folder + ".7z";
        return m;
    }
}
