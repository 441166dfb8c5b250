package com.mivetor.lead21.api.impl.activity;

import android.view.View;

/**
 * Opens the preview coach from the reader when tapped.
 */
class PreviewCoachClickListener implements View.OnClickListener {
	final BookReaderActivity activity;

	PreviewCoachClickListener(BookReaderActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.openPreviewCoach();
	}
}
