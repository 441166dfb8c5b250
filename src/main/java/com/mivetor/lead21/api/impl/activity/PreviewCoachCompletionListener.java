/*
 * When preview audio finishes, stops the player and removes the activity's pending task from the
 * handler so no further run stays queued.
 */
package com.mivetor.lead21.api.impl.activity;

import android.media.MediaPlayer;

import com.mivetor.lead21.api.impl.utils.Logtag;

class PreviewCoachCompletionListener implements MediaPlayer.OnCompletionListener {
	final BookReaderPreviewCoachActivity activity;

	PreviewCoachCompletionListener(BookReaderPreviewCoachActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Logtag.debug("*** complete:" + mp.isPlaying());
		mp.stop();
		activity.handler.removeCallbacks(activity.pendingTask);
	}
}
