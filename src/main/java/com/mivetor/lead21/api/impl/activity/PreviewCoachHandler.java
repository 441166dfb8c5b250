/*
 * Handles timed messages for the preview coach. Message 0, sent three seconds after the bar's show
 * animation ends, slides the control bar out. Other codes are ignored.
 */
package com.mivetor.lead21.api.impl.activity;

import android.os.Handler;
import android.os.Message;

class PreviewCoachHandler extends Handler {
	final BookReaderPreviewCoachActivity activity;

	PreviewCoachHandler(BookReaderPreviewCoachActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			activity.slideOutControlBar();
			break;
		}
	}
}
