/*
 * Forwards a tap on its view to BookReaderActivity.openPreviewCoach, keeping only the activity it
 * was built with.
 */
package com.mivetor.lead21.api.impl.activity;

import android.view.View;

/**
 * Opens the preview coach from the reader when tapped.
 */
class PreviewCoachOpenClickListener implements View.OnClickListener {
	final BookReaderActivity activity;

	PreviewCoachOpenClickListener(BookReaderActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.openPreviewCoach();
	}
}
