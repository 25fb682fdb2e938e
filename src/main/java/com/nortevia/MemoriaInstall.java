package com.nortevia;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;

/** Downloads the pinned Memoria patcher and installs the files packed inside it into the game
 *  folder, keeping the player's Memoria.ini settings.
 *
 *  The release is pinned by size and checksum. */
final class MemoriaInstall {
    static final String VERSION = "v2026.11.09";
    /**
     * Checked before hashing, so a file of the wrong size is rejected without reading it through.
     */
    private static final long SIZE = 91_633_889L;
    /** SHA-256 of the pinned Memoria.Patcher.exe. */
    private static final String SHA256 = "2c8ca404c9ccb517e50bb2a8852aa2dea780755b4399143b3ab9ac61a2704f2b";
    private static final String URL_PATCHER =
        "https://downloads.example/memoria/releases/download/" + VERSION + "/Memoria.Patcher.exe";
    /** Marks the footer that locates the packed payload. */
    private static final long MAGIC = 18376491352802637L;
    private static final String TAG = "FF9Memoria";
    private final File patcher;

    MemoriaInstall(GameInstall install) {
        patcher = new File(new File(install.files, "steam"), "Memoria.Patcher-" + VERSION + ".exe");
    }

    /** Fetches the pinned patcher (resuming, checksum-verified). */
    File fetch(Progress progress, java.util.concurrent.atomic.AtomicBoolean stop) throws Exception {
        // A verified copy already on disk is reused with no network request.
        if (patcher.isFile() && patcher.length() == SIZE && SHA256.equals(sha256(patcher))) return patcher;
        patcher.getParentFile().mkdirs();
        File part = new File(patcher.getPath() + ".part");
        long have = part.isFile() ? part.length() : 0;
        // A part file longer than the release cannot be a prefix of it, so the download starts
        // over.
        if (have > SIZE) { part.delete(); have = 0; }
        // A part file of exactly SIZE skips the request and goes straight to verification.
        if (have < SIZE) {
            var conn = (java.net.HttpURLConnection) new java.net.URL(URL_PATCHER).openConnection();
            conn.setRequestProperty("User-Agent", "NorteVia");
            conn.setConnectTimeout(20_000);
            conn.setReadTimeout(60_000);
            if (have > 0) conn.setRequestProperty("Range", "bytes=" + have + "-");
            int code = conn.getResponseCode();
            // 200 means the range was ignored and the whole file follows, so writing restarts at
            // byte 0.
            if (code == java.net.HttpURLConnection.HTTP_OK) have = 0;
            else if (code != java.net.HttpURLConnection.HTTP_PARTIAL) throw new IOException("GitHub answered HTTP " + code + " for Memoria " + VERSION);
            try (InputStream in = conn.getInputStream();
                 var out = new java.io.RandomAccessFile(part, "rw")) {
                // Truncates to the resume point: on a 200 this drops the old partial bytes.
                out.setLength(have);
                out.seek(have);
                byte[] buf = new byte[65536];
                long shownMb = -1;
                int n;
                while ((n = in.read(buf)) > 0) {
                    // Stopping leaves the part file in place, so the next fetch resumes from it.
                    if (stop.get()) throw new InterruptedException("stopped");
                    out.write(buf, 0, n);
                    have += n;
                    // Reports once per MiB boundary; shownMb starts at -1 so the first chunk reports.
                    // The total shown is 87 MB (91,633,889 >> 20).
                    if ((have >> 20) != shownMb) {
                        shownMb = have >> 20;
                        progress.update("Downloading Memoria " + VERSION + ": " + shownMb + " of "
                            + (SIZE >> 20) + " MB");
                    }
                }
            }
        }
        // A mismatch deletes the part file, so the next attempt does not resume onto bad bytes.
        if (part.length() != SIZE || !SHA256.equals(sha256(part))) {
            part.delete();
            throw new IOException("the Memoria download did not match its checksum");
        }
        // The old file is removed first so the rename has nothing to collide with.
        if (patcher.exists()) patcher.delete();
        if (!part.renameTo(patcher)) throw new IOException("cannot write " + patcher);
        return patcher;
    }

    /** Receives each packed file: its path, its size and a stream limited to its bytes. */
    interface Entry {
        void file(String path, long size, InputStream data) throws IOException;
    }

