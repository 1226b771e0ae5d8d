/*
 * Builds full-screen color-gradient views and draws them with an animated alpha. create accepts
 * eight ids and returns null for any other. The view builds a screen-sized quad centered on the
 * origin and pairs it with one of the static color tables. Each onDraw sets the alpha of all four
 * vertices from the current animation, or 1 without one, then draws the ColorLayer. Every id
 * except BACKGROUND_NO_ANIM also gets fade-in and fade-out animations.
 */
package com.motorola.blur.weather2.scene2.factory;

import android.content.Context;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import com.motorola.blur.weather2.utils.BlurAnimation;
import com.motorola.blur.weather2.utils.ColorLayer;
import com.motorola.blur.weather2.utils.TextureView;
import com.motorola.homelib.R;

public class ColorGradientFactory {

    public static final int DAY             = 1;
    public static final int NIGHT           = 2;
    public static final int LIGHT_GRAY      = 3;
    public static final int DARK_GRAY       = 4;
    public static final int DARK_NIGHT      = 5;
    public static final int SNOWING_DAY     = 6;
    public static final int BACKGROUND      = 7;
    public static final int BACKGROUND_NO_ANIM = 8;

    private ColorGradientFactory() {
    }

    public static TextureView create(Context context, int id) {
        TextureView v = null;

        switch (id) {
            case DAY:
            case NIGHT:
            case LIGHT_GRAY:
            case DARK_GRAY:
            case DARK_NIGHT:
            case SNOWING_DAY:
            case BACKGROUND:
            case BACKGROUND_NO_ANIM:
                v = new ColorGradientView(context, id);
                break;
        }

        return v;
    }

    private static final class ColorGradientView extends TextureView {

        private final ColorLayer mColorLayer;

