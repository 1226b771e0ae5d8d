/*
 * Builds light views: a single sprite for the sun, moon or shining sun, and a multi-layer lens
 * flare. create maps the first three ids to LightView and LENS_FLARE to LensFlareView, returning
 * null otherwise. Both views register a 16-float array as their layers' transform. On each onDraw
 * they refill it, through BlurUtils.fillGlMatrix, from the 3x3 matrix of the current animation,
 * alongside setting the alpha. The lens flare reads its layers and per-layer animations from
 * resources and hides itself when its show animation ends.
 */
package com.motorola.blur.weather2.scene2.factory;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import com.motorola.blur.weather2.utils.BlurAnimation;
import com.motorola.blur.weather2.utils.BlurUtils;
import com.motorola.blur.weather2.utils.Layer;
import com.motorola.blur.weather2.utils.SpriteSheet;
import com.motorola.blur.weather2.utils.TextureView;
import com.motorola.homelib.R;

import java.util.List;

public class LightFactory {

    public static final int SUN             = 1;
    public static final int MOON            = 2;
    public static final int SUN_SHINING     = 3;
    public static final int LENS_FLARE      = 4;

    private LightFactory() {
    }

    public static TextureView create(Context context, int id) {
        TextureView v = null;

        switch (id) {
            case SUN:
            case MOON:
            case SUN_SHINING:
                v = new LightView(context, id);
                break;

            case LENS_FLARE:
                v = new LensFlareView(context);
                break;
        }

        return v;
    }

    private static final class LensFlareView extends TextureView {

        private static final String TAG = LensFlareView.class.getSimpleName();

        /**
         * mConfig.mLayer and the child animations of mAnimationShow are built in the same order,
         * so layer i is driven by animation i.
         */
        private final Config mConfig;
        /**
         * mAnimMatrix receives the 9 values of an android Matrix. mGlMatrix is the 16-float array
         * that every layer was given as its transform.
         */
        private final float[] mAnimMatrix;
        private final float[] mGlMatrix;

