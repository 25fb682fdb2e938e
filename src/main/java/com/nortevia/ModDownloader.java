package com.nortevia;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Downloads and installs mods from the mod catalog: the archive is saved in the mods folder
 *  until it installs (resume included), extracted while checking that it keeps every file
 *  within the destination, then moved into place beside the other mods. Progress and status
 *  are readable from any thread. */
final class ModDownloader {
    interface Progress {
        /** @param stage "Downloading" or "Unpacking"
         *  @param done amount done so far
         *  @param total total amount; -1 when unknown */
        void update(String stage, long done, long total);
    }

    static {
        // Loaded on first use of the class, before any native method can run.
        System.loadLibrary("ff9launcher");
    }

    private static final Progress NONE = (stage, done, total) -> {};

    /**
     * Volatile so other threads, such as the UI, see the latest values without locking.
     */
    static volatile boolean busy, cancelled;
    static volatile String status = "";

    private ModDownloader() {}

    static void cancel() {
        cancelled = true;
        try {
            // Throwable is swallowed (for example a link error); the flag still stops the
            // Java-side loops.
            nativeUn7zCancel();
        } catch (Throwable ignored) {}
    }

    static void install(Context context, ModCatalog.Mod mod) throws IOException {
        install(context, mod, NONE);
    }

    static void install(Context context, ModCatalog.Mod mod, Progress progress) throws IOException {
        busy = true;
        // Reset here so a cancel from an earlier install does not abort this one.
        cancelled = false;
        try {
            File cache = new File(ModCatalog.dir(context), "downloads");
            cache.mkdirs();
            File archive = archive(context, mod);
            download(context, mod, archive, progress);

            File gameDir = new GameInstall(context).game;
            // nanoTime makes a fresh staging folder per call; the finally below removes it whether
            // or not the install succeeds.
            File staging = new File(gameDir, ".unpack-" + System.nanoTime());
            try {
                status = "Unpacking " + mod.name;
                progress.update("Unpacking", 0, 0);
                if (archive.getName().endsWith(".7z")) {
                    // a .7z goes through the native unpacker; a watcher thread polls its progress
                    // into the status line while this thread runs the blocking call
                    Thread watcher = new Thread(() -> {
                        // Ends when busy clears or the status stops starting with "Unpacking"; a
                        // failing poll also ends it.
                        while (busy && status.startsWith("Unpacking")) {
                            try {
                                long[] p = nativeUn7zProgress();
                                if (p != null && p[1] > 0) {
                                    // p[1] > 0 avoids dividing by zero. For example {30, 120}
                                    // shows 25%.
                                    status = "Unpacking " + mod.name + ": " + (p[0] * 100 / p[1]) + "%";
                                    progress.update("Unpacking", p[0], p[1]);
                                }
                                Thread.sleep(500);
                            } catch (Throwable ignored) { break; }
                        }
                    });
                    watcher.setDaemon(true);
                    watcher.start();
                    String error = nativeUn7z(archive.getPath(), staging.getPath());
                    // The watcher is stopped and waited for, so no percentage it read follows a
                    // later status.
                    watcher.interrupt();
                    try { watcher.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                    if (error != null) throw new IOException(error);
                } else {
                    unzip(archive, staging);
                }
                // Cancelling during unpacking throws before anything moves, so an existing install
                // stays.
                if (cancelled) throw new IOException("cancelled");
                File root = modRoot(staging, mod.folder);
                File target = ModCatalog.folder(context, mod);
                // The old folder is removed so the new release replaces it as a whole.
                if (target.exists()) Storage.deleteTree(target);
                if (!root.renameTo(target)) throw new IOException("cannot move the mod into the game folder");
            } finally {
                if (staging.exists()) Storage.deleteTree(staging);
            }
            // Recorded and enabled only after the move. The archive is deleted only here, so a
            // failed install keeps it for a resumed retry.
            ModCatalog.setInstalledVersion(context, mod);
            ModCatalog.setEnabled(context, mod, true);
            archive.delete();
            status = mod.name + " " + mod.version + " installed and turned on.";
        } finally {
            busy = false;
        }
    }

    /** The archive cache path for this release (".7z" or ".zip" by the download link or the
     *  catalog's format). */
    static File archive(Context context, ModCatalog.Mod mod) {
        // ".7z" anywhere in the link, query string included, picks the 7z path.
        String ext = mod.url.toLowerCase(Locale.ROOT).contains(".7z") || mod.format.equalsIgnoreCase("7z")
            ? ".7z" : ".zip";
        return new File(new File(ModCatalog.dir(context), "downloads"),
            mod.folder.replaceAll("[^A-Za-z0-9._-]", "_") + "-" + mod.version + ext);
    }

    /** Where a mod's files are within an unpacked archive: the folder named after the mod when the
     *  archive has one, the lone wrapper folder it came in, or the loose files themselves. */
    static File modRoot(File staging, String folder) {
        File[] entries = staging.listFiles();
        if (entries == null) return staging;
        for (File entry : entries) {
            if (entry.isDirectory() && entry.getName().equalsIgnoreCase(folder)) return entry;
        }
        if (entries.length == 1 && entries[0].isDirectory()
            && !new File(staging, "ModDescription.xml").isFile()) return entries[0];
        return staging;
    }

    // downloads --------------------------------------------------------------

    private static void download(Context context, ModCatalog.Mod mod, File archive, Progress progress) throws IOException {
        long have = archive.isFile() ? archive.length() : 0;
        HttpURLConnection conn = (HttpURLConnection) new URL(mod.url).openConnection();
        conn.setRequestProperty("User-Agent", "NorteVia/" + Updater.installedVersion(context));
        conn.setInstanceFollowRedirects(true);
        conn.setConnectTimeout(20_000);
        conn.setReadTimeout(60_000);
        if (have > 0) conn.setRequestProperty("Range", "bytes=" + have + "-");
        int code = conn.getResponseCode();
        // A 416 answer to the range request is taken to mean the archive is already whole.
        if (code == 416) return; // already complete
        if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL)
            throw new IOException("the download answered " + code);
        if (code == HttpURLConnection.HTTP_OK) have = 0;
        // The full size is the bytes kept plus what the server will send, or -1 if it gives no
        // length.
        long total = conn.getContentLengthLong() > 0 ? have + conn.getContentLengthLong() : -1;

        // ask for about three times the archive size in free space
        File filesDir = new GameInstall(context).files;
        // Needs the rest of the download plus twice the full size. A 100 MB archive with 40 MB
        // kept needs 260 MB.
        if (total > 0 && filesDir.getUsableSpace() < (total - have) + 2 * total) {
            conn.disconnect();
            throw new IOException("not enough free space: the mod needs about " + Storage.human(total * 3)
                + ", " + Storage.human(filesDir.getUsableSpace()) + " free");
        }

        try (InputStream in = new BufferedInputStream(conn.getInputStream(), 65536);
             RandomAccessFile out = new RandomAccessFile(archive, "rw")) {
            out.setLength(have); // a 206 continues after these bytes, a 200 starts over
            out.seek(have);
            byte[] buf = new byte[65536];
            int n;
            long reported = 0;
            while ((n = in.read(buf)) > 0) {
                if (cancelled) throw new IOException("cancelled");
                out.write(buf, 0, n);
                have += n;
                // Progress and status update once per MiB received.
                if (have - reported >= (1 << 20)) {
                    reported = have;
                    progress.update("Downloading", have, total);
                    status = "Downloading " + mod.name + ": " + Storage.human(have)
                        + (total > 0 ? " of " + Storage.human(total) : "");
                }
            }
        }
    }

