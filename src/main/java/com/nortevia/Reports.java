package com.nortevia;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Problem reports: a zip with a summary of the device and install, the logs, the last Java
 * crash and the traces the system kept, copied to Downloads for the player to attach to an
 * issue. Saves and the newest save state go in only when the player asks.
 */
final class Reports {

    /** The page for a new issue. */
    static final String ISSUES = "https://issues.example/nortevia/issues/new";

    /** Where a Java crash is written. */
    static final String JAVA_CRASH = "java-crash.txt";

    /** Per-file ceiling for log text in a bundle; the tails are kept. */
    private static final long MAX_LOG = 16 << 20;

    /**
     * No instances; every member is static.
     */
    private Reports() {}

    /** The game's cloud-save files. */
    static File savesDir(Context c) {
        // The path sits under the game folder from GameInstall, so it can point at a folder that
        // does not exist yet. In that case listFiles returns null.
        return new File(new GameInstall(c).game, "persistent/Steam/EncryptedSavedData");
    }

    /** Cloud saves, in name order. */
    static List<File> saves(Context c) {
        // Only plain files are kept; subfolders in the saves folder are skipped.
        List<File> out = new ArrayList<>();
        // A null result means the folder is missing or unreadable, and the result is then an empty
        // list.
        File[] list = savesDir(c).listFiles();
        if (list != null) for (File f : list) if (f.isFile()) out.add(f);
        // Sorted with String.compareTo, so the order is case-sensitive and follows UTF-16 code
        // units, not locale order.
        out.sort((a, b) -> a.getName().compareTo(b.getName()));
        return out;
    }

    /** The newest save state, or null. */
    static File latestState(Context c) {
        File newest = null;
        // SaveStates.dir holds slotN.dat with slotN.txt notes; only the .dat files count as states
        // here.
        File[] list = SaveStates.dir(c).listFiles();
        // The comparison is strictly greater, so when two states share a modification time the one
        // listed first wins, and listFiles gives no fixed order.
        if (list != null) for (File f : list)
            if (f.isFile() && f.getName().endsWith(".dat")
                    && (newest == null || f.lastModified() > newest.lastModified())) newest = f;
        return newest;
    }

    /** What ended the game process last time, as one line. Null: nothing recorded. */
    static String lastGameExit(Context c) {
        // exits() lists the newest exit first, so the first match is the most recent.
        for (ApplicationExitInfo e : exits(c)) {
            // Only a process whose name ends in ":game" counts; the launcher's own exits are
            // skipped.
            if (!e.getProcessName().endsWith(":game")) continue;
            // Gives the reason, then the day without a leading zero, a short English month and
            // 24-hour time, because Locale.US is fixed.
            return reason(e) + ", " + new SimpleDateFormat("d MMM HH:mm", Locale.US)
                    .format(new Date(e.getTimestamp()));
        }
        // Also reached when the exit history could not be read, since exits() returns an empty
        // list on any failure.
        return null;
    }

