/*
 * Runs download work on the given Looper's thread: progress messages carry a Uri that Lead21
 * dispatches as an update, and check messages carry a download id for another scheduled check.
 */
package com.mivetor.lead21.api;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class LeadMessageHandler extends Handler {
    final Lead21 lead;

    public static final int MSG_PROGRESS_UPDATE = 1;
    public static final int MSG_CHECK_PROGRESS = 2;

    LeadMessageHandler(Lead21 lead, Looper looper) {
        super(looper);
        this.lead = lead;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_PROGRESS_UPDATE:
                // msg.obj must be a Uri here, or the cast throws.
                Uri uri = (Uri) msg.obj;
                Lead21.dispatchDownloadUpdate(lead, uri);
                break;

            case MSG_CHECK_PROGRESS:
                // msg.obj must be a boxed Long; a null obj throws on unboxing.
                long id = (Long)msg.obj;
                lead.scheduleDownloadCheck(id);
                break;

            default:
                break;
        }
    }

}
