/*
 * Signs a device in to Steam by QR code, keeps the account name and refresh token in shared
 * preferences, and uploads FF9 achievements that the game has unlocked but Steam still shows as
 * locked. Each network action builds a Session, which connects over WebSocket and runs its own
 * callback thread; awaitConnected must return before logOn is called. sync, and the first exchange
 * inside signInQr, read stats and schema, set the missing bits, store them and read back until
 * Steam confirms, and only then rewrite state.txt. counts and waiting read only that file and the
 * game's unlock list, while signOut, sync and the post-sign-in exchange run under LOCK.
 */
package com.nortevia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import in.dragonbra.javasteam.base.ClientMsgProtobuf;
import in.dragonbra.javasteam.enums.EMsg;
import in.dragonbra.javasteam.enums.EResult;
import in.dragonbra.javasteam.networking.steam3.ProtocolTypes;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserver;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverUserstats;
import in.dragonbra.javasteam.steam.authentication.AuthPollResult;
import in.dragonbra.javasteam.steam.authentication.AuthSessionDetails;
import in.dragonbra.javasteam.steam.authentication.IChallengeUrlChanged;
import in.dragonbra.javasteam.steam.authentication.QrAuthSession;
import in.dragonbra.javasteam.steam.authentication.SteamAuthentication;
import in.dragonbra.javasteam.steam.handlers.steamapps.SteamApps;
import in.dragonbra.javasteam.steam.handlers.steamapps.callback.AppOwnershipTicketCallback;
import in.dragonbra.javasteam.steam.handlers.steamuser.LogOnDetails;
import in.dragonbra.javasteam.steam.handlers.steamuser.SteamUser;
import in.dragonbra.javasteam.steam.handlers.steamuser.callback.LoggedOnCallback;
import in.dragonbra.javasteam.steam.handlers.steamuserstats.Stats;
import in.dragonbra.javasteam.steam.handlers.steamuserstats.SteamUserStats;
import in.dragonbra.javasteam.steam.handlers.steamuserstats.callback.UserStatsCallback;
import in.dragonbra.javasteam.steam.steamclient.SteamClient;
import in.dragonbra.javasteam.steam.steamclient.callbackmgr.CallbackManager;
import in.dragonbra.javasteam.steam.steamclient.callbacks.ConnectedCallback;
import in.dragonbra.javasteam.steam.steamclient.callbacks.DisconnectedCallback;
import in.dragonbra.javasteam.steam.steamclient.configuration.SteamConfiguration;
import in.dragonbra.javasteam.types.AsyncJobSingle;
import in.dragonbra.javasteam.types.JobID;
import in.dragonbra.javasteam.types.KeyValue;
import in.dragonbra.javasteam.types.SteamID;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Steam achievements over the network. Sign-in is Steam's QR flow, shown as a QR code on screen
 * to scan with the Steam mobile app. The reply is a refresh token, kept for later sessions.
 * No password is involved.
 *
 * After signing in, the achievements the game holds but Steam reports as locked are sent up,
 * and Steam's answer is what is saved.
 */
final class SteamLink {
    private static final String TAG = "FF9Steam";
    /**
     * Steam app id that ownedApp checks and caches; it is also the game id for stats requests and
     * the games-played message.
     */
    static final int APP_FF9 = 377840;
    /**
     * Passed as the login id on every logOn, so each session from this code presents the same
     * value.
     */
    private static final int LOGIN_ID = 3999;
    /**
     * One static lock, shared by every instance, so two SteamLink objects cannot sync or sign out
     * at the same time.
     */
    private static final Object LOCK = new Object();

    private final Context ctx;
    private final SharedPreferences prefs;
    final File dir;
    final File state;

    SteamLink(Context c) {
        // The application context is kept, so holding this object does not hold the caller's own
        // context.
        ctx = c.getApplicationContext();
        prefs = ctx.getSharedPreferences("steam", Context.MODE_PRIVATE);
        // The saved state lives in a steam folder under the game install's files directory, beside
        // the game data.
        dir = new File(new GameInstall(ctx).files, "steam");
        state = new File(dir, "state.txt");
    }

