/*
 * Hands a click on the attached view straight to the curl view's next-page call, with no extra
 * checks.
 */
package com.mivetor.lead21.api.impl.activity;

import android.view.View;

class NextPageClickListener implements View.OnClickListener {
	final BookReaderActivity activity;

	NextPageClickListener(BookReaderActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.curlView.goToNextPage();
	}
}
