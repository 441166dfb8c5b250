// Stands in for the com.mozillaonline download provider's worker: fetches one row's URI with its headers into its file.
package com.mozillaonline.providers.downloads;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadThread extends Thread {
    // The newest worker of each row; an older one (paused, then resumed) stops at its next step
    private static final java.util.Map<Long, DownloadThread> current = new java.util.concurrent.ConcurrentHashMap<>();
    private final ContentResolver resolver;
    private final Uri row;

    public DownloadThread(ContentResolver resolver, long id) {
        super("download-" + id);
        this.resolver = resolver;
        this.row = ContentUris.withAppendedId(h.a, id);
        current.put(id, this);
    }

    /** Updates this row while it is still running (or pending, for the first step); false once paused or removed. */
    private boolean set(String where, Object... pairs) {
        if (current.get(ContentUris.parseId(row)) != this) {
            return false;
        }
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return resolver.update(row, values, where, null) > 0;
    }

    @Override
    public void run() {
        String url, hint, headers;
        Cursor c = resolver.query(row, new String[]{"uri", "hint", "headers"}, null, null, null);
        if (c == null) {
            return;
        }
        try {
            if (!c.moveToFirst()) {
                return;
            }
            url = c.getString(0);
            hint = c.getString(1);
            headers = c.getString(2);
        } finally {
            c.close();
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            if (headers != null) {
                for (String line : headers.split("\n")) {
                    int colon = line.indexOf(": ");
                    if (colon > 0) {
                        conn.addRequestProperty(line.substring(0, colon), line.substring(colon + 2));
                    }
                }
            }
            if (conn.getResponseCode() >= 400) {
                set("status IN (1,2)", "status", 16);
                return;
            }
            long total = conn.getContentLengthLong();
            if (!set("status=1", "status", 2, "total_size", total)) {
                return;
            }
            new File(hint).getParentFile().mkdirs();
            long done = 0, last = System.currentTimeMillis();
            byte[] buf = new byte[8192];
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(hint)) {
                for (int n; (n = in.read(buf)) > 0; ) {
                    if (current.get(ContentUris.parseId(row)) != this) {
                        return;
                    }
                    out.write(buf, 0, n);
                    done += n;
                    if (System.currentTimeMillis() - last >= 100) {
                        last = System.currentTimeMillis();
                        if (!set("status=2", "bytes_so_far", done)) {
                            return;
                        }
                    }
                }
            }
            set("status=2", "status", 8, "bytes_so_far", done, "total_size", total < 0 ? done : total);
        } catch (IOException e) {
            set("status IN (1,2)", "status", 16);
        } finally {
            current.remove(ContentUris.parseId(row), this);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
