/*
 * Plays the question_mark sound via the view's callback once an icon's animation completes.
 */
package com.mivetor.lead21.api.impl.activity;

import android.view.animation.Animation;

import com.mivetor.lead21.api.impl.read.Icon;

import java.util.ArrayList;
import java.util.List;

class QuestionMarkAnimationListener implements Animation.AnimationListener {
	final BookPoCoachView view;
	final Icon icon;

	QuestionMarkAnimationListener(BookPoCoachView view, Icon icon) {
		this.view = view;
		this.icon = icon;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// The sound is suppressed for a muted icon or a missing callback. The one key is passed as
		// a list because playSounds accepts a list.
		if (view.callback != null && !icon.muted) {
			List<String> keys = new ArrayList<String>();
			keys.add("question_mark");
			view.callback.playSounds(keys);
		}
	}
}
