/*
 * Lazily starts a single background-priority HandlerThread and hands out its Looper; the
 * synchronized method lets concurrent first callers share one thread.
 */
package com.motorola.quickview.util;

import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

public class MyLooper {
    private static Looper sLooper;

    public static synchronized Looper singleton() {
        if (sLooper == null) {
            HandlerThread thread = new HandlerThread(MyLooper.class.getName(),
                    Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            sLooper = thread.getLooper();
        }
        return sLooper;
    }
}
