/*
 * Steps the preview back one playlist file and shows it. At index 0 the click is ignored, so the
 * index never goes negative.
 */
package com.mivetor.lead21.api.impl.activity;

import android.view.View;

class PreviewCoachPrevClickListener implements View.OnClickListener {
	final BookReaderPreviewCoachActivity activity;

	PreviewCoachPrevClickListener(BookReaderPreviewCoachActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (activity.currentIndex - 1 >= 0) {
			activity.currentIndex--;
			activity.showPage(activity.currentIndex);
		}
	}
}