        public LensFlareView(Context context) {
            mAnimMatrix = new float[9];
            mGlMatrix = new float[16];
            mConfig = loadConfiguration(context);

            mAnimationIn = new BlurAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in_dummy));
            mAnimationShow = new AnimationShow(context, mConfig.mAnimation, sWidth, sHeight);
            mAnimationShow.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation anim) {
                }

                @Override
                public void onAnimationEnd(Animation anim) {
                    // hide the flare once its show animation has finished
                    LensFlareView.this.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation anim) {
                }
            });

            // All layers share mGlMatrix, which onDraw overwrites just before each layer is drawn,
            // so each layer uses the matrix filled for its own index.
            for (int i = 0; i < mConfig.mLayer.length; i++) {
                mConfig.mLayer[i].setTransform(mGlMatrix);
            }
        }

        @Override
        public void onDraw() {
            final BlurAnimation current = mAnimationCurrent;
            final Transformation outTransformation = mOutTransformation;
            final long now = AnimationUtils.currentAnimationTimeMillis();
            final Layer[] layers = mConfig.mLayer;
            for (int i = 0, len = layers.length; i < len; i++) {
                float alpha = 1.0f;
                if (current != null) {
                    // Each layer reads its own child animation by index. With no current
                    // animation, alpha is 1 and mGlMatrix keeps whatever was last written.
                    current.getTransformation(i, now, outTransformation);
                    alpha = outTransformation.getAlpha();
                    outTransformation.getMatrix().getValues(mAnimMatrix);
                    BlurUtils.fillGlMatrix(mAnimMatrix, mGlMatrix);
                }
                layers[i].setAlpha(alpha);
                layers[i].bind();
                layers[i].draw();
            }
        }

        /**
         * Reads a flat array with light_config_lens_size entries per flare. A trailing partial
         * record is skipped, because the loop runs over whole records only.
         */
        private static final Config loadConfiguration(Context context) {
            final Resources r = context.getResources();
            final int idxDrawable = r.getInteger(R.integer.light_config_lens_idx_drawable);
            final int idxAnim = r.getInteger(R.integer.light_config_lens_idx_anim);
            final int idxDimen = r.getInteger(R.integer.light_config_lens_idx_dimen);
            final int idxPosX = r.getInteger(R.integer.light_config_lens_idx_pos_x);
            final int idxPosY = r.getInteger(R.integer.light_config_lens_idx_pos_y);
            final int sizeItem = r.getInteger(R.integer.light_config_lens_size);

            final TypedArray items = r.obtainTypedArray(R.array.light_config_lens_items);
            final int length = items.length();

            final Layer layers[] = new Layer[length / sizeItem];
            final int anims[][] = new int[length / sizeItem][];
            // For example, 10 entries with light_config_lens_size 5 give 2 flares, read at i = 0
            // and 5 and stored at j = 0 and 1.
            for (int i = 0, j = 0; i + sizeItem <= length; i+=sizeItem, j++) {
                final int res = items.getResourceId(i + idxDrawable, 0);

                final int anim = items.getResourceId(i + idxAnim, 0);
                final int dimen = items.getDimensionPixelOffset(i + idxDimen, 0);
                final int posX = items.getDimensionPixelOffset(i + idxPosX, 0);
                final int posY = items.getDimensionPixelOffset(i + idxPosY, 0);

                layers[j] = new Layer(SpriteSheet.create(context, res));
                layers[j].setLocation(posX, posY, 0.0f);
                layers[j].add(0, 0.0f, 0.0f);
                layers[j].bake();

                // anims[j] pairs the animation id with the flare size, in the order that
                // Config.ANIM_ID and Config.ANIM_SIZE index.
                anims[j] = new int[] { anim, dimen };
            }
            items.recycle();

            return new Config(layers, anims);
        }

        /**
         * Holds the flare layers and their {animation id, size} pairs, with one entry per flare at
         * the same index in both arrays.
         */
        private static final class Config {

            private static final int ANIM_ID    = 0;
            private static final int ANIM_SIZE  = 1;

            final Layer[]   mLayer;
            final int[][]   mAnimation;

            Config(Layer[] layer, int[][] animation) {
                mLayer = layer;
                mAnimation = animation;
            }
        }

        private static final class AnimationShow extends BlurAnimation {

            private final AnimationSet mAnimationSet;

            /**
             * mAnimation is the AnimationSet built by createAnimation, so the cast holds.
             */
            public AnimationShow(Context context, int[][] animations, int parentWidth, int parentHeight) {
                super(createAnimation(context, animations, parentWidth, parentHeight));
                mAnimationSet = (AnimationSet) mAnimation;
            }

            /**
             * Evaluates only the id-th child rather than the set's combined transformation, so
             * each flare follows its own animation. id must be below the number of flares, or the
             * list lookup throws IndexOutOfBoundsException.
             */
            @Override
            public boolean getTransformation(int id, long currentTime, Transformation outTransformation) {
                final List<Animation> animations = mAnimationSet.getAnimations();
                final Animation anim = animations.get(id);
                return anim.getTransformation(currentTime, outTransformation);
            }

            /**
             * The set shares its interpolator among its children. Each child is initialized with
             * the flare size as both width and height and with the screen as parent, so relative
             * values in its XML resolve against those sizes.
             */
            private static final Animation createAnimation(Context context, int[][] animations, int parentWidth, int parentHeight) {
                final AnimationSet set =  new AnimationSet(true);

                for (int i = 0; i < animations.length; i++) {
                    final Animation a = AnimationUtils.loadAnimation(context, animations[i][Config.ANIM_ID]);
                    a.initialize(animations[i][Config.ANIM_SIZE], animations[i][Config.ANIM_SIZE], parentWidth, parentHeight);
                    set.addAnimation(a);
                }

                return set;
            }
        }
    }

    private static final class LightView extends TextureView {

        private static final String TAG = LightView.class.getSimpleName();

        private final Layer mLayer;
        private final float[] mAnimMatrix;
        private final float[] mGlMatrix;

        /**
         * Each id picks its own sprite and animations. Only SUN_SHINING has a show animation, and
         * it pairs that with its own in and out animations.
         */
        public LightView(Context context, int id) {
            mAnimMatrix = new float[9];
            mGlMatrix = new float[16];
            switch (id) {
                case SUN:
                    mLayer = new Layer(SpriteSheet.create(context, R.drawable.sun_normal));
                    mAnimationIn = new BlurAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
                    mAnimationOut = new BlurAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out));
                    break;

                case MOON:
                    mLayer = new Layer(SpriteSheet.create(context, R.drawable.moon));
                    mAnimationIn = new BlurAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
                    mAnimationOut = new BlurAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out));
                    break;

                case SUN_SHINING:
                    mLayer = new Layer(SpriteSheet.create(context, R.drawable.sun_selected));
                    mAnimationShow = new BlurAnimation(AnimationUtils.loadAnimation(context, R.anim.sun_shining));
                    mAnimationIn = new BlurAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in_dummy2));
                    mAnimationOut = new BlurAnimation(AnimationUtils.loadAnimation(context, R.anim.sun_shining_fade_out));
                    break;

                // Reached only by direct construction with an id that create would reject.
                default:
                    throw new IllegalArgumentException("Cannot create LightView, invalid condition: " + id);
            }

            // All three sprites sit at the same configured position, read as float dimensions
            // rather than whole-pixel offsets.
            mLayer.setLocation(context.getResources().getDimension(R.dimen.light_config_src_pos_x), context.getResources().getDimension(R.dimen.light_config_src_pos_y), 0.0f);
            mLayer.add(0, 0.0f, 0.0f);
            mLayer.bake();
            // The layer holds on to mGlMatrix, so onDraw refreshes its transform by rewriting this
            // array in place.
            mLayer.setTransform(mGlMatrix);
        }

        @Override
        public void onDraw() {
            BlurAnimation current = mAnimationCurrent;
            // Without a current animation only the alpha resets to 1, and the matrix keeps its
            // last values.
            if (current != null) {
                Transformation transformation = mOutTransformation;
                long now = AnimationUtils.currentAnimationTimeMillis();
                current.getTransformation(now, transformation);
                mLayer.setAlpha(transformation.getAlpha());
                transformation.getMatrix().getValues(mAnimMatrix);
                BlurUtils.fillGlMatrix(mAnimMatrix, mGlMatrix);
            } else {
                mLayer.setAlpha(1.0f);
            }

            mLayer.bind();
            mLayer.draw();
        }
    }
}
