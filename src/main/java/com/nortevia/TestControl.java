/*
 * Answers test broadcasts whose action starts with PREFIX: the rest of the action picks a command,
 * each command fills one JSON object, and the reply goes back as result code and result data.
 * Settings live in the "launcher" preferences file, and STEAM_DOWNLOAD shares state with
 * SteamFiles through its static busy, status and cancel fields. Any exception inside a command
 * becomes an "error" entry, so a failed command still gets a reply.
 */
package com.nortevia;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Internal testing API, driven by broadcasts so the tests need no screen
 * coordinates. The reply is a JSON object in the result data.
 *
 *   GET            get current settings
 *   SET            set settings, e.g. --eb fullscreen true --es guide_url http://...
 *   STOP           kill the game process
 *   SCREEN         virtual screen: --es size 1280x720@140, or empty
 *   REPORT         build a bug report zip
 *   STEAM_DOWNLOAD drive the Steam download and Memoria install
 */
public class TestControl extends BroadcastReceiver {

    static final String PREFIX = "com.nortevia.test.";

    static final String EXTRA_PLAY = "test_play";

    /** Preference key for the virtual screen size set by SCREEN. */
    static final String TEST_SCREEN = "test_screen";

    /** Every setting the test API exposes, with its type. */
    static final Map<String, Class<?>> TYPES = new HashMap<>();
    static {
        // BOOLS is put after INTS, so a key listed in both ends up typed Boolean.
        for (String k : Settings.INTS) TYPES.put(k, Integer.class);
        for (String k : Settings.BOOLS) TYPES.put(k, Boolean.class);
        TYPES.put("guide_url", String.class);
    }

