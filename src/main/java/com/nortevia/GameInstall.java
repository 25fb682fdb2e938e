/*
 * Imports a copy of the game from a document tree the user picks into app storage, and unpacks a
 * bundled runtime archive into internal storage. importFrom first searches the picked tree for a
 * folder holding StreamingAssets and x64 side by side. It then copies that folder recursively into
 * game/, leaving out the paths skipped() names and any file already present at the same size, and
 * finally rewrites the ini file. hasGame, missingMessage and moguriFolder only look at game/ on
 * disk, so they reflect whatever the last import left. extractRuntime works on its own and keeps a
 * stamp file so it unpacks once per app version.
 */
package com.nortevia;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The game copy imported from a folder the user picks, and the runtime unpacked from the APK's
 * assets.
 */
final class GameInstall {

    /** Files the running game needs (relative to the imported folder). */
    static final String[] REQUIRED = {
        "x64/FF9_Data/mainData",
        "x64/FF9_Data/resources.assets",
        "x64/FF9_Data/Managed/Assembly-CSharp.dll",
        "x64/FF9_Data/Managed/Memoria.Prime.dll",
        "StreamingAssets/p0data11.bin",
        "StreamingAssets/p0data5.bin",
        "Memoria.ini",
    };

    /**
     * Receives user-facing status text; importFrom and copyTree call it on the caller's thread,
     * once per step and once per copied file.
     */
    interface Progress {
        void update(String message);
    }

    final File game;
    final File runtime;
    final File files;
    final Context ctx;

    /**
     * Only paths are computed here and nothing is created. Both directories fall back to
     * getFilesDir() when Storage returns null, so game/ and runtime/ can end up under the same
     * parent.
     */
    GameInstall(Context context) {
        ctx = context;
        File root = Storage.root(context);
        files = root != null ? root : context.getFilesDir();
        game = new File(files, "game");
        File internalRoot = Storage.internalRoot(context);
        runtime = new File(internalRoot != null ? internalRoot : context.getFilesDir(), "runtime");
    }

    /**
     * Checks a single file, so an import cut short after copying mainData still counts as having
     * the game; missingMessage does the full check.
     */
    boolean hasGame() {
        return new File(game, "x64/FF9_Data/mainData").isFile();
    }

    boolean hasMoguri() {
        return moguriFolder() != null;
    }

    /**
     * Null when every required file is present and not empty; otherwise a message telling the
     * user what is missing from the imported copy.
     */
    String missingMessage() {
        java.util.List<String> missing = new java.util.ArrayList<>();
        for (String relative : REQUIRED) {
            File file = new File(game, relative);
            // Zero-length files count as missing, so an interrupted copy that left an empty file
            // is reported.
            if (!file.isFile() || file.length() == 0) {
                missing.add(relative);
            }
        }
        if (missing.isEmpty()) {
            return null;
        }
        // A missing mod DLL takes precedence: the whole list is replaced by an instruction to
        // install the mod on the PC first.
        if (missing.contains("x64/FF9_Data/Managed/Memoria.Prime.dll")) {
            return "Memoria isn't installed in the imported copy."
                + " Install Memoria on the PC (and Moguri Mod if you want it),"
                + " then import the folder again.";
        }
        return "Files missing from the imported copy: " + String.join(", ", missing);
    }

    /**
     * The Moguri mod's folder inside the game: "MoguriMain", or else any folder whose name
     * starts with "moguri".
     */
    String moguriFolder() {
        if (new File(game, "MoguriMain").isDirectory()) {
            return "MoguriMain";
        }
        // listFiles() returns null when game/ doesn't exist or can't be read, and then no folder
        // is found.
        File[] children = game.listFiles();
        if (children != null) {
            for (File child : children) {
                // The prefix match ignores case, so "MoguriFiles" matches as well as
                // "moguri_extra".
                if (child.isDirectory() && child.getName().toLowerCase().startsWith("moguri")) {
                    return child.getName();
                }
            }
        }
        return null;
    }

