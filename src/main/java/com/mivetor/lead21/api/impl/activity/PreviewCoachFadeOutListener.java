/*
 * Hides the preview control bar once the animation it listens to ends. INVISIBLE keeps the bar's
 * layout space, and a null bar is skipped.
 */
package com.mivetor.lead21.api.impl.activity;

import android.view.View;
import android.view.animation.Animation;

class PreviewCoachFadeOutListener implements Animation.AnimationListener {
	final BookReaderPreviewCoachActivity activity;

	PreviewCoachFadeOutListener(BookReaderPreviewCoachActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		if (activity.controlBar != null) {
			activity.controlBar.setVisibility(View.INVISIBLE);
		}
	}
}
