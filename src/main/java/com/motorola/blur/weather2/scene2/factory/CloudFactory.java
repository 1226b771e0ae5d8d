/*
 * Builds cloud views from resource arrays and draws them as layered sprites that drift sideways
 * and fade. CloudView picks the array for its id, and getCloudLayersInfo turns the flat entries
 * into one CloudLayerInfo per layer. The constructor then makes a Layer for each info at the
 * configured position. Each onDraw advances every layer's DeltaAnimation, moves the layer by the
 * returned dx, and wraps it past the right edge of the span. It then applies a per-layer alpha
 * from the current animation and draws the layer. Only the small-cloud id gets a show animation,
 * built from the layers' show animation ids.
 */
package com.motorola.blur.weather2.scene2.factory;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import com.motorola.blur.weather2.utils.BlurAnimation;
import com.motorola.blur.weather2.utils.BlurAnimationSet;
import com.motorola.blur.weather2.utils.DeltaAnimation;
import com.motorola.blur.weather2.utils.Layer;
import com.motorola.blur.weather2.utils.SpriteSheet;
import com.motorola.blur.weather2.utils.TextureView;
import com.motorola.homelib.R;

public class CloudFactory {

    public static final int STATIC_CLOUDS               = 1;
    public static final int MOVING_WHITE_CLOUDS         = 2;
    public static final int MOVING_DARK_CLOUDS          = 3;
    public static final int MOVING_SMALL_CLOUDS         = 4;
    public static final int MOVING_BACKGROUND_CLOUDS    = 5;

    private CloudFactory() {
    }

    /**
     * All five ids share one view class, where the id only selects the resource array. Any other
     * id yields null.
     */
    public static TextureView create(Context context, int id) {
        TextureView v = null;

        switch (id) {
            case STATIC_CLOUDS:
            case MOVING_WHITE_CLOUDS:
            case MOVING_DARK_CLOUDS:
            case MOVING_SMALL_CLOUDS:
            case MOVING_BACKGROUND_CLOUDS:
                v = new CloudView(context, id);
                break;
        }

        return v;
    }

    /**
     * mCloudLayersInfo and mLayers are parallel: index i of one describes index i of the other,
     * and onDraw relies on that pairing.
     */
    static class CloudView extends TextureView {

        private static final String TAG = CloudView.class.getSimpleName();
        private final CloudLayerInfo[] mCloudLayersInfo;
        private final Layer[] mLayers;
        private final int mSpanWidth;

        public CloudView(Context context, int id) {
            switch (id) {
                case STATIC_CLOUDS:
                    mCloudLayersInfo = getCloudLayersInfo(context, R.array.cloud_static);
                    break;

                case MOVING_WHITE_CLOUDS:
                    mCloudLayersInfo = getCloudLayersInfo(context, R.array.cloud_moving_white);
                    break;

                case MOVING_DARK_CLOUDS:
                    mCloudLayersInfo = getCloudLayersInfo(context, R.array.cloud_moving_dark);
                    break;

                case MOVING_SMALL_CLOUDS:
                    mCloudLayersInfo = getCloudLayersInfo(context, R.array.cloud_moving_small);
                    // The show set gets one animation id per layer, in layer order, so the
                    // per-layer indices used in onDraw line up with it.
                    mAnimationShow = new BlurAnimationSet(context, getShowAnimations(mCloudLayersInfo), null);
                    break;

                case MOVING_BACKGROUND_CLOUDS:
                    mCloudLayersInfo = getCloudLayersInfo(context, R.array.cloud_bg);
                    break;

                // Reached only when the view is constructed directly with an id that create would
                // reject.
                default:
                    throw new IllegalArgumentException("Cannot create CloudView, invalid condition: " + id);
            }

            // Every cloud kind fades out with the same animation, and no in animation is assigned
            // here.
            mAnimationOut = new BlurAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out));