    /** Streams the files packed into the patcher's gzip payload. */
    static void read(File patcher, Entry entry) throws IOException {
        // the footer: [MAGIC][total data size @+8][payload offset @+16], found at the very end
        // of the file or a little over ten kilobytes before it
        long payloadOffset, dataSize;
        try (RandomAccessFile r = new RandomAccessFile(patcher, "r")) {
            long length = r.length();
            // The footer is three little-endian longs, 24 bytes. The fallback scan tries the 544
            // offsets from length-10,528 to length-9,985.
            long at = -1, off = length - 24;
            if (lle(r, off) == MAGIC) at = off;
            else for (off = length - 10_528; at < 0 && off < length - 9_984; off++)
                if (lle(r, off) == MAGIC) at = off;
            if (at < 0) throw new IOException("this is not a Memoria installer");
            dataSize = lle(r, at + 8);
            payloadOffset = lle(r, at + 16);
        }
        // Both streams are resources, so closing the data stream also frees the gzip stream's
        // native inflater. skip can stop short of the offset; that is treated as a truncated file.
        try (FileInputStream fis = new FileInputStream(patcher);
             java.io.DataInputStream in = fis.skip(payloadOffset) != payloadOffset ? null : new java.io.DataInputStream(new java.io.BufferedInputStream(
                new java.util.zip.GZIPInputStream(new java.io.BufferedInputStream(fis, 65536), 65536), 65536))) {
            if (in == null) throw new EOFException();
            java.util.Map<Integer, String> table = new java.util.HashMap<>();
            byte[] buf = new byte[256];
            // dataSize counts only file data, not entry headers. The loop ends once the declared
            // sizes add up to it.
            for (long remaining = dataSize; remaining > 0; ) {
                // The header is a 4-byte little-endian unsigned size, 8 unused bytes and a 1-byte
                // part count. DataInputStream reads big-endian, hence the byte swaps.
                long size = Integer.toUnsignedLong(Integer.reverseBytes(in.readInt()));
                in.readLong();
                int count = in.readUnsignedByte();
                StringBuilder path = new StringBuilder();
                for (int i = 0; i < count; i++) {
                    // a path part is either new text (high bit set, stored under its index) or
                    // the index of a part seen before
                    int part = Short.reverseBytes(in.readShort()) & 0xFFFF;
                    String s;
                    if ((part & 0x8000) != 0) {
                        // The length is one byte, at most 255, so buf (256) always holds the text.
                        int len = in.readUnsignedByte();
                        in.readFully(buf, 0, len);
                        s = new String(buf, 0, len, java.nio.charset.StandardCharsets.UTF_8);
                        table.put(part & 0x7FFF, s);
                    } else {
                        s = table.get(part);
                        if (s == null) throw new IOException("the Memoria installer is damaged");
                    }
                    if (i > 0) path.append('/');
                    // {PLATFORM} resolves to the x64 build
                    path.append(s.equals("{PLATFORM}") ? "x64" : s);
                }
                // Bounded keeps the callback from reading into the next header; drain consumes
                // whatever it left unread.
                var bounded = new Bounded(in, size);
                entry.file(path.toString(), size, bounded);
                bounded.drain();
                remaining -= size;
            }
        }
    }

    /** Game-root-relative paths the package would write. */
    static java.util.Set<String> paths(File patcher) throws IOException {
        var set = new java.util.LinkedHashSet<String>();
        // Paths are lowercased with Locale.ROOT for case-insensitive comparison, and skipped paths
        // are left out just as install leaves them out.
        read(patcher, (path, size, data) -> { if (!GameInstall.skipped(path)) set.add(path.toLowerCase(java.util.Locale.ROOT)); });
        return set;
    }

