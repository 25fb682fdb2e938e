package com.nortevia;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

/** The launcher: the game's state and every job the app offers, built in code. */
public class LauncherActivity extends Activity {
    private static final int PICK_GAME = 1;

    private final Handler ui = new Handler(Looper.getMainLooper());
    /** Long work runs here, one job at a time, so two never write the same files at once. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** The page's content; each page rebuilds it. */
    LinearLayout box;
    /** The page's status line: long work's progress and outcome. */
    TextView status;
    /** The page shown: home, settings, states, achievements, steam, signin, storage, report, mods. */
    String page = "home";
    /** The QR sign-in's wait, to cancel when the player leaves it. */
    private Future<?>[] signing;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Reports.installCrashHandler(this);
        Sfx.load(this);
        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(24), dp(16), dp(24), dp(24));
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(android.graphics.Color.rgb(12, 14, 24));
        scroll.addView(box);
        setContentView(scroll);
        // The cursor sound each time focus moves from one control to another.
        scroll.getViewTreeObserver().addOnGlobalFocusChangeListener((old, now) -> {
            if (old != null && now != null) Sfx.play(this, Sfx.CURSOR);
        });
        show("home");
        // A test run goes straight into the game, handing on the test's extras. Not again when the
        // activity is recreated.
        if (b == null && getIntent().getBooleanExtra(TestControl.EXTRA_PLAY, false))
            play(getIntent().getBooleanExtra("autoload", false), getIntent());
    }

    /** Back from the game or another app: the home page shows the state afresh. */
    @Override protected void onRestart() {
        super.onRestart();
        // The game's run may have written the menu sounds missing at the last load.
        Sfx.load(this);
        if (page.equals("home")) show("home");
    }

    @Override protected void onDestroy() {
        // Work already queued still finishes.
        worker.shutdown();
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        Sfx.play(this, Sfx.CANCEL);
        if (page.equals("home")) super.onBackPressed();
        else show("home");
    }

    /** Rebuilds the content as page p. */
    void show(String p) {
        // Leaving the QR code stops the sign-in's wait.
        if (signing != null && signing[0] != null) signing[0].cancel(true);
        signing = null;
        // Leaving the Mods page, the queue stops drawing into it.
        if (page.equals("mods")) DownloadQueue.get(this).setListener(null);
        page = p;
        box.removeAllViews();
        switch (p) {
            case "settings": settings(); break;
            case "states": states(); break;
            case "achievements": achievements(); break;
            case "steam": steam(); break;
            case "signin": signIn(); break;
            case "storage": storage(); break;
            case "report": report(); break;
            case "mods": mods(); break;
            default: home();
        }
    }

    private void home() {
        title("NorteVia");
        GameInstall g = new GameInstall(this);
        String missing = g.missingMessage();
        text(!g.hasGame() ? "The game isn't imported yet. Import your copy of FINAL FANTASY IX"
                + " (with Memoria installed) from a folder, or download it from Steam."
                : missing != null ? missing : "FINAL FANTASY IX is ready to play.");
        if (g.hasGame()) text(g.hasMoguri() ? "Moguri Mod: found." : "Moguri Mod: not found.");
        if (Storage.sdMissing(this))
            text("The SD card with your files is missing. Insert it again; until then the files on this device are used.");
        String exit = Reports.lastGameExit(this);
        if (exit != null) text("Last game: " + exit);
        FlowRow r = row();
        if (g.hasGame()) {
            button(r, "Play", v -> play(false, null));
            // Continue needs Memoria's autosave.
            if (SaveStates.autosave(this).isFile()) button(r, "Continue", v -> play(true, null));
        }
        button(r, "Import the game", v -> startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_GAME));
        r = row();
        String[][] pages = {{"Settings", "settings"}, {"Save states", "states"},
                {"Achievements", "achievements"}, {"Steam", "steam"}, {"Mods", "mods"},
                {"Storage", "storage"}, {"Report a problem", "report"}};
        for (String[] p : pages) button(r, p[0], v -> show(p[1]));
    }

    /**
     * Writes the settings into Memoria.ini and syncs the mods there, then starts the game: on the
     * second screen when swap_screens is on and there is one, so that GameActivity puts the
     * panels on the main screen.
     */
    private void play(boolean autoload, Intent test) {
        work("Starting the game", p -> {
            Settings.apply(this, new GameInstall(this).game);
            ModCatalog.sync(this);
            return null;
        }, () -> {
            Intent game = new Intent(this, GameActivity.class).putExtra("autoload", autoload);
            if (test != null) game.putExtra("test_load", test.getStringExtra("test_load"))
                    .putExtra("test_args", test.getStringExtra("test_args"));
            Display[] second = ((DisplayManager) getSystemService(DISPLAY_SERVICE))
                    .getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
            if (Settings.get(this, Settings.find("swap_screens")) != 0 && second.length > 0) {
                ActivityOptions o = ActivityOptions.makeBasic().setLaunchDisplayId(second[0].getDisplayId());
                startActivity(game.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), o.toBundle());
            } else {
                startActivity(game);
            }
        });
    }

    /** The picked folder: the game is copied from it, then what is missing or that it is done. */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != PICK_GAME || result != RESULT_OK || data == null || data.getData() == null) return;
        Uri tree = data.getData();
        show("home");
        work("Importing the game", p -> {
            GameInstall g = new GameInstall(this);
            g.importFrom(tree, p::accept);
            String missing = g.missingMessage();
            return missing != null ? missing : "Done: the game is imported and ready to play.";
        }, this::redraw);
    }

    /** Each option with its value and note; choosing one moves it on and writes Memoria.ini. */
    private void settings() {
        title("Settings");
        for (Settings.Option o : Settings.OPTIONS) {
            Button b = button(null, o.label + ": " + Settings.valueText(this, o), null);
            b.setOnClickListener(v -> {
                int now = Settings.get(this, o);
                Settings.set(this, o, o.isBool() ? 1 - now : (now + 1) % o.choices.length);
                b.setText(o.label + ": " + Settings.valueText(this, o));
                work("Saving", p -> {
                    Settings.apply(this, new GameInstall(this).game);
                    return o.label + ": " + Settings.valueText(this, o) + ", saved.";
                }, null);
            });
            if (o.note != null) note(o.note);
        }
    }

    private void states() {
        title("Save states");
        note("Select+R1 in the game keeps one. Restore makes it the autosave, which Continue loads.");
        for (int i = 1; i <= SaveStates.SLOTS; i++) {
            int slot = i;
            String d = SaveStates.describe(this, slot);
            text("Slot " + slot + ": " + (d == null ? "empty" : d));
            if (d == null) continue;
            FlowRow r = row();
            button(r, "Restore", v -> work("Restoring slot " + slot, p -> {
                SaveStates.restore(this, slot);
                return "Slot " + slot + " is the autosave now: Continue starts from it.";
            }, this::redraw));
            button(r, "Delete", v -> work("Deleting slot " + slot, p -> {
                SaveStates.delete(this, slot);
                return "Slot " + slot + " deleted.";
            }, this::redraw));
        }
    }

    private void achievements() {
        title("Achievements");
        List<String> got = Achievements.unlocked(this);
        text(got.size() + " unlocked" + (got.isEmpty() ? "." : ":"));
        for (String id : got) text("  " + Achievements.pretty(id));
        text("Steam: " + Achievements.steamNote(this));
        int[] n = new SteamLink(this).counts();
        if (n != null) text("On Steam: " + n[0] + " of " + n[1] + " unlocked.");
    }

    /** Signing in, syncing, signing out; and the game's download from Steam. */
    private void steam() {
        title("Steam");
        text("Steam: " + Achievements.steamNote(this));
        FlowRow r = row();
        if (!new SteamLink(this).signedIn()) {
            button(r, "Sign in to Steam", v -> show("signin"));
        } else {
            button(r, "Sync now", v -> work("Syncing with Steam", p -> {
                List<String> sent = new SteamLink(this).sync();
                return sent.isEmpty() ? "Synced: nothing new to send."
                        : "Synced: sent " + String.join(", ", sent) + ".";
            }, this::redraw));
            button(r, "Sign out", v -> work("Signing out", p -> {
                new SteamLink(this).signOut();
                return "Signed out of Steam.";
            }, this::redraw));
        }
        note("Download the game from Steam (the account must own it); Memoria is installed with it.");
        TextView st = text(SteamFiles.status);
        r = row();
        if (SteamFiles.busy) {
            button(r, "Stop", v -> SteamFiles.cancel.set(true));
            // Shows the download's status until it ends, then the page again with its outcome.
            ui.postDelayed(new Runnable() {
                @Override public void run() {
                    if (st.getParent() == null) return; // the page was left
                    if (!SteamFiles.busy) { show("steam"); return; }
                    st.setText(SteamFiles.status);
                    ui.postDelayed(this, 500);
                }
            }, 500);
        } else {
            button(r, "Download from Steam", v -> {
                SteamFiles.start(this, null);
                show("steam");
            });
        }
    }

    /** The QR code to scan with the Steam app, until it is approved or cancelled. */
    private void signIn() {
        title("Sign in to Steam");
        status.setText("Connecting to Steam...");
        ImageView code = new ImageView(this);
        box.addView(code, new LinearLayout.LayoutParams(dp(260), dp(260)));
        Future<?>[] handle = signing = new Future<?>[1];
        Thread t = new Thread(() -> new SteamLink(this).signInQr(new SteamLink.QrListener() {
            @Override public void qr(String url) {
                Bitmap b = qrCode(url);
                ui.post(() -> {
                    if (handle != signing) return;
                    code.setImageBitmap(b);
                    status.setText("Scan this code with the Steam app on your phone, then approve the sign-in.");
                });
            }

            @Override public void done(String error) {
                ui.post(() -> {
                    // The player may have left the page meanwhile.
                    if (handle != signing) return;
                    show("steam");
                    SteamLink link = new SteamLink(LauncherActivity.this);
                    status.setText(error == null ? "Signed in as " + link.accountName() + ", achievements synced."
                            : error.equals("cancelled") ? "Sign-in cancelled."
                            : link.signedIn() ? error : "Not signed in: " + error);
                    if (error != null && !error.equals("cancelled")) Sfx.play(LauncherActivity.this, Sfx.BUZZER);
                });
            }
        }, handle), "steam-sign-in");
        t.start();
        // Stops whichever wait the sign-in is in, connecting included.
        button(null, "Cancel", v -> t.interrupt());
    }

    /** A QR code of text, black on white. */
    static Bitmap qrCode(String text) {
        com.google.zxing.common.BitMatrix m;
        try {
            m = new com.google.zxing.qrcode.QRCodeWriter().encode(text, com.google.zxing.BarcodeFormat.QR_CODE, 512, 512);
        } catch (com.google.zxing.WriterException e) {
            throw new IllegalArgumentException(e);
        }
        int w = m.getWidth(), h = m.getHeight();
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) px[y * w + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }

    /** Where the files are, the free space, and the move to the SD card or back. */
    private void storage() {
        title("Storage");
        boolean sd = Storage.onSd(this);
        File root = Storage.root(this);
        text("Your files are in " + root + (sd && !Storage.sdMissing(this) ? " (SD card)." : " (this device)."));
        text(Storage.human(root.getUsableSpace()) + " free there.");
        File card = Storage.sdRoot(this);
        if (Storage.sdMissing(this)) text("The SD card with your files is missing.");
        if (sd) {
            button(null, "Move back to this device", v -> move(false));
        } else if (card != null) {
            text("SD card: " + Storage.human(card.getUsableSpace()) + " free.");
            button(null, "Move to the SD card", v -> move(true));
        } else {
            note("No SD card is inserted.");
        }
    }

    private void move(boolean toSd) {
        work("Moving your files", p -> {
            Storage.move(this, toSd, p::accept);
            return "Your files are on " + (toSd ? "the SD card" : "this device") + " now.";
        }, this::redraw);
    }

    /** A report zip in Downloads, then the issue page to attach it to. */
    private void report() {
        title("Report a problem");
        note("Makes a zip of the logs and this device's details in Downloads, then opens the issue page:"
                + " say what happened there and attach the zip.");
        CheckBox saves = check("Include my saves"), state = check("Include the newest save state");
        button(null, "Make the report", v -> {
            boolean s = saves.isChecked(), t = state.isChecked();
            work("Making the report", p -> {
                File zip = Reports.build(this, s, t);
                // Downloads may name it otherwise: a second report in the same minute gets " (1)".
                String name = zip.getName();
                try (Cursor c = getContentResolver().query(Reports.toDownloads(this, zip),
                        new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                    if (c != null && c.moveToFirst()) name = c.getString(0);
                }
                Uri issue = Reports.issueUrl(this);
                ui.post(() -> startActivity(new Intent(Intent.ACTION_VIEW, issue)));
                return "The report is in Downloads as " + name + ". Attach it to the issue on the page that opened.";
            }, null);
        });
    }

    /** Long work: given its progress callback; returns what to say at the end, or null. */
    interface Work { String run(Consumer<String> progress) throws Exception; }

    /**
     * Runs w off the UI thread, with its progress in the status line. On success then runs on
     * the UI thread; an error is said with the buzzer.
     */
    void work(String start, Work w, Runnable then) {
        status.setText(start + "...");
        worker.execute(() -> {
            String said;
            boolean ok = true;
            try {
                said = w.run(m -> ui.post(() -> status.setText(m)));
            } catch (Exception e) {
                ok = false;
                said = "Failed: " + (e.getMessage() != null ? e.getMessage() : e.toString());
            }
            boolean done = ok;
            String out = said;
            ui.post(() -> {
                if (done && then != null) then.run();
                if (out != null) status.setText(out);
                if (!done) Sfx.play(this, Sfx.BUZZER);
            });
        });
    }

    void redraw() { show(page); }

    /** The page's title, its status line, and Back on every page but home. */
    void title(String s) {
        text(s).setTextSize(26);
        status = text("");
        status.setTextColor(0xFFFFE08A);
        if (!page.equals("home")) button(null, "Back", v -> onBackPressed());
    }

    TextView text(String s) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextColor(0xFFFFFFFF);
        t.setTextSize(17);
        t.setPadding(0, dp(4), 0, dp(4));
        box.addView(t);
        return t;
    }

    TextView note(String s) {
        TextView t = text(s);
        t.setTextSize(14);
        t.setTextColor(0xFFA8AEC2);
        return t;
    }

    FlowRow row() {
        FlowRow r = new FlowRow(this);
        box.addView(r);
        return r;
    }

    /** A button in row r (or on its own line), with the pointing hand beside it when focused. */
    Button button(ViewGroup r, String label, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setOnClickListener(l);
        b.setCompoundDrawablesRelativeWithIntrinsicBounds(
                new HandCursor(getResources().getDisplayMetrics().density), null, null, null);
        b.setCompoundDrawablePadding(dp(6));
        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp(4), dp(8), dp(4));
        if (r != null) r.addView(b, lp); else box.addView(b, new LinearLayout.LayoutParams(lp));
        return b;
    }

    CheckBox check(String label) {
        CheckBox c = new CheckBox(this);
        c.setText(label);
        c.setTextColor(0xFFFFFFFF);
        box.addView(c);
        return c;
    }

    int dp(int n) { return Math.round(n * getResources().getDisplayMetrics().density); }

    // ---- Mods ----

    /** The cached catalog is fetched again once it is a day old. */
    private static final long MODS_MAX_AGE = 24L * 60 * 60 * 1000;

    /** The Mods page's parts that are drawn again on their own. */
    private LinearLayout modsQueue, modsInstalled, modsCatalog;
    private EditText modsSearch;
    private String modsCategory;          // null shows every category
    private boolean modsInstalledOnly;
    private int modsPending = -1;         // the queue's pending count when the page was last drawn
    /** Each queue entry and its state as modsQueue shows them, in order. */
    private List<Object> modsQueued;

    /**
     * The Mods page: the download queue, the installed mods in load order with their sub-mods,
     * and the catalog. The catalog is fetched when there is none or it is old.
     */
    private void mods() {
        title("Mods");
        FlowRow r = row();
        button(r, "Refresh the catalog", v -> work("Fetching the catalog", p -> {
            ModCatalog.refresh(this);
            return "The catalog is up to date.";
        }, this::drawMods));
        button(r, "Update all", v -> {
            List<ModCatalog.Mod> updates = ModCatalog.updates(this);
            for (ModCatalog.Mod m : updates) DownloadQueue.get(this).add(m, true);
            status.setText(updates.isEmpty() ? "Every installed mod is up to date."
                    : updates.size() + " updates queued.");
            drawMods();
        });
        button(r, "All on", v -> work("Saving", p -> { ModCatalog.setAll(this, true); return ""; }, this::drawMods));
        button(r, "All off", v -> work("Saving", p -> { ModCatalog.setAll(this, false); return ""; }, this::drawMods));
        text("Downloads").setTextSize(20);
        modsQueue = part();
        modsQueued = null;
        // Each visit starts with every mod shown, as the page did when it had a view of its own.
        modsCategory = null;
        modsInstalledOnly = false;
        text("Installed, in load order").setTextSize(20);
        modsInstalled = part();
        text("Catalog").setTextSize(20);
        modsSearch = new EditText(this);
        modsSearch.setSingleLine(true);
        modsSearch.setHint("Search");
        modsSearch.setTextColor(0xFFFFFFFF);
        modsSearch.setHintTextColor(0xFF8890A0);
        modsSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { drawCatalog(); }
        });
        box.addView(modsSearch);
        modsCatalog = part();
        // The queue calls from its own threads too, so each call is moved to the UI thread. An
        // entry that finishes changes what is installed, and then the whole page is drawn again.
        DownloadQueue.get(this).setListener(() -> runOnUiThread(() -> {
            if (DownloadQueue.get(this).pendingCount() != modsPending) drawMods();
            else drawQueue();
        }));
        drawMods();
        if (ModCatalog.age(this) > MODS_MAX_AGE) work("Fetching the catalog", p -> {
            ModCatalog.refresh(this);
            return "";
        }, this::drawMods);
    }

    /** A part of the page, drawn again by itself. */
    private LinearLayout part() {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        box.addView(l);
        return l;
    }

    /** Draws part afresh: meanwhile the page's helpers add to it. */
    private void drawInto(LinearLayout part, Runnable draw) {
        LinearLayout page = box;
        box = part;
        part.removeAllViews();
        try { draw.run(); } finally { box = page; }
    }

    private void drawMods() {
        modsPending = DownloadQueue.get(this).pendingCount();
        drawQueue();
        drawInstalled();
        drawCatalog();
    }

    /**
     * Each download with its phase, percent and error, and what can be done with it. While no
     * entry comes, goes or changes state, only the texts follow, so a tap pending on a button is
     * not lost to a new one.
     */
    private void drawQueue() {
        DownloadQueue q = DownloadQueue.get(this);
        List<DownloadQueue.Item> items = q.snapshot();
        List<Object> queued = new ArrayList<>();
        for (DownloadQueue.Item it : items) Collections.addAll(queued, it, it.state);
        if (queued.equals(modsQueued)) {
            // Each entry's line, then its row of buttons.
            for (int i = 0; i < items.size(); i++) ((TextView) modsQueue.getChildAt(2 * i)).setText(line(items.get(i)));
            return;
        }
        modsQueued = queued;
        drawInto(modsQueue, () -> {
            for (DownloadQueue.Item it : items) {
                text(line(it));
                FlowRow r = row();
                if (it.state == DownloadQueue.State.QUEUED || it.state == DownloadQueue.State.RUNNING) {
                    button(r, "Cancel", v -> { q.cancel(it); drawQueue(); });
                }
                if (it.state == DownloadQueue.State.QUEUED) {
                    button(r, "Up", v -> { q.move(it, -1); drawQueue(); });
                    button(r, "Down", v -> { q.move(it, 1); drawQueue(); });
                }
                if (it.state == DownloadQueue.State.FAILED || it.state == DownloadQueue.State.CANCELLED) {
                    button(r, "Retry", v -> { q.retry(it); drawQueue(); });
                }
            }
            if (items.isEmpty()) note("Nothing is downloading.");
            else button(null, "Clear finished", v -> { q.clearFinished(); drawQueue(); });
        });
    }

    private static String line(DownloadQueue.Item it) {
        int percent = it.percent();
        return it.mod.name + (it.update ? " (update)" : "") + ": " + it.phase
                + (percent >= 0 && it.state == DownloadQueue.State.RUNNING ? " " + percent + "%" : "")
                + (it.error != null ? " - " + it.error : "");
    }

    /** The installed mods in load order: on or off, up or down, their sub-mods, remove. */
    private void drawInstalled() {
        drawInto(modsInstalled, () -> {
            List<String> on = ModCatalog.enabled(this);
            for (String folder : ModCatalog.installedFolders(this)) {
                ModCatalog.Mod listed = ModCatalog.byFolder(this, folder);
                // A mod the catalog does not know is named by its folder.
                final ModCatalog.Mod mod = listed != null ? listed : new ModCatalog.Mod();
                if (listed == null) mod.name = mod.folder = folder;
                boolean enabled = false;
                for (String f : on) enabled |= f.equalsIgnoreCase(folder);
                CheckBox c = check(mod.name);
                c.setChecked(enabled);
                c.setOnCheckedChangeListener((v, now) -> work("Saving", p -> {
                    ModCatalog.setEnabled(this, folder, now);
                    return "";
                }, this::drawMods));
                FlowRow r = row();
                if (enabled) {
                    button(r, "Up", v -> work("Saving", p -> { ModCatalog.move(this, folder, -1); return ""; }, this::drawMods));
                    button(r, "Down", v -> work("Saving", p -> { ModCatalog.move(this, folder, 1); return ""; }, this::drawMods));
                }
                button(r, "Remove", v -> work("Removing " + mod.name, p -> {
                    ModDownloader.remove(this, mod);
                    return mod.name + " removed.";
                }, this::drawMods));
                if (ModCatalog.choiceCount(this, folder) > 0) {
                    Set<String> chosen = ModCatalog.chosen(this, folder);
                    for (ModCatalog.SubMod s : ModCatalog.subMods(this, folder)) {
                        // A header titles the choices below it; mappings switch themselves.
                        if (s.header) text("  " + s.name).setTextSize(15);
                        else if (s.choice()) {
                            CheckBox sub = check("    " + s.name + (s.description.isEmpty() ? "" : ": " + s.description));
                            sub.setChecked(ModCatalog.isChosen(chosen, s));
                            sub.setOnCheckedChangeListener((v, now) -> work("Saving", p -> {
                                ModCatalog.choose(this, folder, s, now);
                                return "";
                            }, this::drawMods));
                        }
                    }
                }
            }
            if (modsInstalled.getChildCount() == 0) note("No mods installed.");
        });
    }

    /** The category filters and every catalog mod that matches them and the search. */
    private void drawCatalog() {
        drawInto(modsCatalog, () -> {
            List<ModCatalog.Mod> all = ModCatalog.mods(this);
            FlowRow r = row();
            // The picked category's button is greyed out.
            button(r, "All", v -> { modsCategory = null; drawCatalog(); }).setEnabled(modsCategory != null);
            for (String cat : ModCatalog.categories(all))
                button(r, cat, v -> { modsCategory = cat; drawCatalog(); }).setEnabled(!cat.equals(modsCategory));
            CheckBox only = check("Installed only");
            only.setChecked(modsInstalledOnly);
            only.setOnCheckedChangeListener((v, now) -> {
                modsInstalledOnly = now;
                drawCatalog();
            });
            if (all.isEmpty()) {
                note("No catalog yet: refresh the catalog to fetch it.");
                return;
            }
            DownloadQueue q = DownloadQueue.get(this);
            List<ModCatalog.Mod> shown = ModCatalog.search(this, all, modsSearch.getText().toString(),
                    modsCategory, modsInstalledOnly);
            for (ModCatalog.Mod m : shown) {
                boolean installed = ModCatalog.installed(this, m), update = ModCatalog.updatable(this, m);
                String size = m.sizeText(), version = ModCatalog.installedVersion(this, m);
                TextView name = text(m.name + " " + m.version);
                name.setTextSize(18);
                name.setPadding(0, dp(12), 0, dp(4));
                note("by " + m.author + (size.isEmpty() ? "" : ", " + size)
                        + (installed ? ", installed" + (version.isEmpty() ? "" : " " + version) : "")
                        + (update ? ", update available" : ""));
                note(m.description);
                if (q.pending(m) != null) note("In the download queue.");
                else if (!installed || update) button(null, update ? "Update" : "Install",
                        v -> { q.add(m, installed); drawMods(); });
            }
            if (shown.isEmpty()) note("No mod matches.");
        });
    }
}
