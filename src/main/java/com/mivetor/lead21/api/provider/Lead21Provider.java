/*
 * Serves one SQLite table, book, through the Android content provider interface. Each operation
 * first parses its URI with QueryParams. A URI with one path segment addresses the whole table and
 * uses the caller's selection, while a second segment is read as a row _ID and becomes the
 * selection. Writes go through the shared helper and notify observers of the URI when rows change,
 * and query registers that same URI on its cursor so it hears those changes. onCreate must run
 * before any other call, because it sets the static helper.
 */
package com.mivetor.lead21.api.provider;

import android.annotation.TargetApi;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class Lead21Provider extends ContentProvider {
    /**
     * AUTHORITY is a compile-time constant, so its value is inlined here even though it is
     * declared on the next line. TABLE_BOOK_URI adds the table name as the single path segment.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + Lead21Provider.AUTHORITY);
    public static final String AUTHORITY = "com.mivetor.lead21.api.api1";

    public static final String TABLE_BOOK = "book";

    public static final Uri TABLE_BOOK_URI = Uri.parse(
            CONTENT_URI + "/" + TABLE_BOOK);

    public Lead21Provider() {
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        // Opening a writable database here makes DatabaseHelper create the table on first run,
        // when the provider starts rather than at the first query.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        return true;
    }

    /**
     * Static and assigned only in onCreate, so it holds the helper of the most recently created
     * provider instance in the process.
     */
    public static SQLiteOpenHelper mOpenHelper;

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        QueryParams queryParams = new QueryParams(uri, selection, selectionArgs);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(queryParams.table);

        final SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        final Cursor result = qb.query(db, projection, queryParams.selection,
                queryParams.selectionArgs, queryParams.groupBy, null, sortOrder);

        // Lets the returned cursor be notified when insert, update or delete calls notifyChange on
        // this URI.
        result.setNotificationUri(getContext().getContentResolver(), uri);

        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        QueryParams queryParams = new QueryParams(uri, selection, selectionArgs);

        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int count = db.update(queryParams.table, values, queryParams.selection,
                queryParams.selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        QueryParams queryParams = new QueryParams(uri, selection, selectionArgs);

        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int count = db.delete(queryParams.table, queryParams.selection, queryParams.selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // With no selection passed in, only a row-id URI produces a selection. One path segment
        // therefore maps to the dir type and two segments to the item type; for example,
        // TABLE_BOOK_URI plus /5 gives vnd.android.cursor.item/book.
        QueryParams queryParams = new QueryParams(uri, null, null);

        return TextUtils.isEmpty(queryParams.selection) ?
                "vnd.android.cursor.dir/" + queryParams.table :
                "vnd.android.cursor.item/" + queryParams.table;
    }

    /**
     * Table name, selection and selection arguments taken from a content URI.
     */
    static class QueryParams {
        public final String table;
        public final String selection;
        public final String[] selectionArgs;
        public String groupBy = null;

        /**
         * Used by insert, which accepts only a table URI; a row-id URI or any deeper path throws.
         */
        QueryParams(Uri uri) {
            if (uri.getPathSegments().size() != 1) {
                throw new IllegalArgumentException("Invalid URI: " + uri);
            }

            table = uri.getPathSegments().get(0);
            selection = null;
            selectionArgs = null;
        }


        /**
         * A row URI such as book/7 becomes table book with selection _id=7. ContentUris.parseId
         * reads the last segment as a number and throws NumberFormatException if it is not one. A
         * selection given together with a row URI is rejected rather than combined.
         */
        QueryParams(Uri uri, String selection, String[] selectionArgs) {
            if (uri.getPathSegments().size() == 1) {
                // Straight table request
                table = uri.getPathSegments().get(0);
                this.selection = selection;
                this.selectionArgs = selectionArgs;
            } else if (uri.getPathSegments().size() == 2) {
                if (!TextUtils.isEmpty(selection)) {
                    throw new UnsupportedOperationException(
                            "WHERE clause not supported: " + uri);
                }
                table = uri.getPathSegments().get(0);
                this.selection = "_id=" + ContentUris.parseId(uri);
                this.selectionArgs = null;
            } else {
                throw new IllegalArgumentException("Invalid URI: " + uri);
            }
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        QueryParams queryParams = new QueryParams(uri);

        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        // SQLiteDatabase.insert returns -1 on failure, so only a real row id leads to the
        // notification and the returned item URI; otherwise the method returns null.
        final long rowId = db.insert(queryParams.table, null, values);

        if (rowId > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            // For example, an insert on TABLE_BOOK_URI that gets row id 12 returns that URI with
            // /12 appended.
            return ContentUris.withAppendedId(uri, rowId);
        }

        return null;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "lead21.db";
        /**
         * onCreate builds the schema for this version, and onUpgrade leaves the database
         * unchanged.
         */
        private static final int DATABASE_VERSION = 1;

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Column names come from Lead21ORM.BookData, so they match toContentValues and
            // BOOK_PROJECTION. _ID is an AUTOINCREMENT primary key, so the ids of deleted rows are
            // not handed out again.
            String dbTable = "CREATE TABLE " + TABLE_BOOK
                    + " ( "
                    + Lead21ORM.BookData._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Lead21ORM.BookData.BOOK_ID + " INTEGER, "
                    + Lead21ORM.BookData.TITLE + " TEXT, "
                    + Lead21ORM.BookData.FILE_ID + " TEXT, "
                    + Lead21ORM.BookData.GRADE + " INTEGER, "
                    + Lead21ORM.BookData.UNIT + " INTEGER, "
                    + Lead21ORM.BookData.THEME + " TEXT, "
                    + Lead21ORM.BookData.SORT + " INTEGER, "
                    + Lead21ORM.BookData.LEVEL + " TEXT, "
                    + Lead21ORM.BookData.TYPE + " TEXT, "
                    + Lead21ORM.BookData.SR_NO + " TEXT, "
                    + Lead21ORM.BookData.CN_TITLE + " TEXT "
                    + ");";
            db.execSQL(dbTable);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }

        /**
         * SQLiteOpenHelper's default onDowngrade throws. Catching that drops the book table and
         * rebuilds it with onCreate, which loses its rows but lets a lower database version open a
         * newer file.
         */
        @TargetApi(11)
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            try {
                super.onDowngrade(db, oldVersion, newVersion);
            } catch (Exception e) {
                e.printStackTrace();
                dropBookTable(db);
                onCreate(db);
            }
        }

        private void dropBookTable(SQLiteDatabase db) {
            String dbTable = "DROP TABLE IF EXISTS " + TABLE_BOOK;
            db.execSQL(dbTable);
        }
    }

}
