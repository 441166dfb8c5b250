/*
 * Animation listener that makes its target view INVISIBLE, keeping its layout space, once the
 * animation ends; start and repeat events are ignored.
 */
package com.mivetor.lead21.api.impl.activity;

import android.view.View;
import android.view.animation.Animation;

class HideAfterAnimationListener implements Animation.AnimationListener {

	final BookPoCoachView coachView;
	final View target;

	HideAfterAnimationListener(BookPoCoachView coachView, View target) {
		this.coachView = coachView;
		this.target = target;
	}

	@Override
	public void onAnimationEnd(Animation arg0) {

		// A null target is tolerated; the end event then does nothing.
		if (target != null)
			target.setVisibility(View.INVISIBLE);

	}

	@Override
	public void onAnimationRepeat(Animation arg0) {
	}

	@Override
	public void onAnimationStart(Animation arg0) {

	}

}
