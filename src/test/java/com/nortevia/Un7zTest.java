package com.nortevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Un7zTest {
    @Test public void sevenZipModInstallsWithProgressAndACancelKeepsTheOldOne() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // A mod of one text file, packed with PPMd, which takes a while to unpack
        File src = new File(c.getCacheDir(), "src/Slow");
        src.mkdirs();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 1_200_000; i++) text.append("line ").append(i * 7919 % 10007).append(" of the mod\n");
        byte[] bytes = text.toString().getBytes();
        Files.write(new File(src, "a.txt").toPath(), bytes);
        File archive = new File(c.getCacheDir(), "Slow.7z");
        assertEquals(0, new ProcessBuilder("7z", "a", "-m0=PPMd", "-mmt=off", archive.getPath(), "Slow")
                .directory(src.getParentFile()).redirectOutput(new File(c.getCacheDir(), "7z.log"))
                .start().waitFor());
        // the mod's download link, answered on this machine
        HttpServer web = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        web.createContext("/", x -> {
            x.sendResponseHeaders(200, archive.length());
            Files.copy(archive.toPath(), x.getResponseBody());
            x.close();
        });
        web.start();
        ModCatalog.Mod mod = mod("1.0", web), update = mod("2.0", web);
        DownloadQueue q = DownloadQueue.get(c);

        q.add(mod, false);
        DownloadQueue.Item it = q.pending(mod);
        boolean progress = false;
        while (it.state == DownloadQueue.State.QUEUED || it.state == DownloadQueue.State.RUNNING) {
            progress |= unpacking(it, bytes.length);
            Thread.sleep(5);
        }
        assertEquals(it.error, DownloadQueue.State.DONE, it.state);
        assertTrue(progress);
        File installed = new File(ModCatalog.folder(c, mod), "a.txt");
        assertEquals(bytes.length, installed.length());

        // an update cancelled while it unpacks ends as Cancelled and leaves the old install
        q.add(update, true);
        it = q.pending(update);
        for (int i = 0; i < 3000 && !unpacking(it, bytes.length); i++) Thread.sleep(5);
        assertTrue(unpacking(it, bytes.length));
        q.cancel(it);
        while (it.state == DownloadQueue.State.RUNNING) Thread.sleep(5);
        web.stop(0);
        assertEquals("Cancelled", it.phase);
        assertEquals("1.0", ModCatalog.installedVersion(c, mod));
        assertEquals(bytes.length, installed.length());
    }

    /** The unpacker's own progress: its total is the size unpacked, not the archive's. */
    private static boolean unpacking(DownloadQueue.Item it, long size) {
        return "Unpacking".equals(it.phase) && it.total == size && it.got < size;
    }

    private static ModCatalog.Mod mod(String version, HttpServer web) {
        ModCatalog.Mod m = new ModCatalog.Mod();
        m.name = m.folder = "Slow";
        m.version = version;
        m.url = "http://localhost:" + web.getAddress().getPort() + "/Slow-" + version + ".7z";
        return m;
    }
}
