/*
 * Dialog button handler that closes the dialog and leaves the activity running, whichever button
 * was pressed.
 */
package com.mivetor.lead21.api.impl.activity;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
	final BookReaderActivity activity;

	DismissDialogListener(BookReaderActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
