/*
 * Click handler that turns the reader's curl view back one page.
 */
package com.mivetor.lead21.api.impl.activity;

import android.view.View;

class ReaderPrevClickListener implements View.OnClickListener {
	final BookReaderActivity activity;

	ReaderPrevClickListener(BookReaderActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.curlView.goToPrePage();
	}
}
