package com.nortevia;

import android.app.Activity;
import android.os.Bundle;

/** The launcher: the game's state and every job the app offers, built in code. */
public class LauncherActivity extends Activity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
    }

    // ---- Mods ----

    /** The cached catalog is fetched again once it is a day old. */
    private static final long MODS_MAX_AGE = 24L * 60 * 60 * 1000;
    /** Mod changes run here, one at a time, off the UI thread. */
    private static final java.util.concurrent.ExecutorService MODS_WORK =
            java.util.concurrent.Executors.newSingleThreadExecutor();

    private android.widget.TextView modsNote;
    private android.widget.EditText modsSearch;
    private android.widget.LinearLayout modsQueue, modsInstalled, modsCatalog;
    private FlowRow modsFilters;
    private String modsCategory;          // null shows every category
    private boolean modsInstalledOnly;
    private int modsPending = -1;         // the queue's pending count when the page was last drawn

    /**
     * The Mods page: the download queue, the installed mods in load order with their sub-mods,
     * and the catalog. The catalog is fetched when there is none or it is old.
     */
    void showMods() {
        android.widget.LinearLayout page = modsColumn();
        page.setPadding(32, 24, 32, 24);
        FlowRow top = new FlowRow(this);
        top.addView(modsButton("Back", () -> {
            DownloadQueue.get(this).setListener(null);
            recreate();
        }));
        top.addView(modsButton("Refresh the catalog", () -> modsRun("Fetching the catalog...",
                "The catalog is up to date.", () -> ModCatalog.refresh(this))));
        top.addView(modsButton("Update all", () -> {
            java.util.List<ModCatalog.Mod> updates = ModCatalog.updates(this);
            for (ModCatalog.Mod m : updates) DownloadQueue.get(this).add(m, true);
            modsNote.setText(updates.isEmpty() ? "Every installed mod is up to date."
                    : updates.size() + " updates queued.");
            drawMods();
        }));
        top.addView(modsButton("All on", () -> modsRun(null, "", () -> ModCatalog.setAll(this, true))));
        top.addView(modsButton("All off", () -> modsRun(null, "", () -> ModCatalog.setAll(this, false))));
        page.addView(top);
        page.addView(modsNote = modsText("", 14));
        page.addView(modsText("Downloads", 20));
        page.addView(modsQueue = modsColumn());
        page.addView(modsText("Installed, in load order", 20));
        page.addView(modsInstalled = modsColumn());
        page.addView(modsText("Catalog", 20));
        modsSearch = new android.widget.EditText(this);
        modsSearch.setSingleLine(true);
        modsSearch.setHint("Search");
        modsSearch.setTextColor(0xFFFFFFFF);
        modsSearch.setHintTextColor(0xFF8890A0);
        modsSearch.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(android.text.Editable s) { drawCatalog(); }
        });
        page.addView(modsSearch);
        page.addView(modsFilters = new FlowRow(this));
        page.addView(modsCatalog = modsColumn());
        android.widget.ScrollView scroll = new android.widget.ScrollView(this);
        scroll.setBackgroundColor(android.graphics.Color.rgb(12, 14, 24));
        scroll.addView(page);
        setContentView(scroll);
        // The queue calls from its own threads too, so each call is moved to the UI thread. An
        // entry that finishes changes what is installed, and then the whole page is drawn again.
        DownloadQueue.get(this).setListener(() -> runOnUiThread(() -> {
            if (DownloadQueue.get(this).pendingCount() != modsPending) drawMods();
            else drawQueue();
        }));
        drawMods();
        if (ModCatalog.age(this) > MODS_MAX_AGE) {
            modsRun("Fetching the catalog...", "", () -> ModCatalog.refresh(this));
        }
    }

    private void drawMods() {
        modsPending = DownloadQueue.get(this).pendingCount();
        drawQueue();
        drawInstalled();
        drawCatalog();
    }

    /** Each download with its phase, percent and error, and what can be done with it. */
    private void drawQueue() {
        DownloadQueue q = DownloadQueue.get(this);
        modsQueue.removeAllViews();
        for (DownloadQueue.Item it : q.snapshot()) {
            int percent = it.percent();
            modsQueue.addView(modsText(it.mod.name + (it.update ? " (update)" : "") + ": " + it.phase
                    + (percent >= 0 && it.state == DownloadQueue.State.RUNNING ? " " + percent + "%" : "")
                    + (it.error != null ? " - " + it.error : ""), 16));
            FlowRow row = new FlowRow(this);
            if (it.state == DownloadQueue.State.QUEUED || it.state == DownloadQueue.State.RUNNING) {
                row.addView(modsButton("Cancel", () -> { q.cancel(it); drawQueue(); }));
            }
            if (it.state == DownloadQueue.State.QUEUED) {
                row.addView(modsButton("Up", () -> { q.move(it, -1); drawQueue(); }));
                row.addView(modsButton("Down", () -> { q.move(it, 1); drawQueue(); }));
            }
            if (it.state == DownloadQueue.State.FAILED || it.state == DownloadQueue.State.CANCELLED) {
                row.addView(modsButton("Retry", () -> { q.retry(it); drawQueue(); }));
            }
            modsQueue.addView(row);
        }
        if (modsQueue.getChildCount() == 0) modsQueue.addView(modsText("Nothing is downloading.", 14));
        else modsQueue.addView(modsButton("Clear finished", () -> { q.clearFinished(); drawQueue(); }));
    }

    /** The installed mods in load order: on or off, up or down, their sub-mods, remove. */
    private void drawInstalled() {
        modsInstalled.removeAllViews();
        java.util.List<String> on = ModCatalog.enabled(this);
        for (String folder : ModCatalog.installedFolders(this)) {
            ModCatalog.Mod listed = ModCatalog.byFolder(this, folder);
            // A mod the catalog does not know is named by its folder.
            final ModCatalog.Mod mod = listed != null ? listed : new ModCatalog.Mod();
            if (listed == null) mod.name = mod.folder = folder;
            boolean enabled = false;
            for (String f : on) enabled |= f.equalsIgnoreCase(folder);
            android.widget.LinearLayout box = modsColumn();
            box.addView(modsCheck(mod.name, enabled, c -> modsRun(null, "",
                    () -> ModCatalog.setEnabled(this, folder, c))));
            FlowRow row = new FlowRow(this);
            if (enabled) {
                row.addView(modsButton("Up", () -> modsRun(null, "", () -> ModCatalog.move(this, folder, -1))));
                row.addView(modsButton("Down", () -> modsRun(null, "", () -> ModCatalog.move(this, folder, 1))));
            }
            row.addView(modsButton("Remove", () -> modsRun("Removing " + mod.name + "...",
                    mod.name + " removed.", () -> ModDownloader.remove(this, mod))));
            box.addView(row);
            if (ModCatalog.choiceCount(this, folder) > 0) {
                java.util.Set<String> chosen = ModCatalog.chosen(this, folder);
                for (ModCatalog.SubMod s : ModCatalog.subMods(this, folder)) {
                    // A header titles the choices below it; mappings switch themselves.
                    if (s.header) box.addView(modsText("  " + s.name, 15));
                    else if (s.choice()) box.addView(modsCheck("    " + s.name
                            + (s.description.isEmpty() ? "" : ": " + s.description),
                            ModCatalog.isChosen(chosen, s),
                            c -> modsRun(null, "", () -> ModCatalog.choose(this, folder, s, c))));
                }
            }
            modsInstalled.addView(box);
        }
        if (modsInstalled.getChildCount() == 0) modsInstalled.addView(modsText("No mods installed.", 14));
    }

    /** The category filters and every catalog mod that matches them and the search. */
    private void drawCatalog() {
        java.util.List<ModCatalog.Mod> all = ModCatalog.mods(this);
        modsFilters.removeAllViews();
        // The picked category's button is greyed out.
        android.widget.Button every = modsButton("All", () -> { modsCategory = null; drawCatalog(); });
        every.setEnabled(modsCategory != null);
        modsFilters.addView(every);
        for (String cat : ModCatalog.categories(all)) {
            android.widget.Button b = modsButton(cat, () -> { modsCategory = cat; drawCatalog(); });
            b.setEnabled(!cat.equals(modsCategory));
            modsFilters.addView(b);
        }
        modsFilters.addView(modsCheck("Installed only", modsInstalledOnly, c -> {
            modsInstalledOnly = c;
            drawCatalog();
        }));
        modsCatalog.removeAllViews();
        if (all.isEmpty()) {
            modsCatalog.addView(modsText("No catalog yet: refresh the catalog to fetch it.", 14));
            return;
        }
        DownloadQueue q = DownloadQueue.get(this);
        for (ModCatalog.Mod m : ModCatalog.search(this, all, modsSearch.getText().toString(),
                modsCategory, modsInstalledOnly)) {
            boolean installed = ModCatalog.installed(this, m), update = ModCatalog.updatable(this, m);
            String size = m.sizeText(), version = ModCatalog.installedVersion(this, m);
            android.widget.TextView title = modsText(m.name + " " + m.version, 18);
            title.setPadding(0, 24, 0, 0);
            modsCatalog.addView(title);
            modsCatalog.addView(modsText("by " + m.author + (size.isEmpty() ? "" : ", " + size)
                    + (installed ? ", installed" + (version.isEmpty() ? "" : " " + version) : "")
                    + (update ? ", update available" : ""), 14));
            modsCatalog.addView(modsText(m.description, 14));
            if (q.pending(m) != null) modsCatalog.addView(modsText("In the download queue.", 14));
            else if (!installed || update) modsCatalog.addView(modsButton(update ? "Update" : "Install",
                    () -> { q.add(m, installed); drawMods(); }));
        }
        if (modsCatalog.getChildCount() == 0) modsCatalog.addView(modsText("No mod matches.", 14));
    }

    /** A change to the mods, which may take a while. */
    private interface ModsJob { void run() throws Exception; }

    /**
     * Runs a job off the UI thread, then draws the page again. The note shows doing meanwhile,
     * then done (null leaves it), or the error.
     */
    private void modsRun(String doing, String done, ModsJob job) {
        if (doing != null) modsNote.setText(doing);
        MODS_WORK.execute(() -> {
            String note = done;
            try {
                job.run();
            } catch (Exception e) {
                note = "Failed: " + (e.getMessage() != null ? e.getMessage() : e.toString());
            }
            final String shown = note;
            runOnUiThread(() -> {
                if (shown != null) modsNote.setText(shown);
                drawMods();
            });
        });
    }

    private android.widget.LinearLayout modsColumn() {
        android.widget.LinearLayout l = new android.widget.LinearLayout(this);
        l.setOrientation(android.widget.LinearLayout.VERTICAL);
        return l;
    }

    private android.widget.TextView modsText(String text, int size) {
        android.widget.TextView t = new android.widget.TextView(this);
        t.setText(text);
        t.setTextSize(size);
        t.setTextColor(0xFFFFFFFF);
        return t;
    }

    private android.widget.Button modsButton(String label, Runnable action) {
        android.widget.Button b = new android.widget.Button(this);
        b.setText(label);
        // Not stretched across a column.
        b.setLayoutParams(new android.view.ViewGroup.MarginLayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        b.setOnClickListener(v -> action.run());
        return b;
    }

    private android.widget.CheckBox modsCheck(String label, boolean checked,
            java.util.function.Consumer<Boolean> changed) {
        android.widget.CheckBox c = new android.widget.CheckBox(this);
        c.setText(label);
        c.setTextColor(0xFFFFFFFF);
        c.setChecked(checked);
        c.setOnCheckedChangeListener((v, on) -> changed.accept(on));
        return c;
    }
}
