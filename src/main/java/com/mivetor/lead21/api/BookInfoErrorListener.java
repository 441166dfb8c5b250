/*
 * Turns a failed Volley request into a Lead21.RequestError for the caller's onFailed callback, so
 * book-info callers get one failure type.
 */
package com.mivetor.lead21.api;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class BookInfoErrorListener implements Response.ErrorListener {
    final Lead21 lead;
    final Lead21.RequestBookInfoListener listener;

    BookInfoErrorListener(Lead21 lead, Lead21.RequestBookInfoListener listener) {
        this.lead = lead;
        this.listener = listener;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A null error gets a fixed text; a non-null error may still carry a null message.
        String errorString = (error == null)? "request failed" : error.getMessage();
        if (listener != null) {
            listener.onFailed(new Lead21.RequestError(errorString));
        }
    }
}