    /**
     * Gives callers the same preferences file that holds the token, account and cached app id.
     */
    SharedPreferences prefs() { return prefs; }

    /** Connects and signs in with the kept token; a rejected token is forgotten. */
    Session open() throws Exception {
        // Fails before any network work when there is no token, so no socket is opened for a
        // signed-out user.
        if (!signedIn()) throw new IOException("not signed in to Steam");
        Session s = new Session();
        try {
            s.awaitConnected();
            try {
                // An empty string is the fallback, but signedIn has already ruled out an empty
                // token here.
                s.logOn(account(), prefs.getString("token", ""));
                return s;
            } catch (TokenRejected e) {
                // Only the token is dropped here, so the account name and cached app id stay for
                // the next sign-in; sync clears every preference in the same case.
                prefs.edit().remove("token").apply();
                throw e;
            }
        } catch (Exception e) {
            // Any failure, including a rejected token, closes the half-open session before the
            // exception reaches the caller.
            s.close();
            throw e;
        }
    }

    boolean signedIn() { return !prefs.getString("token", "").isEmpty(); }
    String account() { return prefs.getString("account", ""); }
    /**
     * Both are needed: a token to sign in, and a state file written by at least one successful
     * exchange.
     */
    boolean active() { return signedIn() && state.isFile(); }

    /** Unlocked and total achievements in the saved state, or null when there is none. */
    int[] counts() {
        if (!state.isFile()) return null;
        int unlocked = 0;
        int total = 0;
        for (String line : readLines(state)) {
            // The limit of 4 keeps a display name with spaces whole in the last field; a line "ach
            // ACH_X 1 Big Win" gives p[2] "1".
            String[] p = line.split(" ", 4);
            if (p.length >= 3 && p[0].equals("ach")) {
                total++;
                if (p[2].equals("1")) unlocked++;
            }
        }
        // For example, three ach lines with flags 1, 0, 1 give {2, 3}; an existing file with no
        // ach lines gives {0, 0}.
        return new int[]{unlocked, total};
    }

    String accountName() { return account(); }

    /** Achievements unlocked in the game that the saved Steam state does not show as unlocked. */
    int waiting() {
        // Holds the API names Steam showed as unlocked at the last successful write; a missing
        // state file leaves it empty.
        Set<String> done = new HashSet<>();
        for (String line : readLines(state)) {
            String[] p = line.split(" ", 4);
            if (p.length >= 3 && p[0].equals("ach") && p[2].equals("1")) done.add(p[1]);
        }
        int n = 0;
        // Each id from the game's unlock list that is not in done counts once, so with no state
        // file every game unlock is waiting.
        for (String id : Achievements.unlocked(ctx)) if (!done.contains(id)) n++;
        return n;
    }

    void signOut() {
        synchronized (LOCK) {
            // clear removes the token, account and cached app id together, so the next sign-in
            // checks ownership again.
            prefs.edit().clear().apply();
            state.delete();
        }
    }