    /** Installs the package into the game folder, replacing the CommonAsset resources as a whole
     *  and folding the player's old Memoria.ini into the new one. */
    void install(File game, Progress progress) throws IOException {
        // Removed first so assets the new package no longer ships do not linger.
        deleteTree(new File(game, "StreamingAssets/Assets/Resources/CommonAsset"));
        File ini = new File(game, "Memoria.ini");
        // Read before the package overwrites it.
        byte[] oldIni = ini.isFile() ? Files.readAllBytes(ini.toPath()) : null;
        int[] count = {0};
        byte[] buf = new byte[65536];
        read(patcher, (path, size, data) -> {
                if (GameInstall.skipped(path)) return;
                File dst = new File(game, path);
                dst.getParentFile().mkdirs();
                // Written beside the target and renamed, so an interrupted copy never leaves a
                // half file under the real name. The old file is deleted only after the copy
                // finishes.
                File tmp = new File(dst.getPath() + ".memoria");
                try (OutputStream out = new FileOutputStream(tmp)) {
                    int n;
                    while ((n = data.read(buf)) > 0) out.write(buf, 0, n);
                }
                if (dst.exists() && !dst.delete()) throw new IOException("cannot replace " + dst);
                if (!tmp.renameTo(dst)) throw new IOException("cannot write " + dst);
                // Progress every 32 files.
                if ((++count[0] & 31) == 0) progress.update("Installing Memoria " + VERSION + ": " + count[0] + " files");
            });
        if (oldIni != null) {
            // ISO-8859-1 maps each byte to one char and back, so any encoding survives the merge
            // byte for byte.
            String merged = mergeIni(new String(Files.readAllBytes(ini.toPath()), java.nio.charset.StandardCharsets.ISO_8859_1),
                new String(oldIni, java.nio.charset.StandardCharsets.ISO_8859_1));
            Files.write(ini.toPath(), merged.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
        }
        android.util.Log.i(TAG, "installed Memoria " + VERSION + ": " + count[0] + " files");
    }

    /** Folds the new Memoria.ini into the player's old one. The old file stays in charge (values,
     *  comments, section order), except that its lines starting with a tab and "; " are dropped.
     *  Comments, keys and sections that only the new file has are added: a comment at the start
     *  of its section, a key at the end of its section, a missing section at the end of the file.
     *
     *  @param current the newly installed file
     *  @param previous the player's old file */
    static String mergeIni(String current, String previous) {
        // The -1 keeps trailing empty lines so the loop below can strip them; appended sections
        // then follow the last real line.
        java.util.List<String> merged = new java.util.ArrayList<>();
        for (String line : previous.split("\r?\n", -1))
            if (!line.startsWith("\t; ")) merged.add(line);
        while (!merged.isEmpty() && merged.get(merged.size() - 1).isEmpty()) merged.remove(merged.size() - 1);
        String[] lines = current.split("\r?\n");
        String section = "";
        int pos = 0, sectionEnd = 0; // the current section's insertion point and end in the old lines
        for (String line : lines) {
            String t = line.trim();
            if (t.isEmpty()) continue;
            if (t.startsWith("[")) {
                section = t.substring(0, t.indexOf(']') + 1);
                int at = -1;
                for (int i = 0; i < merged.size(); i++)
                    if (merged.get(i).trim().startsWith(section)) { at = i; break; }
                // A missing section is appended after one blank line; its keys and comments go
                // after the header.
                if (at < 0) { merged.add(""); merged.add(section); pos = sectionEnd = merged.size(); }
                else { pos = sectionEnd = at + 1; while (sectionEnd < merged.size() && !merged.get(sectionEnd).trim().startsWith("[")) sectionEnd++; while (sectionEnd > pos && merged.get(sectionEnd - 1).trim().isEmpty()) sectionEnd--; }
            } else {
                if (t.startsWith(";")) {
                    boolean dup = false;
                    // A comment present anywhere in the old file, in any section, is not added
                    // again.
                    for (String e : merged) if (e.trim().equals(t)) { dup = true; break; }
                    // The insertion is before both marks, so both move.
                    if (!dup) { merged.add(pos, line); pos++; sectionEnd++; }
                } else {
                    int cut = indexOfAny(t, " \t=");
                    // The key is the text before the first space, tab or '=': "Speed = 2" →
                    // "Speed".
                    String key = cut > 0 ? t.substring(0, cut) : t;
                    boolean known = false;
                    // Only the old file's lines in this section are searched.
                    // A key counts only whole, followed by the end, a space, a tab or '='.
                    for (int i = pos; i < sectionEnd; i++) if (merged.get(i).trim().matches("(?s)" + java.util.regex.Pattern.quote(key) + "([ \t=].*)?")) { known = true; break; }
                    if (!known) { merged.add(sectionEnd, line); sectionEnd++; }
                }
            }
        }
        // CRLF lines with a trailing newline
        return String.join("\r\n", merged) + "\r\n";
    }

    /** indexOf over a character set. */
    private static int indexOfAny(String s, String chars) {
        for (int i = 0; i < s.length(); i++) if (chars.indexOf(s.charAt(i)) >= 0) return i;
        return -1;
    }

    interface Progress { void update(String message); }

    /** Limits a stream to one entry's declared size; drain() skips whatever the reader left, so
     *  the next entry starts in the right place. */
    private static final class Bounded extends InputStream {
        private final InputStream in;
        private long left;
        Bounded(InputStream in, long left) { this.in = in; this.left = left; }
        @Override public int read() throws IOException {
            // The stream ends at the declared size. An underlying end before that is an error,
            // never a short entry.
            if (left <= 0) return -1;
            int b = in.read();
            if (b < 0) throw new EOFException();
            left--;
            return b;
        }
        @Override public int read(byte[] b, int off, int len) throws IOException {
            if (left <= 0) return -1;
            // Capped at left; the result fits an int because len does.
            int n = in.read(b, off, (int) Math.min(len, left));
            if (n < 0) throw new EOFException("the Memoria installer ended early");
            left -= n;
            return n;
        }
        void drain() throws IOException { byte[] tmp = new byte[65536]; while (left > 0) read(tmp, 0, tmp.length); }
    }

    /** Little-endian long at {@code pos}, or 0 for a negative position. */
    private static long lle(RandomAccessFile r, long pos) throws IOException {
        // 0 can never equal MAGIC, so a footer probe before the file start just fails to match.
        if (pos < 0) return 0;
        r.seek(pos);
        return Long.reverseBytes(r.readLong());
    }

    static String sha256(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[1 << 20];
            int n;
            while ((n = in.read(buf)) > 0) digest.update(buf, 0, n);
            StringBuilder hex = new StringBuilder();
            // Lowercase hex, the form SHA256 is compared in.
            for (byte b : digest.digest()) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) { throw new IOException(e); }
    }

    /**
     * Depth-first, so directories are empty when deleted; failures are ignored and a missing path
     * is a no-op.
     */
    static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }
}