            mLayers = new Layer[mCloudLayersInfo.length];
            for (int i = 0; i < mLayers.length; i++) {
                mLayers[i] = new Layer(SpriteSheet.create(context, mCloudLayersInfo[i].imageResId, mCloudLayersInfo[i].flipOption));
                mLayers[i].setLocation(mCloudLayersInfo[i].x, mCloudLayersInfo[i].y, 0.0f);
                mLayers[i].add(0, 0.0f, 0.0f);
                mLayers[i].bake();
            }
            // mSpanWidth is half of the screen width plus the cloud bitmap width. For example, 480
            // and 320 give 400, so a layer whose x passes 400 jumps to -400.
            mSpanWidth = (sWidth + context.getResources().getInteger(R.integer.cloud_bitmap_width)) / 2;
        }

        @Override
        public void onDraw() {
            final BlurAnimation current = mAnimationCurrent;
            final Transformation outTransformation = mOutTransformation;
            final CloudLayerInfo[] layerInfo = mCloudLayersInfo;
            final long now = AnimationUtils.currentAnimationTimeMillis();
            final Layer[] layers = mLayers;
            for (int i = 0, len = layers.length; i < len; i++) {
                float alpha = 1.0f;
                if (current != null) {
                    // The layer index is passed so that the animation can give each layer its own
                    // alpha.
                    current.getTransformation(i, now, outTransformation);
                    alpha = outTransformation.getAlpha();
                }
                DeltaAnimation deltaAnim = layerInfo[i].deltaAnim;
                Layer l = layers[i];
                if (deltaAnim != null) {
                    deltaAnim.updateData(now);
                    // The position accumulates: each frame adds the latest dx to the layer's
                    // current x rather than computing x from a start point. Only travel past
                    // +mSpanWidth triggers the wrap.
                    float xOfDeltaAnim = l.getX() + deltaAnim.getData().getDx();
                    if (xOfDeltaAnim > mSpanWidth) {
                        xOfDeltaAnim = -mSpanWidth;
                    }

                    l.setLocation(xOfDeltaAnim, l.getY(), 0.0f);
                }

                l.setAlpha(alpha);
                l.bind();
                l.draw();
            }
        }

        /**
         * Reads a flat typed array in which each layer occupies cloud_config_attr_count
         * consecutive entries. The other cloud_config integers give the field positions inside a
         * record. Integer division drops a trailing partial record; for example, 15 entries with a
         * count of 7 give 2 layers at offsets 0 and 7.
         */
        private static final CloudLayerInfo[] getCloudLayersInfo(Context context, int id) {
            final Resources res = context.getResources();
            final int drawableResPos = res.getInteger(R.integer.cloud_config_drawable_index);
            final int flipOptionPos = res.getInteger(R.integer.cloud_config_flip_option_index);
            final int xPos = res.getInteger(R.integer.cloud_config_pos_x_index);
            final int yPos = res.getInteger(R.integer.cloud_config_pos_y_index);
            final int deltaXPos = res.getInteger(R.integer.cloud_config_velocity_x_index);
            final int animInPos = res.getInteger(R.integer.cloud_config_animation_in_index);
            final int animShowPos = res.getInteger(R.integer.cloud_config_animation_show_index);

            final TypedArray a = res.obtainTypedArray(id);
            final int attributeSetSize = res.getInteger(R.integer.cloud_config_attr_count);
            final int layers = a.length() / attributeSetSize;
            final CloudLayerInfo[] cloudLayersInfo = new CloudLayerInfo[layers];
            for (int i = 0, offset = 0; i < layers; i++, offset += attributeSetSize) {
                final int imageResId = a.getResourceId(offset + drawableResPos, 0);
                final int flipOption = a.getInt(offset + flipOptionPos, 0);
                // Dimensions are converted to whole-pixel offsets before widening to float, and
                // missing entries read as 0.
                final float x = a.getDimensionPixelOffset(offset + xPos, 0);
                final float y = a.getDimensionPixelOffset(offset + yPos, 0);
                final float velocityX = a.getFloat(offset + deltaXPos, 0);
                final int animInResId = a.getResourceId(offset + animInPos, 0);
                final int animShowResId = a.getResourceId(offset + animShowPos, 0);
                // Each layer gets a DeltaAnimation built from its horizontal velocity, with zero
                // vertical velocity.
                final DeltaAnimation deltaAnim = new DeltaAnimation(velocityX, 0.0f);

                cloudLayersInfo[i] = new CloudLayerInfo(imageResId, flipOption, x, y, deltaAnim);
                cloudLayersInfo[i].inAnimResId = animInResId;
                cloudLayersInfo[i].showAnimResId = animShowResId;
            }

            // The typed array is recycled only after every record is read, since it must not be
            // used after recycling.
            a.recycle();

            return cloudLayersInfo;
        }

        /**
         * Returns the show animation ids in layer order, one per layer. A layer without one
         * contributes 0.
         */
        private static final int[] getShowAnimations(CloudLayerInfo[] cloudLayersInfo) {
            int[] showAnimations = new int[cloudLayersInfo.length];
            for (int i = 0; i < cloudLayersInfo.length; i++) {
                showAnimations[i] = cloudLayersInfo[i].showAnimResId;
            }

            return showAnimations;
        }
    }

    /**
     * Holds per-layer settings read from resources. The image, flip option and position are fixed
     * at construction, while the animation ids and the DeltaAnimation are assigned afterwards.
     */
    static class CloudLayerInfo {

        final int       imageResId;
        final int       flipOption;
        final float     x;
        final float     y;
        int inAnimResId;
        int showAnimResId;
        DeltaAnimation deltaAnim;

        CloudLayerInfo(final int imageResId, final int flipOption, final float x, final float y) {
            this.imageResId = imageResId;
            this.flipOption = flipOption;
            this.x = x;
            this.y = y;
        }

        CloudLayerInfo(final int imageResId, final int flipOption, final float x, final float y, DeltaAnimation deltaAnim) {
            this(imageResId, flipOption, x, y);
            this.deltaAnim = deltaAnim;
        }

    }
}
