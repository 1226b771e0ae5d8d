/*
 * Runs posted Runnables in order on one background HandlerThread, shared through a lazily created
 * instance. cleanup() quits that thread and drops the instance, so the next getInstance() starts a
 * new thread.
 */
package com.motorola.quickview.util;

import android.os.Handler;
import android.os.HandlerThread;

public class AsyncHandler {
    private static final String TAG = AsyncHandler.class.getSimpleName();
    private final HandlerThread mHandlerThread;
    private final Handler mHandler;

    /**
     * @return the single instance of this class
     */
    public static final AsyncHandler getInstance() {
        if (sInstance == null) {
            sInstance = new AsyncHandler();
        }
        return sInstance;
    }

    public static final void cleanup() {
        if (sInstance != null) {
            sInstance.quit();
            sInstance = null;
        }
    }

    private static AsyncHandler sInstance;

    private AsyncHandler() {
        mHandlerThread = new HandlerThread(TAG);
        // The thread is started before asking for its looper, since getLooper() only hands back a
        // looper once the thread is running.
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }
    
    public void post(Runnable runnable) {
        mHandler.post(runnable);    
    }
    
    public void postDelayed(Runnable runnable, long delayMillis) {
        mHandler.postDelayed(runnable, delayMillis);
    }
    
    public void removeCallbacks(Runnable runnable) {
        mHandler.removeCallbacks(runnable);
    }

    private void quit() {
        mHandlerThread.quit();
    }
}
