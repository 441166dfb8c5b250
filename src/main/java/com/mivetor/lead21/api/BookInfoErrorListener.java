package com.mivetor.lead21.api;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class BookInfoErrorListener implements Response.ErrorListener {
    final Lead21 lead;
    final Lead21.RequestBookInfoListener listener;

    BookInfoErrorListener(Lead21 lead_, Lead21.RequestBookInfoListener l_) {
        this.lead = lead_;
        this.listener = l_;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A null error becomes "request failed"; getMessage() itself may return null.
        String errorString = (error == null)? "request failed" : error.getMessage();
        if (listener != null) {
            listener.onFailed(new Lead21.RequestError(errorString));
        }
    }
}
