package com.nortevia;

import android.content.Context;
import android.os.SystemClock;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The Memoria mod catalog - the list shown on the Mods tab, fetched from
 * Memoria's published catalog and cached on disk.
 *
 * <p>"Installed" here means a folder of the mod's name under the game
 * directory. Enabling a mod is editing Memoria.ini's FolderNames.
 */
final class ModCatalog {

    static final String URL_CATALOG =
            "https://raw.githubusercontent.com/Albeoris/Memoria/mod-catalog/MemoriaCatalog.xml";

    /** One mod as the catalog describes it. */
    static final class Mod {
        String name = "";
        String version = "";
        String folder = "";        // InstallationPath - also the folder under the game
        String author = "";
        String description = "";
        String category = "";
        String url = "";           // DownloadUrl - the archive to fetch
        String website = "";
        String format = "";        // DownloadFormat
        String releaseDate = "";
        String patchNotes = "";
        String preview = "";
        String minMemoria = "";
        final List<String> incompatible = new ArrayList<>();
        final List<SubMod> subMods = new ArrayList<>();
        /**
         * The priority is 0 when the catalog has none or it cannot be parsed.
         */
        int priority;              // The mod's own default load position

        /** The download size named in the patch notes, e.g. "12.5MB", or "". */
        String sizeText() {
            // Only the first match counts, and spaces are dropped. For example, "Download Size:
            // 12.5 MB" gives "12.5MB".
            Matcher m = Pattern.compile("(?i)download size\\s*:\\s*([0-9.,]+\\s*[KMG]B)")
                    .matcher(patchNotes);
            return m.find() ? m.group(1).replace(" ", "") : "";
        }
    }

    /**
     * One entry under a mod's sub-mods. A header only carries a name; a real
     * entry carries an InstallationPath inside the mod's folder.
     */
    static final class SubMod {
        boolean header;
        String name = "";
        String path = "";
        String description = "";
        String group;             // entries of one group are picked one at a time
        boolean isDefault;        // starts switched on
        int priority;             // negative is listed after its own mod
        // A mapping: it switches itself by watching which mods are on, rather
        // than waiting to be picked. At most one of the two is set.
        List<String> withMod;     // on only when every one of these is enabled
        List<String> withoutMod;  // on only when none of these is

        /**
         * Header parsing never sets withMod or withoutMod, so a header is never a mapping.
         */
        boolean auto()   { return withMod != null || withoutMod != null; }
        boolean choice() { return !header && !auto(); }
    }

    private ModCatalog() {}

    // Resolving the install is too much work to do per mod while a list is
    // being drawn, so the answer is kept for two seconds.
    private static File gameDir;
    private static File filesDir;
    private static long pathsAt = -1;

    private static synchronized void paths(Context c) {
        long now = SystemClock.uptimeMillis();
        // pathsAt of -1 means the paths were never resolved. Otherwise the last answer is reused
        // for up to 2000 ms of uptime.
        if (pathsAt >= 0 && now - pathsAt <= 2000) return;
        GameInstall g = new GameInstall(c);
        filesDir = g.files;
        gameDir = g.game;
        pathsAt = now;
    }

    static File game(Context c) { paths(c); return gameDir; }

    static File dir(Context c) { paths(c); return new File(filesDir, "mods"); }

    static File cached(Context c) { return new File(dir(c), "catalog.xml"); }

