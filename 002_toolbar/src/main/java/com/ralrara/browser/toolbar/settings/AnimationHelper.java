package com.ralrara.browser.toolbar.settings;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class AnimationHelper {

	/**
	 * Fades the view from transparent to opaque over 500 ms; the listener hears the animation's
	 * start and end.
	 */
	public static void doFadeInAnimation(View view, Animation.AnimationListener listener) {
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(500);
		animation.setAnimationListener(listener);
		view.startAnimation(animation);
	}
}