    /**
     * The Steam app scans this code and approves on the phone; the reply is a refresh
     * token, which is kept for later sign-ins.
     */
    void signInQr(QrListener ui, Future<?>[] handle) {
        String err;
        // The session is closed before any catch block runs, and ui.done is called exactly once,
        // after it is closed, with null on full success.
        try (Session s = new Session()) {
            s.awaitConnected();
            AuthSessionDetails details = new AuthSessionDetails();
            details.deviceFriendlyName = "NorteVia";
            // A persistent session asks Steam for a refresh token meant to be reused across later
            // logons.
            details.persistentSession = true;
            QrAuthSession session = new SteamAuthentication(s.client)
                    .beginAuthSessionViaQR(details).get(30, TimeUnit.SECONDS);
            // Steam may change the code; show each new one as it comes.
            session.setChallengeUrlChanged(new IChallengeUrlChanged() {
                @Override public void onChanged(QrAuthSession q) { ui.qr(q.getChallengeUrl()); }
            });
            // The first code is shown straight away; the listener above only fires when Steam
            // replaces it.
            ui.qr(session.getChallengeUrl());
            CompletableFuture<AuthPollResult> poll = session.pollingWaitForResult();
            if (handle != null) handle[0] = poll;
            AuthPollResult r = poll.get();
            // Logging on with the new token before saving it means a token that cannot sign in is
            // never stored.
            s.logOn(r.getAccountName(), r.getRefreshToken());
            synchronized (LOCK) {
                // The token and account are saved even if the sync below fails, so the user stays
                // signed in and can retry.
                prefs.edit().putString("account", r.getAccountName())
                        .putString("token", r.getRefreshToken()).apply();
                // First sync right after signing in.
                try { exchange(s); err = null; }
                catch (Throwable t) {
                    Log.e(TAG, "first sync failed", t);
                    err = "signed in, but your FF9 achievements could not be read yet: "
                            + message(t) + ". Press Sync now to try again.";
                }
            }
        } catch (CancellationException | InterruptedException e) {
            // Cancelled from the page, or the sign-in thread interrupted by its Cancel.
            err = "cancelled";
        } catch (Throwable t) {
            Log.e(TAG, "sign-in failed", t);
            // message turns wrapped or timeout errors into one readable sentence for the page.
            err = message(t);
        }
        ui.done(err);
    }

    List<String> sync() throws Exception {
        // The lock is held across the whole connect, logon and exchange, so a sign-out waits until
        // a running sync ends.
        synchronized (LOCK) {
            if (!signedIn()) throw new IOException("not signed in to Steam");
            try (Session s = new Session()) {
                s.awaitConnected();
                try {
                    s.logOn(account(), prefs.getString("token", ""));
                } catch (TokenRejected e) {
                    // A rejected token clears every preference, leaving the app signed out, while
                    // state.txt stays on disk.
                    prefs.edit().clear().apply();
                    throw e;
                }
                // Returns the display names granted on this run; an empty list means nothing new
                // was sent.
                return exchange(s);
            }
        }
    }

    /** Whether Steam hands out an ownership ticket for the app to this account. */
    static boolean owns(Session s, int app) {
        // Every failure, including a timeout or a non-OK reply, counts as not owned and is only
        // logged.
        try {
            AppOwnershipTicketCallback oc = s.client.getHandler(SteamApps.class)
                    .getAppOwnershipTicket(app).toFuture().get(30, TimeUnit.SECONDS);
            Log.i(TAG, "app " + app + " ownership: " + oc.getResult());
            return oc.getResult() == EResult.OK;
        } catch (Exception e) {
            Log.w(TAG, "app " + app + " ownership: " + message(e));
            return false;
        }
    }

    /** The app the signed-in account owns, so the right achievements are fetched. */
    private int ownedApp(Session s) throws IOException {
        // 0 means nothing is cached yet; once found, the app id is reused on later syncs without
        // asking Steam again.
        int known = prefs.getInt("appid", 0);
        if (known != 0) return known;
        int app = owns(s, APP_FF9) ? APP_FF9 : 0;
        if (app == 0) throw new IOException("this Steam account does not own FINAL FANTASY IX on Steam,"
                + " so it has no FF9 achievements");
        prefs.edit().putInt("appid", app).apply();
        return app;
    }

    /** Tells Steam that FF9 is being played, or with play false, that nothing is. */
    private static void playing(Session s, boolean play) {
        ClientMsgProtobuf<SteammessagesClientserver.CMsgClientGamesPlayed.Builder> m =
                new ClientMsgProtobuf<>(SteammessagesClientserver.CMsgClientGamesPlayed.class,
                        EMsg.ClientGamesPlayedWithDataBlob);
        // With play false the message goes out with an empty game list, which reports no game
        // running.
        if (play) m.getBody().addGamesPlayed(SteammessagesClientserver.CMsgClientGamesPlayed
                .GamePlayed.newBuilder().setGameId(s.app));
        s.client.send(m);
    }