    /**
     * Copies the folder the user picks into game/. Files that are already there with the same
     * size are skipped, so a repeated import only copies what is missing.
     */
    void importFrom(Uri tree, Progress progress) throws IOException {
        ContentResolver resolver = ctx.getContentResolver();
        progress.update("Looking for FINAL FANTASY IX in the picked folder...");
        // The search starts at the picked root's document ID, at depth 0.
        String treeDocId = DocumentsContract.getTreeDocumentId(tree);
        // The picked folder may be a parent of the game's folder: look for the game's signature
        // (StreamingAssets and x64 side by side) in it or below it.
        String gameRoot = findGameRoot(resolver, tree, treeDocId, 0);
        if (gameRoot == null) {
            throw new IOException("this folder doesn't hold FINAL FANTASY IX"
                + " (no StreamingAssets and x64 folders found in it or below it)."
                + " Pick the game's folder, the one with FF9_Launcher.exe in it.");
        }
        game.mkdirs();
        // Index 0 counts copied files and index 1 counts bytes; an array lets the recursive
        // copyTree add to both.
        long[] count = {0, 0};
        copyTree(resolver, tree, gameRoot, game, "", progress, count);
        // Runs after the copy so it sees the freshly copied ini file and mod folder.
        configureMemoria();
        // Shifting by 20 turns bytes into MiB, e.g. 3,221,225,472 gives 3072. Only files copied in
        // this pass are counted, so a repeat import reports less.
        progress.update("Imported " + count[0] + " files (" + (count[1] >> 20) + " MB).");
    }

