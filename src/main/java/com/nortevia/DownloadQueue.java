package com.nortevia;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Mod downloads, one at a time, in the order they were asked for.
 *
 * <p>The folders still waiting or running are saved to {@code queue.txt} and
 * queued again the first time the queue is used after a restart. Nothing is
 * installed while the game is running (see {@link #work}).
 */
final class DownloadQueue {
    private static final String TAG = "FF9Mods";
    private static DownloadQueue instance;

    /** The one queue, created the first time anything asks. */
    static synchronized DownloadQueue get(Context ctx) {
        if (instance == null) {
            // The application context, so the long-lived queue holds on to no activity.
            instance = new DownloadQueue(ctx.getApplicationContext());
            instance.restore();
        }
        return instance;
    }

    private final Context ctx;
    private final File saveFile;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Item> items = new ArrayList<>();
    private Thread worker;
    private Runnable listener;

    private DownloadQueue(Context ctx) {
        this.ctx = ctx;
        saveFile = new File(ModCatalog.dir(ctx), "queue.txt");
    }

    /**
     * Queues again whatever was saved as waiting or running.
     *
     * <p>Any archive in the downloads folder that does not belong to one of
     * those mods is a leftover unfinished download and is deleted here.
     */
    private void restore() {
        Set<String> expect = new HashSet<>();
        try {
            if (saveFile.isFile()) {
                for (String folder : new String(Files.readAllBytes(
                        saveFile.toPath()), StandardCharsets.UTF_8).split("\n")) {
                    folder = folder.trim();
                    if (folder.isEmpty()) continue;
                    ModCatalog.Mod m = ModCatalog.byFolder(ctx, folder);
                    // A folder the catalog no longer knows is dropped, and its archive is deleted
                    // below.
                    if (m == null) continue;
                    expect.add(ModDownloader.archive(ctx, m).getName());
                    // Whether it counts as an update is decided afresh from what is installed now.
                    add(m, ModCatalog.installed(ctx, m));
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "download queue unreadable: " + e);
        }
        // Runs even when the queue file was unreadable; then nothing is expected and every archive
        // goes. listFiles gives null when the folder is missing.
        File[] stray = new File(ModCatalog.dir(ctx), "downloads").listFiles();
        if (stray != null) for (File f : stray)
            if (!expect.contains(f.getName()) && f.delete())
                Log.i(TAG, "removed the unfinished download " + f.getName());
    }

    enum State { QUEUED, RUNNING, DONE, FAILED, CANCELLED }

    static final class Item {
        final ModCatalog.Mod mod;
        /** An update to a mod that is already here, or a first install. */
        final boolean update;
        volatile State state = State.QUEUED;
        volatile String phase = "Waiting";
        volatile long got, total;
        volatile String error;
        Item(ModCatalog.Mod mod, boolean update) { this.mod = mod; this.update = update; }

        /** 0-100, or -1 when the size is not known yet. */
        int percent() { return total > 0 ? (int) Math.min(100, got * 100 / total) : -1; }
    }

    /** Call from wherever is showing the queue; runs on the UI thread. */
    void setListener(Runnable r) { listener = r; }

    /** The queue in order, finished work included until the user clears it. */
    synchronized List<Item> snapshot() { return new ArrayList<>(items); }

    /** The pending or running entry for this mod, if there is one. */
    synchronized Item pending(ModCatalog.Mod mod) {
        for (Item it : items) if (it.mod.folder.equalsIgnoreCase(mod.folder)
                && (it.state == State.QUEUED || it.state == State.RUNNING)) return it;
        return null;
    }

    synchronized int pendingCount() {
        int n = 0;
        for (Item it : items) if (it.state == State.QUEUED || it.state == State.RUNNING) n++;
        return n;
    }

    /** What is downloading right now, if anything. */
    synchronized Item running() {
        for (Item it : items) if (it.state == State.RUNNING) return it;
        return null;
    }

    /**
     * Append a mod. No-op — reported by the return value — if it is already
     * waiting or moving. A finished or cancelled attempt is replaced, so a
     * retry lands at the back rather than leapfrogging ones already asked for.
     */
    boolean add(ModCatalog.Mod mod, boolean update) {
        synchronized (this) {
            if (pending(mod) != null) return false;
            // Back to front, so a removal does not shift entries still to be checked.
            for (int i = items.size() - 1; i >= 0; i--)
                if (items.get(i).mod.folder.equalsIgnoreCase(mod.folder)) items.remove(i);
            items.add(new Item(mod, update));
            save(); changed();
            // The worker clears this field under the same lock when it finds no work, so a job
            // added after that starts a new thread instead of being missed.
            if (worker == null) { worker = new Thread(this::work, "mod-downloads"); worker.start(); }
            return true;
        }
    }

    /** Stops waiting, or stops running. */
    synchronized void cancel(Item it) {
        // A running entry is not marked here; the downloader's "cancelled" failure ends it in
        // work().
        if (it.state == State.QUEUED) { it.state = State.CANCELLED; it.phase = "Cancelled"; save(); changed(); }
        else if (it.state == State.RUNNING) ModDownloader.cancel();
    }

    /** Swap a waiting entry with the waiting one {@code by} places away. */
    synchronized void move(Item it, int by) {
        int from = items.indexOf(it), to = from + by;
        // Both places must be waiting, so a running or finished entry is never moved or displaced.
        if (from < 0 || to < 0 || to >= items.size() || it.state != State.QUEUED
                || items.get(to).state != State.QUEUED) return;
        items.set(from, items.get(to));
        items.set(to, it);
        save(); changed();
    }

    /** Ask again after a failure or a cancellation. */
    synchronized void retry(Item it) {
        // add() takes the same lock again, drops this entry and appends a fresh one at the back.
        if (it.state == State.FAILED || it.state == State.CANCELLED) add(it.mod, it.update);
    }

    /** Forget everything that has finished, leaving what is still wanted. */
    synchronized void clearFinished() {
        for (int i = items.size() - 1; i >= 0; i--) {
            State s = items.get(i).state;
            // A failed or cancelled download's partial archive is deleted too.
            if (s == State.CANCELLED || s == State.FAILED)
                ModDownloader.archive(ctx, items.get(i).mod).delete();
            // Nothing is saved here, since finished entries are never written to the file.
            if (s != State.QUEUED && s != State.RUNNING) items.remove(i);
        }
        changed();
    }

    /** Take the next job; with none left, the worker is released and null returned. */
    private Item next() {
        synchronized (this) {
            for (Item it : items) if (it.state == State.QUEUED) {
                // Marked running inside the lock, so no other caller can still take or cancel it
                // as waiting.
                it.state = State.RUNNING; it.phase = "Starting"; changed(); return it;
            }
            worker = null;
            return null;
        }
    }

    private void work() {
        while (true) {
            Item it = next();
            if (it == null) return;
            ModCatalog.Mod mod = it.mod;
            // Already installed, with a known version and no update: nothing to do.
            if (ModCatalog.installed(ctx, mod) && !ModCatalog.updatable(ctx, mod)
                    && !ModCatalog.installedVersion(ctx, mod).isEmpty()) {
                finish(it, State.DONE, null);
                continue;
            }
            // Never install while the game is running; wait for it to close.
            ModDownloader.cancelled = false;
            while (TestControl.gamePid(ctx) > 0 && !ModDownloader.cancelled) {
                it.phase = "Waiting for the game to close";
                changed();
                try { Thread.sleep(2000); } catch (InterruptedException e) { return; }
            }
            // A cancel while waiting ends here, since install() clears the flag.
            if (ModDownloader.cancelled) { finish(it, State.CANCELLED, null); continue; }
            try {
                // Progress arrives from the downloader; changed() folds each burst into one
                // repaint.
                ModDownloader.install(ctx, mod, (phase, got, total) -> {
                    it.phase = phase; it.got = got; it.total = total; changed();
                });
                finish(it, State.DONE, null);
            } catch (Throwable t) {
                // Some throwables carry no message; their string form is shown instead.
                String msg = t.getMessage() != null ? t.getMessage() : String.valueOf(t);
                // "cancelled" is how the downloader says it was asked to stop,
                // not a reason it failed.
                final State s = "cancelled".equals(msg) ? State.CANCELLED : State.FAILED;
                finish(it, s, "cancelled".equals(msg) ? null : msg);
            }
        }
    }

    private void finish(Item it, State s, String error) {
        synchronized (this) {
            it.error = error; it.state = s;
            // Errors are logged as well as shown.
            if (error != null) Log.w(TAG, it.mod.name + ": " + error);
            it.phase = s == State.DONE ? "Installed" : s == State.CANCELLED ? "Cancelled" : "Failed";
            save(); changed();
        }
    }

    /** What still matters, on disk, in order. Reloaded by {@link #restore}. */
    private void save() {
        StringBuilder sb = new StringBuilder();
        for (Item it : items)
            if (it.state == State.QUEUED || it.state == State.RUNNING)
                sb.append(it.mod.folder).append('\n');
        try {
            // With nothing left the file is removed, so a restart queues nothing.
            if (sb.length() == 0) { saveFile.delete(); return; }
            saveFile.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(saveFile)) {
                out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) { Log.w(TAG, "cannot save the download queue: " + e); }
    }

    private boolean notifyPosted;
    /** Repaint, coalesced: at most one listener call is pending, 100 ms after the first change. */
    private void changed() {
        // Only the first change in a burst posts; later ones ride on that call.
        synchronized (this) { if (notifyPosted) return; notifyPosted = true; }
        main.postDelayed(() -> {
            // Cleared before the listener runs, so a change made meanwhile posts a fresh call.
            synchronized (this) { notifyPosted = false; }
            Runnable r = listener; if (r != null) r.run();
        }, 100);
    }
}