    /** Asks Steam for the stats and schema of the app for the signed-in account. */
    private static UserStatsCallback stats(SteamClient client, int app, SteamID me) throws Exception {
        ClientMsgProtobuf<SteammessagesClientserverUserstats.CMsgClientGetUserStats.Builder> req =
                new ClientMsgProtobuf<>(SteammessagesClientserverUserstats.CMsgClientGetUserStats.class,
                        EMsg.ClientGetUserStats);
        // The reply is matched to this request by the source job id, and the waiting job is
        // created before the request goes out.
        JobID job = client.getNextJobID();
        req.setSourceJobID(job);
        // schema_local_version -1: no schema is held locally.
        req.getBody()
                .setGameId(app)
                .setSteamIdForUser(me.convertToUInt64())
                .setCrcStats(0)
                .setSchemaLocalVersion(-1);
        AsyncJobSingle<UserStatsCallback> reply = new AsyncJobSingle<>(client, job);
        client.send(req);
        // Waits up to 30 seconds; a timeout propagates and message reports it as no answer from
        // Steam.
        UserStatsCallback stats = reply.toFuture().get(30, TimeUnit.SECONDS);
        Log.i(TAG, "user stats: " + stats.getResult() + ", schema "
                + stats.getSchema().size() + " bytes, " + stats.getStats().size()
                + " stats, crc " + Integer.toHexString(stats.getCrcStats()));
        return stats;
    }

    /**
     * Sends the achievements FF9 has unlocked but Steam still reports as locked, then records
     * what Steam now holds.
     */
    private List<String> exchange(Session s) throws Exception {
        try {
            return exchangeStats(s);
        } finally {
            if (s.playingSent) playing(s, false);
        }
    }

