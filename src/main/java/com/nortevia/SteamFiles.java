package com.nortevia;

import android.content.Context;
import android.util.Log;

import in.dragonbra.javasteam.enums.EDepotFileFlag;
import in.dragonbra.javasteam.enums.EResult;
import in.dragonbra.javasteam.steam.cdn.Client;
import in.dragonbra.javasteam.steam.cdn.Server;
import in.dragonbra.javasteam.steam.handlers.steamapps.PICSProductInfo;
import in.dragonbra.javasteam.steam.handlers.steamapps.PICSRequest;
import in.dragonbra.javasteam.steam.handlers.steamapps.SteamApps;
import in.dragonbra.javasteam.steam.handlers.steamapps.callback.DepotKeyCallback;
import in.dragonbra.javasteam.steam.handlers.steamapps.callback.PICSProductInfoCallback;
import in.dragonbra.javasteam.steam.handlers.steamapps.callback.PICSTokensCallback;
import in.dragonbra.javasteam.steam.handlers.steamcontent.SteamContent;
import in.dragonbra.javasteam.types.AsyncJobMultiple;
import in.dragonbra.javasteam.types.ChunkData;
import in.dragonbra.javasteam.types.DepotManifest;
import in.dragonbra.javasteam.types.FileData;
import in.dragonbra.javasteam.types.KeyValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kotlinx.coroutines.GlobalScope;
import kotlinx.coroutines.future.FutureKt;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Downloads FINAL FANTASY IX's own files from Steam (through the connection in {@link SteamLink}) straight
 * into a game folder, then installs Memoria v2026.11.09. Anything already there and matching Steam's own
 * checksum is not downloaded again.
 */
final class SteamFiles {

    static final String NOT_OWNED = "this Steam account does not own FINAL FANTASY IX";
    private static final String TAG = "FF9SteamFiles";
    /** What the download is doing, for the screen to show. */
    static volatile String status = "";
    /** A download is running; a second can't start over it. */
    static volatile boolean busy;
    /** Set to stop a running download; the download's loops check it. */
    static final AtomicBoolean cancel = new AtomicBoolean();

    static {
        try {
            // Removing first matters because addProvider does nothing when a provider named BC is
            // already registered, so the bundled BouncyCastle would otherwise not take that name.
            Security.removeProvider("BC");
            Security.addProvider(new BouncyCastleProvider());
        } catch (Throwable t) {
            Log.w(TAG, "BouncyCastle", t);
        }
    }

    /**
     * Starts downloading the game. Runs on its own thread and says what it is doing in {@link #status}.
     *
     * @param dest where the game is written, or null for the app's own copy that the game runs from.
     */
    static void start(Context context, File dest) {
        // busy is set before the thread starts, so a second call after this returns at once.
        if (busy) return;
        busy = true;
        cancel.set(false); // a Stop from an earlier run must not stop this one
        status = "Starting";
        Context app = context.getApplicationContext();
        new Thread(() -> {
            if (!new SteamLink(app).signedIn()) {
                status = "Sign in to Steam first, then download again.";
                // busy is cleared on every way out of the thread, so a later start can run.
                busy = false;
                return;
            }
            String outcome;
            try {
                GameInstall install = new GameInstall(app);
                String reason = new SteamFiles(new SteamLink(app)).downloadGame(install,
                        dest == null ? install.game : dest, m -> status = m, cancel);
                outcome = reason == null ? "FINAL FANTASY IX is downloaded from Steam, with Memoria v2026.11.09."
                        : reason.equals("stopped")
                        ? "Download stopped. Download again to go on where it stopped."
                        : "Not downloaded: " + reason + ".";
            } catch (Throwable t) {
                Log.e(TAG, "download", t);
                outcome = "The download stopped: " + SteamLink.message(t)
                        + ". Download again to go on where it stopped.";
            }
            Log.i(TAG, outcome);
            status = outcome;
            busy = false;
        }, "steam-download").start();
    }

    /** Progress messages, for whoever is watching the screen. */
    interface Progress {
        void update(String message);
    }

    private final SteamLink link;

    SteamFiles(SteamLink link) {
        this.link = link;
    }

