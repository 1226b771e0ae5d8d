/*
 * Builds a full-screen textured background view for the DAY or NIGHT id and draws it with an
 * animated alpha. On each onDraw it sets the texture environment to GL_MODULATE and a white color
 * whose alpha comes from the current animation. It then stretches its 512 by 1024 image to the
 * screen inside a pushed matrix, lets TextureView draw, and restores both the matrix and the saved
 * environment mode.
 */
package com.motorola.blur.weather2.scene2.factory;

import android.content.Context;
import android.opengl.GLES10;
import android.opengl.GLES11;
import android.view.animation.AnimationUtils;

import com.motorola.blur.weather2.utils.BlurAnimation;
import com.motorola.blur.weather2.utils.BlurUtils;
import com.motorola.blur.weather2.utils.TextureView;
import com.motorola.homelib.R;

public class BackgroundImageFactory {

    public static final int DAY             = 1;
    public static final int NIGHT           = 2;

    private BackgroundImageFactory() {
    }

    /**
     * Returns null for any id other than DAY or NIGHT, so callers must check the result.
     */
    public static TextureView create(Context context, int id) {
        TextureView v = null;

        switch (id) {
            case DAY:
                v = new BackgroundView(context, DAY);
                break;

            case NIGHT:
                v = new BackgroundView(context, NIGHT);
                break;
        }

        return v;
    }

    static class BackgroundView extends TextureView {

        private static final int IMG_WIDTH = 512;
        private static final int IMG_HEIGHT = 1024;

        private final BlurUtils.TexEnvivParam mTexEnvivParam;

        private final float mScaleX;
        private final float mScaleY;

        public BackgroundView(Context context, int id) {
            super(context, 0);
            mTexEnvivParam = new BlurUtils.TexEnvivParam();
            // The scale factors stretch the fixed 512 by 1024 image to the screen. For example, a
            // 1080 by 1920 screen gives 2.109 and 1.875.
            mScaleX = sWidth / (float) IMG_WIDTH;
            mScaleY = sHeight / (float) IMG_HEIGHT;

            mAnimationIn = new BlurAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
            mAnimationOut = new BlurAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out));
        }

        @Override
        public void onDraw() {
            // The previous mode is saved so that the restore at the end leaves later draws
            // unaffected.
            mTexEnvivParam.save(GLES10.GL_TEXTURE_ENV, GLES10.GL_TEXTURE_ENV_MODE);
            GLES11.glTexEnvi(GLES10.GL_TEXTURE_ENV,
                    GLES10.GL_TEXTURE_ENV_MODE, GLES10.GL_MODULATE);

            final float alpha;
            BlurAnimation current = mAnimationCurrent;
            // With GL_MODULATE the texture colors are multiplied by this white color, so only the
            // alpha changes. With no current animation the image is fully opaque.
            if (current != null) {
                long now = AnimationUtils.currentAnimationTimeMillis();
                current.getTransformation(now, mOutTransformation);
                alpha = mOutTransformation.getAlpha();
                GLES11.glColor4f(1.0f, 1.0f, 1.0f, alpha);
            } else {
                GLES11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
            }
            // The push and pop keep the scale local to this image.
            GLES11.glPushMatrix();
            GLES11.glScalef(mScaleX, mScaleY, 1.0f);
            super.onDraw();
            GLES11.glPopMatrix();
            mTexEnvivParam.restore();
        }
    }
}
