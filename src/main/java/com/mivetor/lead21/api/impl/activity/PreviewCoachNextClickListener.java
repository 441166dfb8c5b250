/*
 * Moves the preview to the next playlist file and shows it. At the last index, for example index 4
 * of 5 files, the click does nothing.
 */
package com.mivetor.lead21.api.impl.activity;

import android.view.View;

class PreviewCoachNextClickListener implements View.OnClickListener {
	final BookReaderPreviewCoachActivity activity;

	PreviewCoachNextClickListener(BookReaderPreviewCoachActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (activity.currentIndex + 1 < activity.playlist.files.size()) {
			activity.currentIndex++;
			activity.showPage(activity.currentIndex);
		}
	}
}