    /**
     * Builds the bundle and returns it: a zip under cache/reports, replacing any earlier one.
     * Always the summary and the logs; the saves and the newest save state only when asked.
     */
    static File build(Context c, boolean withSaves, boolean withState) throws IOException {
        // Every earlier file in the folder is deleted first, so only this bundle remains.
        // Subfolders are not removed, because File.delete fails on a non-empty folder.
        File dir = new File(c.getCacheDir(), "reports");
        File[] old = dir.listFiles();
        if (old != null) for (File f : old) f.delete();
        dir.mkdirs();
        // The stamp only goes down to the minute, so two builds in the same minute get the same
        // name. The earlier one has already been deleted by then.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(new Date());
        File out = new File(dir, "NorteVia-report-" + stamp + ".zip");
        GameInstall game = new GameInstall(c);

        // Closing the stream writes the zip's central directory. If an exception escapes, the
        // partial file stays in cache/reports until the next build clears it.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out))) {
            put(zip, "report.txt", summary(c).getBytes(StandardCharsets.UTF_8));
            // Our own logs and records.
            for (String name : new String[]{"ff9.log", "ff9.prev.log", "setup-error.txt", "display.txt", "env.txt"}) {
                File f = new File(game.files, name);
                // Missing files are skipped without an entry. Each log is cut to its last MAX_LOG
                // bytes, which is 16 MiB.
                if (f.isFile()) putFile(zip, "logs/" + name, f, MAX_LOG);
            }
            // The engine's side: Memoria's log and its settings.
            for (String name : new String[]{"Memoria.log", "Memoria.ini", "Settings.ini"}) {
                File f = new File(game.game, name);
                if (f.isFile()) putFile(zip, "logs/game_" + name, f, MAX_LOG);
            }
            File crash = new File(c.getFilesDir(), JAVA_CRASH);
            // The note written by CrashKeeper, which holds only the most recent Java crash.
            if (crash.isFile()) putFile(zip, JAVA_CRASH, crash, MAX_LOG);
            // The OS's records of how the processes ended.
            byte[] tombstone = lastTrace(c, ApplicationExitInfo.REASON_CRASH_NATIVE);
            if (tombstone != null) put(zip, "tombstone.pb", tombstone);
            byte[] anr = lastTrace(c, ApplicationExitInfo.REASON_ANR);
            if (anr != null) put(zip, "anr.txt", anr);
            // Saves and save states pass Long.MAX_VALUE as the cap, so they are never trimmed.
            if (withSaves) for (File f : saves(c)) putFile(zip, "saves/" + f.getName(), f, Long.MAX_VALUE);
            File state = withState ? latestState(c) : null;
            if (state != null) {
                putFile(zip, "savestates/" + state.getName(), state, Long.MAX_VALUE);
                // replace swaps every ".dat" in the name. For example, slot3.dat becomes
                // slot3.txt, the note SaveStates writes beside the slot.
                File info = new File(state.getParentFile(), state.getName().replace(".dat", ".txt"));
                if (info.isFile()) putFile(zip, "savestates/" + info.getName(), info, MAX_LOG);
            }
        }
        return out;
    }

    /** Copies the bundle into the shared Downloads folder through MediaStore. */
    static Uri toDownloads(Context c, File zip) throws IOException {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Downloads.DISPLAY_NAME, zip.getName());
        v.put(MediaStore.Downloads.MIME_TYPE, "application/zip");
        v.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
        // While IS_PENDING is 1 the new download is hidden from other apps. It becomes visible
        // only once the copy ends and the flag is cleared.
        v.put(MediaStore.Downloads.IS_PENDING, 1);
        // A null Uri means the provider refused the insert.
        Uri uri = c.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
        if (uri == null) throw new IOException("Downloads is not available");
        try (OutputStream out = c.getContentResolver().openOutputStream(uri);
             InputStream in = new FileInputStream(zip)) {
            if (out == null) throw new IOException("Downloads is not available");
            copy(in, out, Long.MAX_VALUE);
        } catch (IOException | RuntimeException e) {
            // A copy that failed is deleted, so no hidden pending download is left behind.
            c.getContentResolver().delete(uri, null, null);
            throw e;
        }
        v.clear();
        v.put(MediaStore.Downloads.IS_PENDING, 0);
        // Clearing the flag publishes the file. The returned Uri points at the shared copy; the
        // cache zip is left in place.
        c.getContentResolver().update(uri, v, null, null);
        return uri;
    }

    /** The URL of a new issue with the device facts prefilled. */
    static Uri issueUrl(Context c) {
        // The body is a template the player fills in. Only the device line, the Android release
        // and the app version are filled in automatically.
        String body = "**What happened**\n"
                + "<!-- What you did, what you expected, what you saw instead. -->\n\n\n"
                + "**Device**\n"
                + "- Device and chip: " + device() + '\n'
                + "- Android version: " + Build.VERSION.RELEASE + '\n'
                + "- NorteVia version: " + version(c) + "\n\n"
                + "**Report**\n"
                + "<!-- Drag the NorteVia-report zip from your Downloads folder here. -->\n\n";
        // appendQueryParameter encodes the newlines and markup, and the issue is pre-labelled
        // "bug".
        return Uri.parse(ISSUES).buildUpon().appendQueryParameter("labels", "bug")
                .appendQueryParameter("body", body).build();
    }

    static String summary(Context c) {
        StringBuilder s = new StringBuilder("NorteVia problem report, ")
                .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(new Date()))
                .append("\n\nApp: ").append(version(c))
                .append("\nDevice: ").append(device()).append(" (").append(Build.DEVICE).append(')')
                .append("\nAndroid: ").append(Build.VERSION.RELEASE).append(" (API ")
                .append(Build.VERSION.SDK_INT).append(")")
                .append("\nABIs: ").append(String.join(", ", Build.SUPPORTED_ABIS));
        // The summary is built as plain text, one fact per line, in the order a reader scans it:
        // app, device, memory, screen, storage, game, mods, saves, settings and exit history.
        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // Shifting by 20 turns bytes into MiB; for example, 8589934592 >> 20 is 8192.
        // getMemoryClass and getLargeMemoryClass already return MB.
        s.append("\nRAM: ").append(mi.totalMem >> 20).append(" MB, ").append(mi.availMem >> 20).append(" MB free")
                .append("; Java heap ").append(am.getMemoryClass()).append('/')
                .append(am.getLargeMemoryClass()).append(" MB");
        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        s.append("\nScreen: ").append(dm.widthPixels).append("x").append(dm.heightPixels)
                .append(", ").append(dm.densityDpi).append(" dpi");
        // The current refresh rate, and what the screen can do at all.
        DisplayManager dmgr = (DisplayManager) c.getSystemService(Context.DISPLAY_SERVICE);
        Display display = dmgr.getDisplay(Display.DEFAULT_DISPLAY);
        if (display != null) {
            // The rate is rounded to a whole number, so a mode at 59.94 Hz reads as 60.
            s.append(", ").append(Math.round(display.getMode().getRefreshRate())).append(" Hz now (offers");
            // The TreeSet sorts the rates and drops duplicates, since several modes at different
            // resolutions often share a rate.
            java.util.TreeSet<Integer> rates = new java.util.TreeSet<>();
            for (Display.Mode m : display.getSupportedModes()) rates.add(Math.round(m.getRefreshRate()));
            for (int r : rates) s.append(' ').append(r);
            s.append(")");
        }
        s.append("\nDisplays: ").append(dmgr.getDisplays().length);
        PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            s.append("\nPower saving: ").append(pm.isPowerSaveMode() ? "on" : "off");
            // The thermal status is printed as the raw PowerManager constant, a number rather than
            // a name.
            s.append(", thermal status ").append(pm.getCurrentThermalStatus());
        }
        s.append("\nFiles: ");
        GameInstall game = new GameInstall(c);
        s.append(game.files.getAbsolutePath())
                .append(Storage.onSd(c) ? " (SD card)" : "").append(", ")
                .append(game.files.getUsableSpace() >> 20).append(" MB free")
                .append("\nGame: ").append(game.hasGame() ? "imported" : "not imported");
        if (game.hasGame()) {
            // Checked only for an imported game; a null message means nothing is reported missing.
            String missing = game.missingMessage();
            if (missing != null) s.append(" (").append(missing).append(")");
        }
        s.append(game.hasMoguri() ? ", Moguri Mod found" : "").append("\n");
        File[] top = game.game.listFiles();
        if (top != null) {
            java.util.TreeSet<String> names = new java.util.TreeSet<>();
            // A trailing slash marks folders, and the TreeSet lists the names in order.
            for (File f : top) names.add(f.getName() + (f.isDirectory() ? "/" : ""));
            s.append("Game folder: ").append(String.join(", ", names)).append("\n");
        }
        // Size and date of the engine DLL tell builds apart.
        File prime = new File(game.game, "x64/FF9_Data/Managed/Memoria.Prime.dll");
        if (prime.isFile())
            s.append("Memoria.Prime.dll: ").append(prime.length()).append(" bytes, ")
                    .append(new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                            .format(new Date(prime.lastModified()))).append("\n");
        // A failure to read the mod list is written into the report instead of stopping the
        // summary. The message may print as "null".
        try {
            List<String> mods = ModCatalog.folderNames(c);
            s.append("Mods on (highest priority first): ")
                    .append(mods.isEmpty() ? "none" : String.join(", ", mods)).append("\n");
        } catch (Exception e) {
            s.append("Mods: ").append(e.getMessage()).append("\n");
        }
        File state = latestState(c);
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        s.append("Saves: ").append(saves(c).size()).append(" files; newest save state: ")
                .append(state == null ? "none" : state.getName() + " " + fmt.format(new Date(state.lastModified())))
                .append("\nSteam: ").append(new SteamLink(c).signedIn() ? "signed in" : "not signed in")
                .append("\n\nSettings:\n");
        // getAll returns every stored value, and the TreeMap orders them by key. Only keys that
        // TestControl.isSetting accepts are printed.
        SharedPreferences prefs = c.getSharedPreferences("launcher", Context.MODE_PRIVATE);
        java.util.TreeMap<String, Object> sorted = new java.util.TreeMap<>(prefs.getAll());
        for (String key : sorted.keySet())
            if (TestControl.isSetting(key)) s.append("  ").append(key).append(" = ").append(sorted.get(key)).append("\n");
        s.append("\nHow this app's processes ended (newest first):\n");
        List<ApplicationExitInfo> exits = exits(c);
        // exits() also returns an empty list when the history could not be read, which shows here
        // as "none recorded".
        if (exits.isEmpty()) s.append("  none recorded\n");
        SimpleDateFormat when = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US);
        for (ApplicationExitInfo e : exits) {
            s.append("  ").append(when.format(new Date(e.getTimestamp())))
                    .append("  ").append(e.getProcessName()).append(": ").append(reason(e))
                    .append(", status ").append(e.getStatus());
            if (e.getDescription() != null) s.append(" (").append(e.getDescription()).append(')');
            // getPss is in kB, so shifting by 10 gives MB; for example, 524288 kB prints as 512
            // MB.
            s.append(", ").append(e.getPss() >> 10).append(" MB\n");
        }
        return s.toString();
    }

    static String version(Context c) {
        try {
            // Any failure here, such as the package not being found, gives "?" instead of breaking
            // the report.
            PackageInfo p = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            return p.versionName + " (" + p.getLongVersionCode() + ")";
        } catch (Exception e) {
            return "?";
        }
    }

    /** The handset's model, and the chip on Android 12+ (the hardware name before). */
    static String device() {
        String d = Build.MANUFACTURER + " " + Build.MODEL;
        // SOC_MANUFACTURER and SOC_MODEL exist only from API 31 (S). Older releases fall back to
        // Build.HARDWARE.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? d + ", " + Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL
                : d + ", " + Build.HARDWARE;
    }

    private static List<ApplicationExitInfo> exits(Context c) {
        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            // Package name, pid 0 to cover every process of the app, and at most 12 records,
            // newest first.
            return am.getHistoricalProcessExitReasons(c.getPackageName(), 0, 12);
        } catch (Exception e) {
            // Any failure gives an empty list, so callers never see an exception from the history.
            return new ArrayList<>();
        }
    }

    /**
     * Maps the exit reason to a short phrase. Reasons not listed fall to the default, which shows
     * the raw code.
     */
    private static String reason(ApplicationExitInfo e) {
        switch (e.getReason()) {
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "crashed (native)";
            case ApplicationExitInfo.REASON_CRASH: return "crashed (Java)";
            case ApplicationExitInfo.REASON_ANR: return "stopped responding";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "closed for low memory";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "closed for using too much";
            case ApplicationExitInfo.REASON_USER_REQUESTED: return "closed by the user";
            case ApplicationExitInfo.REASON_USER_STOPPED: return "force-stopped";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "closed with another process";
            case ApplicationExitInfo.REASON_SIGNALED:
                // The status holds the signal number for a signalled exit. Signal 9 gets its own
                // wording and any other signal is printed by number.
                return e.getStatus() == android.system.OsConstants.SIGKILL ? "stopped from outside (signal 9)" : "stopped by signal " + e.getStatus();
            case ApplicationExitInfo.REASON_EXIT_SELF: return "closed itself";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "failed to start";
            default: return "ended (reason " + e.getReason() + ")";
        }
    }

    /** The trace the OS kept for the newest exit with this reason, if it kept one. */
    private static byte[] lastTrace(Context c, int wanted) {
        // Traces from exit records are read only from API 30 (R) for ANRs and from API 31 (S) for
        // native crashes. Older releases return null at once.
        if (Build.VERSION.SDK_INT < (wanted == ApplicationExitInfo.REASON_ANR
                ? Build.VERSION_CODES.R : Build.VERSION_CODES.S)) return null;
        // Only the newest exit with the wanted reason is examined. If that one has no trace, null
        // is returned without looking at older ones.
        for (ApplicationExitInfo e : exits(c)) {
            if (e.getReason() != wanted) continue;
            try (InputStream in = e.getTraceInputStream()) {
                if (in == null) return null;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Reads up to about 8 MiB. copy stops once the total reaches the cap, so it can
                // run up to one buffer past it, and no marker of the cut is added.
                copy(in, out, 8 << 20);
                return out.toByteArray();
            } catch (IOException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Chains ahead of the previous handler so a Java crash leaves a note in the files folder,
     * then hands the crash on. Installs once.
     */
    static void installCrashHandler(Context c) {
        // The application context fixes the folder to the files directory, whatever context is
        // passed.
        File out = new File(c.getApplicationContext().getFilesDir(), JAVA_CRASH);
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Only the current default handler is checked. A second call in the same process therefore
        // does not wrap the keeper in itself again.
        if (previous instanceof CrashKeeper) return;
        Thread.setDefaultUncaughtExceptionHandler(new CrashKeeper(out, previous));
    }

    /**
     * Writes the crash note, then passes the crash to the handler it replaced.
     */
    private static final class CrashKeeper implements Thread.UncaughtExceptionHandler {
        private final File out;
        private final Thread.UncaughtExceptionHandler next;

        CrashKeeper(File out, Thread.UncaughtExceptionHandler next) {
            this.out = out;
            this.next = next;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable error) {
            // FileOutputStream truncates the file, so each crash replaces the previous note.
            try (PrintWriter w = new PrintWriter(new FileOutputStream(out))) {
                w.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(new Date())
                        + "  " + Application.getProcessName() + ", thread " + thread.getName());
                error.printStackTrace(w);
            } catch (Throwable ignored) {
                // A note that cannot be written is skipped; the crash continues.
            }
            // Handing on lets the previous handler finish the crash as before. With no previous
            // handler, nothing more is done here.
            if (next != null) next.uncaughtException(thread, error);
        }
    }

    /** Writes text to a file as UTF-8, ignoring failures. */
    static void writeText(File f, String text) {
        // Replaces any earlier contents. Errors are swallowed, so the caller cannot tell if the
        // write failed.
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        // Each entry must be opened, written and closed in turn, because a ZipOutputStream holds
        // one open entry at a time.
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    /** Copies a file in, keeping its end when it is larger than the cap. */
    private static void putFile(ZipOutputStream zip, String name, File f, long cap) throws IOException {
        ZipEntry e = new ZipEntry(name);
        // The entry carries the file's own time, so the zip shows when each log was last written.
        e.setTime(f.lastModified());
        zip.putNextEntry(e);
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            // The length is read once. Bytes appended while copying are still read until the end
            // of the file, so the entry can exceed the cap.
            long len = in.length();
            if (len > cap) {
                // For example, a 20 MiB log with a 16 MiB cap skips the first 4194304 bytes. The
                // marker line is added on top of the kept tail.
                in.seek(len - cap);
                zip.write(("[... the first " + (len - cap) + " bytes left out ...]\n")
                        .getBytes(StandardCharsets.UTF_8));
            }
            byte[] buf = new byte[64 << 10];
            // RandomAccessFile.read returns -1 at the end of the file, which ends the loop.
            for (int n; (n = in.read(buf)) > 0; ) zip.write(buf, 0, n);
        }
        zip.closeEntry();
    }

    private static void copy(InputStream in, OutputStream out, long cap) throws IOException {
        byte[] buf = new byte[64 << 10];
        long total = 0;
        // The cap is checked before each read, not within it, so the total can pass the cap by
        // less than one 64 KiB buffer.
        for (int n; total < cap && (n = in.read(buf)) > 0; total += n) out.write(buf, 0, n);
    }
}