    /**
     * The folder the user picked or one of its subfolders holds the game: StreamingAssets and
     * x64 side by side. Folders whose name says "fantasy" are tried first, the rest after, and
     * the search goes at most three levels below the picked folder.
     */
    private String findGameRoot(ContentResolver resolver, Uri tree, String docId,
                                int depth) {
        // Each entry is {documentId, displayName} of a child folder other than the two signature
        // folders.
        java.util.List<String[]> sub = new java.util.ArrayList<>();
        boolean streaming = false;
        boolean x64 = false;
        try (Cursor cursor = resolver.query(
                DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId),
                new String[] {
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_MIME_TYPE,
                }, null, null, null)) {
            if (cursor == null) {
                return null;
            }
            while (cursor.moveToNext()) {
                // Only directories count, so a plain file named x64 does not satisfy the
                // signature.
                if (!DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(2))) {
                    continue;
                }
                String name = cursor.getString(1);
                if (name.equalsIgnoreCase("StreamingAssets")) {
                    streaming = true;
                } else if (name.equalsIgnoreCase("x64")) {
                    x64 = true;
                } else {
                    sub.add(new String[] {cursor.getString(0), name});
                }
            }
        } catch (Exception e) {
            // A failed query makes this branch count as not found, and the caller moves on to the
            // next sibling.
            return null;
        }
        if (streaming && x64) {
            return docId;
        }
        // Depth 0 is the picked folder, so subfolders are opened only down to depth 3.
        if (depth >= 3) {
            return null;
        }
        // Boolean.compare orders false before true, so names containing "fantasy" (negated to
        // false) come first. The sort is stable, so the remaining folders keep the provider's
        // order.
        sub.sort((a, b) -> Boolean.compare(!a[1].toLowerCase().contains("fantasy"),
            !b[1].toLowerCase().contains("fantasy")));
        for (String[] folder : sub) {
            String found = findGameRoot(resolver, tree, folder[0], depth + 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Copies the children of docId into target and recurses into subfolders. relative is the path
     * from the game root, used for skipping and progress, and count accumulates files and bytes.
     */
    private void copyTree(ContentResolver resolver, Uri tree, String docId, File target,
                          String relative, Progress progress, long[] count) throws IOException {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId);
        try (Cursor cursor = resolver.query(children,
                new String[] {
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_MIME_TYPE,
                    DocumentsContract.Document.COLUMN_SIZE,
                }, null, null, null)) {
            if (cursor == null) {
                return;
            }
            while (cursor.moveToNext()) {
                String childId = cursor.getString(0);
                String name = cursor.getString(1);
                String mime = cursor.getString(2);
                long size = cursor.getLong(3);
                // Paths use forward slashes, e.g. "x64/FF9_Data/Managed", which is the form
                // skipped() matches.
                String childRelative = relative.isEmpty() ? name : relative + "/" + name;
                // A skipped folder is never recursed into, so everything below it is left out as
                // well.
                if (skipped(childRelative)) {
                    continue;
                }
                File dest = new File(target, name);
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                    dest.mkdirs();
                    copyTree(resolver, tree, childId, dest, childRelative, progress, count);
                    continue;
                }
                // Only size is compared, so a same-size file with different content is kept as it
                // is.
                if (dest.isFile() && dest.length() == size) {
                    continue; // already copied on a previous pass
                }
                progress.update("Copying " + childRelative);
                try (InputStream in =
                         resolver.openInputStream(DocumentsContract.buildDocumentUriUsingTree(tree, childId));
                     OutputStream out = new FileOutputStream(dest)) {
                    byte[] buffer = new byte[1 << 20];
                    for (int read; (read = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, read);
                    }
                }
                count[0]++;
                // Adds the size reported by the provider, not the bytes actually read.
                count[1] += size;
            }
        }
    }

    /**
     * Paths left out of the copy: the x86 folder, .exe files, the mono folder, and everything
     * under plugins/ except ff9specialeffectplugin.dll.
     */
    static boolean skipped(String relative) {
        // Backslashes are normalised and case is folded with Locale.ROOT, so
        // "x64\FF9_Data\Plugins\a.dll" becomes "x64/ff9_data/plugins/a.dll" and is skipped.
        String path = relative.replace('\\', '/').toLowerCase(java.util.Locale.ROOT);
        // && binds tighter than ||, so the exception for the effect plugin applies only to the
        // plugins clause.
        return path.equals("x86") || path.startsWith("x86/") || path.endsWith(".exe")
            || path.equals("x64/ff9_data/mono") || path.startsWith("x64/ff9_data/mono/")
            || path.startsWith("x64/ff9_data/plugins/")
                && !path.equals("x64/ff9_data/plugins/ff9specialeffectplugin.dll");
    }

    /** Memoria.ini: the Android backend, and the Moguri game mod switched on if it is here. */
    void configureMemoria() throws IOException {
        File ini = new File(game, "Memoria.ini");
        if (!ini.isFile()) {
            return;
        }
        // ISO-8859-1 round-trips the file byte for byte, accents in comments survive.
        String text = new String(java.nio.file.Files.readAllBytes(ini.toPath()),
            java.nio.charset.StandardCharsets.ISO_8859_1);
        // Every line that starts with Backend followed by a number is set to 2, whatever its value
        // was.
        text = text.replaceAll("(?m)^Backend\\s*=\\s*\\d+", "Backend = 2");
        String moguri = moguriFolder();
        // Only an empty FolderNames line is filled in, so a value the user already set is kept and
        // TileSize is left alone too.
        if (moguri != null
                && java.util.regex.Pattern.compile("(?m)^FolderNames\\s*=\\s*$").matcher(text).find()) {
            text = text.replaceFirst("(?m)^FolderNames\\s*=\\s*$", "FolderNames = \"" + moguri + "\"")
                // Only a TileSize still at 32 is raised to 64.
                .replaceFirst("(?m)^TileSize\\s*=\\s*32\\s*$", "TileSize = 64");
        }
        java.nio.file.Files.write(ini.toPath(), text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
    }

    /**
     * Unpacks the bundled runtime.zip under the app's internal storage, but only when the app's
     * version or update time differs from the one stamped at the last extract.
     */
    void extractRuntime() throws IOException {
        File stamp = new File(runtime, ".version");
        // Stays "0" if package info can't be read, so a stamp holding "0" would then count as
        // current.
        String version = "0";
        try {
            android.content.pm.PackageInfo info =
                ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // Combining the version code with lastUpdateTime, e.g. "12-345", makes a reinstall of
            // the same version extract again.
            version = info.getLongVersionCode() + "-" + info.lastUpdateTime;
        } catch (android.content.pm.PackageManager.NameNotFoundException ignored) {
        }
        if (stamp.isFile()
                && new String(java.nio.file.Files.readAllBytes(stamp.toPath()),
                StandardCharsets.UTF_8).equals(version)) {
            return;
        }
        // Entries overwrite existing files one by one; files not in the archive are left in place.
        runtime.mkdirs();
        try (java.util.zip.ZipInputStream zip =
                 new java.util.zip.ZipInputStream(ctx.getAssets().open("runtime.zip"))) {
            byte[] buffer = new byte[1 << 16];
            for (java.util.zip.ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File out = new File(runtime, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Parent folders are created because an archive can list a file without its
                // directory entry.
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    for (int read; (read = zip.read(buffer)) > 0; ) {
                        os.write(buffer, 0, read);
                    }
                }
            }
        }
        // The stamp is written last, so an interrupted extraction is retried on the next call.
        java.nio.file.Files.write(stamp.toPath(), version.getBytes(StandardCharsets.UTF_8));
    }
}
