/*
 * Stands in for MediaStore's Downloads collection: each inserted item becomes a file in a folder
 * (PhoneHost.downloadsFolder), written through openOutputStream; a query gives its display name.
 */
package com.nortevia.phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Downloads extends ContentProvider {
    static volatile File folder;
    private final Map<Long, File> items = new HashMap<>();

    @Override public boolean onCreate() {
        return true;
    }

    @Override public synchronized Uri insert(Uri uri, ContentValues v) {
        String name = v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        if (folder == null || name == null) return null;
        // A taken name gets " (1)", " (2)"... before its extension, as the phone does.
        int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
        File f = new File(folder, name);
        for (int n = 1; f.exists(); n++)
            f = new File(folder, name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
        try {
            if (!f.createNewFile()) return null;
        } catch (IOException e) {
            return null;
        }
        long id = items.size() + 1;
        items.put(id, f);
        PhoneHost.out.println("download: " + f);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = items.get(ContentUris.parseId(uri));
        if (f == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
    }

    @Override public synchronized int update(Uri uri, ContentValues v, String where, String[] args) {
        return items.containsKey(ContentUris.parseId(uri)) ? 1 : 0;
    }

    @Override public synchronized int delete(Uri uri, String where, String[] args) {
        File f = items.remove(ContentUris.parseId(uri));
        return f != null && f.delete() ? 1 : 0;
    }

    /** An item's asked columns: its display name, the name its file got; the others empty. */
    @Override public synchronized Cursor query(Uri uri, String[] p, String where, String[] args, String sort) {
        File f = items.get(ContentUris.parseId(uri));
        if (f == null) return null;
        MatrixCursor c = new MatrixCursor(p);
        Object[] row = new Object[p.length];
        for (int i = 0; i < p.length; i++) if (p[i].equals(MediaStore.MediaColumns.DISPLAY_NAME)) row[i] = f.getName();
        c.addRow(row);
        return c;
    }

    @Override public String getType(Uri uri) {
        return null;
    }
}
