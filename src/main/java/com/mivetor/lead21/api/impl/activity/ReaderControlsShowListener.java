/*
 * Shows the reader control bar as its animation starts. When the animation ends in landscape mode,
 * it restarts the three-second timer for message 0, which ReaderHandler handles by hiding the
 * action and control bars.
 */
package com.mivetor.lead21.api.impl.activity;

import android.view.View;
import android.view.animation.Animation;

class ReaderControlsShowListener implements Animation.AnimationListener {
	final BookReaderActivity activity;

	ReaderControlsShowListener(BookReaderActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAnimationStart(Animation animation) {
		if (activity.controlBarLayout != null) {
			activity.controlBarLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		if (activity.viewMode == BookReaderActivity.MODE_LANDSCAPE) {
			// Removing the queued message first means each show resets the countdown instead of
			// hiding at an earlier time.
			if (activity.uiHandlerMessages.hasMessages(0)) {
				activity.uiHandlerMessages.removeMessages(0);
			}
			activity.uiHandlerMessages.sendEmptyMessageDelayed(0, 3000);
		}
	}
}
