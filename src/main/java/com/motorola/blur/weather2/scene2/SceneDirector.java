/*
 * Switches the animated weather background between conditions using two scene slots that
 * alternate. The public showScene queues scene building on the renderer, which runs it during a
 * frame; the package-private overload then animates the current scene out, moves to the other
 * slot, replaces that slot's textures with the new scene's and animates it in. clearStage empties
 * the renderer and resets the slots and condition.
 */
package com.motorola.blur.weather2.scene2;

import android.content.Context;

import com.motorola.quickview.util.Logger;

import java.util.Arrays;

public final class SceneDirector {
	private static final String TAG = "SceneDirector";
	private final Context mContext;
	private final SceneRenderer mRenderer;
	/**
	 * Two slots keep the outgoing scene drawn while it animates out; only the scene from two
	 * switches back is removed.
	 */
	private final SceneFactory.Scene[] mScene = new SceneFactory.Scene[2];
	private int mCurrentScene = 0;
	/**
	 * -1 means nothing shown yet; passed on as the previous condition.
	 */
	private int mCurrentCondition = -1;

	public SceneDirector (Context ctx, SceneRenderer renderer) {
		mContext = ctx;
		mRenderer = renderer;
	}

	public void showScene(final int condition) {
		if (condition < 0) {
			Logger.w(TAG, "condition:", condition);
			return;
		}

		// the scene is built on the GL thread
		mRenderer.addRunOnce(new Runnable() {
		    public void run() {
		        final SceneFactory.Scene scene = SceneFactory.build(mContext, condition);
		        showScene(condition, scene);
		    }
		});
	}
	
	void showScene(final int newCondition, SceneFactory.Scene newScene) {
		if (newScene == null) {
			Logger.w(TAG, "New scene is NULL");
			return;
		}

		if (mScene[mCurrentScene] != null) {
			mScene[mCurrentScene].startAnimationOut(newCondition, mCurrentCondition);
		}

		// Alternates 0 and 1, e.g. slot 0 becomes slot 1.
		mCurrentScene = (mCurrentScene + 1) % 2;		
		if (mScene[mCurrentScene] != null) {
			// This slot holds the scene that animated out on the previous switch.
			mRenderer.removeTextureView(mScene[mCurrentScene].getItems());
		}
		mRenderer.addTextureView(newScene.getItems());
		mScene[mCurrentScene] = newScene;
		newScene.startAnimationIn(newCondition, mCurrentCondition);
		mCurrentCondition = newCondition;
	}
	
	public void clearStage() {
    	mRenderer.cleanTextureView();
    	Arrays.fill(mScene, null);
    	mCurrentScene = 0;
    	mCurrentCondition = -1;
    }
}