    // extraction -------------------------------------------------------------

    private static void unzip(File archive, File destination) throws IOException {
        // The trailing separator stops a sibling such as "dest2" from passing the prefix test.
        String root = destination.getCanonicalPath() + File.separator;
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(archive), 65536))) {
            byte[] buf = new byte[65536];
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                if (cancelled) throw new IOException("cancelled");
                File target = new File(destination, entry.getName());
                // zip-slip: an entry escaping the destination is a malformed or hostile archive
                if (!target.getCanonicalPath().startsWith(root)) {
                    throw new IOException("the archive has a bad path: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Zips may omit directory entries, so parents are made here.
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    int n;
                    while ((n = zip.read(buf)) > 0) out.write(buf, 0, n);
                }
            }
        }
    }

    // removal ----------------------------------------------------------------

    static void remove(Context context, ModCatalog.Mod mod) throws IOException {
        Storage.deleteTree(ModCatalog.folder(context, mod));
        ModCatalog.setEnabled(context, mod, false);
        // Same name sanitizing as archive(); keep the two in step.
        new File(ModCatalog.dir(context), mod.folder.replaceAll("[^A-Za-z0-9._-]", "_") + ".version").delete();
    }

    private static native void nativeUn7zCancel();
    /** The native unpacker's progress as {done, total}, or null. */
    private static native long[] nativeUn7zProgress();
    /** Unpacks a .7z archive: null on success, an error message otherwise. */
    private static native String nativeUn7z(String archive, String destination);
}
