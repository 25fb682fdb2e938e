package com.nortevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Un7zTest {
    @Test public void sevenZipModInstallsWithProgressAndACancelKeepsTheOldOne() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // a new process: no queue or paths kept from an earlier test's application
        Field queue = DownloadQueue.class.getDeclaredField("instance");
        Field paths = ModCatalog.class.getDeclaredField("pathsAt");
        queue.setAccessible(true);
        paths.setAccessible(true);
        queue.set(null, null);
        paths.set(null, -1L);
        // one file of noise, packed with PPMd, which takes seconds to unpack
        File src = new File(c.getCacheDir(), "src/Slow");
        src.mkdirs();
        byte[] bytes = new byte[6_000_000];
        new Random(9).nextBytes(bytes);
        Files.write(new File(src, "a.bin").toPath(), bytes);
        HttpServer web = serve(pack(src.getParentFile(), "-m0=PPMd", "Slow"));
        ModCatalog.Mod mod = mod("Slow", "1.0", web), update = mod("Slow", "2.0", web);
        DownloadQueue q = DownloadQueue.get(c);

        q.add(mod, false);
        DownloadQueue.Item it = q.pending(mod);
        boolean progress = false;
        while (q.pending(mod) != null) {
            progress |= unpacking(it, bytes.length);
            Thread.sleep(5);
        }
        assertEquals(it.error, "Installed", it.phase);
        assertTrue(progress);
        File installed = new File(ModCatalog.folder(c, mod), "a.bin");
        assertEquals(bytes.length, installed.length());

        // an update cancelled while it unpacks ends as Cancelled and leaves the old install
        q.add(update, true);
        it = q.pending(update);
        for (int i = 0; i < 3000 && !unpacking(it, bytes.length); i++) Thread.sleep(5);
        assertTrue(it.phase + " " + it.total, unpacking(it, bytes.length));
        q.cancel(it);
        while (q.pending(update) != null) Thread.sleep(5);
        web.stop(0);
        assertEquals("Cancelled", it.phase);
        assertEquals("1.0", ModCatalog.installedVersion(c, mod));
        assertEquals(bytes.length, installed.length());
    }

    @Test public void anEntryLeavingTheFolderFails() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        File in = new File(c.getCacheDir(), "bad/in");
        in.mkdirs();
        Files.write(new File(in, "../evil.txt").toPath(), "x".getBytes());
        try {
            ModDownloader.install(c, mod("Bad", "1.0", serve(pack(in, "-spf", "../evil.txt"))));
            fail();
        } catch (IOException e) {
            assertEquals("the archive has a bad path: ../evil.txt", e.getMessage());
        }
    }

    /** A .7z made by 7z in dir: its options, then what goes in. */
    private static File pack(File dir, String... args) throws Exception {
        File archive = new File(dir, "mod.7z");
        List<String> command = new ArrayList<>(List.of("7z", "a", archive.getPath()));
        command.addAll(List.of(args));
        assertEquals(0, new ProcessBuilder(command).directory(dir)
                .redirectOutput(new File(dir, "7z.log")).start().waitFor());
        return archive;
    }

    /** Download links answered on this machine with the archive. */
    private static HttpServer serve(File archive) throws Exception {
        HttpServer web = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        web.createContext("/", x -> {
            x.sendResponseHeaders(200, archive.length());
            Files.copy(archive.toPath(), x.getResponseBody());
            x.close();
        });
        web.start();
        return web;
    }

    /** The unpacker's own progress: its total is the size unpacked, not the archive's. */
    private static boolean unpacking(DownloadQueue.Item it, long size) {
        return "Unpacking".equals(it.phase) && it.total == size && it.got < size;
    }

    private static ModCatalog.Mod mod(String folder, String version, HttpServer web) {
        ModCatalog.Mod m = new ModCatalog.Mod();
        m.name = m.folder = folder;
        m.version = version;
        m.url = "http://localhost:" + web.getAddress().getPort() + "/" + folder + ".7z";
        return m;
    }
}
