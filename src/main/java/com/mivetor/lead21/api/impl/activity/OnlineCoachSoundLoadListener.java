/*
 * Counts finished SoundPool loads on the activity and marks its sounds as loaded once that count
 * reaches the number of sound ids.
 */
package com.mivetor.lead21.api.impl.activity;

import android.media.SoundPool;

import com.mivetor.lead21.api.impl.utils.Logtag;

class OnlineCoachSoundLoadListener implements SoundPool.OnLoadCompleteListener {

	final BookReaderOnlineCoachActivity activity;

	OnlineCoachSoundLoadListener(BookReaderOnlineCoachActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
		activity.soundLoadCount++;
		// Equality is exact: with 3 ids the flag turns true on the third callback. The status
		// argument is never checked, so a failed load still counts.
		if (activity.soundLoadCount == activity.soundIds.size()) {
			activity.soundsLoaded = true;
		}
		Logtag.debug(" ^^^^^^ mLoadedCount:" + activity.soundLoadCount + ",mLoadedSound:" + activity.soundsLoaded);
	}
}
