/*
 * Turns constant x and y speeds into per-frame pixel offsets, using the time between successive
 * updateData calls, and writes them into one shared Data object.
 */
package com.motorola.blur.weather2.utils;

public class DeltaAnimation {

	public final static class Data {
		private float dx;
		private float dy;

		public final float getDx() {
			return dx;
		}

		public final float getDy() {
			return dy;
		}
	}

	private final Data mData = new Data();
	private final float mVelocityX;
	private final float mVelocityY;

	private long mLastTime;

	public DeltaAnimation(float pixelsPerSecondX, float pixelsPerSecondY) {
		mVelocityX = pixelsPerSecondX;
		mVelocityY = pixelsPerSecondY;
	}

	public float getVelocityX() {
		return mVelocityX;
	}

	public float getVelocityY() {
		return mVelocityY;
	}

	public Data getData() {
		return mData;
	}

	public void updateData(long currentTime) {
		// The first call only records the time; after that, 120 px/s over 16 ms gives dx 1.92.
		if (mLastTime != 0) {
			final float deltaTimeInSecs = (currentTime - mLastTime) / 1000.0f;
			mData.dx = mVelocityX * deltaTimeInSecs;
			mData.dy = mVelocityY * deltaTimeInSecs;
		}
		mLastTime = currentTime;
	}

}
