/*
 * Base for a sprite that draws element 0 of its sprite sheet and tracks a visibility flag plus in,
 * out and show animations. Showing runs the in animation and then, when it ends, the show
 * animation. Hiding runs the out animation and goes invisible when it ends. Without an animation
 * each step happens at once. mAnimationCurrent records the animation now started.
 */
package com.motorola.blur.weather2.utils;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public abstract class TextureView {

    private static final String TAG = "TextureView";
    private int mVisibility = View.VISIBLE;

    protected final SpriteSheet mSpriteSheet;

    protected final Transformation mOutTransformation = new Transformation();

    protected BlurAnimation mAnimationCurrent = null;
    protected BlurAnimation mAnimationIn = null;
    protected BlurAnimation mAnimationOut = null;
    protected BlurAnimation mAnimationShow = null;

    protected static int sWidth;
    protected static int sHeight;

    /**
     * Leaves the sprite sheet null, so onDraw throws unless a subclass overrides it.
     */
    public TextureView() {
        mSpriteSheet = null;
    }

    public TextureView(Context ctx, int id) {
        mSpriteSheet = SpriteSheet.create(ctx, id, (int[][]) null);
    }

    public TextureView(Context ctx, int id, int[][] elementData) {
        mSpriteSheet = SpriteSheet.create(ctx, id, elementData);
    }

    public TextureView(SpriteSheet texture) {
        mSpriteSheet = texture;
    }

    public void onDraw() {
        mSpriteSheet.bind();
        mSpriteSheet.draw(0);
    }

    public final TextureView setVisibility(int visibility) {
        mVisibility = visibility;
        return this;
    }

    public final int getVisibility() {
        return mVisibility;
    }

    public void clearAnimation() {
        mAnimationCurrent = null;
    }

    /**
     * The view becomes visible at once, before the in animation plays. Each call replaces that
     * animation's listener.
     */
    public void startAnimationIn() {
        BlurAnimation anim = mAnimationIn;
        if (anim != null) {
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    startAnimationShow();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
            anim.start();
            mAnimationCurrent = anim;
        } else {
            startAnimationShow();
        }
        setVisibility(View.VISIBLE);
    }

    /**
     * With animate false, any current animation is dropped and the view turns visible without
     * running the show animation.
     */
    public void startAnimationIn(boolean animate) {
        if (animate) {
            startAnimationIn();
        } else {
            clearAnimation();
            setVisibility(View.VISIBLE);
        }
    }

    /**
     * mAnimationCurrent is set even when there is no out animation, which leaves it null.
     */
    public void startAnimationOut() {
        BlurAnimation anim = mAnimationOut;
        if (anim != null) {
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
            anim.start();
        } else {
            setVisibility(View.INVISIBLE);
        }
        mAnimationCurrent = anim;
    }

    public void startAnimationOut(boolean animate) {
        if (animate) {
            startAnimationOut();
        } else {
            clearAnimation();
            setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Records the show animation as current even when it is null, which clears any earlier one.
     */
    public void startAnimationShow() {
        BlurAnimation anim = mAnimationShow;
        if (anim != null) {
            anim.start();
        }
        mAnimationCurrent = anim;
    }

    /**
     * These fields are static, so one call sets the size for every instance.
     */
    public static void setScreenSize(int width, int height) {
        sWidth = width;
        sHeight = height;
    }
}
