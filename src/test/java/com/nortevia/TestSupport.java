package com.nortevia;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests share: taps on shown views, waits for the app's work, files, broadcasts, a web server. */
final class TestSupport {
    private TestSupport() {}

    static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(UTF_8));
    }

    static String read(File f) throws Exception { return new String(Files.readAllBytes(f.toPath()), UTF_8); }

    /** The mods' cached folders and download queue, as on a new start of the app. */
    static void freshMods() throws Exception {
        for (Object[] f : new Object[][] {{ModCatalog.class, "pathsAt", -1L}, {DownloadQueue.class, "instance", null}}) {
            java.lang.reflect.Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, f[2]);
        }
    }

    /** Runs the main looper, clock included, until the background work is done (a busy machine gets 30 s). */
    static void until(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for a line in a log the engine writes; returns the log. */
    static String waitFor(File log, String what) throws Exception {
        String text = "";
        for (int i = 0; i < 500 && !text.contains(what); i++, Thread.sleep(20))
            text = log.isFile() ? read(log) : "";
        assertTrue(what + " in\n" + text, text.contains(what));
        return text;
    }

    private static List<View> views(View v, List<View> out) {
        out.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            views(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /**
     * The nth view whose text, hint or description is label; without that many, the nth whose
     * text starts with it; null without one.
     */
    static View find(View root, String label, int nth) {
        for (int exact = 1, n = nth; exact >= 0; exact--, n = nth)
            for (View v : views(root, new ArrayList<>())) {
                String t = v instanceof TextView ? ((TextView) v).getText().toString().trim() : null;
                boolean hit = exact == 1 ? label.equals(t) || label.equals(String.valueOf(v.getContentDescription()))
                        || v instanceof TextView && label.equals(String.valueOf(((TextView) v).getHint()))
                        : t != null && t.startsWith(label);
                if (hit && n-- == 0) return v;
            }
        return null;
    }

    static View find(View root, String label) { return find(root, label, 0); }

    static void tap(View root, String label) { tap(root, label, 0); }

    static void tap(View root, String label, int nth) {
        View v = find(root, label, nth);
        if (v == null) throw new AssertionError(label + " not in\n" + shown(root));
        v.performClick();
    }

    /** Every text and description shown, one a line. */
    static String shown(View v) {
        StringBuilder s = new StringBuilder();
        for (View x : views(v, new ArrayList<>())) {
            if (x instanceof TextView) s.append(((TextView) x).getText().toString().trim()).append('\n');
            if (x.getContentDescription() != null) s.append(x.getContentDescription()).append('\n');
        }
        return s.toString();
    }

    /** An ordered broadcast sent as `am broadcast` does: "CODE DATA". */
    static String broadcast(Context c, String action, Intent extras) {
        String[] out = new String[1];
        c.sendOrderedBroadcast(extras.setAction(action), null, new BroadcastReceiver() {
            @Override public void onReceive(Context x, Intent i) { out[0] = getResultCode() + " " + getResultData(); }
        }, null, -1, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        return out[0];
    }

    /** A web server on this machine answering every request with the file. */
    static HttpServer serve(File body) throws Exception {
        HttpServer web = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        web.createContext("/", x -> {
            x.sendResponseHeaders(200, body.length());
            Files.copy(body.toPath(), x.getResponseBody());
            x.close();
        });
        web.start();
        return web;
    }
}
