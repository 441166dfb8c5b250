/*
 * Sets the reader control bar's visibility when its fade-out animation ends. The bar becomes
 * INVISIBLE in landscape mode, keeping its layout space, and is set VISIBLE in every other mode.
 * Only landscape hides the controls.
 */
package com.mivetor.lead21.api.impl.activity;

import android.view.View;
import android.view.animation.Animation;

class ReaderControlsFadeOutListener implements Animation.AnimationListener {

	final BookReaderActivity activity;

	ReaderControlsFadeOutListener(BookReaderActivity activity) {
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
		if (activity.controlBarLayout != null) {
			if (activity.viewMode == BookReaderActivity.MODE_LANDSCAPE) {
				activity.controlBarLayout.setVisibility(View.INVISIBLE);
			} else {
				activity.controlBarLayout.setVisibility(View.VISIBLE);
			}
		}
	}
}
