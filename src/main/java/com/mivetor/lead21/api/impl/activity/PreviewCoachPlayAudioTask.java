/*
 * Calls BookReaderPreviewCoachActivity.playAudio with that activity's audioPath, so it can be
 * posted to a handler or thread and play later.
 */
package com.mivetor.lead21.api.impl.activity;

class PreviewCoachPlayAudioTask implements Runnable {

	final BookReaderPreviewCoachActivity activity;

	PreviewCoachPlayAudioTask(BookReaderPreviewCoachActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// audioPath is read when the task runs, not when it is created.
		activity.playAudio(activity.audioPath);
	}
}
