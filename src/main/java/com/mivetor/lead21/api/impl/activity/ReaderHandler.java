/*
 * Runs reader UI work by message code. Code 0 hides the action and control bars in landscape. Code
 * 1 clears the drawing mark and pauses the audio. Code 2 refreshes the coach buttons, the page
 * label, the progress broadcast and the page-flow icons for the current reading position. Other
 * codes are ignored.
 */
package com.mivetor.lead21.api.impl.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

class ReaderHandler extends Handler {

	final BookReaderActivity activity;

	ReaderHandler(BookReaderActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			if (activity.viewMode == BookReaderActivity.MODE_LANDSCAPE) {
				activity.hideActionBar();
				activity.hideControlBar();
			}
			break;
		case 1:
			if (activity.coverView != null) {
				activity.coverView.clearDrawingMark();
			}
			if (activity.mediaPlayer != null) {
				activity.mediaPlayer.pause();
			}
			break;
		case 2:
			// Each coach button is enabled only when its playlist id or coach key is non-empty.
			// TextUtils.isEmpty treats null as empty too.
			if (!TextUtils.isEmpty(activity.currentPlaylistId)) {
				activity.previewCoachButton.setEnabled(true);
			} else {
				activity.previewCoachButton.setEnabled(false);
			}
			if (!TextUtils.isEmpty(activity.currentCoachKey)) {
				activity.onlineCoachButton.setEnabled(true);
			} else {
				activity.onlineCoachButton.setEnabled(false);
			}
			if (activity.viewMode == BookReaderActivity.MODE_LANDSCAPE && activity.controlBarCover != null) {
				if (activity.blankFirstPage) {
					// the first and the last page are shown alone, the others in pairs
					if (activity.readingProgress == 0) {
						activity.controlBarCover.setText("1");
					} else if (activity.readingProgress == activity.pageCount - 1) {
						activity.controlBarCover.setText(activity.pageCount + "");
					} else {
						// A middle spread is labelled with progress + 1 and the next number. With
						// pageCount 10, progress 3 gives "4 - 5", while progress 0 gives "1" and
						// progress 9 gives "10".
						int pageNumber = activity.readingProgress + 1;
						activity.controlBarCover.setText(pageNumber + " - " + (pageNumber + 1));
					}
				} else {
					// Without a blank first page, every landscape position is labelled as a
					// two-page pair starting at progress + 1.
					int pageNumber = activity.readingProgress + 1;
					activity.controlBarCover.setText(pageNumber + " - " + (pageNumber + 1));
				}
			} else if (activity.controlBarCover != null) {
				// Outside landscape, the label is a single page number, progress + 1.
				int pageNumber = activity.readingProgress + 1;
				activity.controlBarCover.setText(pageNumber + "");
			}
			// The broadcast is local, so it reaches only receivers in this app. The read-page
			// count comes from the curl view's index plus one, not from readingProgress.
			Intent intent = new Intent("com.mivetor.lead21.ACTION_READ_PROGRESS");
			intent.putExtra("extra_read_pages", activity.curlView.getCurrentIndex() + 1);
			intent.putExtra("extra_total_pages", activity.pageCount);
			intent.putExtra("extra_book_id", activity.bookId);
			intent.putExtra("extra_file_id", activity.bookFolderName);
			intent.putExtra("extra_book_name", activity.bookName);
			LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
			// Flow icons are redrawn only when both the cover view and a current screen-reader
			// flow exist.
			if (activity.coverView != null && activity.currentFlow != null) {
				activity.coverView.drawIconPageFlow();
			}
			break;
		default:
			break;
		}
	}
}