    @Override
    public void onReceive(Context c, Intent i) {
        String a = i.getAction();
        // Foreign actions return before any result is set, so the broadcast result stays as the
        // sender left it.
        if (a == null || !a.startsWith(PREFIX)) return;
        SharedPreferences p = c.getSharedPreferences("launcher", Context.MODE_PRIVATE);
        JSONObject out = new JSONObject();
        try {
            switch (a.substring(PREFIX.length())) {
                case "GET":
                    JSONObject set = new JSONObject();
                    // Only keys present in TYPES are reported, so other entries in the same
                    // preferences file stay out of the reply.
                    for (Map.Entry<String, ?> e : p.getAll().entrySet()) {
                        if (TYPES.containsKey(e.getKey())) set.put(e.getKey(), e.getValue());
                    }
                    out.put("settings", set);
                    // Whether the game is running comes from a process lookup, not from a stored
                    // flag.
                    out.put("game_running", gamePid(c) > 0);
                    break;
                case "SET":
                    Bundle b = i.getExtras();
                    SharedPreferences.Editor ed = p.edit();
                    JSONObject applied = new JSONObject();
                    // Without extras the loop runs over an empty set and the reply is "set": {}.
                    for (String k : b == null ? new HashSet<String>() : b.keySet()) {
                        Class<?> t = TYPES.get(k);
                        Object v = b.get(k);
                        // An unknown key marks the reply as an error but the loop goes on, so
                        // known keys in the same broadcast are still saved; with several unknown
                        // keys only the last name is kept.
                        if (t == null) {
                            out.put("error", "unknown setting " + k);
                            continue;
                        }
                        if (t == Integer.class) {
                            // Accepts a number or numeric text: " 720" trims to 720. Text such as
                            // "abc" throws, which jumps past commit, so none of the broadcast's
                            // settings are saved.
                            int n = v instanceof Number ? ((Number) v).intValue()
                                    : Integer.parseInt(String.valueOf(v).trim());
                            ed.putInt(k, n);
                            applied.put(k, n);
                        } else if (t == String.class) {
                            String s = v == null ? "" : String.valueOf(v);
                            ed.putString(k, s);
                            applied.put(k, s);
                        } else {
                            // Text other than "true" in any case, such as "yes", is stored as
                            // false.
                            boolean bo = v instanceof Boolean ? (Boolean) v
                                    : Boolean.parseBoolean(String.valueOf(v).trim());
                            ed.putBoolean(k, bo);
                            applied.put(k, bo);
                        }
                    }
                    // commit() writes synchronously, so a GET sent right after sees the new
                    // values.
                    ed.commit();
                    out.put("set", applied);
                    break;
                case "STOP":
                    int pid = gamePid(c);
                    // A pid of 0 means no game process was found, and the reply says
                    // stopped=false.
                    if (pid > 0) android.os.Process.killProcess(pid);
                    out.put("stopped", pid > 0);
                    break;
                case "SCREEN":
                    String s = i.getStringExtra("size");
                    // "1280x720@140" and "" pass; a missing extra or "1280x720" is refused. The
                    // empty string is stored as it is.
                    if (s == null || !(s.isEmpty() || s.matches("[0-9]+x[0-9]+@[0-9]+"))) {
                        out.put("error", "size WxH@DPI or empty");
                        break;
                    }
                    p.edit().putString(TEST_SCREEN, s).commit();
                    out.put("screen", s);
                    break;
                case "REPORT":
                    // Build a bug report and copy it to files/report-test.zip.
                    // Extras: saves, state (booleans, default false).
                    File rep = Reports.build(c, i.getBooleanExtra("saves", false),
                            i.getBooleanExtra("state", false));
                    // Each run overwrites the previous report-test.zip.
                    File copy = new File(new GameInstall(c).files, "report-test.zip");
                    try (InputStream in = new FileInputStream(rep);
                         OutputStream copyOut = new FileOutputStream(copy)) {
                        byte[] buf = new byte[65536]; int n;
                        while ((n = in.read(buf)) > 0) copyOut.write(buf, 0, n);
                    }
                    // the zip's table of contents: each entry with its size
                    JSONArray entries = new JSONArray();
                    try (ZipFile z = new ZipFile(copy)) {
                        Enumeration<? extends ZipEntry> en = z.entries();
                        while (en.hasMoreElements()) {
                            ZipEntry ze = en.nextElement();
                            // Each entry reads "name size"; ZipEntry reports -1 for a size it does
                            // not know.
                            entries.put(ze.getName() + " " + ze.getSize());
                        }
                    }
                    out.put("report", copy.getAbsolutePath());
                    out.put("entries", entries);
                    break;
                case "STEAM_DOWNLOAD":
                    // Drive the Steam download and install into a scratch folder
                    // given as an absolute path, leaving the settings alone.
                    // op in {status, download, memoria, stop}; extra dir
                    // (download/memoria only).
                    String op = i.getStringExtra("op") != null
                            ? i.getStringExtra("op") : "status";
                    String dir = i.getStringExtra("dir");
                    GameInstall game = new GameInstall(c);
                    if (op.equals("download") || op.equals("memoria")) {
                        if (dir == null || !dir.startsWith("/")) {
                            out.put("error", "dir: an absolute scratch folder");
                            break;
                        }
                        // only a scratch install: the player's game folder is off limits
                        File d = new File(dir).getCanonicalFile();
                        if (d.equals(game.game.getCanonicalFile())
                                || d.getPath().startsWith(
                                        game.game.getCanonicalPath() + "/")) {
                            out.put("error", "not the player's game folder");
                            break;
                        }
                        if (op.equals("download")) {
                            SteamFiles.start(c, d);
                        } else if (!SteamFiles.busy) {
                            // fetch and install Memoria in the background
                            SteamFiles.busy = true;
                            SteamFiles.cancel.set(false);
                            // Fetch runs before install, both report through SteamFiles.status,
                            // and busy is cleared after both the success and the failure path so a
                            // later request can start again.
                            new Thread(() -> {
                                try {
                                    MemoriaInstall m = new MemoriaInstall(game);
                                    m.fetch(message -> SteamFiles.status = message,
                                            SteamFiles.cancel);
                                    m.install(d, message -> SteamFiles.status = message);
                                    SteamFiles.status = "memoria installed";
                                } catch (Throwable t) {
                                    Log.e("FF9Memoria", "test install", t);
                                    SteamFiles.status = "memoria failed: " + t;
                                }
                                SteamFiles.busy = false;
                            }).start();
                        }
                    } else if (op.equals("stop")) {
                        // Stopping only raises the shared cancel flag; the reply below may still
                        // show busy until the running work notices it.
                        SteamFiles.cancel.set(true);
                    }
                    // Every STEAM_DOWNLOAD op ends here with a snapshot of busy and status.
                    out.put("busy", SteamFiles.busy);
                    out.put("status", SteamFiles.status);
                    break;
                default:
                    out.put("error", "unknown action " + a);
            }
        } catch (Exception e) {
            // put can itself throw, so the inner catch keeps the receiver from failing while
            // recording the error.
            try { out.put("error", e.toString()); } catch (Exception ignored) {}
        }
        // result code 0 = success, 1 = error; the data holds the JSON reply
        setResultCode(out.has("error") ? 1 : 0);
        setResultData(out.toString());
    }

    static boolean isSetting(String key) {
        return TYPES.containsKey(key);
    }

    /**
     * Looks for a process whose name ends in ":game" and returns its pid, or 0 when none is listed
     * or the list is null.
     */
    static int gamePid(Context c) {
        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        if (am.getRunningAppProcesses() == null) return 0;
        for (ActivityManager.RunningAppProcessInfo ap : am.getRunningAppProcesses()) {
            if (ap.processName.endsWith(":game")) return ap.pid;
        }
        return 0;
    }
}
