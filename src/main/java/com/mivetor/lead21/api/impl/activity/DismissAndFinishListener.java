/*
 * Dialog button handler that closes the dialog and then finishes the activity, whichever button
 * was pressed.
 */
package com.mivetor.lead21.api.impl.activity;

import android.content.DialogInterface;

class DismissAndFinishListener implements DialogInterface.OnClickListener {
	final BookReaderActivity activity;

	DismissAndFinishListener(BookReaderActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.finish();
	}
}
