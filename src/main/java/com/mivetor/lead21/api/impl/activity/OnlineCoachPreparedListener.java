/*
 * Starts online coach playback as soon as the player is prepared, then immediately posts the
 * activity's delayed task to its handler.
 */
package com.mivetor.lead21.api.impl.activity;

import android.media.MediaPlayer;

import com.mivetor.lead21.api.impl.utils.Logtag;

class OnlineCoachPreparedListener implements MediaPlayer.OnPreparedListener {

	final BookReaderOnlineCoachActivity activity;

	OnlineCoachPreparedListener(BookReaderOnlineCoachActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Logtag.debug("1 plaing:" + mp.isPlaying());
		mp.start();
		activity.handler.post(activity.delayedTask);
		Logtag.debug("2 plaing:" + mp.isPlaying());
	}
}
