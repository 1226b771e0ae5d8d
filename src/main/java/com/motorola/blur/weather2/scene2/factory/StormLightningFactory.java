/*
 * Builds a storm-lightning scene view whose sprite layers each fade on their own alpha curve.
 * create maps the LIGHTNING type to a private TextureView subclass. That view loads its setup from
 * integer and typed-array resources, picking one of two item arrays at random. Each item becomes a
 * baked sprite Layer plus a ValueAnimation built from {duration, value} pairs. On each frame,
 * onDraw asks the view's current animation for one alpha per layer index and draws the layer with
 * it. AnimationShow links each layer index to the ValueAnimation at the same index, and its start
 * gives all of them one common start time.
 */
package com.motorola.blur.weather2.scene2.factory;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import com.motorola.blur.weather2.utils.BlurAnimation;
import com.motorola.blur.weather2.utils.BlurUtils;
import com.motorola.blur.weather2.utils.Layer;
import com.motorola.blur.weather2.utils.SpriteSheet;
import com.motorola.blur.weather2.utils.TextureView;
import com.motorola.homelib.R;

import java.util.Random;

public class StormLightningFactory {
    public static final int LIGHTNING = 1;

    private StormLightningFactory() {
    }

    /**
     * Returns null for any type other than LIGHTNING, so callers must check the result before
     * using it.
     */
    public static TextureView create(Context context, int type) {
        switch (type) {
            case LIGHTNING:
                return new StormLightningView(context);
            default:
                return null;
        }
    }

    private static final class StormLightningView extends TextureView {

        private final Config mConfig;
        private static final String TAG = "StormLightningView";
        /**
         * Shared by all instances; each new view flips it once to choose between the two item
         * arrays.
         */
        private static final Random sRand = new Random();

        StormLightningView(Context context) {
            // The config must be loaded first because AnimationShow takes its ValueAnimation
            // array. That array has the same length and order as mConfig.mLayer, because both are
            // filled by the same loop.
            mConfig = loadConfiguration(context);
            mAnimationShow = new AnimationShow(mConfig.mValueAnimation);
        }

        @Override
        public void onDraw() {
            // The animation is read once per frame. When it is null, every layer is drawn at alpha
            // 1.0.
            final BlurAnimation animation = mAnimationCurrent;
            final Transformation transformation = mOutTransformation;
            final long realtime = AnimationUtils.currentAnimationTimeMillis();
            for (int i = 0, N = mConfig.mLayer.length; i < N; ++i) {
                float alpha = 1.0f;
                if (animation != null) {
                    // Index i selects the ValueAnimation for layer i, so layer and animation
                    // arrays must stay the same length.
                    animation.getTransformation(i, realtime, transformation);
                    alpha = transformation.getAlpha();
                }
                // The alpha is set before bind and draw so that it applies to this layer's draw
                // call.
                mConfig.mLayer[i].setAlpha(alpha);
                mConfig.mLayer[i].bind();
                mConfig.mLayer[i].draw();
            }
        }

