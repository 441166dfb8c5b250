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

	BookListResponseListener(Lead21 lead_, Lead21.RequestBookInfoListener l_) {
		this.lead = lead_;
		this.listener = l_;
	}

	@Override
	public void onResponse(JSONObject response) {
		parseBooks(response);
	}

	public void parseBooks(JSONObject response) {
		List<Book> booklist = new ArrayList<Book>();

		final JSONObject jsonData = response;

		// A missing or non-array "books" field yields an empty list, which is still reported as
		// success.
		JSONArray booksArry = jsonData.optJSONArray("books");

		if (null != booksArry) {

			for (int i = 0, len = booksArry.length(); i < len; ++i) {
				final JSONObject json = booksArry.optJSONObject(i);
				// Entries that are not JSON objects are skipped rather than failing the whole
				// list.
				if (null == json) {
					continue;
				}

				final Book book = Book.fromJson(json);
				if (null != book) {
					booklist.add(book);
				}
			}
		}

		// With no listener the parsed list is discarded.
		if (listener != null) {
			listener.onSuccess(booklist);
		}
	}
}
