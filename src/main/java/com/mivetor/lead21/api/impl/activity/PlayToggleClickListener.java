/*
 * Click handler that flips the activity's audioPending flag and acts on the new value: it either
 * pauses audio and shows the button off, or starts the screen reader and shows it on.
 */
package com.mivetor.lead21.api.impl.activity;

import android.view.View;

class PlayToggleClickListener implements View.OnClickListener {
	final BookReaderActivity activity;

	PlayToggleClickListener(BookReaderActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (activity.audioPending) {
			activity.audioPending = false;
			activity.pauseAudio();
			activity.updateAutoPlayButton(false);
		} else {
			activity.audioPending = true;
			activity.playScreenReader();
			activity.updateAutoPlayButton(true);
		}
	}
}
