/*
 * Loads animation resources into one AnimationSet, one child per resource id, so callers can
 * sample each child on its own by index. The public constructors pass through static helpers.
 * These expand a single id into an id array, check it against the start offsets, then load,
 * optionally size, and offset each child before the set reaches the superclass. A value of -1 for
 * a size or offset leaves that setting alone.
 */
package com.motorola.blur.weather2.utils;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import java.util.Arrays;

public class BlurAnimationSet extends BlurAnimation {
	private final AnimationSet mAnimationSet;
	
	private BlurAnimationSet(AnimationSet animSet) {
		super(animSet);
		mAnimationSet = animSet;
	}
	
	public BlurAnimationSet(Context ctx, int[] animResIds, int[] startOffsets) {
        // Passing -1 for all four sizes skips initialize() on every child.
        this(ctx, animResIds, startOffsets, -1, -1, -1, -1);
    }

	public BlurAnimationSet(Context ctx, int[] animResIds, int[] startOffsets, int width, int height, int textureWidth,
			int textureHeight) {
		this(createAnimationSet(ctx, animResIds, startOffsets, width, height, textureWidth, textureHeight));
	}

	public BlurAnimationSet(Context ctx, int animResId, int[] startOffsets, int width, int height,
			int textureWidth, int textureHeight) {
		this(createAnimationSet(ctx, animResId, startOffsets, width, height, textureWidth, textureHeight));
	}

	@Override
	public boolean getTransformation(int index, long currentTime, Transformation outTransformation) {
		// Only the chosen child is sampled, in the order the ids were added, so the set's combined
		// transformation is not applied; an index outside the child count throws.
		return mAnimationSet.getAnimations().get(index).getTransformation(currentTime, outTransformation);
	}
	
	private static final AnimationSet createAnimationSet(Context ctx, int animResId, int[] startOffsets,
			int width, int height, int textureWidth, int textureHeight) {
		// With null offsets one copy is made; with offsets {0, 100, 200} the id is repeated three
		// times.
		int[] animResIds = new int[startOffsets != null ? startOffsets.length : 1];
		Arrays.fill(animResIds, animResId);
		return createAnimationSet(ctx, animResIds, startOffsets, width, height, textureWidth, textureHeight);
	}
	
	private static final AnimationSet createAnimationSet(Context ctx, int[] animResIds, int[] startOffsets,
			int width, int height, int textureWidth, int textureHeight) {
		// Null offsets are accepted; otherwise each child needs exactly one offset.
		if (startOffsets != null && startOffsets.length != animResIds.length) {
			throw new IllegalArgumentException("Animation resource ids count != start offsets count");
		}
		
		AnimationSet animSet = new AnimationSet(true);
		for (int i = 0; i < animResIds.length; i++) {
			Animation anim = createAnimation(ctx,
					animResIds[i],
					startOffsets != null ? startOffsets[i] : -1,
							width, height, textureWidth, textureHeight);
			animSet.addAnimation(anim);
		}
		return animSet;
	}
	
	private static final Animation createAnimation(Context ctx, int animResId, int startOffset,
			int width, int height, int textureWidth, int textureHeight) {
		Animation anim = AnimationUtils.loadAnimation(ctx, animResId);
		// Sizes are applied only when all four are non-negative, so one negative value skips them
		// all.
		if ((width >= 0) && (height >= 0) && (textureWidth >= 0) && (textureHeight >= 0)) {
			anim.initialize(width, height, textureWidth, textureHeight);
		}
		if (startOffset >= 0) {
			anim.setStartOffset(startOffset);
		}
		return anim;
	}


}
