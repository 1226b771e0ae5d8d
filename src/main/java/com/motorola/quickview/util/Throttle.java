package com.motorola.quickview.util;

import android.os.Handler;

/**
 * Coalesces a burst of events: the callback runs once on the handler, a short delay after the
 * first event of the burst; an event after it has run starts a new burst.
 */
public class Throttle {
    private static final String TAG = Throttle.class.getSimpleName();

    static final long DELAY_MS = 500;

    private final String mName;
    private final Runnable mCallback;
    private final Handler mHandler;
    private boolean mPending;

    private final Runnable mFire = new Runnable() {
        @Override
        public void run() {
            synchronized (Throttle.this) {
                // Cleared before the callback runs, so an event raised during the callback posts a
                // fresh run instead of being lost.
                mPending = false;
            }
            Logger.d(TAG, mName, " fired");
            mCallback.run();
        }
    };

    public Throttle(String name, Runnable callback, Handler handler) {
        mName = name;
        mCallback = callback;
        mHandler = handler;
    }

    public synchronized void onEvent() {
        // Only the first event of a burst posts; later ones neither repost nor push the 500 ms
        // delay back.
        if (!mPending) {
            mPending = true;
            mHandler.postDelayed(mFire, DELAY_MS);
        }
    }
}
