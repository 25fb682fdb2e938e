package com.nortevia;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Where a player's files live: the app's own storage (internal) or the chosen
 * SD card ("removable"). The runtime/ folder is never moved; everything else
 * under the root goes along.
 */
final class Storage {

    private static final String PREFS = "launcher";
    private static final String KEY = "storage_sd";

    private Storage() {}

    /** First mounted removable volume, or null. */
    static File sdRoot(Context c) {
        // getExternalFilesDirs(null): [0] internal, [1..] removable cards
        File[] dirs = c.getExternalFilesDirs(null);
        // Index 0 is the internal volume, so the scan starts at 1. Entries can be null for a
        // volume that is unavailable.
        for (int i = 1; i < dirs.length; i++) {
            File d = dirs[i];
            if (d != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(d))) {
                return dirs[i];
            }
        }
        return null;
    }

    static File internalRoot(Context c) {
        return c.getExternalFilesDir(null);
    }

    static boolean onSd(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, false);
    }

    /** The SD card was removed after files were moved there. */
    static boolean sdMissing(Context c) {
        return onSd(c) && sdRoot(c) == null;
    }

    /** The root where game files live right now. */
    static File root(Context c) {
        if (onSd(c)) {
            File sd = sdRoot(c);
            if (sd != null) return sd;   // card missing: show internal anyway
        }
        return internalRoot(c);
    }

    interface Progress { void update(String message); }

    /**
     * Copies everything but runtime/ to the other side, switches the setting
     * and only then removes the old copy. Each copied file is verified by length;
     * on a failed copy the partial destination is removed again.
     */
    static void move(Context c, boolean toSd, Progress progress) throws IOException {
        File src = root(c);
        File dst = toSd ? sdRoot(c) : internalRoot(c);
        if (dst == null) throw new IOException("no SD card is inserted");
        // Both sides can resolve to the same folder, e.g. with the card setting on but no card
        // inserted, where root() already falls back to internal. Then only the setting is recorded
        // and nothing is copied.
        if (src.getAbsolutePath().equals(dst.getAbsolutePath())) {
            remember(c, toSd);
            return;
        }
        long total = size(src) - size(new File(src, "runtime"));
        // leave 64 MB of headroom on the destination
        if (dst.getUsableSpace() < total + (64 << 20)) {
            throw new IOException("not enough free space: your files take "
                    + human(total) + ", " + human(dst.getUsableSpace()) + " free there");
        }
        // copied[0] counts bytes written so far and copied[1] holds its value at the last progress
        // message. It is an array so the recursive copies share both.
        long[] copied = {0, 0};
        try {
            File[] all = src.listFiles();
            if (all != null) for (File f : all) {
                if (!f.getName().equals("runtime")) {
                    copyTree(f, new File(dst, f.getName()), total, copied, progress);
                }
            }
        } catch (IOException e) {
            // roll back the partial copy; the old location is untouched
            File[] all = src.listFiles();
            if (all != null) for (File f : all) {
                if (!f.getName().equals("runtime")) deleteTree(new File(dst, f.getName()));
            }
            throw e;
        }
        // The setting flips before the old copy is deleted. A failure while deleting leaves only
        // stale files behind, and the game already reads the new root.
        remember(c, toSd);
        progress.update("Removing the old copy");
        File[] all = src.listFiles();
        if (all != null) for (File f : all) {
            if (!f.getName().equals("runtime")) deleteTree(f);
        }
    }

    /**
     * A missing path yields 0, so an absent runtime/ subtracts nothing.
     */
    static long size(File f) {
        if (f.isFile()) return f.length();
        long total = 0;
        File[] all = f.listFiles();
        if (all != null) for (File x : all) total += size(x);
        return total;
    }

    /**
     * Below 1 GB it shows whole megabytes rounded down, e.g. 900.7 MB gives "900 MB" and 1.5 GB
     * gives "1.5 GB".
     */
    static String human(long bytes) {
        if (bytes >= (1L << 30)) return String.format(Locale.US, "%.1f GB", bytes / (double) (1L << 30));
        return String.format(Locale.US, "%d MB", bytes >> 20);
    }

    private static void copyTree(File src, File dst, long total, long[] copied,
                                 Progress progress) throws IOException {
        if (src.isDirectory()) {
            if (!dst.isDirectory() && !dst.mkdirs()) {
                throw new IOException("cannot create " + dst);
            }
            File[] all = src.listFiles();
            if (all != null) for (File f : all) {
                copyTree(f, new File(dst, f.getName()), total, copied, progress);
            }
            return;
        }
        byte[] buf = new byte[1 << 20];
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                copied[0] += n;
                // With the 1 MB buffer a message goes out every 64 MB copied.
                if (copied[0] - copied[1] >= (64 << 20)) {
                    copied[1] = copied[0];
                    progress.update(String.format(Locale.US, "Moving your files: %s of %s",
                            human(copied[0]), human(total)));
                }
            }
        }
        // A short copy throws, which makes move() delete the partial destination.
        if (dst.length() != src.length()) throw new IOException("copy of " + src.getName() + " is incomplete");
        dst.setLastModified(src.lastModified());
    }

    /**
     * Children go first so each directory is empty before its own delete. Failed deletes are
     * ignored.
     */
    static void deleteTree(File f) {
        File[] all = f.isDirectory() ? f.listFiles() : null;
        if (all != null) for (File x : all) deleteTree(x);
        f.delete();
    }

    private static void remember(Context c, boolean sd) {
        // commit(): the new location is written before this returns
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY, sd).commit();
    }
}
