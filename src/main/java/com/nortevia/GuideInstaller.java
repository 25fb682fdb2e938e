/*
 * A background thread fetches the latest release description from GitHub, picks an APK asset,
 * downloads it into the cache and streams it into a PackageInstaller session. The system's answer
 * arrives at Result, which either opens GuideHostActivity to show the confirmation or reports the
 * outcome. The static volatile fields are shared with the rest of the app. busy keeps a second
 * start out until a failure or the end of the install clears it, and status holds a message meant
 * to be shown until the statusUntil timestamp.
 */
package com.nortevia;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads the newest Pixel Guide release from GitHub and hands it to the system installer.
 */
final class GuideInstaller {
    private static final String TAG = "ff9guide";
    private static final String RELEASES =
        "https://api.github.com/repos/guide-author/Pixel-Guide-Android/releases/latest";
    private static final String ACTION_DONE = "com.nortevia.GUIDE_INSTALLED";

    /** One download at a time. */
    static volatile boolean busy;
    static volatile String status;
    static volatile long statusUntil;
    // The display the install confirmation is shown on; -1 leaves it to the system.
    private static volatile int displayId = -1;

    /**
     * Sets an absolute expiry in milliseconds: say(m, 6000) at time 1000 gives statusUntil 7000.
     */
    private static void say(String message, long millis) {
        status = message;
        statusUntil = System.currentTimeMillis() + millis;
    }

    static void start(Context context, int displayId) {
        // A call while a download or install is under way is ignored.
        if (busy) {
            return;
        }
        busy = true;
        GuideInstaller.displayId = displayId;
        // The application context is kept so the thread does not hold on to an activity.
        Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                run(app);
            } catch (Exception error) {
                Log.w(TAG, "Pixel Guide install: " + error);
                say("Pixel Guide could not be downloaded: " + error.getMessage(), 6000);
                busy = false;
            }
        }, "guide-install").start();
    }

    private static void run(Context context) throws Exception {
        say("Finding Pixel Guide…", 60000);
        JSONObject release = new JSONObject(get(RELEASES));
        String tag = release.optString("tag_name");
        JSONArray assets = release.optJSONArray("assets");
        String url = null;
        long bytes = 0;
        // Prefer the arm64 build, take the universal build otherwise.
        for (int pass = 0; pass < 2 && url == null; pass++) {
            for (int i = 0; assets != null && i < assets.length(); i++) {
                JSONObject asset = assets.getJSONObject(i);
                String name = asset.optString("name");
                if (name.endsWith(".apk") && name.contains(pass == 0 ? "arm64" : "universal")) {
                    url = asset.optString("browser_download_url");
                    bytes = asset.optLong("size");
                    break;
                }
            }
        }
        // Only the project's own releases are installed: this URL comes from a JSON response.
        if (url == null || !url.startsWith("https://github.com/guide-author/Pixel-Guide-Android/")) {
            throw new java.io.IOException("no Android download in its latest release");
        }
        File dir = new File(context.getCacheDir(), "guide");
        // Clears files from earlier runs, so the folder holds only this download.
        deleteTree(dir);
        dir.mkdirs();
        File apk = new File(dir, "PixelGuide.apk");
        HttpURLConnection connection = open(url);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new java.io.IOException("download failed (" + connection.getResponseCode() + ")");
        }
        // The server's Content-Length is preferred, then the size listed in the release; 0 leaves
        // the percentage at 0.
        long total = connection.getContentLengthLong() > 0
            ? connection.getContentLengthLong() : bytes;
        try (InputStream in = connection.getInputStream();
             OutputStream out = new java.io.FileOutputStream(apk)) {
            byte[] buffer = new byte[1 << 16];
            long done = 0;
            int shown = -1;
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
                done += read;
                // E.g. 5 MiB of 20 MiB gives 25; a new message is set only when the percentage
                // changes.
                int percent = total > 0 ? (int) (done * 100 / total) : 0;
                if (percent != shown) {
                    shown = percent;
                    say("Downloading Pixel Guide " + tag + "… " + percent + "%", 60000);
                }
            }
        }
        // The length is checked only when the release listed a size.
        if (bytes > 0 && apk.length() != bytes) {
            throw new java.io.IOException("the download was incomplete");
        }

        say("Installing Pixel Guide: confirm on this screen", 60000);
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
            new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName("app.nanostack.pixelguide");
        int sessionId = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (InputStream in = new java.io.FileInputStream(apk);
                 OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                byte[] buffer = new byte[1 << 16];
                for (int read; (read = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, read);
                }
                // Flushes the written APK to storage before the stream closes and the session is
                // committed.
                session.fsync(out);
            }
            // Using sessionId as the request code gives each session its own PendingIntent, and on
            // API 31+ it must be mutable so the installer can add its status extras.
            PendingIntent done = PendingIntent.getBroadcast(context, sessionId,
                new Intent(context, Result.class).setAction(ACTION_DONE),
                PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
            session.commit(done.getIntentSender());
        } catch (java.io.IOException | RuntimeException e) {
            // A session that was not committed is abandoned, so the system drops its storage.
            installer.abandonSession(sessionId);
            throw e;
        }
    }

    /**
     * Deletes depth-first, so each folder is empty by the time it is deleted.
     */
    private static void deleteTree(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        dir.delete();
    }

    private static HttpURLConnection open(String url) throws java.io.IOException {
        HttpURLConnection connection =
            (HttpURLConnection) new URL(url).openConnection();
        // GitHub rejects requests without a User-Agent.
        connection.setRequestProperty("User-Agent", "NorteVia");
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        return connection;
    }

    /**
     * Reads the whole response body as a UTF-8 string; any status other than 200 throws.
     */
    private static String get(String url) throws java.io.IOException {
        HttpURLConnection connection = open(url);
        connection.setRequestProperty("Accept", "application/vnd.github+json");
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new java.io.IOException("GitHub answered " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, read);
            }
            return body.toString("UTF-8");
        }
    }

    /** The system's answer to the install session: a confirmation to show, or the outcome. */
    public static class Result extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                // Without the system's confirmation intent there is nothing to show, and busy
                // stays set.
                if (confirm == null) {
                    return;
                }
                Intent host = new Intent(context, GuideHostActivity.class)
                    .putExtra(GuideHostActivity.EXTRA_CONFIRM, confirm)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // Show it on the screen the game is in.
                ActivityOptions options = ActivityOptions.makeBasic();
                // -1 is the default and leaves the choice of display to the system.
                if (displayId >= 0) {
                    options.setLaunchDisplayId(displayId);
                }
                // Host activity first: it tells GameActivity to pull the game's panels aside and
                // ends once the confirmation is answered.
                try {
                    context.startActivity(host, options.toBundle());
                } catch (RuntimeException error) {
                    Log.w(TAG, "install confirmation: " + error);
                    // Clears busy so the user can try again.
                    busy = false;
                }
                return;
            }
            // Any status other than pending user action is final, so the download slot is freed
            // and the game is told the guide flow ended.
            busy = false;
            GameActivity.guideClosed();
            if (status == PackageInstaller.STATUS_SUCCESS) {
                say("Pixel Guide installed: tap the book to open it", 6000);
            } else {
                String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                // A user abort gets its own message; other failures append the system's message
                // when there is one.
                say(status == PackageInstaller.STATUS_FAILURE_ABORTED
                    ? "Pixel Guide install cancelled"
                    : "Pixel Guide was not installed"
                        + (message != null ? ": " + message : ""), 6000);
                Log.w(TAG, "install status " + status + " " + message);
            }
        }
    }
}