        public ColorGradientView(Context context, int id) {
            // The halves use integer division, so an odd size loses a pixel: a width of 1081 gives
            // HSW 540 and a quad 1080 wide.
            final int HSW = sWidth / 2;
            final int HSH = sHeight / 2;

            // Four xyz vertices in the order (-HSW, HSH), (HSW, HSH), (-HSW, -HSH), (HSW, -HSH).
            // The color tables list their colors in this same order.
            final float[] vertices = {-HSW, HSH, 0.0f, HSW, HSH, 0.0f, -HSW, -HSH, 0.0f, HSW, -HSH, 0.0f};

            switch (id) {
                case DAY:
                    mColorLayer = new ColorLayer(vertices, sColorDay);
                    break;

                case NIGHT:
                    mColorLayer = new ColorLayer(vertices, sColorNight);
                    break;

                case LIGHT_GRAY:
                    mColorLayer = new ColorLayer(vertices, sColorLightGray);
                    break;

                case DARK_GRAY:
                    mColorLayer = new ColorLayer(vertices, sColorDarkGray);
                    break;

                case DARK_NIGHT:
                    mColorLayer = new ColorLayer(vertices, sColorDarkNight);
                    break;

                case SNOWING_DAY:
                    mColorLayer = new ColorLayer(vertices, sColorSnowyDay);
                    break;

                // Returns before the animation assignments, so this kind gets no fade-in or
                // fade-out of its own.
                case BACKGROUND_NO_ANIM:
                        mColorLayer = new ColorLayer(vertices, sColorBackground);
                        return;

                case BACKGROUND:
                // default is reached only by direct construction with an id that create would
                // reject, and it then acts like BACKGROUND.
                default:
                    mColorLayer = new ColorLayer(vertices, sColorBackground);
                    break;
            }

            mAnimationIn = new BlurAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
            mAnimationOut = new BlurAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out));
        }

        @Override
        public void onDraw() {
            BlurAnimation current = mAnimationCurrent;
            if (current != null) {
                Transformation outTransformation = mOutTransformation;
                long now = AnimationUtils.currentAnimationTimeMillis();
                current.getTransformation(now, outTransformation);
                // sVerts names all four vertices, so the whole quad takes the same alpha.
                mColorLayer.setAlpha(outTransformation.getAlpha(), sVerts);
            } else {
                mColorLayer.setAlpha(1.0f, sVerts);
            }

            mColorLayer.draw();
        }

        /**
         * Indices of the vertices whose alpha setAlpha changes; all four are listed.
         */
        private static final int[] sVerts = { 0, 1, 2, 3 };

        /**
         * Each table holds 16 floats: RGBA for the four vertices in vertex order. The two +HSH
         * vertices share one color and the two -HSH vertices share another, which gives a gradient
         * between those edges. The alpha column is 1 everywhere.
         */
        private static final float sColorDay[] = {
            1 / 255.0f, 70 / 255.0f, 142 / 255.0f, 255 / 255.0f,
            1 / 255.0f, 70 / 255.0f, 142 / 255.0f, 255 / 255.0f,
            18 / 255.0f, 129 / 255.0f, 242 / 255.0f, 255 / 255.0f,
            18 / 255.0f, 129 / 255.0f, 242 / 255.0f, 255 / 255.0f
        };

        private static final float sColorLightGray[] = {
            167 / 255.0f, 169 / 255.0f, 172 / 255.0f, 255 / 255.0f,
            167 / 255.0f, 169 / 255.0f, 172 / 255.0f, 255 / 255.0f,
            58 / 255.0f, 58 / 255.0f, 58 / 255.0f, 255 / 255.0f,
            58 / 255.0f, 58 / 255.0f, 58 / 255.0f, 255 / 255.0f
        };

        private static final float sColorDarkGray[] = {
            73 / 255.0f, 83 / 255.0f, 89 / 255.0f, 255 / 255.0f,
            73 / 255.0f, 83 / 255.0f, 89 / 255.0f, 255 / 255.0f,
            43 / 255.0f, 48 / 255.0f, 53 / 255.0f, 255 / 255.0f,
            43 / 255.0f, 48 / 255.0f, 53 / 255.0f, 255 / 255.0f
        };

        private static final float sColorNight[] = {
            1 / 255.0f, 0 / 255.0f, 35 / 255.0f, 255 / 255.0f,
            1 / 255.0f, 0 / 255.0f, 35 / 255.0f, 255 / 255.0f,
            13 / 255.0f, 32 / 255.0f, 68 / 255.0f, 255 / 255.0f,
            13 / 255.0f, 32 / 255.0f, 68 / 255.0f, 255 / 255.0f
        };

        /**
         * All four entries are equal, so this table draws a flat color with no gradient.
         */
        private static final float sColorDarkNight[] = {
            1 / 255.0f, 5 / 255.0f, 49 / 255.0f, 255 / 255.0f,
            1 / 255.0f, 5 / 255.0f, 49 / 255.0f, 255 / 255.0f,
            1 / 255.0f, 5 / 255.0f, 49 / 255.0f, 255 / 255.0f,
            1 / 255.0f, 5 / 255.0f, 49 / 255.0f, 255 / 255.0f
        };

        private static final float sColorSnowyDay[] = {
            204 / 255.0f, 204 / 255.0f, 204 / 255.0f, 255 / 255.0f,
            204 / 255.0f, 204 / 255.0f, 204 / 255.0f, 255 / 255.0f,
            111 / 255.0f, 112 / 255.0f, 112 / 255.0f, 255 / 255.0f,
            111 / 255.0f, 112 / 255.0f, 112 / 255.0f, 255 / 255.0f
        };

        private static final float sColorBackground[] = {
            0.5f, 0.5f, 0.5f, 255 / 255.0f,
            0.5f, 0.5f, 0.5f, 255 / 255.0f,
            0 / 255.0f, 0 / 255.0f, 0 / 255.0f, 255 / 255.0f,
            0 / 255.0f, 0 / 255.0f, 0 / 255.0f, 255 / 255.0f
        };
    }
}
