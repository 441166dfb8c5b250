/*
 * When the online coach audio reaches its end, stops the player, drops the queued delayed task and
 * asks the activity to finish the coach.
 */
package com.mivetor.lead21.api.impl.activity;

import android.media.MediaPlayer;

import com.mivetor.lead21.api.impl.utils.Logtag;

class OnlineCoachCompletionListener implements MediaPlayer.OnCompletionListener {
	final BookReaderOnlineCoachActivity activity;

	OnlineCoachCompletionListener(BookReaderOnlineCoachActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Logtag.debug("*** complete" + mp.isPlaying());
		mp.stop();
		activity.handler.removeCallbacks(activity.delayedTask);
		activity.finishCoach();
	}
}
