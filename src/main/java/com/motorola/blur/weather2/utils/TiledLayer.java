/*
 * Draws the layer's baked triangles four times, as a two-by-two grid of copies one tile apart, so
 * a scrolling texture keeps covering the area as its offset moves. Each frame adds the animation's
 * dx and dy to running offsets and wraps them once they pass a tile size.
 */
package com.motorola.blur.weather2.utils;

import android.opengl.GLES10;

import javax.microedition.khronos.opengles.GL10;

public class TiledLayer extends Layer {

    private final float mTexWidth, mTexHeight;
    private final DeltaAnimation mDeltaAnim;
    private float mDistanceX, mDistanceY;
    private float mDeltaX, mDeltaY;

    public TiledLayer(SpriteSheet texture, float texW, float texH, DeltaAnimation da) {
        super(texture);
        mTexWidth = texW;
        mTexHeight = texH;
        mDeltaAnim = da;
        if (mDeltaAnim != null) {
            // The second copy sits one tile behind the direction of motion. Zero velocity or no
            // animation leaves the distance at 0, so all four copies overlap.
            mDistanceX = mTexWidth * Math.signum(mDeltaAnim.getVelocityX());
            mDistanceY = mTexHeight * Math.signum(mDeltaAnim.getVelocityY());
        }
    }

    @Override
    protected void drawArrays() {
        GLES10.glTexParameterf(
                GL10.GL_TEXTURE_2D,
                GL10.GL_TEXTURE_WRAP_S,
                GL10.GL_REPEAT);
        GLES10.glTexParameterf(
                GL10.GL_TEXTURE_2D,
                GL10.GL_TEXTURE_WRAP_T,
                GL10.GL_REPEAT);

        boolean swapX = false;
        boolean swapY = false;
        if (mDeltaAnim != null) {
            DeltaAnimation.Data delta = mDeltaAnim.getData();
            mDeltaX += delta.getDx();
            // Java's float % keeps the sign, so with a 100-wide tile an offset of 105 wraps to 5
            // and -105 wraps to -5.
            if (Math.abs(mDeltaX) > mTexWidth) {
                swapX = true;
                mDeltaX %= mTexWidth;
            }
            mDeltaY += delta.getDy();
            if (Math.abs(mDeltaY) > mTexHeight) {
                swapY = true;
                mDeltaY %= mTexHeight;
            }
        }

        float x1 = x + mDeltaX;
        float x2 = x1 - mDistanceX;
        // On a wrapping frame only the order of the draws changes, and the same four positions are
        // drawn.
        if (swapX) {
            // swap x1 and x2
            float alt = x1;
            x1 = x2;
            x2 = alt;
        }

        float y1 = y + mDeltaY;
        float y2 = y1 - mDistanceY;
        if (swapY) {
            // swap y1 and y2
            float alt = y1;
            y1 = y2;
            y2 = alt;
        }

        translateDraw(x1, y1, z);
        translateDraw(x2, y1, z);
        translateDraw(x1, y2, z);
        translateDraw(x2, y2, z);
    }

    private void translateDraw(float translateX, float translateY, float translateZ) {
        // Push and pop stop each translation from adding to the next.
        GLES10.glPushMatrix();
        GLES10.glTranslatef(translateX, translateY, translateZ);
        GLES10.glDrawArrays(GL10.GL_TRIANGLES, 0, bakedCount);
        GLES10.glPopMatrix();
    }

}
