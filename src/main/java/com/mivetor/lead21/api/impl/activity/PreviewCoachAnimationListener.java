/*
 * Drives the preview control bar. It makes the bar visible when the animation starts. When the
 * animation ends, it schedules message 0 on the message handler three seconds later.
 */
package com.mivetor.lead21.api.impl.activity;

import android.view.View;
import android.view.animation.Animation;

class PreviewCoachAnimationListener implements Animation.AnimationListener {
	final BookReaderPreviewCoachActivity activity;

	PreviewCoachAnimationListener(BookReaderPreviewCoachActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAnimationStart(Animation animation) {
		if (activity.controlBar != null) {
			activity.controlBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Clearing any pending message 0 first restarts the three-second countdown rather than
		// leaving an earlier, sooner one queued.
		if (activity.messageHandler.hasMessages(0)) {
			activity.messageHandler.removeMessages(0);
		}
		activity.messageHandler.sendEmptyMessageDelayed(0, 3000);
	}
}
