package com.nortevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** SteamLink against the stand-in Steam on a folder made here. */
@RunWith(RobolectricTestRunner.class)
public class SteamLinkTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final BlockingQueue<String> qr = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> done = new LinkedBlockingQueue<>();
    private File steam;

    @Before public void steam() throws Exception {
        steam = tmp.newFolder("steam");
        System.setProperty("steam.standin.dir", steam.getPath());
        write(steam, "account.txt", "vivi\n");
        write(steam, "owned.txt", "377840\n");
        write(steam, "schema-377840.txt", ("'377840' { 'stats' {\n"
                + " '1' { 'bits' { '0' { 'name' 'ACH_A' 'display' { 'name' { 'english' 'Jump rope' } } }\n"
                + "                '1' { 'name' 'ACH_B' 'display' { 'name' { 'english' 'Frog catcher' } } } } }\n"
                + " '2' { 'bits' { '3' { 'name' 'ACH_C' 'display' { 'name' { 'english' 'Chocobo hot' } } } } } } }\n")
                .replace('\'', '"'));
        // ACH_A is already on Steam.
        write(steam, "stats-377840.txt", "1 1\n");
        write(Achievements.file(ctx).getParentFile(), "achievements.txt", "ACH_A\nACH_C\n");
    }

    @After public void noSteam() {
        System.clearProperty("steam.standin.dir");
    }

    private SteamLink.QrListener ui() {
        return new SteamLink.QrListener() {
            @Override public void qr(String url) { qr.add(url); }
            @Override public void done(String error) { done.add(error == null ? "ok" : error); }
        };
    }

    /** signInQr on its own thread, as the launcher runs it, until the code is shown. */
    private Future<?>[] showCode(SteamLink link) throws Exception {
        Future<?>[] handle = new Future<?>[1];
        new Thread(() -> link.signInQr(ui(), handle)).start();
        assertTrue(qr.poll(30, TimeUnit.SECONDS).startsWith("standin-steam://qr/"));
        return handle;
    }

    /** The phone approves once the code is shown. */
    private String signIn(SteamLink link) throws Exception {
        showCode(link);
        write(steam, "approved", "");
        return done.poll(60, TimeUnit.SECONDS);
    }

    @Test public void qrSignInSendsUnlockedAchievementsThenSyncAndSignOut() throws Exception {
        SteamLink link = new SteamLink(ctx);
        assertEquals(2, link.waiting());
        assertEquals("ok", signIn(link));
        assertTrue(link.signedIn());
        assertEquals("vivi", link.accountName());
        assertTrue(read(steam, "tokens.txt").contains("vivi " + link.prefs().getString("token", "")));
        // ACH_C is bit 3 of stat 2; stat 1 keeps its value.
        assertEquals("1 1\n2 8\n", read(steam, "stats-377840.txt"));
        assertEquals("appid 377840\nach ACH_A 1 Jump rope\nach ACH_B 0 Frog catcher\nach ACH_C 1 Chocobo hot\n",
                read(link.dir, "state.txt"));
        assertEquals(0, link.waiting());
        List<Notification> posted = shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals("Steam achievement unlocked", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Chocobo hot", posted.get(0).extras.getString(Notification.EXTRA_TEXT));

        // Sync now sends what was unlocked since, with the kept token.
        write(Achievements.file(ctx).getParentFile(), "achievements.txt", "ACH_A\nACH_C\nACH_B\n");
        assertEquals(1, link.waiting());
        assertEquals(List.of("Frog catcher"), link.sync());
        assertEquals("1 3\n2 8\n", read(steam, "stats-377840.txt"));
        assertEquals(0, link.waiting());
        assertEquals(3, link.counts()[0]);

        link.signOut();
        assertFalse(link.signedIn());
        assertFalse(link.state.exists());
    }

    @Test public void aTokenSteamDoesNotKnowAsksToSignInAgain() throws Exception {
        SteamLink link = new SteamLink(ctx);
        link.prefs().edit().putString("account", "vivi").putString("token", "0123abcd").apply();
        try {
            link.sync();
            throw new AssertionError("signed in with an unknown token");
        } catch (SteamLink.TokenRejected e) {
            assertTrue(e.getMessage().startsWith("Steam asks you to sign in again"));
        }
        assertFalse(link.signedIn());
        assertEquals("1 1\n", read(steam, "stats-377840.txt"));
    }

    @Test public void anAccountWithoutTheGameStaysSignedInWithNoAchievements() throws Exception {
        write(steam, "owned.txt", "10\n");
        SteamLink link = new SteamLink(ctx);
        String error = signIn(link);
        assertTrue(error, error.startsWith("signed in, but your FF9 achievements could not be read yet: "
                + "this Steam account does not own FINAL FANTASY IX on Steam"));
        assertTrue(link.signedIn());
        assertNull(link.counts());
        assertEquals(2, link.waiting());
    }

    @Test public void noSteamToReachEndsTheSignIn() throws Exception {
        System.clearProperty("steam.standin.dir");
        SteamLink link = new SteamLink(ctx);
        link.signInQr(ui(), null);
        assertTrue(qr.isEmpty());
        assertEquals("disconnected from Steam", done.poll());
        assertFalse(link.signedIn());
    }

    @Test public void cancellingTheCodeEndsTheSignIn() throws Exception {
        SteamLink link = new SteamLink(ctx);
        Future<?>[] handle = showCode(link);
        while (handle[0] == null) Thread.sleep(10);
        handle[0].cancel(true);
        assertEquals("cancelled", done.poll(30, TimeUnit.SECONDS));
        write(steam, "approved", "");
        Thread.sleep(1000);
        // Nobody took the approval: no token was issued.
        assertTrue(new File(steam, "approved").exists());
        assertFalse(new File(steam, "tokens.txt").exists());
        assertFalse(link.signedIn());
    }

    private static void write(File dir, String name, String text) throws Exception {
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File dir, String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }
}
