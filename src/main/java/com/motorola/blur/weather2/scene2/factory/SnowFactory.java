/*
 * Builds a full-screen snowfall effect for OpenGL ES 1.x from several drifting textured layers.
 * The static create method turns an id into a SnowView. SnowView's constructor parses one
 * SnowLayerInfo per layer, holding an image and x/y velocities, from a flat resource array, then
 * wraps each in a TiledLayer sized from configured snow bitmap dimensions. On each onDraw the
 * layers are drawn in array order. Each is moved by its DeltaAnimation at a single shared
 * timestamp and faded by the current BlurAnimation, inside a save/restore of the texture wrap
 * parameters.
 */
package com.motorola.blur.weather2.scene2.factory;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.opengl.GLES10;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import com.motorola.blur.weather2.utils.BlurAnimation;
import com.motorola.blur.weather2.utils.BlurUtils;
import com.motorola.blur.weather2.utils.DeltaAnimation;
import com.motorola.blur.weather2.utils.SpriteSheet;
import com.motorola.blur.weather2.utils.TextureView;
import com.motorola.blur.weather2.utils.TiledLayer;
import com.motorola.homelib.R;

public class SnowFactory {

    /**
     * The only id accepted by create and by the SnowView constructor; it selects the
     * R.array.snow_fall configuration.
     */
    public static final int SNOW_FALL = 1;
    
    private SnowFactory() {
        // empty
    }
    
    /**
     * Gives a new SnowView for SNOW_FALL and null for every other id, so callers must handle null;
     * the view's IllegalArgumentException cannot be reached through this method.
     */
    public static TextureView create(Context context, int id) {
        
        TextureView view = null;
        
        switch (id) {
            case SNOW_FALL:
                view = new SnowView(context, id);
                break;
            default:
                break;
        }
        
        return view;
    }
    
    /**
     * Immutable per-layer settings read from the configuration: the drawable to tile and a
     * DeltaAnimation made from that layer's x and y velocities.
     */
    static class SnowLayerInfo {
        
        final int imageResId;
        final DeltaAnimation deltaAnim;
        
        SnowLayerInfo(int imageResId, DeltaAnimation deltaAnim) {
            this.imageResId = imageResId;
            this.deltaAnim = deltaAnim;
        }
    }

    static class SnowView extends TextureView {
        
        @SuppressWarnings("unused")
        private static final String TAG = SnowView.class.getSimpleName();
        
        /**
         * One entry per layer, in configuration order; its length sets how many TiledLayers exist,
         * and each DeltaAnimation here is the same object given to the matching layer.
         */
        private final SnowLayerInfo[] mSnowLayersInfo;

        private final BlurUtils.TexfParam mWrapSParam = new BlurUtils.TexfParam();
        private final BlurUtils.TexfParam mWrapTParam = new BlurUtils.TexfParam();
        
        /**
         * Indexed like mSnowLayersInfo: layer i is drawn using the settings at index i there.
         */
        private final TiledLayer[] mLayers;

        @SuppressWarnings("synthetic-access")
        public SnowView(Context context, int id) {
            
            // The id picks the resource array describing the layers; any other id throws before
            // textures are loaded.
            switch (id) {
                case SNOW_FALL:
                    mSnowLayersInfo = getSnowLayersInfo(context, R.array.snow_fall);
                    break;
                default:
                    throw new IllegalArgumentException("Cannot create SnowView, invalid condition: " + id);
            }
            
            // Fade animations go into inherited fields; onDraw reads animations only through
            // mAnimationCurrent.
            mAnimationIn = new BlurAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
            mAnimationOut = new BlurAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out));
            
            mLayers = new TiledLayer[mSnowLayersInfo.length];

            // Size and element data are computed once and shared, so every layer covers the same
            // area and only the image and velocity vary.
            int texWidth = getTexWidth(context);
            int texHeight = getTexHeight(context);
            int[][] elementData = createElementData(texWidth, texHeight);

