/*
 * Runnable that plays the online coach activity's audioPath, read when it runs rather than when
 * constructed.
 */
package com.mivetor.lead21.api.impl.activity;

class PlayAudioRunnable implements Runnable {

	final BookReaderOnlineCoachActivity activity;

	PlayAudioRunnable(
			BookReaderOnlineCoachActivity activity) {
		this.activity=activity;
	}

	@Override
	public void run() {
		activity.playAudio(activity.audioPath);
	}

}
