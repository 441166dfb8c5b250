/*
 * Sets the reader action bar's visibility when its fade-out animation ends. The bar becomes
 * INVISIBLE in landscape mode, keeping its layout space, and is set VISIBLE in any other mode. A
 * null bar is left alone.
 */
package com.mivetor.lead21.api.impl.activity;

import android.view.View;
import android.view.animation.Animation;

class ReaderPanelFadeOutListener implements Animation.AnimationListener {
	final BookReaderActivity activity;

	ReaderPanelFadeOutListener(BookReaderActivity activity) {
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
		if (activity.actionBarLayout != null) {
			if (activity.viewMode == BookReaderActivity.MODE_LANDSCAPE) {
				activity.actionBarLayout.setVisibility(View.INVISIBLE);
			} else {
				activity.actionBarLayout.setVisibility(View.VISIBLE);
			}
		}
	}
}
