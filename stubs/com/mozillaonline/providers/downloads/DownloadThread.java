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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadThread extends Thread {
    // The newest worker of each row: a resumed row's worker waits for the one before it to end
    private static final Map<Long, DownloadThread> current = new ConcurrentHashMap<>();
    private final ContentResolver resolver;
    private final long id;
    private final DownloadThread previous;
    private volatile boolean stopped;

    public DownloadThread(ContentResolver resolver, long id) {
        super("download-" + id);
        this.resolver = resolver;
        this.id = id;
        this.previous = current.put(id, this);
        if (previous != null) {
            previous.stopped = true;
        }
    }

    /** Stops the row's worker before its next step (the row is paused or removed). */
    public static void stop(long id) {
        DownloadThread t = current.get(id);
        if (t != null) {
            t.stopped = true;
        }
    }

    /** Updates this row unless the worker was stopped; false also once the row no longer matches where. */
    private boolean set(String where, Object... pairs) {
        if (stopped) {
            return false;
        }
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return resolver.update(ContentUris.withAppendedId(Downloads.CONTENT_URI, id), values, where, null) > 0;
    }

    @Override
    public void run() {
        HttpURLConnection conn = null;
        try {
            if (previous != null) {
                previous.join();
            }
            String url, hint, headers;
            Cursor c = resolver.query(ContentUris.withAppendedId(Downloads.CONTENT_URI, id), new String[]{"uri", "hint", "headers"},
                    null, null, null);
            try {
                if (c == null || !c.moveToFirst()) {
                    return;
                }
                url = c.getString(0);
                hint = c.getString(1);
                headers = c.getString(2);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            if (headers != null) {
                for (String line : headers.split("\n")) {
                    int colon = line.indexOf(": ");
                    if (colon > 0) {
                        conn.addRequestProperty(line.substring(0, colon), line.substring(colon + 2));
                    }
                }
            }
            // Any error answer marks the row failed at once, whereas the library's worker retries
            // some failures later.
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
            // A resumed row starts again from byte zero and overwrites its file, while the
            // library's worker asks the server only for the missing bytes with a Range header.
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(hint)) {
                for (int n; !stopped && (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    done += n;
                    if (System.currentTimeMillis() - last >= 100) {
                        last = System.currentTimeMillis();
                        set("status=2", "bytes_so_far", done);
                    }
                }
            }
            set("status=2", "status", 8, "bytes_so_far", done, "total_size", total < 0 ? done : total);
        } catch (IOException e) {
            set("status IN (1,2)", "status", 16);
        } catch (InterruptedException e) {
            // ends with its row left as it is
        } finally {
            current.remove(id, this);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
