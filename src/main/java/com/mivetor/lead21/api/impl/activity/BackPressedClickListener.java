/*
 * Forwards a click on the attached view to the activity's back handling, as if back were pressed.
 */
package com.mivetor.lead21.api.impl.activity;

import android.view.View;

class BackPressedClickListener implements View.OnClickListener  {
	final BookReaderActivity activity;

	BackPressedClickListener(BookReaderActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.onBackPressed();
	}
}
