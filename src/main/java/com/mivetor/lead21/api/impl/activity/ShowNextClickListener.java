/*
 * Hands a click on the attached view to the activity's showNext method, ignoring which view was
 * clicked.
 */
package com.mivetor.lead21.api.impl.activity;

import android.view.View;

class ShowNextClickListener implements View.OnClickListener  {
	final BookReaderActivity activity;

	ShowNextClickListener(BookReaderActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.showNext();
	}
}
