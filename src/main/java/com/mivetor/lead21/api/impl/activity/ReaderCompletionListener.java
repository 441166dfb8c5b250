/*
 * When a screen-reader clip ends, advances to the next flow in the activity's list and plays its
 * audio. After the last flow, it stops the player and removes the progress task.
 */
package com.mivetor.lead21.api.impl.activity;

import android.media.MediaPlayer;

import com.mivetor.lead21.api.impl.utils.Logtag;

class ReaderCompletionListener implements MediaPlayer.OnCompletionListener {
	final BookReaderActivity activity;

	ReaderCompletionListener(BookReaderActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Logtag.debug("*** complete is playing:" + mp.isPlaying());
		// If currentFlow is not in the list, index goes from -1 to 0 and playback restarts at the
		// first flow. With 3 flows, finishing index 2 gives 3, which falls into the stop branch.
		int index = -1;
		if (activity.flows.contains(activity.currentFlow)) {
			index = activity.flows.indexOf(activity.currentFlow);
		}
		index++;
		if (index >= 0 && index <= activity.flows.size() - 1) {
			activity.currentFlow = activity.flows.get(index);
			activity.playAudioFile(activity.screenReaderAudioPaths.get(activity.currentFlow.clipName));
		} else {
			if (mp != null && mp.isPlaying()) {
				mp.stop();
			}
			activity.uiHandler.removeCallbacks(activity.playProgressTask);
		}
	}
}