    /** A file to bring: its depot, what Steam calls it, and where it goes in the game folder. */
    static final class Want {
        int depot;
        FileData f;
        String to;

        private Want() {}
    }

    /**
     * Downloads everything the game needs into {@code dest} and installs Memoria over it. When {@code dest}
     * is the working copy, Memoria is configured for it; otherwise the copy's Memoria.ini gets its backend set.
     *
     * @return what went wrong — a short reason, or "stopped" — or null once it is downloaded and installed.
     */
    String downloadGame(GameInstall install, File dest, Progress progress, AtomicBoolean cancel) throws Exception {
        MemoriaInstall memoria = new MemoriaInstall(install);
        progress.update("Downloading Memoria v2026.11.09");
        File memoriaFiles;
        try {
            memoriaFiles = memoria.fetch(progress::update, cancel);
        } catch (InterruptedException stopped) {
            return "stopped";
        }
        // Files that Memoria brings are not taken from Steam.
        Set<String> memoriaPaths = MemoriaInstall.paths(memoriaFiles);
        progress.update("Connecting to Steam");
        try (SteamLink.Session session = link.open()) {
            // APP_FF9 is the app id used for ownership, app details, depot keys and manifest codes.
            if (!SteamLink.owns(session, SteamLink.APP_FF9)) {
                return NOT_OWNED;
            }
            progress.update("Reading the game's file list from Steam");
            // Declaring the session with try-with-resources closes it on every return and throw
            // below.
            KeyValue depots = appInfo(session, SteamLink.APP_FF9).get("depots");
            SteamApps apps = session.client.getHandler(SteamApps.class);
            SteamContent content = session.client.getHandler(SteamContent.class);

            // Where to fetch from: CDN and Steam Cache servers.
            List<Server> servers = new ArrayList<>();
            List<Server> asked = FutureKt.asCompletableFuture(
                            content.getServersForSteamPipe(session.cell, 20, GlobalScope.INSTANCE))
                    .get(30, TimeUnit.SECONDS);
            for (Server server : asked) {
                // Only CDN and SteamCache servers are used; other types in the answer are dropped.
                if ("CDN".equals(server.getType()) || "SteamCache".equals(server.getType())) {
                    servers.add(server);
                }
            }
            if (servers.isEmpty()) {
                throw new IOException("Steam named no download server");
            }

            // Each Windows depot in English that has a public manifest: the key, then the file list inside it.
            Map<Integer, byte[]> keys = new HashMap<>();
            Map<String, Want> wanted = new LinkedHashMap<>();
            try (Client cdn = new Client(session.client)) {
                for (KeyValue depot : depots.getChildren()) {
                    int depotId;
                    try {
                        depotId = Integer.parseInt(depot.getName());
                    } catch (NumberFormatException notADepot) {
                        continue; // not a numbered depot
                    }
                    String os = depot.get("config").get("oslist").getValue();
                    String lang = depot.get("config").get("language").getValue();
                    // The manifest id is either the public node's own value or its gid child.
                    KeyValue pub = depot.get("manifests").get("public");
                    if (pub.get("gid").getValue() != null) pub = pub.get("gid");
                    String gid = pub.getValue();
                    // Every depot is logged, the skipped ones too.
                    Log.i(TAG, "depot " + depotId + " os=" + os + " lang=" + lang + " manifest=" + gid);
                    // A null or empty os or language means the depot is not limited, so it is
                    // kept. The os test is a substring test, so a list such as "windows,macos"
                    // passes.
                    if (os != null && !os.isEmpty() && !os.contains("windows")) continue;
                    if (lang != null && !lang.isEmpty() && !lang.equals("english")) continue;
                    if (gid == null) continue;

                    // Manifest ids are parsed as unsigned 64-bit values.
                    long manifestGid = Long.parseUnsignedLong(gid);
                    DepotKeyCallback keyCallback = apps.getDepotDecryptionKey(depotId, SteamLink.APP_FF9)
                            .toFuture().get(30, TimeUnit.SECONDS);
                    // A depot whose key is refused is skipped, not treated as an error.
                    if (!keyCallback.getResult().equals(EResult.OK)) {
                        Log.w(TAG, "depot " + depotId + " key: " + keyCallback.getResult());
                        continue;
                    }
                    long code = FutureKt.asCompletableFuture(content.getManifestRequestCode(depotId, SteamLink.APP_FF9,
                                    manifestGid, "public", null, GlobalScope.INSTANCE))
                            .get(30, TimeUnit.SECONDS);

                    // The manifest is tried on up to four servers.
                    DepotManifest manifest = null;
                    Exception last = null;
                    // With fewer than four servers, each one is tried once. For example, two
                    // servers give two tries.
                    for (int i = 0; i < Math.min(4, servers.size()) && manifest == null; i++) {
                        try {
                            manifest = cdn.downloadManifestFuture(depotId, manifestGid, code, servers.get(i),
                                    keyCallback.getDepotKey()).get(120, TimeUnit.SECONDS);
                        } catch (Exception e) {
                            last = e;
                        }
                    }
                    // The failure from the last server tried is what gets reported.
                    if (manifest == null) throw last;
                    // Names are decrypted before the path checks below, which compare plain names.
                    if (manifest.getFilenamesEncrypted()) manifest.decryptFilenames(keyCallback.getDepotKey());
                    // The key is kept only for depots whose manifest was read, so every queued
                    // file has a key.
                    keys.put(depotId, keyCallback.getDepotKey());

                    // The game's root is the folder that holds x64/FF9_Data/mainData; one at the top wins.
                    String root = null;
                    for (FileData file : manifest.getFiles()) {
                        String name = file.getFileName().replace('\\', '/').toLowerCase(Locale.ROOT);
                        if (name.equals("x64/ff9_data/maindata")) {
                            root = "";
                            break;
                        }
                        if (name.endsWith("/x64/ff9_data/maindata")) {
                            // A nested match keeps the last one seen, unless a top-level match
                            // ends the search. For example, "game/x64/ff9_data/maindata" gives the
                            // root "game/". The root is lower case, so the check below compares it
                            // with the lower-cased name, while the substring keeps the original
                            // case.
                            root = name.substring(0, name.length() - "x64/ff9_data/maindata".length());
                        }
                    }
                    // If this depot has no mainData, its files are taken from the top.
                    if (root == null) root = "";
                    int picked = 0;
                    for (FileData file : manifest.getFiles()) {
                        if (file.getFlags().contains(EDepotFileFlag.Directory)) continue;
                        String name = file.getFileName().replace('\\', '/');
                        if (!name.toLowerCase(Locale.ROOT).startsWith(root)) continue;
                        String relative = name.substring(root.length());
                        String key = relative.toLowerCase(Locale.ROOT);
                        // Keys are lower-cased, so paths that differ only in case count as one
                        // file. The first depot to name a path keeps it, and the LinkedHashMap
                        // keeps manifest order.
                        if (relative.isEmpty() || GameInstall.skipped(relative) || memoriaPaths.contains(key)
                                || wanted.containsKey(key)) {
                            continue;
                        }
                        Want want = new Want();
                        want.f = file;
                        want.to = relative;
                        want.depot = depotId;
                        wanted.put(key, want);
                        picked++;
                    }
                    Log.i(TAG, "depot " + depotId + ": " + manifest.getFiles().size() + " entries, root '" + root
                            + "', " + picked + " taken");
                }
                // This is checked only after every depot has been read, since any depot may bring
                // mainData.
                if (!wanted.containsKey("x64/ff9_data/maindata")) {
                    throw new IOException("Steam's copy of the game has no x64/FF9_Data/mainData");
                }

                // The bytes. A file already there with the right size and sha1 is not downloaded again.
                dest.mkdirs();
                List<Want> pending = new ArrayList<>();
                long have = 0;
                long needed = 0;
                long totalSize = 0;
                int checked = 0;
                for (Want want : wanted.values()) {
                    if (cancel.get()) {
                        return "stopped";
                    }
                    checked++;
                    if ((checked & 31) == 0) {
                        progress.update("Checking the files already here: " + checked + " of " + wanted.size());
                    }
                    File local = new File(dest, want.to);
                    totalSize += want.f.getTotalSize();
                    // The size is compared first, so the sha1 is read only for files of the right
                    // length.
                    if (local.isFile() && local.length() == want.f.getTotalSize()
                            && Arrays.equals(sha1(local), want.f.getFileHash())) {
                        have += want.f.getTotalSize();
                    } else {
                        // The file is written whole into a part file beside the old one, so only
                        // a part file left by an earlier run counts as present. A 100 MB file
                        // with a 40 MB part file adds 60 MB, and one without adds its full size.
                        needed += want.f.getTotalSize()
                                - new File(dest, want.to + ".part").length(); // how much will be written
                        pending.add(want);
                    }
                }
                Log.i(TAG, wanted.size() + " files, " + pending.size() + " to download, "
                        + (totalSize - have) + " bytes");

                // The space is checked once, before the first download, with a 256 MiB margin.
                long free = dest.getUsableSpace();
                // 256 × 1024 × 1024 = 268,435,456 bytes. This fits in an int, and the sum is a
                // long because needed is.
                long required = needed + 256 * 1024 * 1024;
                if (required > free) {
                    throw new IOException("not enough free space: the download needs "
                            + gb(required) + " GB more and " + gb(free) + " GB is free");
                }

                // Progress starts at the bytes already present, so the shown total covers the
                // whole game.
                AtomicLong done = new AtomicLong(have);
                AtomicInteger failures = new AtomicInteger();
                // Sharing the counter spreads consecutive chunks from all threads over every
                // server.
                AtomicInteger rotate = new AtomicInteger(); // the server rotation, shared across the pool

                List<String> errors = Collections.synchronizedList(new ArrayList<>());
                ExecutorService pool = Executors.newFixedThreadPool(8);
                List<Future<?>> futures = new ArrayList<>();
                for (Want want : pending) {
                    futures.add(pool.submit(() -> {
                        // After any failure, tasks that have not started yet return without
                        // downloading. Tasks already running finish their file.
                        if (cancel.get() || failures.get() > 0) return;
                        try {
                            fetch(cdn, servers, rotate, want.depot, keys.get(want.depot), want,
                                    new File(dest, want.to), done, cancel);
                        } catch (Exception e) {
                            Log.e(TAG, "download " + want.to, e);
                            errors.add(want.to + ": " + SteamLink.message(e));
                            failures.incrementAndGet();
                        }
                    }));
                }
                pool.shutdown();
                // This reports progress every half second until every task has ended.
                while (!pool.awaitTermination(500, TimeUnit.MILLISECONDS)) {
                    progress.update("Downloading from Steam: " + gb(done.get()) + " of " + gb(totalSize)
                            + " GB");
                }
                // A stop takes precedence over errors collected while stopping.
                if (cancel.get()) {
                    return "stopped";
                }
                if (!errors.isEmpty()) {
                    // Only the first error is reported; all of them are logged.
                    throw new IOException(errors.get(0));
                }
            }
        }

        // Memoria over the downloaded game.
        progress.update("Installing Memoria v2026.11.09");
        memoria.install(dest, progress::update);
        if (dest.equals(install.game)) {
            install.configureMemoria();
        } else {
            configureCopy(dest);
        }
        return null;
    }

