/*
 * Deletes every row of the book table whose bookId column equals the given book's bookId, through
 * the content resolver. Lead21ORM.BookData.delete posts it to the shared worker thread, so the
 * delete runs off the caller's thread.
 */
package com.mivetor.lead21.api.provider;

import android.content.ContentResolver;
import android.content.Context;

import com.mivetor.lead21.api.unity.Book;

final class DeleteBookTask implements Runnable {
    final Context context;
    final Book book;

    DeleteBookTask(Context context, Book book) {
        this.context = context;
        this.book = book;
    }

    @Override
    public void run() {
        ContentResolver contentResolver = context.getContentResolver();

        contentResolver.delete(
                Lead21ORM.BookData.CONTENT_URI,
                Lead21ORM.BookColumns.BOOK_ID + "=" + book.bookId,
                null
        );
    }
}
