/*
 * Click handler that asks the preview coach activity to slide its control bar in.
 */
package com.mivetor.lead21.api.impl.activity;

import android.view.View;

class PreviewCoachClickListener implements View.OnClickListener {
	final BookReaderPreviewCoachActivity activity;

	PreviewCoachClickListener(BookReaderPreviewCoachActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.slideInControlBar();
	}
}