    private List<String> exchangeStats(Session s) throws Exception {
        SteamUserStats us = s.client.getHandler(SteamUserStats.class);
        SteamID me = s.client.getSteamID();
        // Stored on the session because playing reads s.app when building its message.
        s.app = ownedApp(s);
        UserStatsCallback cb = stats(s.client, s.app, me);
        // A first non-OK reply gets one retry after announcing the game and waiting two seconds; a
        // second failure throws below.
        if (cb.getResult() != EResult.OK) {
            // Tell Steam FF9 is being played, then ask again.
            playing(s, true);
            s.playingSent = true;
            Thread.sleep(2000);
            cb = stats(s.client, s.app, me);
        }
        if (cb.getResult() != EResult.OK)
            throw new IOException("Steam did not return your FF9 achievements ("
                    + cb.getResult() + ")");

        // Keyed by achievement API name, which is also the form used in the game's unlock list.
        Map<String, Ach> defs = parseSchema(cb.getSchemaKeyValues());
        // With no definitions nothing could be matched, so the state file is left untouched.
        if (defs.isEmpty()) throw new IOException("Steam returned no FF9 achievement list");
        Map<Integer, Integer> stats = values(cb);

        // What FF9 holds but Steam did not get yet.
        Set<String> mine = new LinkedHashSet<>(Achievements.unlocked(ctx));
        Map<Integer, Integer> changed = new HashMap<>();
        List<String> granted = new ArrayList<>();
        for (String id : mine) {
            Ach a = defs.get(id);
            if (a == null) { Log.w(TAG, "not an FF9 Steam achievement: " + id); continue; }
            // A stat Steam did not return starts from 0, so its first bit creates the stat value.
            int v = stats.containsKey(a.stat) ? stats.get(a.stat) : 0;
            if (((v >>> a.bit) & 1) != 0) continue;
            // For example, stat 5 holding 0b0101 with bit 1 becomes 0b0111; updating stats as well
            // lets a second achievement on the same stat build on this value.
            v |= 1 << a.bit;
            stats.put(a.stat, v);
            // Only touched stats are sent, each with its full combined value, never a single bit
            // alone.
            changed.put(a.stat, v);
            granted.add(a.display);
        }

        if (!changed.isEmpty()) {
            // Store the new bits against the checksum Steam sent with the stats.
            ClientMsgProtobuf<SteammessagesClientserverUserstats.CMsgClientStoreUserStats2.Builder>
                    store = new ClientMsgProtobuf<>(
                            SteammessagesClientserverUserstats.CMsgClientStoreUserStats2.class,
                            EMsg.ClientStoreUserStats2);
            store.getBody().setGameId(s.app)
                    .setSettorSteamId(me.convertToUInt64())
                    .setSetteeSteamId(me.convertToUInt64())
                    .setCrcStats(cb.getCrcStats())
                    .setExplicitReset(false);
            for (Map.Entry<Integer, Integer> e : changed.entrySet())
                store.getBody().addStats(SteammessagesClientserverUserstats.CMsgClientStoreUserStats2
                        .Stats.newBuilder().setStatId(e.getKey()).setStatValue(e.getValue()));
            s.client.send(store);
            Log.i(TAG, "sent " + granted.size() + " achievement(s) to Steam: " + granted);

            // Read back until Steam shows every bit sent; only then write the state.
            stats = null;
            // Up to five reads, 1.5 seconds apart, so confirmation can take about 7.5 seconds plus
            // request time.
            for (int i = 0; i < 5; i++) {
                Thread.sleep(1500);
                UserStatsCallback now = us.getUserStats(s.app, me).toFuture().get(30, TimeUnit.SECONDS);
                if (now.getResult() != EResult.OK) continue;
                Map<Integer, Integer> check = values(now);
                boolean ok = true;
                for (Map.Entry<Integer, Integer> e : changed.entrySet()) {
                    Integer g = check.get(e.getKey());
                    // A bit-mask test: Steam may hold more bits than were sent, but every sent bit
                    // must be present, e.g. read 0b1111 passes for sent 0b0111.
                    if (g == null || (g & e.getValue()) != e.getValue()) { ok = false; break; }
                }
                if (ok) { stats = check; break; }
            }
            // Throwing here leaves the old state file, so waiting still counts these achievements
            // and the next sync sends them again.
            if (stats == null)
                throw new IOException("Steam did not take the achievement(s) yet; they will be sent again");
        }

        // The file is rewritten from every schema definition, so achievements no longer in the
        // schema drop out of it.
        writeState(s.app, defs, stats);
        // The notification is shown only after the state is written, so a failed write gives no
        // unlock notice.
        if (!granted.isEmpty()) notifyUnlocked(granted);
        return granted;
    }

    private static Map<Integer, Integer> values(UserStatsCallback cb) {
        Map<Integer, Integer> stats = new HashMap<>();
        // A duplicate stat id keeps the later value.
        for (Stats st : cb.getStats()) stats.put(st.getStatId(), st.getStatValue());
        return stats;
    }

    /**
     * One achievement: its API name, the text shown to the user, and the stat id and bit index
     * that hold its unlock flag.
     */
    private static final class Ach {
        String name, display;
        int stat, bit;
    }

    private static Map<String, Ach> parseSchema(KeyValue schema) {
        Map<String, Ach> out = new LinkedHashMap<>();
        // Looks for the stats node at the root or up to three levels below, since the schema may
        // wrap it in other keys.
        KeyValue stats = find(schema, "stats", 3);
        if (stats == null) return out;
        for (KeyValue stat : stats.getChildren()) {
            KeyValue bits = child(stat, "bits");
            if (bits == null) continue;
            int id;
            // Stat entries whose key is not a number are skipped, since the stat id must be an
            // integer.
            try { id = Integer.parseInt(stat.getName()); } catch (NumberFormatException e) { continue; }
            for (KeyValue b : bits.getChildren()) {
                KeyValue name = child(b, "name");
                // A bit without a name cannot be matched to a game unlock, so it is skipped.
                if (name == null || name.getValue() == null) continue;
                Ach a = new Ach();
                a.stat = id;
                // A non-numeric bit key drops only that bit; other bits of the stat are still
                // read.
                try { a.bit = Integer.parseInt(b.getName()); } catch (NumberFormatException e) { continue; }
                a.name = name.getValue();
                a.display = a.name;
                KeyValue display = child(b, "display");
                // child returns null for a null parent, so a missing display node is handled
                // without a separate check.
                KeyValue dn = child(display, "name");
                if (dn != null) {
                    if (dn.getValue() != null && !dn.getValue().isEmpty()) a.display = dn.getValue();
                    KeyValue en = child(dn, "english");
                    // English wins over the plain display name, and the API name is the last
                    // fallback.
                    if (en != null && en.getValue() != null) a.display = en.getValue();
                }
                // Insertion order follows the schema, which fixes the order of lines in state.txt;
                // a repeated name keeps the later entry.
                out.put(a.name, a);
            }
        }
        return out;
    }