    /** Sets {@code Backend = 2} in a copy's Memoria.ini. Nothing else in the file changes. */
    private static void configureCopy(File dest) throws IOException {
        File ini = new File(dest, "Memoria.ini");
        // A copy without Memoria.ini is left as it is.
        if (!ini.isFile()) {
            return;
        }
        // ISO-8859-1 maps every byte to one char and back, so the rest of the file's bytes are
        // written out unchanged.
        String text = new String(Files.readAllBytes(ini.toPath()), StandardCharsets.ISO_8859_1)
                .replaceAll("(?m)^Backend\\s*=\\s*\\d+", "Backend = 2");
        Files.write(ini.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static String gb(long bytes) {
        // Decimal gigabytes: 1,500,000,000 bytes shows as "1.50".
        return String.format(Locale.ROOT, "%.2f", bytes / 1e9);
    }

    /** Reads one file chunk by chunk — each chunk on its own, retried against the next server — and writes it into place. */
    private static void fetch(Client cdn, List<Server> servers, AtomicInteger rotate, int depotId, byte[] key,
                             Want want, File destination, AtomicLong done, AtomicBoolean cancel) throws Exception {
        // Written under another name and moved into place only once it is whole and checked.
        File part = new File(destination.getPath() + ".part");
        // The parent always exists as a File, since the path is built under dest.
        destination.getParentFile().mkdirs();
        long credited = 0;
        try (RandomAccessFile file = new RandomAccessFile(part, "rw")) {
            // The part file is sized up front so each chunk can be written at its own offset. A
            // part file left by an earlier run is reused, and every chunk is written again.
            file.setLength(want.f.getTotalSize());
            for (ChunkData chunk : want.f.getChunks()) {
                if (cancel.get()) return;
                // The buffer covers both lengths, so neither the compressed nor the uncompressed
                // data can overrun it.
                byte[] output = new byte[Math.max(chunk.getUncompressedLength(), chunk.getCompressedLength())];
                int read = -1;
                Exception last = null;
                // Up to six tries, each on the next server, waiting a little longer after each failure.
                for (int i = 0; i < 6 && read < 0; i++) {
                    // floorMod keeps the index in range even after the shared counter wraps past
                    // Integer.MAX_VALUE and turns negative.
                    Server server = servers.get(Math.floorMod(rotate.getAndIncrement(), servers.size()));
                    try {
                        read = cdn.downloadDepotChunkFuture(depotId, chunk, server, output, key)
                                .get(120, TimeUnit.SECONDS);
                    } catch (Exception error) {
                        last = error;
                        // The waits are 0.5 s, 1 s, … up to 3 s, which is 10.5 s in all if every
                        // try fails. The wait also follows the last failure.
                        Thread.sleep(500L * (i + 1));
                    }
                }
                if (read < 0) throw last;
                file.seek(chunk.getOffset());
                file.write(output, 0, read);
                // Progress counts bytes as they are written. If this file fails, they are
                // withdrawn again below.
                done.addAndGet(read);
                credited += read;
            }
        } catch (Exception e) {
            // What this file added to the progress no longer counts.
            done.addAndGet(-credited);
            throw e;
        }
        if (cancel.get()) return; // the part file stays behind; a later run writes the file again
        // The whole file is checked against Steam's checksum before it is moved into place.
        if (!Arrays.equals(sha1(part), want.f.getFileHash())) {
            // A bad part file is deleted, and its bytes leave the progress count.
            part.delete();
            done.addAndGet(-credited);
            throw new IOException("the downloaded file did not match Steam's checksum");
        }
        // The old file is removed first, because File.renameTo onto an existing file fails on some
        // platforms.
        if (destination.exists() && !destination.delete()) {
            throw new IOException("cannot replace " + destination);
        }
        if (!part.renameTo(destination)) {
            throw new IOException("cannot write " + destination);
        }
    }

    /** The game's details as Steam reports them: which depots belong to it and which manifest is the current one. */
    static KeyValue appInfo(SteamLink.Session session, int appId) throws Exception {
        SteamApps apps = session.client.getHandler(SteamApps.class);
        PICSTokensCallback tokens = apps.picsGetAccessTokens(appId, null).toFuture().get(30, TimeUnit.SECONDS);
        Long token = tokens.getAppTokens().get(appId);
        // If Steam gives no token for the app, 0 is sent as the access token.
        long accessToken = token != null ? token : 0L;
        AsyncJobMultiple.ResultSet answers = (AsyncJobMultiple.ResultSet) apps.picsGetProductInfo(
                Collections.singletonList(new PICSRequest(appId, accessToken)), Collections.emptyList())
                .toFuture().get(60, TimeUnit.SECONDS);
        for (PICSProductInfoCallback answer : (List<PICSProductInfoCallback>) answers.getResults()) {
            PICSProductInfo info = answer.getApps().get(appId);
            if (info != null) return info.getKeyValues();
        }
        throw new IOException("Steam returned no details for app " + appId);
    }

    static byte[] sha1(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // A 1 MiB buffer is used. An empty file gives the SHA-1 of no bytes.
            byte[] buffer = new byte[1 << 20];
            int n;
            while ((n = in.read(buffer)) > 0) digest.update(buffer, 0, n);
            return digest.digest();
        } catch (NoSuchAlgorithmException error) {
            throw new IOException(error);
        }
    }

}
