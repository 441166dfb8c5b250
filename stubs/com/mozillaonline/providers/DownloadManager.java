// Stands in for the com.mozillaonline download provider's DownloadManager (enqueue, remove, pause, resume, query).
package com.mozillaonline.providers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.mozillaonline.providers.downloads.DownloadThread;
import com.mozillaonline.providers.downloads.Downloads;

public class DownloadManager {
    // Row statuses: 1 pending, 2 running, 4 paused, 8 successful, 16 failed
    private static final int STATUS_PENDING = 1;
    private static final int STATUS_PAUSED = 4;

    private final ContentResolver resolver;
    private final String packageName;

    public DownloadManager(ContentResolver resolver, String packageName) {
        this.resolver = resolver;
        this.packageName = packageName;
    }

    /** Enqueues the request: a pending row, fetched by a worker thread; returns the row id. */
    public long enqueue(Request request) {
        ContentValues values = new ContentValues();
        values.put("uri", request.uri.toString());
        values.put("hint", request.destination == null ? null : request.destination.getPath());
        values.put("mimetype", request.mimeType);
        values.put("title", request.title == null ? null : request.title.toString());
        values.put("headers", request.headers.toString());
        values.put("visibility", request.showNotification ? 1 : 0);
        values.put("is_visible_in_downloads_ui", request.visibleInUi ? 1 : 0);
        values.put("notificationpackage", packageName);
        values.put("status", STATUS_PENDING);
        values.put("bytes_so_far", 0);
        values.put("total_size", -1);
        Uri row = resolver.insert(Downloads.CONTENT_URI, values);
        long id = row == null ? -1 : ContentUris.parseId(row);
        if (id > 0) {
            // The worker starts here as soon as the row is inserted, whereas in the library a
            // download service picks up pending rows.
            new DownloadThread(resolver, id).start();
        }
        return id;
    }

    /** Removes the downloads; their workers stop. */
    public int remove(long... ids) {
        int n = 0;
        for (long id : ids) {
            DownloadThread.stop(id);
            // Only the row is deleted and a file already written stays on disk, while the
            // library's remove also deletes the downloaded file, partial or complete.
            n += resolver.delete(ContentUris.withAppendedId(Downloads.CONTENT_URI, id), null, null);
        }
        return n;
    }

    /** Pauses the running or pending downloads. */
    public void pauseDownload(long... ids) {
        for (long id : setStatus(STATUS_PAUSED, "status IN (1,2)", ids)) {
            DownloadThread.stop(id);
        }
    }

    /** Resumes the paused downloads: the worker fetches them again. */
    public void resumeDownload(long... ids) {
        for (long id : setStatus(STATUS_PENDING, "status=4", ids)) {
            new DownloadThread(resolver, id).start();
        }
    }

    private long[] setStatus(int status, String where, long[] ids) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        long[] changed = new long[ids.length];
        int n = 0;
        for (long id : ids) {
            if (resolver.update(ContentUris.withAppendedId(Downloads.CONTENT_URI, id), values, where, null) > 0) {
                changed[n++] = id;
            }
        }
        return java.util.Arrays.copyOf(changed, n);
    }

    /**
     * The provider's raw rows come back with their own column names, ordered by _id, whereas the
     * library wraps them in a cursor that renames columns and translates statuses.
     */
    public Cursor query(Query query) {
        if (query.ids == null) {
            return resolver.query(Downloads.CONTENT_URI, null, null, null, "_id");
        }
        StringBuilder where = new StringBuilder("_id IN (");
        String[] args = new String[query.ids.length];
        for (int i = 0; i < args.length; i++) {
            where.append(i == 0 ? "?" : ",?");
            args[i] = String.valueOf(query.ids[i]);
        }
        return resolver.query(Downloads.CONTENT_URI, null, where.append(")").toString(), args, "_id");
    }

    public static class Request {
        final Uri uri;
        Uri destination;
        String mimeType;
        CharSequence title;
        boolean showNotification;
        boolean visibleInUi = true;
        final StringBuilder headers = new StringBuilder();

        public Request(Uri uri) {
            this.uri = uri;
        }

        public Request setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Request setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Request setShowRunningNotification(boolean show) {
            this.showNotification = show;
            return this;
        }

        public Request setVisibleInDownloadsUi(boolean visible) {
            this.visibleInUi = visible;
            return this;
        }

        public Request setDestinationUri(Uri destination) {
            this.destination = destination;
            return this;
        }

        /** Adds a request header: one "name: value" line each. */
        public Request addRequestHeader(String header, String value) {
            headers.append(header).append(": ").append(value).append('\n');
            return this;
        }
    }

    public static class Query {
        long[] ids;

        public Query setFilterById(long... ids) {
            this.ids = ids;
            return this;
        }
    }
}
