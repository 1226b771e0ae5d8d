/*
 * A GL renderer that draws an ordered list of TextureViews on a 2D orthographic projection centred
 * on the screen. Other threads hand it work through addRunOnce, which is drained one task per
 * frame, and change the draw list through the add, remove and clean methods, each under a lock on
 * the list it touches. onSurfaceChanged sets the projection and screen size, then fires and clears
 * a one-shot callback.
 */
package com.motorola.blur.weather2.scene2;

import android.opengl.GLES10;
import android.opengl.GLSurfaceView;
import android.view.View;

import com.motorola.blur.weather2.utils.SpriteSheet;
import com.motorola.blur.weather2.utils.TextureView;

import java.util.ArrayList;
import java.util.LinkedList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class SceneRenderer implements GLSurfaceView.Renderer {
    private static final String TAG = "SceneRenderer";
    private static final boolean TEST_FPS = false;
    /**
     * Draw order is insertion order; the add methods skip views already present.
     */
    private final LinkedList<TextureView> mItems = new LinkedList<TextureView>();
    private final LinkedList<Runnable> mRunOnce = new LinkedList<Runnable>(); 
    /**
     * Volatile because it is set from another thread and read on the GL thread.
     */
    private volatile Runnable mOnSurfaceChangeComplete = null;
    
    private long lastTime = 0;
    private long lastCount = 100;
    
    @Override
    public void onDrawFrame(GL10 gl) {
    	// run at most one queued task per frame
    	synchronized(mRunOnce) {
    		if (mRunOnce.size() != 0) {
    			// Runs while holding the queue lock, so addRunOnce callers wait until the task
    			// finishes; a backlog of n tasks takes n frames to clear.
    			mRunOnce.removeFirst().run();
    		}
    	}
    	
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        gl.glLoadIdentity();
        synchronized (mItems) {
        	for (TextureView tv : mItems) {
        		// Only visible views are drawn.
        		if (tv.getVisibility() == View.VISIBLE) {
        			tv.onDraw();
        		}
        	}
        }
        gl.glFlush();
    }
    
    @Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// Puts the origin at the screen centre, e.g. 1080x1920 gives x from -540 to 540 and y from
		// -960 to 960.
		gl.glOrthof(-width / 2f, width / 2f, -height / 2f, height / 2f, -1, 1);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		TextureView.setScreenSize(width, height);
		if (mOnSurfaceChangeComplete != null) {
			mOnSurfaceChangeComplete.run();
			// Cleared after running so it fires once per call to setOnSurfaceChangeComplete.
			mOnSurfaceChangeComplete = null;
		}
	}

    @Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    	// Cached textures are cleared every time a surface is created.
    	SpriteSheet.Texture.clear();
    	GLES10.glDisable(GLES10.GL_DITHER);
    	GLES10.glDisable(GLES10.GL_DEPTH_TEST);
    	GLES10.glDisable(GLES10.GL_LIGHTING);
    	GLES10.glDisable(GLES10.GL_CULL_FACE);
    	GLES10.glClearColor(0f, 0f, 0f, 1f);
    	GLES10.glEnable(GLES10.GL_TEXTURE_2D);
    	GLES10.glEnable(GLES10.GL_BLEND);
    	// This blend expects colours premultiplied by alpha.
    	GLES10.glBlendFunc(GLES10.GL_ONE, GLES10.GL_ONE_MINUS_SRC_ALPHA);
	}

    public final void addTextureView(final ArrayList<TextureView> items) {
        synchronized (mItems) {
            for (TextureView tv : items) {
                // contains is a linear scan, so each add costs time in proportion to the list
                // size.
                if (!mItems.contains(tv)) {
                    mItems.add(tv);
                }
            }
        }
    }

	public final void removeTextureView(final ArrayList<TextureView> items) {
	    synchronized (mItems) {
	        for (TextureView tv : items) {
	            // Removes the first match and does nothing if the view is absent.
	            mItems.remove(tv);
	        }
	    }
	}

    public final void addTextureView(final TextureView view) {
		synchronized (mItems) {
			if (!mItems.contains(view)) {
				mItems.add(view);
			}
		}
	}
    
    public final void cleanTextureView() {
        synchronized (mItems) {
            mItems.clear();
        }
    }

    public final void setOnSurfaceChangeComplete(Runnable callback) {
        mOnSurfaceChangeComplete = callback;
    }

	public final void addRunOnce(final Runnable runnable) {
		synchronized(mRunOnce) {
			// Tasks run in the order they were added, at most one per frame.
			mRunOnce.add(runnable);
		}	

	}
}
