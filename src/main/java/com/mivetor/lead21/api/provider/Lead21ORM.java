/*
 * Maps Book objects to and from rows of the provider's book table, and runs writes on one
 * background thread. A static initializer starts a HandlerThread and builds sWorker on its looper
 * before any member is used. save and delete therefore only post a SaveBookTask or DeleteBookTask
 * and return at once, and the posted tasks run one at a time in the order they were posted. Reads
 * are synchronous: recoverBookById queries the provider and turns the first row into a Book with
 * recoverBookByCursor, which depends on the column order of BOOK_PROJECTION.
 */
package com.mivetor.lead21.api.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.BaseColumns;

import com.mivetor.lead21.api.unity.Book;

public class Lead21ORM {
    private static final String TAG = Lead21ORM.class.getSimpleName();
    private static Lead21ORM instance;
    private Context context;
    /**
     * This is the single thread shared by every caller. It is declared before the static block, so
     * it already exists when that block starts it.
     */
    private static final HandlerThread workerThread = new HandlerThread("lead21-orm");
    public static final Handler sWorker;


    private Lead21ORM(Context context) {
        this.context = context;
    }

    static {
        workerThread.start();
        sWorker = new Handler(workerThread.getLooper());
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. The Context from the
     * first call is kept, and the arguments of later calls are ignored.
     */
    public synchronized static Lead21ORM getInstance(Context context) {
        if (instance == null) {
            instance = new Lead21ORM(context);
        }
        return instance;
    }

    public interface BookColumns extends BaseColumns {
        public static final String BOOK_ID = "bookId";
        public static final String TITLE = "title";
        public static final String FILE_ID = "fileId";
        public static final String GRADE = "grade";
        public static final String UNIT = "unit";
        public static final String THEME = "theme";
        public static final String SORT = "sort";
        public static final String LEVEL = "level";
        public static final String TYPE = "type";
        public static final String SR_NO = "srNo";
        public static final String CN_TITLE = "cnTitle";
    }


    public static final class BookData implements BookColumns {
        public static final Uri CONTENT_URI = Lead21Provider.TABLE_BOOK_URI;

        /**
         * These are positions in BOOK_PROJECTION. recoverBookByCursor reads by them, so a cursor
         * must come from a query with that projection, or with one in the same column order.
         */
        public static final int INDEX_ID = 0;
        public static final int INDEX_BOOK_ID = 1;
        public static final int INDEX_TITLE = 2;
        public static final int INDEX_FILE_ID = 3;
        public static final int INDEX_GRADE = 4;
        public static final int INDEX_UNIT = 5;
        public static final int INDEX_THEME = 6;
        public static final int INDEX_SORT = 7;
        public static final int INDEX_LEVEL = 8;
        public static final int INDEX_TYPE = 9;
        public static final int INDEX_SR_NO = 10;
        public static final int INDEX_CN_TITLE = 11;

        public static final String[] BOOK_PROJECTION = new String[]{
                _ID,           // 0
                BOOK_ID,       // 1
                TITLE,         // 2
                FILE_ID,       // 3
                GRADE,         // 4
                UNIT,          // 5
                THEME,         // 6
                SORT,          // 7
                LEVEL,         // 8
                TYPE,          // 9
                SR_NO,         // 10
                CN_TITLE,      // 11
        };

        public long _id;

        public Book book;

        /**
         * Builds the column values for an insert. _ID is left out so that the database assigns it.
         */
        static ContentValues toContentValues(Book book) {
            ContentValues values = new ContentValues();
            values.put(BOOK_ID, book.bookId);
            values.put(TITLE, book.title);
            values.put(FILE_ID, book.fileId);
            values.put(GRADE, book.grade);
            values.put(BookData.UNIT, book.unit);
            values.put(BookData.THEME, book.theme);
            values.put(BookData.SORT, book.sort);
            values.put(BookData.LEVEL, book.level);
            values.put(BookData.TYPE, book.type);
            values.put(BookData.SR_NO, book.srNo);
            values.put(BookData.CN_TITLE, book.cnTitle);
            return values;
        }

        /**
         * Reads the row the cursor currently points at, so the caller must already have moved it
         * to a valid row. A null cursor yields null.
         */
        public static Book recoverBookByCursor(Cursor cursor) {
            if (cursor == null) {
                return null;
            }

            Book book = new Book();
            cursor.getLong(INDEX_ID);
            book.bookId = cursor.getLong(INDEX_BOOK_ID);
            book.title = cursor.getString(INDEX_TITLE);
            book.fileId = cursor.getString(INDEX_FILE_ID);
            book.grade = cursor.getInt(INDEX_GRADE);
            book.unit = cursor.getInt(INDEX_UNIT);
            book.theme = cursor.getString(INDEX_THEME);
            book.sort = cursor.getInt(INDEX_SORT);
            book.level = cursor.getString(INDEX_LEVEL);
            book.type = cursor.getString(INDEX_TYPE);
            book.srNo = cursor.getString(INDEX_SR_NO);
            book.cnTitle = cursor.getString(INDEX_CN_TITLE);

            return book;
        }

        /**
         * Looks up by the table's _ID primary key, not by bookId. Returns null when the query
         * gives no cursor or no row, and closes any cursor the query returns.
         */
        public static Book recoverBookById(Context context, long id) {
            Cursor cursor = context.getContentResolver()
                    .query(CONTENT_URI,
                            BOOK_PROJECTION,
                            _ID + "=" + id,
                            null,
                            null);
            Book book = null;

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        book = recoverBookByCursor(cursor);
                    }
                } finally {
                    cursor.close();
                }
            }

            return book;
        }


        /**
         * Returns before the write happens, so a recoverBookById right after a save on the
         * caller's thread may not see the change yet.
         */
        public static void save(Context context, Book book) {
            sWorker.post(new SaveBookTask(context, book));
        }

        public static void delete(Context context, Book book) {
            sWorker.post(new DeleteBookTask(context, book));
        }

    }
}