        /**
         * The integer resources give offsets inside one item and the item length. Changing the
         * typed arrays without updating these integers misreads every field.
         */
        private static Config loadConfiguration(Context context) {
            final Resources res = context.getResources();
            final int image_width = res.getInteger(R.integer.storm_lightning_config_lightning_image_width);
            final int image_height = res.getInteger(R.integer.storm_lightning_config_lightning_image_height);

            final int items_idx_drawable = res.getInteger(R.integer.storm_lightning_config_items_idx_drawable);
            final int items_idx_pos_x = res.getInteger(R.integer.storm_lightning_config_items_idx_pos_x);
            final int items_idx_pos_y = res.getInteger(R.integer.storm_lightning_config_items_idx_pos_y);
            final int items_idx_anim = res.getInteger(R.integer.storm_lightning_config_items_idx_anim);
            final int items_idx_clip = res.getInteger(R.integer.storm_lightning_config_items_idx_clip);
            final int items_size = res.getInteger(R.integer.storm_lightning_config_items_size);

            final TypedArray a;
            // This is a per-view 50/50 choice, so two views created together may show different
            // lightning sets.
            if (sRand.nextBoolean()) {
                a = res.obtainTypedArray(R.array.storm_lightning_config_items_1);
            } else {
                a = res.obtainTypedArray(R.array.storm_lightning_config_items_2);
            }

            final int N = a.length();
            // Both arrays are sized with integer division, which matches the loop bound i +
            // items_size <= N, so every slot gets filled.
            final Layer[] layer = new Layer[N / items_size];
            final BlurUtils.ValueAnimation[] valueAnimation = new BlurUtils.ValueAnimation[N / items_size];
            // Each item occupies items_size consecutive slots of the typed array, and the
            // items_idx_* values are offsets inside one item. With items_size 5 and 10 or 11
            // entries, this loop builds 2 layers, at i = 0 and i = 5.
            for (int i = 0, j = 0; i + items_size <= N; i += items_size, j++) {
                final int drawable = a.getResourceId(i + items_idx_drawable, 0);
                final int pos_x = a.getInt(i + items_idx_pos_x, 0);
                final int pos_y = a.getInt(i + items_idx_pos_y, 0);
                // A missing clip reads as -1. Only a positive clip builds a sprite sheet from an
                // explicit dimension table; otherwise the sheet is made from the whole drawable.
                final int clip = a.getInt(i + items_idx_clip, -1);

                if (clip > 0) {
                    // The table's first two entries are half the configured image size; for
                    // example, a 200 by 120 image gives 100 and 60.
                    final int[][] dimension = {{ image_width / 2, image_height / 2,
                        0, 0, 0,
                        image_width, 0, 0,
                        clip, image_width, clip}};
                    layer[j] = new Layer(SpriteSheet.create(context, drawable, dimension));
                } else {
                    layer[j] = new Layer(SpriteSheet.create(context, drawable));
                }
                layer[j].add(0, pos_x, pos_y);
                layer[j].bake();


                // The anim slot holds the id of another typed array, which loadAnim parses into
                // rows.
                final int anim = a.getResourceId(i + items_idx_anim, 0);
                final float[][] animArray = loadAnim(res, anim);
                valueAnimation[j] = new BlurUtils.ValueAnimation(animArray, true);
            }
            // The typed array is recycled only after every item has been read from it.
            a.recycle();

            return new Config(layer, valueAnimation);
        }

        /**
         * Reads rows of anim_size entries. The row count uses integer division, so with anim_size
         * 2 and 7 entries there are 3 rows and the last entry is ignored. Missing floats read as
         * 0.
         */
        private static float[][] loadAnim(Resources res, int anim) {
            final int anim_idx_duration = res.getInteger(R.integer.storm_lightning_config_anim_idx_duration);
            final int anim_idx_value = res.getInteger(R.integer.storm_lightning_config_anim_idx_value);
            final int anim_size = res.getInteger(R.integer.storm_lightning_config_anim_size);

            final TypedArray a = res.obtainTypedArray(anim);
            float[][] values = new float[a.length() / anim_size][];
            for (int i = 0; i < values.length; ++i) {
                // each entry holds {duration, value}
                values[i] = new float[2];
                values[i][0] = a.getFloat(i * anim_size + anim_idx_duration, 0);
                values[i][1] = a.getFloat(i * anim_size + anim_idx_value, 0);
            }
            a.recycle();
            return values;
        }

        private static final class Config {

            final Layer[] mLayer;
            final BlurUtils.ValueAnimation[] mValueAnimation;

            Config(Layer[] layer, BlurUtils.ValueAnimation[] valueAnimation) {
                mLayer = layer;
                mValueAnimation = valueAnimation;
            }
        }

        private static final class AnimationShow extends BlurAnimation {

            private final BlurUtils.ValueAnimation[] mValueAnimation;

            public AnimationShow(BlurUtils.ValueAnimation[] valueAnimation) {
                // null is passed to super; the alpha comes from the per-layer curves, not from
                // anything given to the base class.
                super(null);
                mValueAnimation = valueAnimation;
            }

            @Override
            public void start() {
                // A single timestamp is used for all curves, so every layer's timing starts in
                // step.
                final long currentTime = AnimationUtils.currentAnimationTimeMillis();
                for (int i = 0; i < mValueAnimation.length; ++i) {
                    mValueAnimation[i].setStartTime(currentTime);
                }
            }

            @Override
            public boolean getTransformation(int index, long currentTime, Transformation outTransformation) {
                // Returns true whatever the curve's state, and only the alpha of the
                // transformation is set.
                final float alpha = mValueAnimation[index].getValue(currentTime);
                outTransformation.setAlpha(alpha);
                return true;
            }
        }

    }
}
