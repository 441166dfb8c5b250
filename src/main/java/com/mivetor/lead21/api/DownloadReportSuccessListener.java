/*
 * Logs the server's reply to a download-status report as a warning; the reply is not parsed, and
 * the stored Lead21 is unused.
 */
package com.mivetor.lead21.api;

import com.android.volley.Response;
import com.mivetor.lead21.api.impl.utils.Logtag;

import org.json.JSONObject;

class DownloadReportSuccessListener implements Response.Listener<JSONObject> {
    final Lead21 lead;

    DownloadReportSuccessListener(Lead21 lead) {
        this.lead = lead;
    }

    @Override
    public void onResponse(JSONObject response) {
        logReportSuccess(response);
    }

    public void logReportSuccess(JSONObject response) {
        // Concatenation calls the JSONObject's toString, so the whole reply body goes into the
        // log.
        Logtag.warn(" reportDownloadStatus success " + response);
    }
}
