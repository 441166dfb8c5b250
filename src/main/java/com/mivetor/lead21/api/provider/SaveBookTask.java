/*
 * Replaces the stored row for a book. It finds the _ID of a row whose bookId matches, deletes that
 * row, then inserts the book's current values as a new row. It runs on Lead21ORM's worker thread,
 * so it is never interleaved with other posted saves and deletes.
 */
package com.mivetor.lead21.api.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.mivetor.lead21.api.unity.Book;

final class SaveBookTask implements Runnable {
    final Context context;
    final Book book;

    SaveBookTask(Context context, Book book) {
        this.context = context;
        this.book = book;
    }

    @Override
    public void run() {
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues values;
        Cursor cursor = contentResolver.query(
                Lead21ORM.BookData.CONTENT_URI,
                new String[]{Lead21ORM.BookData._ID},
                Lead21ORM.BookColumns.BOOK_ID + "=" + book.bookId,
                null, null);

        // Stays 0 when there is no cursor or no match. Because AUTOINCREMENT ids start at 1, 0
        // means there is nothing to delete. Only the first matching row is removed.
        long _id = 0;

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    _id = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }

        if (_id > 0) {
            contentResolver.delete(
                    Lead21ORM.BookData.CONTENT_URI,
                    Lead21ORM.BookData._ID + "=" + _id,
                    null);
        }

        // The inserted row gets a fresh _ID, so an _ID read before the save no longer finds this
        // book.
        values = Lead21ORM.BookData.toContentValues(book);
        contentResolver.insert(Lead21ORM.BookData.CONTENT_URI, values);
    }
}