            for (int i = 0; i < mSnowLayersInfo.length; i++) {

                // Each layer builds its own sprite sheet from its image and the shared element
                // data, and keeps the DeltaAnimation that onDraw updates per frame.
                mLayers[i] = new TiledLayer(
                        SpriteSheet.create(context, mSnowLayersInfo[i].imageResId, elementData),
                        texWidth, texHeight,
                        mSnowLayersInfo[i].deltaAnim);
                // One element is added at the origin before bake runs, matching the add-then-bake
                // order used with Layer in StarsFactory.
                mLayers[i].add(0, 0f, 0f);
                mLayers[i].bake();
            }
        }

        @Override
        public void onDraw() {
            
            // The GL_TEXTURE_2D wrap parameters for S and T are saved here and given back by the
            // restore calls after the loop; the pairs must enclose all layer drawing.
            mWrapSParam.save(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_S);
            mWrapTParam.save(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_T);
            
            // With a null animation no fade is running, so every layer is drawn with alpha 1.
            final BlurAnimation animation = mAnimationCurrent;
            final Transformation trans = mOutTransformation;
            
            final SnowLayerInfo[] layers = mSnowLayersInfo;
            // A single clock read per frame keeps all layers' fades and motion at the same instant
            // instead of lagging by the drawing time of earlier layers.
            final long currentTime = AnimationUtils.currentAnimationTimeMillis();
            final int numberOfLayers = mLayers.length;
            final TiledLayer[] mLayers = this.mLayers;
            
            for (int i = 0; i < numberOfLayers; i++) {
                
                float alpha;
                
                if (animation != null) {                    
                    // The layer index lets an animation with per-index state return a separate
                    // alpha per layer; mOutTransformation is shared, so its alpha is read
                    // immediately before the next layer reuses it.
                    animation.getTransformation(i, currentTime, trans);
                    alpha = trans.getAlpha();
                } else {
                    alpha = 1f;
                }
                
                DeltaAnimation deltaAnim = layers[i].deltaAnim;
                if (deltaAnim != null) {
                    // Updated before bind and draw so the layer is drawn with motion for the
                    // current time.
                    deltaAnim.updateData(currentTime);
                }
                
                TiledLayer layer = mLayers[i];
                
                layer.setAlpha(alpha);
                
                // Every layer has its own sprite sheet texture, so bind runs again before each
                // draw.
                layer.bind();
                layer.draw();
                
            }
            
            mWrapSParam.restore();
            mWrapTParam.restore();
        }
        
        /**
         * A single sprite element spanning the whole texture, centred at its midpoint.
         */
        private static final int[][] createElementData(int parentWidth, int parentHeight) {

            return new int[][] {
                    { parentWidth / 2, parentHeight / 2,
                      0, 0, parentHeight, parentWidth, parentHeight, 0, 0, parentWidth, 0}
            };
        }
        
        /**
         * Scales the configured snow bitmap width against the inherited sWidth via
         * BlurUtils.getMultipleSizeFactor; getTexHeight applies the same to the height and
         * sHeight.
         */
        private static final int getTexWidth(Context context) {
            int texSize = context.getResources().getInteger(R.integer.snow_bitmap_width);
            return BlurUtils.getMultipleSizeFactor(texSize, sWidth);
        }

        private static final int getTexHeight(Context context) {
            int texSize = context.getResources().getInteger(R.integer.snow_bitmap_height);
            return BlurUtils.getMultipleSizeFactor(texSize, sHeight);
        }
        
        private static final SnowLayerInfo[] getSnowLayersInfo(Context context, int resArray) {

            Resources resource = context.getResources();

            // TODO maybe these informations aren't going to change, so we could load it
            // statically. just avoiding reading the resource each time
            
            /*
             * Layer index of the drawable inside the config files
             */
            final int imageResIdIdx = resource.getInteger(R.integer.snow_config_drawable_index);
            /*
             * Layer index of the x velocity data inside the config files
             */
            final int xVelocityIdx = resource.getInteger(R.integer.snow_config_velocity_x_index);
            /*
             * Layer index of the y velocity data inside the config files
             */
            final int yVelocityIdx = resource.getInteger(R.integer.snow_config_velocity_y_index);

            /*
             * The configuration array is flat: each layer occupies a fixed number of
             * consecutive items, one per layer property.
             */
            final TypedArray resArrayData = resource.obtainTypedArray(resArray);
            // Items per layer block; zero would make the division below throw ArithmeticException.
            final int numberOfSubArrayElements = resource.getInteger(R.integer.snow_config_attr_count); 

            // Leftover items that don't fill a whole block are dropped: 8 items with 3 per layer
            // give 8 / 3 = 2 layers from items 0 to 5, and items 6 and 7 are skipped.
            final int numberOfArrays = resArrayData.length() / numberOfSubArrayElements;

            final SnowLayerInfo[] snowLayersInfo = new SnowLayerInfo[numberOfArrays];

            // We are going to walk in the layer configuration array base step by step
            int fromIdx = 0;
            // fromIdx marks where layer i starts, so with 3 items per layer and a y-velocity index
            // of 2, layer 1 reads its y velocity from item 3 + 2 = 5.
            for (int i = 0; i < numberOfArrays; i++, fromIdx += numberOfSubArrayElements) {

                // Retrieve the information we want... they are on the same layer, but different positions
                // inside the layer array configuration
                int imgId = resArrayData.getResourceId(fromIdx + imageResIdIdx, 0);
                // Absent velocity entries read as 0, as an absent drawable reads as resource id 0
                // in the line above.
                float velocityX = resArrayData.getFloat(fromIdx + xVelocityIdx, 0);
                float velocityY = resArrayData.getFloat(fromIdx + yVelocityIdx, 0);

                // After that we can put in the result array
                snowLayersInfo[i] = new SnowLayerInfo(imgId, new DeltaAnimation(velocityX, velocityY));
            }
            
            // Recycling happens only after all values are taken, since the TypedArray is unusable
            // once recycled.
            resArrayData.recycle();

            return snowLayersInfo;
        }
    }
}
