/*
 * Click listener that forwards every click to its BookReaderActivity's openOnlineCoach method.
 */
package com.mivetor.lead21.api.impl.activity;

import android.view.View;

class BookReaderTapListener implements View.OnClickListener {

	final BookReaderActivity activity;

	BookReaderTapListener(BookReaderActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.openOnlineCoach();

	}

}
