/*
 * Logs a failed download-status report as a warning; nothing is passed back to a caller, and the
 * stored Lead21 is not used.
 */
package com.mivetor.lead21.api;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mivetor.lead21.api.impl.utils.Logtag;

class DownloadReportErrorListener implements Response.ErrorListener {
    final Lead21 lead;

    DownloadReportErrorListener(Lead21 lead) {
        this.lead = lead;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A null error falls back to a fixed text for the log line.
        String errorString = (error == null)? "request failed" : error.getMessage();
        Logtag.warn(" reportDownloadStatus failed " + errorString);
    }
}
