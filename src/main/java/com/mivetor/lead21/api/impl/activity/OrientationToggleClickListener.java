/*
 * Hands a click on the attached view to the activity's toggleOrientation method; the clicked view
 * itself is ignored.
 */
package com.mivetor.lead21.api.impl.activity;

import android.view.View;

class OrientationToggleClickListener implements View.OnClickListener {
	final BookReaderActivity activity;

	OrientationToggleClickListener(BookReaderActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.toggleOrientation();
	}
}
