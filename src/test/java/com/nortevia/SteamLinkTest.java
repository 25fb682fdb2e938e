package com.nortevia;

import static com.nortevia.TestSupport.*;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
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
    /**
     * The QR URLs shown, filled from the sign-in thread and read with a timeout.
     */
    private final BlockingQueue<String> qr = new LinkedBlockingQueue<>();
    /**
     * One entry per finished sign-in: "ok" or the error text.
     */
    private final BlockingQueue<String> done = new LinkedBlockingQueue<>();
    private File steam;

    @Before public void steam() throws Exception {
        steam = tmp.newFolder("steam");
        System.setProperty("steam.standin.dir", steam.getPath());
        write(new File(steam, "account.txt"), "vivi\n");
        write(new File(steam, "owned.txt"), "377840\n");
        // ACH_A and ACH_B are bits 0 and 1 of stat 1, and ACH_C is bit 3 of stat 2. Single quotes
        // are written here and turned into double quotes.
        write(new File(steam, "schema-377840.txt"), ("'377840' { 'stats' {\n"
                + " '1' { 'bits' { '0' { 'name' 'ACH_A' 'display' { 'name' { 'english' 'Jump rope' } } }\n"
                + "                '1' { 'name' 'ACH_B' 'display' { 'name' { 'english' 'Frog catcher' } } } } }\n"
                + " '2' { 'bits' { '3' { 'name' 'ACH_C' 'display' { 'name' { 'english' 'Chocobo hot' } } } } } } }\n")
                .replace('\'', '"'));
        // ACH_A is already on Steam.
        write(new File(steam, "stats-377840.txt"), "1 1\n");
        // The app has unlocked ACH_A and ACH_C, so only ACH_C is new to Steam.
        write(Achievements.file(ctx), "ACH_A\nACH_C\n");
    }

    @After public void noSteam() {
        System.clearProperty("steam.standin.dir");
    }

    private SteamLink.QrListener ui() {
        return new SteamLink.QrListener() {
            @Override public void qr(String url) { qr.add(url); }
            // A null error means success and is queued as "ok".
            @Override public void done(String error) { done.add(error == null ? "ok" : error); }
        };
    }

    /** signInQr on its own thread, as the launcher runs it, until the code is shown. */
    private Future<?>[] showCode(SteamLink link) throws Exception {
        // signInQr puts its Future in handle[0]; cancelling that Future ends the sign-in.
        Future<?>[] handle = new Future<?>[1];
        new Thread(() -> link.signInQr(ui(), handle)).start();
        // poll returns null after 30 s, which fails here with a NullPointerException.
        assertTrue(qr.poll(30, TimeUnit.SECONDS).startsWith("standin-steam://qr/"));
        return handle;
    }

    /** The phone approves once the code is shown. */
    private String signIn(SteamLink link) throws Exception {
        showCode(link);
        write(new File(steam, "approved"), "");
        // null if nothing finished within 60 s.
        return done.poll(60, TimeUnit.SECONDS);
    }

    @Test public void launcherSignsInByQrCodeSendsTheUnlockedThenSyncsAndSignsOut() throws Exception {
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        tap(a.box, "Steam");
        tap(a.box, "Sign in to Steam");
        // Cancel works while it connects.
        assertEquals("Connecting to Steam...", a.status.getText().toString());
        tap(a.box, "Cancel");
        until(() -> a.status.getText().toString().equals("Sign-in cancelled."));
        tap(a.box, "Sign in to Steam");
        // The QR code shows as a drawable in the page's fourth child.
        until(() -> ((android.widget.ImageView) a.box.getChildAt(3)).getDrawable() != null);
        write(new File(steam, "approved"), "");
        until(() -> a.status.getText().toString().equals("Signed in as vivi, achievements synced."));
        SteamLink link = new SteamLink(ctx);
        // ACH_C is bit 3 of stat 2; stat 1 keeps its value.
        assertEquals("1 1\n2 8\n", read(new File(steam, "stats-377840.txt")));
        // One line per achievement in schema order, with 1 for unlocked, 0 for locked, and the
        // English name.
        assertEquals("appid 377840\nach ACH_A 1 Jump rope\nach ACH_B 0 Frog catcher\nach ACH_C 1 Chocobo hot\n",
                read(link.state));
        // The one notification is for ACH_C, the only achievement sent.
        List<Notification> posted = shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals("Steam achievement unlocked", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Chocobo hot", posted.get(0).extras.getString(Notification.EXTRA_TEXT));

        // Sync now sends what was unlocked since, with the kept token.
        write(Achievements.file(ctx), "ACH_A\nACH_C\nACH_B\n");
        tap(a.box, "Sync now");
        until(() -> a.status.getText().toString().equals("Synced: sent Frog catcher."));
        // ACH_B is bit 1 of stat 1, so stat 1 goes from 1 (bit 0) to 3.
        assertEquals("1 3\n2 8\n", read(new File(steam, "stats-377840.txt")));

        tap(a.box, "Sign out");
        // Signing out also deletes the state file.
        until(() -> a.status.getText().toString().equals("Signed out of Steam.") && !link.state.exists());
        assertTrue(find(a.box, "Sign in to Steam") != null && !link.signedIn());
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
        // The rejected token signs the link out.
        assertFalse(link.signedIn());
        // Steam's stored stats are left as they were.
        assertEquals("1 1\n", read(new File(steam, "stats-377840.txt")));
    }

    @Test public void anAccountWithoutTheGameStaysSignedInWithNoAchievements() throws Exception {
        // The account owns only game 10, not 377840.
        write(new File(steam, "owned.txt"), "10\n");
        SteamLink link = new SteamLink(ctx);
        String error = signIn(link);
        assertTrue(error, error.startsWith("signed in, but your FF9 achievements could not be read yet: "
                + "this Steam account does not own FINAL FANTASY IX on Steam"));
        assertTrue(link.signedIn());
        // No counts can be read without the game.
        assertNull(link.counts());
        // Both local unlocks, ACH_A and ACH_C, still wait to be sent.
        assertEquals(2, link.waiting());
    }

    @Test public void noSteamToReachEndsTheSignIn() throws Exception {
        System.clearProperty("steam.standin.dir");
        SteamLink link = new SteamLink(ctx);
        // Runs on the test thread, so the failure is already queued when the call returns, and
        // done.poll needs no timeout.
        link.signInQr(ui(), null);
        assertTrue(qr.isEmpty());
        assertEquals("disconnected from Steam", done.poll());
        assertFalse(link.signedIn());
    }

    @Test public void cancellingTheCodeEndsTheSignIn() throws Exception {
        SteamLink link = new SteamLink(ctx);
        Future<?>[] handle = showCode(link);
        while (handle[0] == null) Thread.sleep(10);
        // cancel(true) interrupts the thread that is waiting for approval.
        handle[0].cancel(true);
        assertEquals("cancelled", done.poll(30, TimeUnit.SECONDS));
        write(new File(steam, "approved"), "");
        // Gives a late approval a second to act; the link must stay signed out.
        Thread.sleep(1000);
        assertFalse(link.signedIn());
    }
}
