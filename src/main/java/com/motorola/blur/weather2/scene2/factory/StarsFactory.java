/*
 * Supplies three star-sky effects as TextureViews, chosen by create from STATIC, BLINKING or
 * SHOOTING_STAR. The static view bakes one Layer holding a sprite per configured star, read from
 * resources as position and translucency triples. The blinking view draws one sprite at ten fixed
 * offsets, each faded by its own ValueAnimation inside a custom AnimationShow. The shooting-star
 * view moves a single sprite with a loaded animation, copying that animation's matrix into the
 * array the Layer uses as its transform on every frame. Each onDraw reads mAnimationCurrent and
 * draws fully opaque when it is null.
 */
package com.motorola.blur.weather2.scene2.factory;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.opengl.GLES10;
import android.opengl.GLES11;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import com.motorola.blur.weather2.utils.BlurAnimation;
import com.motorola.blur.weather2.utils.BlurUtils;
import com.motorola.blur.weather2.utils.Layer;
import com.motorola.blur.weather2.utils.SpriteSheet;
import com.motorola.blur.weather2.utils.TextureView;
import com.motorola.homelib.R;

import java.util.Random;

public class StarsFactory {

    public static final int STATIC = 1;
    public static final int BLINKING = 2;
    public static final int SHOOTING_STAR = 3;
    
    private StarsFactory() {
        // empty
    }

    /**
     * Returns null for any type other than the three constants above.
     */
    public static TextureView create(Context context, int type) {

        TextureView view = null;

        switch (type) {
            case STATIC:
                view = new StaticStartsView(context);
                break;
            case BLINKING:
                view = new BlinkingStarsView(context);
                break;
            case SHOOTING_STAR:
                view = new ShootingStarView(context);
                break;
            default:
                break;
        }

        return view;
    }
    
    private static final class StaticStartsView extends TextureView {
        
        private final Layer mLayer;

        public StaticStartsView(Context context) {

            final SpriteSheet texture = SpriteSheet.create(context, R.drawable.stars_normal, new int[][] {
                    { 255, 255, 0, 0, 0, 512, 0, 0, 512, 512, 512 }
            });

            // The single Layer receives every star as a separate add call, and bake runs once
            // after all of them are added.
            mLayer = new Layer(texture);
            mAnimationIn = new BlurAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
            mAnimationOut = new BlurAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out));
            
            // t is a flat array in which each star takes three consecutive ints, built by
            // loadConfiguration below.
            final int[] t = loadConfiguration(context);

            // Each star takes three values: x, y and translucency
            for (int i = 0; i < t.length; i += 3) {
                mLayer.add(0, t[i], t[i + 1], t[i + 2]);
            }
 
