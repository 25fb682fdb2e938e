/*
 * Rewrites a packaged resource archive one zip entry at a time: main sends resources.arsc through
 * table and binary XML files through xml, then writes each entry out. table walks the top-level
 * chunks and hands the 0x7f package chunk to pack. pack rebuilds that package: withoutFirst
 * shortens the type-name pool, the chunks of type id 1 are dropped, the remaining types are
 * renumbered, and entries adjusts the references in their values. xml edits attribute values in
 * place, so compiled XML keeps its length, while the table shrinks and its size fields are
 * rewritten. value and lower are the shared steps that adjust a single resource id.
 */
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Build step: aapt v1 always gives the attr type id 1, so R.java's ids (drawable 0x7f01, mipmap
 * 0x7f02) are packaged with every type id one higher. This lowers every type id of package 0x7f
 * by one again: in resources.arsc (the type-name pool loses "attr", the type chunks and the
 * references inside values) and in every compiled XML (the manifest, the icon).
 *
 * Usage: java tools/ResIds.java in.ap_ out.ap_
 */
public class ResIds {
    /**
     * args[0] is the archive to read and args[1] the archive to write; every entry is copied in
     * order, changed or not.
     */
    public static void main(String[] args) throws Exception {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] data = in.readAllBytes();
                if (e.getName().equals("resources.arsc")) data = table(data);
                else if (e.getName().endsWith(".xml") && data.length > 8 && le(data).getShort(0) == 0x0003) xml(data);
                ZipEntry o = new ZipEntry(e.getName());
                // ZipOutputStream needs the size and CRC before putNextEntry for a STORED entry,
                // so they are computed here. resources.arsc is always written uncompressed; other
                // entries keep the default DEFLATED method.
                if (e.getMethod() == ZipEntry.STORED || e.getName().equals("resources.arsc")) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    o.setMethod(ZipEntry.STORED);
                    o.setSize(data.length);
                    o.setCrc(crc.getValue());
                }
                out.putNextEntry(o);
                out.write(data);
                out.closeEntry();
            }
        }
    }

    static ByteBuffer le(byte[] b) { return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN); }

    /** A resource id of this package, lowered by one type; anything else unchanged. */
    static int lower(int id) { return (id >>> 24) == 0x7f ? id - 0x10000 : id; }

    /** A Res_value at off: references and attribute references are lowered. */
    static void value(ByteBuffer b, int off) {
        // A Res_value holds a u16 size, a reserved byte, the type byte at +3 and the 32-bit data
        // at +4. Types 0x01, 0x02 and 0x07 are reference, attribute and dynamic reference, the
        // only ones whose data is a resource id.
        int type = b.get(off + 3) & 0xff;
        if (type == 0x01 || type == 0x02 || type == 0x07) b.putInt(off + 4, lower(b.getInt(off + 4)));
    }

    static void xml(byte[] data) {
        ByteBuffer b = le(data);
        // The walk starts after the document header, whose size is at offset 2, and moves on by
        // each chunk's size at +4.
        for (int at = b.getShort(2) & 0xffff; at < data.length; at += b.getInt(at + 4)) {
            // Only start-element chunks (0x0102) carry attributes.
            if (b.getShort(at) != 0x0102) continue;
            // The attribute extension follows the node header: attributeStart at +8, attributeSize
            // at +10, attributeCount at +12. Each attribute's typed value sits 12 bytes into the
            // attribute, after ns, name and rawValue.
            int ext = at + (b.getShort(at + 2) & 0xffff);
            int start = ext + (b.getShort(ext + 8) & 0xffff), size = b.getShort(ext + 10) & 0xffff;
            for (int i = 0, n = b.getShort(ext + 12) & 0xffff; i < n; i++) value(b, start + i * size + 12);
        }
    }

    static byte[] table(byte[] data) {
        ByteBuffer b = le(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int head = b.getShort(2) & 0xffff;
        out.write(data, 0, head);
        // Chunk sizes are read from the input buffer, so rewritten chunks that shrink do not
        // disturb the walk.
        for (int at = head; at < data.length; at += b.getInt(at + 4)) {
            byte[] chunk = new byte[b.getInt(at + 4)];
            System.arraycopy(data, at, chunk, 0, chunk.length);
            if (b.getShort(at) == 0x0200 && b.getInt(at + 8) == 0x7f) chunk = pack(chunk);
            out.write(chunk, 0, chunk.length);
        }
        byte[] res = out.toByteArray();
        // Offset 4 holds the table's total size, which must match the shrunk output.
        le(res).putInt(4, res.length);
        return res;
    }

    static byte[] pack(byte[] data) {
        ByteBuffer b = le(data);
        // In the package header, typeStrings is at 268, lastPublicType at 272 and keyStrings at
        // 276, all relative to the package chunk's start.
        int head = b.getShort(2) & 0xffff, types = b.getInt(268), keys = b.getInt(276);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int newKeys = 0;
        for (int at = head; at < data.length; at += b.getInt(at + 4)) {
            int type = b.getShort(at), size = b.getInt(at + 4);
            byte[] chunk = new byte[size];
            System.arraycopy(data, at, chunk, 0, size);
            // The type-name pool is found by its offset; it loses its first name, so later chunks
            // move up.
            if (at == types) chunk = withoutFirst(chunk);
            else if (type == 0x0201 || type == 0x0202) {
                // Byte 8 is the type id in both type (0x0201) and typeSpec (0x0202) chunks. Id 1
                // is dropped entirely; id 2 becomes 1, and so on.
                if (chunk[8] == 1) continue;
                chunk[8]--;
                if (type == 0x0201) entries(le(chunk));
            }
            // The key pool's new offset is where it lands in the rebuilt body, counted from the
            // package start.
            if (at == keys) newKeys = head + body.size();
            body.write(chunk, 0, chunk.length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(data, 0, head);
        out.writeBytes(body.toByteArray());
        byte[] res = out.toByteArray();
        ByteBuffer r = le(res);
        r.putInt(4, res.length);
        r.putInt(276, newKeys);
        // One type name is gone, so lastPublicType drops by one; a value of 0 stays 0.
        if (r.getInt(272) > 0) r.putInt(272, r.getInt(272) - 1);
        return res;
    }

    /** The values of a type chunk: simple entries and bags. */
    static void entries(ByteBuffer b) {
        // Type chunk fields: entryCount is at 12 and entriesStart at 16, and the u32 offset table
        // follows the header. An offset of -1 means no entry.
        int head = b.getShort(2) & 0xffff, count = b.getInt(12), start = b.getInt(16);
        for (int i = 0; i < count; i++) {
            int off = b.getInt(head + i * 4);
            if (off == -1) continue;
            int e = start + off, flags = b.getShort(e + 2);
            // Flag bit 1 marks a bag. A simple entry's Res_value follows the 8-byte entry header,
            // while a bag has its parent id at +8, its count at +12 and 12-byte maps after that.
            if ((flags & 1) == 0) { value(b, e + 8); continue; }
            b.putInt(e + 8, lower(b.getInt(e + 8)));
            for (int j = 0, n = b.getInt(e + 12); j < n; j++) {
                int m = e + 16 + j * 12;
                // The map's name is an attribute id, so it is lowered along with the map's value.
                b.putInt(m, lower(b.getInt(m)));
                value(b, m + 4);
            }
        }
    }

    /** The string pool chunk with its first string left out (no styles, as aapt writes type names). */
    static byte[] withoutFirst(byte[] chunk) {
        ByteBuffer b = le(chunk);
        // Pool header fields: stringCount at 8, styleCount at 12, flags at 16, stringsStart at 20,
        // stylesStart at 24. Flag 0x100 marks UTF-8.
        int head = b.getShort(2) & 0xffff, count = b.getInt(8), flags = b.getInt(16), strings = b.getInt(20);
        boolean utf8 = (flags & 0x100) != 0;
        List<byte[]> raw = new ArrayList<>();
        for (int i = 1; i < count; i++) {
            int s = strings + b.getInt(head + i * 4), end = s;
            if (utf8) {
                // UTF-8 strings start with a char count of 1 or 2 bytes, then a byte count, the
                // bytes and a NUL. For example, "drawable" gives 1 + 1 + 8 + 1 = 11 bytes.
                end += (chunk[end] & 0x80) != 0 ? 2 : 1;
                int len = chunk[end] & 0xff;
                if ((len & 0x80) != 0) { len = ((len & 0x7f) << 8) | (chunk[end + 1] & 0xff); end++; }
                end += 1 + len + 1;
            } else {
                int len = b.getShort(end) & 0xffff;
                // UTF-16 strings have a u16 length, two bytes per char and a two-byte terminator.
                end += 2 + len * 2 + 2;
            }
            byte[] one = new byte[end - s];
            System.arraycopy(chunk, s, one, 0, one.length);
            raw.add(one);
        }
        ByteArrayOutputStream pool = new ByteArrayOutputStream();
        for (byte[] one : raw) pool.writeBytes(one);
        while (pool.size() % 4 != 0) pool.write(0);
        // The index array is one entry shorter, and string offsets are renumbered from 0.
        int newStrings = head + raw.size() * 4;
        ByteBuffer r = le(new byte[newStrings + pool.size()]);
        r.put(chunk, 0, head);
        r.putInt(4, r.capacity());
        r.putInt(8, raw.size());
        // The style count and the styles offset are cleared.
        r.putInt(12, 0);
        r.putInt(20, newStrings);
        r.putInt(24, 0);
        for (int i = 0, off = 0; i < raw.size(); off += raw.get(i).length, i++) r.putInt(head + i * 4, off);
        r.position(newStrings);
        r.put(pool.toByteArray());
        return r.array();
    }

}
