/*
 * Draws an untextured, vertex-colored triangle strip from fixed xyz positions and RGBA colors,
 * with alpha applied by scaling the stored colors.
 */
package com.motorola.blur.weather2.utils;

import android.opengl.GLES10;

import java.nio.FloatBuffer;

public class ColorLayer {	
	private final FloatBuffer mVerts;
	private final FloatBuffer mColors;
	private final float[] mInitColors;
	private final int vertsCount;
	
	private float x = 0.0f;
	private float y = 0.0f;
	private float z = 0.0f;
	private float scale = 1.0f;

	public ColorLayer(float[] verts, float[] colors) {
		mInitColors = colors;
		mVerts = SpriteSheet.createFloatBuffer(verts.length);
		mColors = SpriteSheet.createFloatBuffer(colors.length);
		// Positions take three floats per vertex and colors four, so colors should hold 4/3 as
		// many floats as verts.
		vertsCount = verts.length / 3;
		
		mVerts.rewind();
        mVerts.put(verts);
        mVerts.position(0);
        
        mColors.rewind();
        mColors.put(colors);
        mColors.position(0);
	}

	public void draw() {
		GLES10.glPushMatrix();
		GLES10.glTranslatef(x, y, z);
		GLES10.glScalef(scale, scale, 1.0f);

		GLES10.glEnableClientState(GLES10.GL_VERTEX_ARRAY);
		GLES10.glVertexPointer(3, GLES10.GL_FLOAT, 0, mVerts);

		GLES10.glEnableClientState(GLES10.GL_COLOR_ARRAY);
		GLES10.glColorPointer(4, GLES10.GL_FLOAT, 0, mColors);

		// Texturing is off only for this draw and is switched back on afterward; the vertex array
		// stays enabled.
		GLES10.glDisable(GLES10.GL_TEXTURE_2D);
		
		GLES10.glDrawArrays(GLES10.GL_TRIANGLE_STRIP, 0, vertsCount);

		GLES10.glEnable(GLES10.GL_TEXTURE_2D);
		GLES10.glDisableClientState(GLES10.GL_COLOR_ARRAY);
		GLES10.glPopMatrix();
	}

	public final void setAlpha(float alpha, int[] indices) {
        final int cnt = mInitColors.length;
        for (int index = 0; index < cnt; index++) {
            // Every component, RGB included, is scaled from the original colors, so calls do not
            // compound: alpha 0.5 turns 1.0 into 0.5 each time.
            mColors.put(index, mInitColors[index] * alpha);
        }
	}

}
