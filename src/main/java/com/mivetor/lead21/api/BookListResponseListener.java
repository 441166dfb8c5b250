/*
 * Parses a Volley JSON reply into a list of Book objects and hands the list to the caller's
 * onSuccess callback.
 */
package com.mivetor.lead21.api;

import com.android.volley.Response;
import com.mivetor.lead21.api.unity.Book;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class BookListResponseListener implements Response.Listener<JSONObject> {
	final Lead21 lead;
	final Lead21.RequestBookInfoListener listener;

	BookListResponseListener(Lead21 lead, Lead21.RequestBookInfoListener listener) {
		this.lead = lead;
		this.listener = listener;
	}

	@Override
	public void onResponse(JSONObject response) {
		parseBooks(response);
	}

	public void parseBooks(JSONObject response) {
		List<Book> booklist = new ArrayList<Book>();

		// If the "books" field is missing or not an array, this is null and the callback receives
		// an empty list.
		JSONArray booksArray = response.optJSONArray("books");

		if (null != booksArray) {

			for (int i = 0, len = booksArray.length(); i < len; ++i) {
				final JSONObject json = booksArray.optJSONObject(i);
				// Entries that are not JSON objects are skipped, and so are any that Book.fromJson
				// turns into null.
				if (null == json) {
					continue;
				}

				final Book book = Book.fromJson(json);
				if (null != book) {
					booklist.add(book);
				}
			}
		}

		// With no listener, the parsed list is discarded.
		if (listener != null) {
			listener.onSuccess(booklist);
		}
	}
}
