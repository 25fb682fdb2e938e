/*
 * Keeps up to ten numbered copies of the engine's autosave beside the imported data and can put
 * any of them back as the autosave. keep fills the lowest free slot, or else reuses the one with
 * the oldest modification time, and writes a note beside it. describe reads that note back with
 * the slot's time. Every write goes through copy, which writes a temporary file and renames it, so
 * a slot or the autosave is replaced whole rather than left half written.
 */
package com.nortevia;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Save states: copies of Memoria's autosave, kept per slot beside the imported data, each with
 * a short note, and put back into the saves folder on restore.
 */
final class SaveStates {
    /**
     * Slots are numbered from 1 to SLOTS, not from 0.
     */
    static final int SLOTS = 10;

    /** The autosave file Memoria writes in the saves folder. */
    static final String AUTOSAVE = "SavedData_ww_Memoria_Autosave.dat";

    private SaveStates() {}

    /** The slot files. */
    static File dir(Context c) {
        // The folder is created only by keep, so before the first capture it may not exist.
        return new File(new GameInstall(c).files, "savestates");
    }

    static File autosave(Context c) {
        // The same saves folder Reports reads from, so a restore lands where the game loads its
        // autosave.
        return new File(Reports.savesDir(c), AUTOSAVE);
    }

    static File data(Context c, int slot) {
        return new File(dir(c), "slot" + slot + ".dat");
    }

    /**
     * The note sits next to the slot's data, with the same stem and .txt in place of .dat.
     */
    private static File info(Context c, int slot) {
        return new File(dir(c), "slot" + slot + ".txt");
    }

    /**
     * A slot counts as used only if its .dat file exists. A leftover note alone does not count.
     */
    static boolean used(Context c, int slot) {
        return data(c, slot).isFile();
    }

    /** The slot's note and time, or null for an empty slot. */
    static String describe(Context c, int slot) {
        if (!used(c, slot)) return null;
        String note = "";
        try {
            // A missing or unreadable note leaves the text empty, and the line then reads "Saved".
            note = new String(java.nio.file.Files.readAllBytes(info(c, slot).toPath()), StandardCharsets.UTF_8).trim();
        } catch (java.io.IOException ignored) {
            // A slot without its note still works.
        }
        // The time comes from the data file's modification time, which keep sets when it captures.
        String when = new SimpleDateFormat("d MMM HH:mm", Locale.US).format(new Date(data(c, slot).lastModified()));
        return (note.isEmpty() ? "Saved" : note) + ", " + when;
    }

    /**
     * Captures the autosave into a slot (the lowest free one, else the oldest), with its note.
     * Returns the slot.
     */
    static int keep(Context c, String note) throws java.io.IOException {
        File src = autosave(c);
        if (!src.isFile()) throw new java.io.IOException("no autosave yet (Memoria writes one when the party enters a place)");
        int slot = -1;
        // Takes the lowest empty slot first. For example, with slots 1, 2 and 4 used, slot 3 is
        // chosen.
        for (int i = 1; i <= SLOTS; i++) if (!used(c, i)) { slot = i; break; }
        if (slot < 0) {
            long oldest = Long.MAX_VALUE;
            // With every slot used, the oldest modification time wins. Because the test is strict,
            // ties go to the lower number.
            for (int i = 1; i <= SLOTS; i++) if (data(c, i).lastModified() < oldest) {
                oldest = data(c, i).lastModified();
                slot = i;
            }
        }
        dir(c).mkdirs();
        copy(src, data(c, slot));
        // A null note is stored as empty text, which describe shows as "Saved".
        java.nio.file.Files.write(info(c, slot).toPath(), (note == null ? "" : note).getBytes(StandardCharsets.UTF_8));
        return slot;
    }

    /** Puts a slot back as Memoria's autosave. */
    static void restore(Context c, int slot) throws java.io.IOException {
        File dst = autosave(c);
        // The saves folder is created if missing. A slot with no data makes the copy throw
        // FileNotFoundException.
        dst.getParentFile().mkdirs();
        copy(data(c, slot), dst);
    }

    static void delete(Context c, int slot) {
        // Both results are ignored; a slot whose files are already gone simply stays empty.
        data(c, slot).delete();
        info(c, slot).delete();
    }

    /** Copies through a temporary file, then renames it into place. */
    private static void copy(File src, File dst) throws java.io.IOException {
        // The temporary file sits beside the target, so the rename stays within one folder.
        File tmp = new File(dst.getPath() + ".tmp");
        try (java.io.InputStream in = new java.io.FileInputStream(src);
             java.io.OutputStream out = new java.io.FileOutputStream(tmp)) {
            byte[] buf = new byte[64 << 10];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        if (!tmp.renameTo(dst)) {
            // If the first rename fails, the old target is deleted and the rename is tried once
            // more. Between these steps the target is briefly absent.
            dst.delete();
            if (!tmp.renameTo(dst)) throw new java.io.IOException("cannot write " + dst.getName());
        }
    }
}
