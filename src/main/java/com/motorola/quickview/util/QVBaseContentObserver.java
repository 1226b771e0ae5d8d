/*
 * Observes content changes, including its own, and passes each onChange to a Throttle built with a
 * runnable that calls doOnContentChanged() on the background handler. Because onChange is final,
 * subclasses react only through that callback.
 */
package com.motorola.quickview.util;

import android.database.ContentObserver;
import android.os.Handler;

public abstract class QVBaseContentObserver extends ContentObserver {    

    private final Throttle mThrottle;

    public QVBaseContentObserver(String name, Handler backgroundHandler) {
        super(backgroundHandler);
        mThrottle = new Throttle(name, new ContentChangeNotifier(), backgroundHandler);
    }

    @Override
    public boolean deliverSelfNotifications() {
        return true;
    }

    @Override
    public final void onChange(boolean selfChange) {
        mThrottle.onEvent();
    }
    
    /**
     * Called through the throttle after the observed content has changed.
     */
    public abstract void doOnContentChanged();

    private final class ContentChangeNotifier implements Runnable {
        @Override
        public void run() {
            doOnContentChanged();
        }
    }
}
