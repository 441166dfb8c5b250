/*
 * Hands a click on the attached view to the activity's openOnlineCoach method, passing no view
 * details along.
 */
package com.mivetor.lead21.api.impl.activity;

import android.view.View;

class OnlineCoachClickListener implements View.OnClickListener {
	final BookReaderActivity activity;

	OnlineCoachClickListener(BookReaderActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.openOnlineCoach();
	}
}