    /**
     * Fetch the catalog, keeping it only if it arrives whole and parses to at
     * least one mod, so a bad reply never replaces the cached one.
     */
    static void refresh(Context c) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(URL_CATALOG).openConnection();
        conn.setRequestProperty("User-Agent", "NorteVia/" + Updater.installedVersion(c));
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        // A non-200 reply throws before anything is written, so the cached catalog is left as it
        // was.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new IOException("the catalog answered " + conn.getResponseCode());
        }
        dir(c).mkdirs();
        File tmp = new File(dir(c), "catalog.tmp");
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[65536];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        // Parse before swapping: a bad reply never becomes the catalog.
        List<Mod> fresh = parse(tmp);
        // The temporary file is left in place when parsing fails or finds nothing. The next
        // refresh overwrites it.
        if (fresh.isEmpty()) throw new IOException("the catalog came back empty");
        if (!tmp.renameTo(cached(c))) throw new IOException("cannot save the catalog");
    }

    // The cached catalog is re-parsed only when the file on disk has changed.
    private static List<Mod> parsed;
    private static long parsedStamp;

    /** The mods from the cached catalog, parsed once and then reused. */
    static synchronized List<Mod> mods(Context c) {
        File f = cached(c);
        // The stamp changes when either the size or the modification time changes. For example, a
        // 1000-byte file gives (1000 << 20) ^ lastModified, which is 1048576000 ^ lastModified. A
        // missing file stamps 0.
        long stamp = f.isFile() ? (f.length() << 20) ^ f.lastModified() : 0;
        if (parsed == null || stamp != parsedStamp) {
            // Any failure caches an empty list and still records the stamp, so a broken file is
            // not re-parsed on every call, only once it changes on disk.
            try { parsed = parse(f); } catch (Exception e) { parsed = new ArrayList<>(); }
            parsedStamp = stamp;
        }
        // Callers get their own list, but the Mod objects in it are the cached ones and are shared
        // between calls.
        return new ArrayList<>(parsed);
    }

    /** The catalog, keeping only mods that can be downloaded. */
    private static List<Mod> parse(File xml) throws IOException {
        return parse(xml, true);
    }

    /**
     * Reads a catalog or a mod's own ModDescription.xml - both use the same
     * Mod elements. With requireDownload, mods without an InstallationPath or
     * a DownloadUrl are skipped.
     */
    private static List<Mod> parse(File xml, boolean requireDownload) throws IOException {
        List<Mod> out = new ArrayList<>();
        if (!xml.isFile()) return out;
        try (InputStream in = new FileInputStream(xml)) {
            XmlPullParser p = Xml.newPullParser();
            p.setInput(in, "UTF-8");
            Mod m = null;
            int depth = 0, modDepth = -1;
            String field = null;
            SubMod s = null;
            for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
                if (ev == XmlPullParser.START_TAG) {
                    depth++;
                    field = p.getName();
                    // Only the outermost Mod opens an entry. A Mod tag nested inside one is
                    // treated as an unknown field.
                    if (field.equals("Mod") && m == null) {
                        m = new Mod();
                        modDepth = depth;
                    } else if (m != null && s == null && depth == modDepth + 1
                            && (field.equals("SubMod") || field.equals("Header"))) {
                        s = new SubMod();
                        s.header = field.equals("Header");
                    } else if (s != null && !s.header && depth == modDepth + 2
                            && field.equals("Default")) {
                        // The presence of a Default element is enough; its text is not read.
                        s.isDefault = true;
                    }
                } else if (ev == XmlPullParser.END_TAG) {
                    // The depth is still that of the closing SubMod or Header tag here, because it
                    // is only decremented below.
                    if (s != null && depth == modDepth + 1) {
                        // An entry is kept only when it is complete: a header
                        // needs a name, a real entry a name and a path.
                        if (s.header ? !s.name.isEmpty()
                                     : !s.name.isEmpty() && !s.path.isEmpty()) {
                            m.subMods.add(s);
                        }
                        s = null;
                    } else if (m != null && depth == modDepth && p.getName().equals("Mod")) {
                        // && binds tighter than ||. Without requireDownload every Mod is kept;
                        // with it, both folder and url must be non-empty.
                        if (!requireDownload || !m.folder.isEmpty() && !m.url.isEmpty()) out.add(m);
                        m = null;
                    }
                    depth--;
                    // Clearing the field stops whitespace between closing and opening tags from
                    // overwriting a value.
                    field = null;
                } else if (ev == XmlPullParser.TEXT && s != null && field != null) {
                    // While a sub-mod is open, all text goes to it or is dropped. The else-if
                    // means its Name or Priority never reaches the mod's fields.
                    String v = p.getText().trim();
                    if (s.header && depth == modDepth + 1) {
                        s.name = v;
                    } else if (!s.header && depth == modDepth + 2) {
                        switch (field) {
                            case "Name": s.name = v; break;
                            case "InstallationPath": s.path = v; break;
                            case "Description": s.description = v; break;
                            case "Group": s.group = v; break;
                            // ActivateWithMod wins over ActivateWithoutMod whichever comes first,
                            // which keeps at most one of the two set.
                            case "ActivateWithMod": s.withMod = names(v); s.withoutMod = null; break;
                            case "ActivateWithoutMod": if (s.withMod == null) s.withoutMod = names(v); break;
                            case "Priority":
                                // An unparseable priority leaves the default 0.
                                try { s.priority = Integer.parseInt(v); } catch (NumberFormatException ignored) { }
                                break;
                        }
                    }
                } else if (ev == XmlPullParser.TEXT && m != null && field != null && depth == modDepth + 1) {
                    String v = p.getText().trim();
                    switch (field) {
                        case "Name": m.name = v; break;
                        case "Version": m.version = v; break;
                        case "InstallationPath": m.folder = v; break;
                        case "Author": m.author = v; break;
                        case "Description": m.description = v; break;
                        case "Category": m.category = v; break;
                        case "DownloadUrl": m.url = v; break;
                        case "Website": m.website = v; break;
                        case "DownloadFormat": m.format = v; break;
                        case "ReleaseDate": m.releaseDate = v; break;
                        case "PatchNotes": m.patchNotes = v; break;
                        case "PreviewFileUrl": m.preview = v; break;
                        case "MinimumMemoriaVersion": m.minMemoria = v; break;
                        case "IncompatibleWith":
                            // Blank ids are dropped, so "a, ,b" gives [a, b].
                            for (String id : v.split(",")) if (!id.trim().isEmpty()) m.incompatible.add(id.trim());
                            break;
                        case "Priority":
                            try { m.priority = Integer.parseInt(v); } catch (NumberFormatException ignored) { }
                            break;
                    }
                }
            }
        } catch (XmlPullParserException e) {
            throw new IOException("the catalog could not be read: " + e.getMessage());
        }
        return out;
    }

    private static List<String> names(String text) {
        List<String> out = new ArrayList<>();
        for (String s : text.split(",")) out.add(s.trim());
        return out;
    }

    /** How old the cached catalog is; Long.MAX_VALUE when there is none. */
    static long age(Context c) {
        File f = cached(c);
        // A missing catalog reports Long.MAX_VALUE, so it always looks older than any limit.
        return f.isFile() ? System.currentTimeMillis() - f.lastModified() : Long.MAX_VALUE;
    }

    // --- what can be shown ----------------------------------------------------

    /** Every category the catalog uses, in the order it first names them. */
    static List<String> categories(List<Mod> mods) {
        List<String> out = new ArrayList<>();
        for (Mod m : mods) {
            String c = m.category.isEmpty() ? "Other" : m.category;
            if (!out.contains(c)) out.add(c);
        }
        return out;
    }

    /**
     * Keep only what matches: every word of the text has to appear in the
     * name, author, category, description or folder.
     */
    static List<Mod> search(Context c, List<Mod> mods, String text, String category, boolean installedOnly) {
        String q = text == null ? "" : text.toLowerCase(java.util.Locale.ROOT).trim();
        // An empty query splits to [""], and that word is skipped, so every mod matches. For
        // example, "  Moguri  Mod " gives the words [moguri, mod].
        String[] words = q.split("\\s+");
        List<Mod> out = new ArrayList<>();
        for (Mod m : mods) {
            if (installedOnly && !installed(c, m)) continue;
            // This must map an empty category to "Other" exactly as categories does, or that
            // filter would find nothing.
            if (category != null && !category.equals(m.category.isEmpty() ? "Other" : m.category)) continue;
            String hay = (m.name + " " + m.author + " " + m.category + " " + m.description + " " + m.folder)
                    .toLowerCase(java.util.Locale.ROOT);
            boolean ok = true;
            for (String w : words) if (!w.isEmpty() && !hay.contains(w)) { ok = false; break; }
            if (ok) out.add(m);
        }
        return out;
    }

    /** The catalog entry for a folder, if there is one - an installed mod need not be in it. */
    static Mod byFolder(Context c, String folder) {
        // The first match wins, compared without regard to case.
        for (Mod m : mods(c)) if (m.folder.equalsIgnoreCase(folder)) return m;
        return null;
    }

    /** What can be updated: installed, and the catalog holds something newer. */
    static List<Mod> updates(Context c) {
        List<Mod> out = new ArrayList<>();
        for (Mod m : mods(c)) {
            if (updatable(c, m)) out.add(m);
        }
        return out;
    }

    // --- what is actually there ........

    /**
     * The mod folders present: the enabled ones in load order first, then
     * every other catalog mod that is installed.
     */
    static List<String> installedFolders(Context c) {
        List<String> out = new ArrayList<>();
        // Enabled folders missing from disk are left out.
        for (String f : enabled(c)) {          // the user's chosen order comes first
            if (new File(game(c), f).isDirectory()) out.add(f);
        }
        for (Mod m : mods(c)) {                // then anything else that is present
            // Installed folders that are neither enabled nor in the catalog are not listed.
            if (installed(c, m) && !containsIgnoreCase(out, m.folder)) out.add(m.folder);
        }
        return out;
    }

    private static boolean containsIgnoreCase(List<String> list, String value) {
        for (String s : list) if (s.equalsIgnoreCase(value)) return true;
        return false;
    }

    /** Where a mod's files are - its folder under the game directory. */
    static File folder(Context c, Mod m) { return new File(game(c), m.folder); }

    /** Installed means the mod's folder exists under the game directory. */
    static boolean installed(Context c, Mod m) {
        return folder(c, m).isDirectory();
    }

    // --- versioning -----------------------------------------------------------

    /** The version recorded when the mod was installed, or "" if none was. */
    static String installedVersion(Context c, Mod m) {
        try {
            return new String(Files.readAllBytes(
                    new File(dir(c), safe(m.folder) + ".version").toPath()),
                    StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return "";
        }
    }

    /** Records the catalog's version of a mod as the installed one. */
    static void setInstalledVersion(Context c, Mod m) throws IOException {
        dir(c).mkdirs();
        Files.write(new File(dir(c), safe(m.folder) + ".version").toPath(),
                m.version.getBytes(StandardCharsets.UTF_8));
    }

    /** Installed with a recorded version, and the catalog's version is newer. */
    static boolean updatable(Context c, Mod m) {
        String installed = installedVersion(c, m);
        // With no recorded version a mod is never offered as an update.
        return installed(c, m) && !installed.isEmpty() && Updater.compare(m.version, installed) > 0;
    }

    /**
     * Characters outside A-Za-z0-9._- become underscores. For example, the folder "Moguri Mod" is
     * recorded in "Moguri_Mod.version".
     */
    private static String safe(String folder) { return folder.replaceAll("[^A-Za-z0-9._-]", "_"); }

    // --- enabling them ----------------------------------------------------------

    /** Every entry of the ini's FolderNames, sub-mod paths included, as written. */
    static List<String> folderNames(Context c) {
        return list(iniLines(c), "FolderNames");
    }

    static List<String> enabled(Context c) {
        List<String> out = new ArrayList<>();
        for (String s : list(iniLines(c), "FolderNames")) {
            // An entry containing "/" is a sub-mod path.
            if (!s.contains("/")) out.add(s); // sub-mod paths are not mods
        }
        return out;
    }

    static boolean isEnabled(Context c, Mod m) {
        for (String f : enabled(c)) if (f.equalsIgnoreCase(m.folder)) return true;
        return false;
    }

    static void setEnabled(Context c, Mod m, boolean on) throws IOException {
        setEnabled(c, m.folder, on);
    }

    /** Turn a mod on or off, keeping the sub-mod choices as they are. */
    static void setEnabled(Context c, String folder, boolean on) throws IOException {
        // The choices are read from the ini before it is rewritten, because write rebuilds them
        // from this map.
        Map<String, Set<String>> chosen = choices(c);
        List<String> order = enabled(c);
        // Removing first means enabling an already enabled mod moves it rather than listing it
        // twice.
        order.removeIf(f -> f.equalsIgnoreCase(folder));
        if (on) {
            // Enabling puts the mod before the first one with a lower catalog
            // priority, so a fresh install slots into its place in the order.
            List<Mod> catalog = mods(c);
            int pri = priorityOf(catalog, folder);
            // The mod goes before the first with a strictly lower priority, so ties stay ahead of
            // it. For example, with priorities [5, 3, 1] a new mod of priority 3 lands at index 2.
            // Folders missing from the catalog count as 0.
            int at = order.size();
            for (int i = 0; i < order.size(); i++) {
                if (priorityOf(catalog, order.get(i)) < pri) { at = i; break; }
            }
            order.add(at, folder);
        }
        write(c, order, chosen);
    }

    /** Swap a mod with the one delta places away in the load order. */
    static void move(Context c, String folder, int delta) throws IOException {
        Map<String, Set<String>> chosen = choices(c);
        List<String> order = enabled(c);
        int i = -1;
        // With duplicate entries the last match is the one moved.
        for (int k = 0; k < order.size(); k++) if (order.get(k).equalsIgnoreCase(folder)) i = k;
        int j = i + delta;
        // An unknown folder or a move past either end writes nothing.
        if (i < 0 || j < 0 || j >= order.size()) return;
        Collections.swap(order, i, j);
        write(c, order, chosen);
    }

    /**
     * All on or all off. Switching on enables every installed mod, sorted
     * highest priority first.
     */
    static void setAll(Context c, boolean on) throws IOException {
        Map<String, Set<String>> chosen = choices(c);
        List<String> out = new ArrayList<>();
        if (on) {
            List<Mod> catalog = mods(c);
            out.addAll(installedFolders(c));
            // Higher priority first.
            Collections.sort(out, (a, b) -> Integer.compare(priorityOf(catalog, b), priorityOf(catalog, a)));
        }
        write(c, out, chosen);
    }

    /**
     * Rewrite the ini so that it matches what is on disk, keeping the enabled
     * mods and choices. Does nothing when there is no Memoria.ini.
     */
    static void sync(Context c) throws IOException {
        // Without an existing ini nothing is created.
        if (!new File(game(c), "Memoria.ini").isFile()) return;
        write(c, enabled(c), choices(c));
    }

    // --- sub-mods: which of the alternatives a mod loads ---------------------

    /**
     * The sub-mods of an installed mod, from its own ModDescription.xml when
     * that lists any, otherwise from the catalog.
     */
    static List<SubMod> subMods(Context c, String folder) {
        Mod local = description(c, folder);
        // The description's own list is returned, not a copy.
        if (local != null && !local.subMods.isEmpty()) return local.subMods;
        Mod listed = byFolder(c, folder);
        return listed != null ? listed.subMods : new ArrayList<>();
    }

    /** How many sub-mods of a mod can be picked by hand. */
    static int choiceCount(Context c, String folder) {
        int n = 0;
        for (SubMod s : subMods(c, folder)) if (s.choice()) n++;
        return n;
    }

    /** The picked sub-mod paths of a mod, compared without regard to case or slash. */
    static Set<String> chosen(Context c, String folder) {
        Set<String> s = choices(c).get(key(folder));
        // The empty set is not stored, so adding to it changes nothing.
        return s == null ? new HashSet<>() : s;
    }

    static boolean isChosen(Set<String> in, SubMod sub) { return in.contains(key(sub.path)); }

    /**
     * Pick a sub-mod. A group has one pick at a time, so picking one switches
     * its siblings off and unpicking one switches the group's first default
     * back on. Entries without a group toggle freely.
     */
    static void choose(Context c, String folder, SubMod sub, boolean on) throws IOException {
        Map<String, Set<String>> chosen = choices(c);
        Set<String> picked = chosen.get(key(folder));
        if (picked == null) { picked = new HashSet<>(); chosen.put(key(folder), picked); }
        List<SubMod> subs = subMods(c, folder);
        if (on) {
            picked.add(key(sub.path));
            if (sub.group != null) {
                for (SubMod other : subs) {
                    if (other.choice() && sub.group.equals(other.group)
                            && !key(other.path).equals(key(sub.path))) picked.remove(key(other.path));
                }
            }
        } else {
            picked.remove(key(sub.path));
            if (sub.group != null) {  // an empty group is unreachable, so keep one on
                for (SubMod other : subs) {
                    // The first default in the group is the one restored.
                    if (other.choice() && other.isDefault && sub.group.equals(other.group)) {
                        picked.add(key(other.path));
                        break;
                    }
                }
            }
        }
        // The load order is written back unchanged; only the picks differ.
        write(c, enabled(c), chosen);
    }

    /**
     * Which sub-mods each installed mod has picked, keyed by the mod's folder.
     * A mod named in Priorities takes its picks from ActiveSubMods (or, when
     * that key is missing, from the sub-mod paths in FolderNames); any other
     * mod starts with its defaults.
     */
    private static Map<String, Set<String>> choices(Context c) {
        List<String> ini = iniLines(c);
        List<String> priorities = list(ini, "Priorities");
        Set<String> on = new HashSet<>();
        for (String s : list(ini, "ActiveSubMods")) on.add(key(s));
        if (!has(ini, "ActiveSubMods")) {
            // Without ActiveSubMods, the sub-mod paths listed in FolderNames are the picks.
            for (String s : list(ini, "FolderNames")) if (s.contains("/")) on.add(key(s));
        }
        Map<String, Set<String>> out = new HashMap<>();
        for (String folder : installedFolders(c)) {
            // A mod listed in Priorities has been written by this class before, so its picks come
            // from the ini. A mod not listed there gets its defaults.
            boolean fromPaths = containsIgnoreCase(priorities, folder);
            Set<String> set = new HashSet<>();
            for (SubMod s : subMods(c, folder)) {
                boolean active = s.choice() && (fromPaths
                        ? on.contains(key(folder + "/" + s.path)) : s.isDefault);
                if (active) set.add(key(s.path));
            }
            out.put(key(folder), set);
        }
        return out;
    }

    /** The one spelling every comparison agrees on: forward slashes, lower case. */
    private static String key(String path) {
        // For example, "Moguri\Sub" becomes "moguri/sub".
        return path.replace('\\', '/').toLowerCase(java.util.Locale.ROOT);
    }

    /** The first mod in the folder's own ModDescription.xml, or null. */
    private static Mod description(Context c, String folder) {
        try {
            List<Mod> all = parse(new File(new File(game(c), folder), "ModDescription.xml"), false);
            return all.isEmpty() ? null : all.get(0);
        } catch (IOException e) { return null; }
    }

    private static void write(Context c, List<String> on, Map<String, Set<String>> chosen) throws IOException {
        File gd = game(c);
        // The enabled mods present on disk, in order; after them every other
        // installed mod, which is listed in Priorities but not loaded.
        List<String> keep = new ArrayList<>();
        // Only enabled folders present on disk are kept, each once. loadedCount counts them, so
        // indexes below loadedCount are the loaded mods.
        for (String f : on) if (new File(gd, f).isDirectory() && !containsIgnoreCase(keep, f)) keep.add(f);
        int loadedCount = keep.size();
        for (String f : installedFolders(c)) if (!containsIgnoreCase(keep, f)) keep.add(f);

        // The names of the enabled mods, which mappings are matched against.
        Set<String> loaded = new HashSet<>();
        // Mappings see only mods that will actually load, not every installed one.
        for (int i = 0; i < loadedCount; i++) loaded.add(modName(c, keep.get(i)));

        List<String> order = new ArrayList<>();    // FolderNames: enabled mods and their sub-mods
        List<String> priorities = new ArrayList<>();    // Priorities: every installed mod
        List<String> paths = new ArrayList<>();    // ActiveSubMods: every picked sub-mod path
        for (int i = 0; i < keep.size(); i++) {
            String folder = keep.get(i);
            priorities.add(folder);
            List<SubMod> mine = subMods(c, folder);

            // The picks, with every group that has none falling back to its
            // last default, and the mappings switched by the enabled mods.
            Set<String> set;
            {
                Set<String> want = chosen.get(key(folder));
                Set<String> got = new HashSet<>(want == null ? Collections.emptySet() : want);
                for (SubMod s : mine) {
                    if (!s.choice() || s.group == null) continue;
                    SubMod pick = null;
                    boolean met = false;
                    for (SubMod g : mine) {
                        if (!g.choice() || !s.group.equals(g.group)) continue;
                        if (got.contains(key(g.path))) { met = true; break; }
                        // The loop keeps going after a default, so the last default in the group
                        // is the one kept.
                        if (g.isDefault) pick = g;
                    }
                    if (!met && pick != null) got.add(key(pick.path));
                }
                // ActiveSubMods is filled before the mappings below run. It therefore holds only
                // hand picks and group fallbacks, never mapped entries. It is filled for installed
                // but disabled mods too, so their picks survive.
                for (SubMod s : mine) if (s.choice() && got.contains(key(s.path))) paths.add(folder + "/" + s.path);
                for (SubMod s : mine) {
                    if (!s.auto()) continue;
                    int present = 0;
                    for (String need : s.withMod != null ? s.withMod : s.withoutMod) {
                        // Mappings are matched against mod names from modName, not folders, and
                        // the match is exact and case-sensitive.
                        if (loaded.contains(need)) present++;
                    }
                    // An empty withMod list counts as met: present is 0, which equals its size.
                    if (s.withMod != null ? present == s.withMod.size() : present == 0) got.add(key(s.path));
                    else got.remove(key(s.path));
                }
                set = got;
            }

            // This comes after the picks are recorded, so a disabled mod keeps its choices for
            // when it is enabled again.
            if (i >= loadedCount) continue;   // installed but not enabled: nothing to load
            // Highest priority first: sub-mods with a non-negative priority are
            // listed before their mod, negative ones after it.
            List<SubMod> arranged = new ArrayList<>();
            for (SubMod s : mine) if (!s.header) arranged.add(s);
            // The sort is stable, so equal priorities keep their listed order. Priority 0 counts
            // as non-negative and goes before the mod.
            Collections.sort(arranged, (a, b) -> Integer.compare(b.priority, a.priority));
            int at = 0;
            while (at < arranged.size() && arranged.get(at).priority >= 0) {
                addSub(order, gd, folder, arranged.get(at), set); at++;
            }
            order.add(folder);
            while (at < arranged.size()) { addSub(order, gd, folder, arranged.get(at), set); at++; }
        }
        List<String> ini = iniLines(c);
        Settings.put(ini, "Mod", "FolderNames", quoted(order));
        Settings.put(ini, "Mod", "Priorities", quoted(priorities));
        Settings.put(ini, "Mod", "ActiveSubMods", quoted(paths));
        // Memoria.ini is read and written as ISO-8859-1. Every byte maps to one char, so lines
        // this class does not touch go back byte for byte.
        Files.write(new File(gd, "Memoria.ini").toPath(), ini,
                StandardCharsets.ISO_8859_1);
    }

    private static void addSub(List<String> order, File gd, String folder, SubMod s, Set<String> on) {
        String path = folder + "/" + s.path;
        // Listed only when it is switched on and its folder is present.
        if (on.contains(key(s.path)) && new File(gd, path).isDirectory()) order.add(path);
    }

    /** A mod's name from its own description, then the catalog, then the folder itself. */
    private static String modName(Context c, String folder) {
        Mod d = description(c, folder);
        if (d != null && !d.name.isEmpty()) return d.name;
        Mod byCatalog = byFolder(c, folder);
        return byCatalog != null ? byCatalog.name : folder;
    }

    private static String quoted(List<String> values) {
        // An empty list writes an empty value, which list reads back as no entries.
        if (values.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        // For example, ["A", "B/c"] becomes "A", "B/c" with each item in double quotes.
        for (String v : values) sb.append(sb.length() > 0 ? ", " : "").append('"').append(v).append('"');
        return sb.toString();
    }

    /** A mod's default priority, by folder name, case-insensitively. */
    private static int priorityOf(List<Mod> catalog, String folder) {
        for (Mod m : catalog) if (m.folder.equalsIgnoreCase(folder)) return m.priority;
        return 0;
    }

    // --- ini access -----------------------------------------------------------

    private static List<String> list(List<String> ini, String key) {
        List<String> out = new ArrayList<>();
        String v = value(ini, key);
        if (v == null || v.trim().isEmpty()) return out;
        // In the quoted form, empty or blank items are dropped and commas inside quotes are kept.
        if (v.contains("\"")) { // quoted, comma separated
            Matcher m = Pattern.compile("\"([^\"]*)\"").matcher(v);
            while (m.find()) if (!m.group(1).trim().isEmpty()) out.add(m.group(1).trim());
        } else {
            for (String s : v.split(",")) if (!s.trim().isEmpty()) out.add(s.trim());
        }
        return out;
    }

    private static boolean has(List<String> ini, String key) {
        return value(ini, key) != null;
    }

    private static String value(List<String> ini, String key) {
        for (String line : ini) {
            String l = line.trim();
            if (l.startsWith(";") || l.startsWith("#")) continue;
            int eq = l.indexOf('=');
            // The first key=value line with this key wins, whatever section it is in. Lines
            // starting with ; or # are skipped, and eq > 0 rejects a line with no key.
            if (eq > 0 && l.substring(0, eq).trim().equalsIgnoreCase(key)) {
                // The value is returned untrimmed; callers trim it.
                return l.substring(eq + 1);
            }
        }
        return null;
    }

    /** The lines of Memoria.ini as on disk, or none when it cannot be read. */
    private static List<String> iniLines(Context c) {
        File ini = new File(game(c), "Memoria.ini");
        try {
            return new ArrayList<>(Files.readAllLines(ini.toPath(), StandardCharsets.ISO_8859_1));
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

}
