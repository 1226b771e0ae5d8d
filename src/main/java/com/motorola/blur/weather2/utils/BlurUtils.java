/*
 * Static helpers for GL ES 1.x drawing: error checking, size rounding, turning an Android 3x3
 * matrix into a 4x4 GL array, a time-keyed value table, and holders that save and restore one
 * texture parameter. ValueAnimation keeps its position between calls, so it expects currentTime to
 * move forward from the time given to setStartTime.
 */
package com.motorola.blur.weather2.utils;

import android.graphics.Matrix;
import android.opengl.GLES10;
import android.opengl.GLES11;

import com.motorola.quickview.util.Logger;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public final class BlurUtils {
    private BlurUtils() {
    }
    
    public static void checkGlError(String op) {
        int error;

        // The first pending error is logged and thrown, so the loop body runs at most once per
        // call.
        while ((error = GLES10.glGetError()) != GLES10.GL_NO_ERROR) {
        	Logger.e("***", op + ": glError " + error);
        	throw new RuntimeException(op + ": glError " + error);
        }
    }

    /**
     * Returns the smallest multiple of value that is greater than limit,
     * or value itself if either argument is not positive.
     */
    public static final int getMultipleSizeFactor(int value, int limit) {
    	if (value > 0 && limit > 0) {
    		// Integer division keeps the result strictly above limit: value 64 and limit 100 give
    		// factor 2 and 128; limit 128 gives factor 3 and 192.
    		int factor = limit / value + 1;
    		return value * factor;
    	}else {
    		return value;
    	}
    }
    
    /**
     * Converts from transformation matrix to GL matrix 
     */
    public static final void fillGlMatrix(float[] animMatrix, float[] matrix) {
    	// animMatrix is read by the Matrix index constants and matrix is filled column-major, so
    	// translation lands at 12 and 13, while the z scale at 10 is zeroed, flattening z.
    	matrix[0] = animMatrix[Matrix.MSCALE_X];
		matrix[1] = animMatrix[Matrix.MSKEW_Y];
		matrix[2] = animMatrix[Matrix.MPERSP_0];
		matrix[3] = 0;
		matrix[4] = animMatrix[Matrix.MSKEW_X];
		matrix[5] = animMatrix[Matrix.MSCALE_Y];
		matrix[6] = animMatrix[Matrix.MPERSP_1];
		matrix[7] = 0;
		matrix[8] = 0;
		matrix[9] = 0;
		matrix[10] = 0;
		matrix[11] = 0;
		matrix[12] = animMatrix[Matrix.MTRANS_X];
		matrix[13] = animMatrix[Matrix.MTRANS_Y];
		matrix[14] = 0;
		matrix[15] = 1;
    }
    
	public static final class ValueAnimation {
		/**
		 * Each row is {duration, value}; durations add up, and each value holds until the running
		 * sum of durations is passed.
		 */
		private final float[][] mTimeValues;
		private float mTimeValue;
		private int mTimeValuesIndex = 0;
		private float mTimeValueOffset = 0.0f;
		private long mStartTime = 0;
		private final boolean mRestart;

		public ValueAnimation(float[][] timeValues, boolean restart) {
			mTimeValues = timeValues;
			mRestart = restart;
		}
		
		public void setStartTime(long startTime) {
			mStartTime = startTime;
			mTimeValuesIndex = 0;
			// getValue relies on the offset and value set here, so this must run before sampling,
			// and the table needs at least one row.
			mTimeValueOffset = mTimeValues[mTimeValuesIndex][0];
			mTimeValue = mTimeValues[mTimeValuesIndex][1];
		}

		public float getValue(long currentTime) {
			final long delta = currentTime - mStartTime;
			if (delta <= mTimeValueOffset) {
				return mTimeValue;
			}

			float[][] timeValues = mTimeValues;
			final int timeValuesLen = mTimeValues.length;
			int idx = mTimeValuesIndex;
			
			if (idx < timeValuesLen) {
				++idx;
				mTimeValuesIndex = idx;
				float offset = mTimeValueOffset;
				// Example with rows {100,0},{200,1},{50,2}: at delta 250 the sum reaches 300,
				// giving 1; at delta 400 no sum reaches it, so the last value 2 is returned.
				for (; idx < timeValuesLen; idx++) {
					offset += timeValues[idx][0];
					if (delta <= offset) {
						mTimeValuesIndex = idx;
						mTimeValueOffset = offset;
						mTimeValue = timeValues[mTimeValuesIndex][1];
						return mTimeValue;
					}
				}

				// Past the last row the last value holds; the index is moved past the end, so a
				// restart happens on the next call.
				mTimeValuesIndex = timeValuesLen;
				mTimeValue = timeValues[timeValuesLen - 1][1];
				return mTimeValue;
			} else {
				if (mRestart) {
					// newStartTime equals currentTime, so the table starts over at delta 0 and
					// returns the first row's value.
					final long newStartTime = mStartTime + delta;
					setStartTime(newStartTime);
					mTimeValue = getValue(newStartTime);
					return mTimeValue;
				}else{
					mTimeValue = timeValues[mTimeValues.length - 1][1];
					return mTimeValue;
				}
			}
		}			
	}
	
	public static final class TexfParam {
		private FloatBuffer mParams = SpriteSheet.createFloatBuffer(1);
		private int mTarget = -1;
		private int mPname = -1;
		
		public final void save(int target, int pname) {
			mTarget = target; mPname = pname;

			// save() must run before restore(), which writes the captured values back to the same
			// target and name.
			GLES11.glGetTexParameterfv(target, pname, mParams);
		}
		
		public final void restore() {
			if (mTarget == -1) {
				throw new RuntimeException("call restore() before save()");
			}
			
			GLES11.glTexParameterfv(mTarget, mPname, mParams);
		}		
	}
	
	public static final class TexEnvivParam {
		private IntBuffer mParams = IntBuffer.allocate(1);
		int mTarget = -1;
		int mPname = -1;
		
		public final void save(int target, int pname) {
			mTarget = target; mPname = pname;
			GLES11.glGetTexEnviv(target, pname, mParams);
		}
		
		public final void restore() {
			if (mTarget == -1) {
				throw new RuntimeException("call restore() before save()");
			}
			
			GLES11.glTexEnviv(mTarget, mPname, mParams);
		}		
	}
}
