/*
 * Marks the reader's audio as prepared. Playback starts and the progress task is posted only if
 * audio was already pending. The current word is highlighted when word playback is active.
 */
package com.mivetor.lead21.api.impl.activity;

import android.media.MediaPlayer;

import com.mivetor.lead21.api.impl.utils.Logtag;

class ReaderPreparedListener implements MediaPlayer.OnPreparedListener {
	final BookReaderActivity activity;

	ReaderPreparedListener(BookReaderActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Logtag.debug("1 audio playing:" + mp.isPlaying());
		activity.audioPrepared = true;
		if (activity.audioPending) {
			mp.start();
			activity.uiHandler.post(activity.playProgressTask);
		}
		if (activity.wordPlaying) {
			activity.highlightCurrentWord();
		}
		Logtag.debug("2 audio playing:" + mp.isPlaying());
	}
}
