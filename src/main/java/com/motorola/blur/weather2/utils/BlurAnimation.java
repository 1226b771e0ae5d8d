/*
 * Wraps one Android Animation and forwards the transformation, listener and start calls to it, so
 * a single animation and a set can be handled alike.
 */
package com.motorola.blur.weather2.utils;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class BlurAnimation {
	protected final Animation mAnimation;

	public BlurAnimation(Animation animation) {
		mAnimation = animation;
	}

	public boolean getTransformation(long currentTime, Transformation outTransformation) {
		return mAnimation.getTransformation(currentTime, outTransformation);
	}

	public void setAnimationListener(Animation.AnimationListener listener) {
		mAnimation.setAnimationListener(listener);
	}

	public void start() {
		mAnimation.start();
	}
	
	/**
	 * Here the index is ignored and the wrapped animation is sampled; the set subclass overrides
	 * this to read one child.
	 */
	public boolean getTransformation(int index, long currentTime, Transformation outTransformation) {
		return mAnimation.getTransformation(currentTime, outTransformation);
	}

}