    private static KeyValue child(KeyValue n, String name) {
        if (n == null) return null;
        for (KeyValue c : n.getChildren())
            if (name.equalsIgnoreCase(c.getName())) return c;
        return null;
    }

    private static KeyValue find(KeyValue n, String name, int depth) {
        if (n == null) return null;
        // The node itself can match, and depth counts the levels still allowed below it, so depth
        // 0 checks only n.
        if (name.equalsIgnoreCase(n.getName())) return n;
        if (depth == 0) return null;
        for (KeyValue c : n.getChildren()) {
            KeyValue r = find(c, name, depth - 1);
            if (r != null) return r;
        }
        return null;
    }

    private void writeState(int app, Map<String, Ach> defs, Map<Integer, Integer> stats) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("appid ").append(app).append('\n');
        for (Ach a : defs.values()) {
            int v = stats.containsKey(a.stat) ? stats.get(a.stat) : 0;
            sb.append("ach ").append(a.name).append(' ')
                    .append((v >>> a.bit) & 1).append(' ')
                    .append(a.display.replace('\n', ' ')).append('\n');
        }
        // The directory is created on the first write; if it already exists the call does nothing.
        dir.mkdirs();
        // Writing a temp file and renaming it means readers see either the old complete file or
        // the new one.
        File tmp = new File(dir, "state.tmp");
        try (OutputStream o = new FileOutputStream(tmp)) {
            o.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!tmp.renameTo(state)) throw new IOException("cannot write " + state);
    }

    private void notifyUnlocked(List<String> granted) {
        try {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            // The channel is created on each call; Android ignores the call when a channel with
            // this id already exists.
            nm.createNotificationChannel(new NotificationChannel(
                    "steam", "Steam achievements", NotificationManager.IMPORTANCE_DEFAULT));
            String text = String.join(", ", granted);
            nm.notify(22506, new Notification.Builder(ctx, "steam")
                    .setSmallIcon(android.R.drawable.star_on)
                    .setContentTitle(granted.size() == 1 ? "Steam achievement unlocked"
                            : granted.size() + " Steam achievements unlocked")
                    .setContentText(text)
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setAutoCancel(true).build());
        } catch (Throwable t) {
            // A notification failure is only logged, because by this point the stats are stored
            // and the state is written.
            Log.w(TAG, "notification", t);
        }
    }

    /**
     * Thrown for logon results that mean the saved token is no longer accepted, so callers can
     * forget it.
     */
    static final class TokenRejected extends IOException {
        TokenRejected(EResult r) { super("Steam asks you to sign in again (" + r + ")"); }
    }

    static final class Session implements AutoCloseable {
        final SteamClient client = new SteamClient(
                SteamConfiguration.create(b -> b.withProtocolTypes(ProtocolTypes.WEB_SOCKET)));
        final CallbackManager mgr = new CallbackManager(client);
        final SteamUser user = client.getHandler(SteamUser.class);
        /**
         * Completed by the callback thread: normally on connect, or exceptionally on disconnect,
         * which then wakes any waiter.
         */
        final CompletableFuture<Boolean> connected = new CompletableFuture<>();
        final CompletableFuture<LoggedOnCallback> loggedOn = new CompletableFuture<>();
        /**
         * Volatile because close sets it on the caller's thread while the callback thread reads it
         * on each loop.
         */
        volatile boolean running = true;
        int app;
        /**
         * Set once the game has been announced as running, so exchange knows to announce it
         * stopped.
         */
        boolean playingSent;

        Session() {
            mgr.subscribe(ConnectedCallback.class, c -> connected.complete(true));
            mgr.subscribe(DisconnectedCallback.class, c -> {
                IOException e = new IOException("disconnected from Steam");
                connected.completeExceptionally(e);
                // Failing both futures makes a wait on connect or logon end at once with this
                // error instead of a 30-second timeout; a future already completed keeps its
                // value.
                loggedOn.completeExceptionally(e);
            });
            mgr.subscribe(LoggedOnCallback.class, loggedOn::complete);
            // Callbacks are pumped on this daemon thread in 250 ms waits, so futures complete
            // while the caller blocks on them.
            Thread t = new Thread(() -> {
                while (running) mgr.runWaitCallbacks(250);
            }, "steam-callbacks");
            t.setDaemon(true);
            t.start();
            // Connecting last means every subscription is in place before the first callback can
            // arrive.
            client.connect();
        }

        void awaitConnected() throws Exception {
            connected.get(30, TimeUnit.SECONDS);
        }

        void logOn(String account, String token) throws Exception {
            LogOnDetails details = new LogOnDetails();
            details.setUsername(account);
            details.setAccessToken(token);
            details.setLoginID(LOGIN_ID);
            details.setShouldRememberPassword(true);
            user.logOn(details);
            // loggedOn completes once per session, so logOn is meant to be called only once on
            // each Session.
            LoggedOnCallback r = loggedOn.get(30, TimeUnit.SECONDS);
            if (r.getResult() == EResult.AccessDenied || r.getResult() == EResult.InvalidPassword
                    || r.getResult() == EResult.Expired || r.getResult() == EResult.Revoked)
                throw new TokenRejected(r.getResult());
            if (r.getResult() != EResult.OK)
                throw new IOException("Steam did not sign in (" + r.getResult() + ")");
            // Kept from the logon reply; a failed logon throws above and leaves it unset.
            cell = r.getCellID();
        }

        /** Cell id Steam reported at logon. */
        int cell;

        @Override public void close() {
            // Each shutdown step swallows its own error so the later steps still run.
            try { user.logOff(); } catch (Throwable ignored) {}
            try { client.disconnect(); } catch (Throwable ignored) {}
            // The callback thread stops after its current 250 ms wait returns.
            running = false;
        }
    }

    static String message(Throwable t) {
        // Unwraps ExecutionException and message-less wrappers to the cause that explains the
        // failure, e.g. an ExecutionException around "disconnected from Steam" yields that text.
        while (t.getCause() != null && (t instanceof ExecutionException
                || t.getMessage() == null)) t = t.getCause();
        // A timeout from any 30-second wait maps to one fixed message that suggests checking the
        // connection.
        if (t instanceof TimeoutException) return "Steam did not answer in time (no internet?)";
        return t.getMessage() != null ? t.getMessage() : t.toString();
    }

    /** What the QR flow reports back: the fresh code to display, then the final outcome. */
    interface QrListener {
        void qr(String url);
        void done(String error);
    }

    private static List<String> readLines(File f) {
        List<String> out = new ArrayList<>();
        if (!f.isFile()) return out;
        try {
            // Lines are trimmed and blank ones dropped; a missing or unreadable file yields an
            // empty list rather than an error.
            for (String line : new String(Files.readAllBytes(f.toPath()),
                    StandardCharsets.UTF_8).split("\n"))
                if (!line.trim().isEmpty()) out.add(line.trim());
        } catch (IOException ignored) {}
        return out;
    }

    private static void append(File f, List<String> lines) throws IOException {
        try (OutputStream o = new FileOutputStream(f, true)) {
            for (String l : lines) o.write((l + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }
}