            mLayer.bake();
        }

        /**
         * The whole star field shares one alpha, so the two-argument getTransformation is used
         * without a layer index.
         */
        @Override
        public void onDraw() {
            

            final BlurAnimation animation = mAnimationCurrent;
            if (animation != null) {

                animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mOutTransformation);

                float alpha = mOutTransformation.getAlpha();
                
                mLayer.setAlpha(alpha);
            } else {
                mLayer.setAlpha(1.0f);
            }
            
            mLayer.bind();
            mLayer.draw();
        }
        
        /**
         * Reads R.array.stars_config_sky_stat, whose items come in blocks of
         * stars_config_sky_stat_size, with x, y and translucency at configured offsets inside each
         * block; positions go through getDimensionPixelOffset, so dimension values become whole
         * device pixels, and missing items read as 0.
         */
        private static int[] loadConfiguration(Context context) {
            
            Resources resource = context.getResources();

            // TODO maybe these informations aren't going to change, so we could load it
            // statically. just avoiding reading the resource each time

            final int idxPosX = resource.getInteger(R.integer.stars_config_sky_stat_idx_pos_x);
            final int idxPosY = resource.getInteger(R.integer.stars_config_sky_stat_idx_pos_y);
            final int idxTrans = resource.getInteger(R.integer.stars_config_sky_stat_idx_trans);
            final int itemSize = resource.getInteger(R.integer.stars_config_sky_stat_size);

            final TypedArray items = resource.obtainTypedArray(R.array.stars_config_sky_stat);
            final int cnt = items.length();
            final int[] ret = new int[cnt];
            
            // i steps through the raw items one star block at a time, while j packs three values
            // per star. Stars keep their configuration order; a trailing partial block is skipped.
            for (int i = 0, j = 0; i + itemSize <= cnt; i += itemSize, j++) {
                // Example: with a block size of 4 and 8 items, blocks start at items 0 and 4 and
                // fill ret[0..2] and ret[3..5].
                final int posX = items.getDimensionPixelOffset(i + idxPosX, 0);
                final int posY = items.getDimensionPixelOffset(i + idxPosY, 0);
                final int trans = items.getInt(i + idxTrans, 0);

                ret[j * 3 + 0] = posX;
                ret[j * 3 + 1] = posY;
                ret[j * 3 + 2] = trans;
            }

            // Recycled only once all values have been copied into ret.
            items.recycle();

            return ret;
        }
    }
    
    private static final class BlinkingStarsView extends TextureView {
        
        /**
         * Drives both draw loops and the size of AnimationShow's mValueAnimation array; sPositions
         * holds exactly this many x, y pairs.
         */
        private static final int NUMBER_OF_BLINKING_STARS = 10;
        
        private final BlurUtils.TexEnvivParam mTexEnvivParam = new BlurUtils.TexEnvivParam();

        /**
         * Translations applied before each star is drawn, two ints per star: star i uses entries
         * 2i and 2i+1, so star 2 is drawn at (140, 60).
         */
        private static final int sPositions[] = {
            -150, -10,
            -120, 230,
            140, 60,
            -160, 180,
            -210, 270,
            20, 320,
            -40, 330,
            180, 100,
            -100, 110,
            10, -50, };
        
        public BlinkingStarsView(Context context) {
            
            super(SpriteSheet.create(
                    context, R.drawable.stars_normal,
                    new int[][] {
                            { 174, 161, 0, 166, 153, 182, 153, 166, 169, 182, 169 }
                       }));
            
            // No mAnimationIn is set here; appearing is driven by AnimationShow and hiding by the
            // fade-out.
            mAnimationShow = new AnimationShow(context);
            mAnimationOut = new BlurAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out));
            
        }

        @Override
        public void onDraw() {
            
            // The texture environment mode is saved, then switched to GL_MODULATE so the texture
            // colour is multiplied by the colour onDrawStar sets, and restored after all stars are
            // drawn.
            mTexEnvivParam.save(GLES10.GL_TEXTURE_ENV, GLES11.GL_TEXTURE_ENV_MODE);

            GLES11.glTexEnvi(GLES10.GL_TEXTURE_ENV, GLES10.GL_TEXTURE_ENV_MODE, GLES10.GL_MODULATE);

            // Bound once for all ten stars rather than once per star.
            mSpriteSheet.bind();

            final BlurAnimation animation = mAnimationCurrent;
            
            if (animation != null) {

                final Transformation trans = mOutTransformation;

                final long currentTime = AnimationUtils.currentAnimationTimeMillis();
                for (int i = 0; i < NUMBER_OF_BLINKING_STARS; i++) {

                    // The star index is passed so AnimationShow can return that star's own alpha,
                    // which lets the stars fade independently while it is the current animation.
                    animation.getTransformation(i, currentTime, trans);
                    
                    float alpha = trans.getAlpha();
                    
                    onDrawStar(i, alpha);
                }
            } else { 
                for (int i = 0; i < NUMBER_OF_BLINKING_STARS; i++) {
                    
                    onDrawStar(i, 1.0f);
                }
                
            }

            mTexEnvivParam.restore();
        }
        
        /**
         * Under GL_MODULATE, putting the same alpha in all four colour channels dims and fades the
         * sprite together; the push/pop pair keeps each translation from adding onto the next
         * star's.
         */
        private final void onDrawStar(int idx, float alpha) {
            
            // TODO save previous value color?
            GLES10.glColor4f(alpha, alpha, alpha, alpha);
            
            GLES10.glPushMatrix();
            GLES10.glTranslatef(sPositions[idx * 2], sPositions[idx * 2 + 1], 0);
            mSpriteSheet.draw(0);
            GLES10.glPopMatrix();
        }
        
        private static final class AnimationShow extends BlurAnimation {
            
            /**
             * One timing table per star, handed unchanged to a BlurUtils.ValueAnimation; row i
             * drives star i.
             */
            private static final float[][][] sStarTiming = new float[][][] { // @formatter:off
                { {1000.0f, 0.0f}, {100.0f, 0.5f}, {400.0f, 1.0f}, {1000.0f, 0.2f} }, // star 0
                { {2300.0f, 0.0f},                 {100.0f, 0.5f}, {450.0f, 1.0f}},    // star 1
                { {3000.0f, 0.2f},                 {100.0f, 0.5f}, {400.0f, 1.0f}},    // star 2
                { {3400.0f, 0.0f},                 {100.0f, 0.5f}, {450.0f, 1.0f}},    // star 3
                { {4000.0f, 0.2f},                 {100.0f, 0.5f}, {400.0f, 1.0f}},    // star 4
                { {4200.0f, 0.0f},                 {100.0f, 0.5f}, {450.0f, 1.0f}},    // star 5
                { {5000.0f, 0.2f},                 {100.0f, 0.5f}, {430.0f, 1.0f}},    // star 6
                { {500.0f, 0.0f},  {100.0f, 0.5f}, {400.0f, 1.0f}, {2400.0f, 0.2f}},   // star 7
                { {3500.0f, 0.2f},                 {100.0f, 0.5f}, {430.0f, 1.0f}},    // star 8
                { {4400.0f, 0.0f},                 {100.0f, 0.5f}, {400.0f, 1.0f}},    // star 9
                { {5100.0f, 0.2f},                 {100.0f, 0.5f}, {430.0f, 1.0f}}     // star 10
            }; // @formatter:on
            
            /**
             * One ValueAnimation per drawn star, indexed the same way as sPositions.
             */
            private final BlurUtils.ValueAnimation[] mValueAnimation = new BlurUtils.ValueAnimation[NUMBER_OF_BLINKING_STARS];
            
            public AnimationShow(Context context) {
                // No wrapped Animation is given; alpha comes only from the per-star value
                // animations.
                super((Animation) null);
                
                for (int i = 0; i < mValueAnimation.length; i++) {
                    
                    float[][] timing = sStarTiming[i];
                    mValueAnimation[i] = new BlurUtils.ValueAnimation(timing, true);
                }
            }
            
            @Override
            public void start() {
                
                // Every star animation gets the same start time, so the offsets between their
                // timing tables hold from the moment start is called.
                final long currentTime = AnimationUtils.currentAnimationTimeMillis();
                
                for (int i = 0; i < mValueAnimation.length; i++) {
                    mValueAnimation[i].setStartTime(currentTime);
                }
            }
            
            @Override
            public boolean getTransformation(int index, long currentTime,
                    Transformation outTransformation) {
                
                // Only the alpha of the shared Transformation is written, and the method always
                // returns true; index must stay below NUMBER_OF_BLINKING_STARS, as in onDraw's
                // loop.
                float value = mValueAnimation[index].getValue(currentTime);
                outTransformation.setAlpha(value);
                return true;
            }
        }
    }
    
    private static final class ShootingStarView extends TextureView {
        
        private static final int SHOOTING_STAR_BITMAP_WIDTH = 128;
        private static final int SHOOTING_STAR_BITMAP_HEIGHT = 64;
        
        /**
         * mAnimMatrix receives the nine values of the animation's Matrix; mGlMatrix is the
         * 16-float array handed once to the Layer and refilled in place on each frame, never
         * replaced.
         */
        private final float[] mAnimMatrix = new float[9];
        private final float[] mGlMatrix = new float[16];
        
        private final Layer mLayer;
        
        public ShootingStarView(Context context) {
            
            final SpriteSheet texture = SpriteSheet.create(context, R.drawable.shootingstar);
            mLayer = new Layer(texture);
            // The Layer gets this array itself, and onDraw later writes new values into the same
            // array.
            mLayer.setTransform(mGlMatrix);
            mLayer.add(0, 0f, 0f);
            mLayer.bake();
            

            // Only the show and out animations are set; the listener below hides the view once the
            // show animation ends.
            mAnimationShow = new AnimationShow(context,
                    SHOOTING_STAR_BITMAP_WIDTH, SHOOTING_STAR_BITMAP_HEIGHT,
                    sWidth, sHeight);
            mAnimationOut = new BlurAnimation(AnimationUtils.loadAnimation(
                    context, R.anim.fade_out));

            // set invisible when animation finish
            mAnimationShow.setAnimationListener(new Animation.AnimationListener() {
                
                @Override
                public void onAnimationStart(Animation animation) {
                    // empty
                }
                
                @Override
                public void onAnimationRepeat(Animation animation) {
                    // empty
                }
                
                @Override
                public void onAnimationEnd(Animation animation) {
                    ShootingStarView.this.setVisibility(View.INVISIBLE);
                }
            });
        }

        @Override
        public void onDraw() {
            
            final BlurAnimation animation = mAnimationCurrent;
            float alpha;
            
            if (animation != null) {
                
                final long currentTime = AnimationUtils.currentAnimationTimeMillis();
                animation.getTransformation(currentTime, mOutTransformation);
                alpha = mOutTransformation.getAlpha();
                
                // The animation's matrix is converted into mGlMatrix, the array already passed to
                // the Layer, so the movement applies without another setTransform call; when no
                // animation is current, the array keeps its last contents.
                mOutTransformation.getMatrix().getValues(mAnimMatrix);
                BlurUtils.fillGlMatrix(mAnimMatrix, mGlMatrix);
            } else {
                alpha = 1.0f;
            }
            
            mLayer.setAlpha(alpha);
            mLayer.bind();
            mLayer.draw();
        }
        
        private static final class AnimationShow extends BlurAnimation {
            
            AnimationShow(Context context, int viewWidth, int viewHeight, int parentWidth, int parentHeight) {
                super(AnimationUtils.loadAnimation(context, R.anim.shooting_star));
                
                // initialize is called with the bitmap size and the inherited screen size, so any
                // self- or parent-relative values in the shooting_star animation resolve against
                // those sizes.
                mAnimation.initialize(
                        viewWidth, viewHeight, parentWidth, parentHeight);
                
                // Start after a random delay between 500 and 2499 ms
                final long offset = (new Random()).nextInt(2000) + 500;
                // A fresh Random per instance, so each shooting-star view draws its own delay
                // once, at construction.
                mAnimation.setStartOffset(offset);
            }
        }
    }
}
