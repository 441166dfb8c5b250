/*
 * Syncs the coach cover view with preview audio. Each run plays the page coach items whose window
 * contains the current player position and dismisses the others. While audio is playing, it posts
 * the pending task again after 100 ms.
 */
package com.mivetor.lead21.api.impl.activity;

import com.mivetor.lead21.api.impl.read.CoachItem;

import java.util.List;

class PreviewCoachSyncTask implements Runnable {
	final BookReaderPreviewCoachActivity activity;

	PreviewCoachSyncTask(BookReaderPreviewCoachActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (activity.mediaPlayer != null && activity.mediaPlayer.isPlaying()) {
			if (activity.pageCoach != null) {
				List<CoachItem> coachItems = activity.pageCoach.coachItems;
				for (int i = 0; i < coachItems.size(); i++) {
					CoachItem coachItem = coachItems.get(i);
					// The window is open at both ends: start 500 and end 900 covers 700 ms but not
					// 500 or 900. Items already in the play map are not replayed.
					if (coachItem != null && activity.mediaPlayer.getCurrentPosition() > coachItem.start
							&& activity.mediaPlayer.getCurrentPosition() < coachItem.end) {
						if (!activity.coachCoverView.getPlayItems().containsKey(coachItem)) {
							activity.coachCoverView.playItem(coachItem);
						}
					} else {
						if (activity.coachCoverView.getPlayItems().containsKey(coachItem)) {
							activity.coachCoverView.dismissItem(coachItem);
						}
					}
				}
			}
			// The repost is guarded by isPlaying, so polling ends when playback stops or no player
			// exists.
			activity.handler.postDelayed(activity.pendingTask, 100);
		}
	}
}
