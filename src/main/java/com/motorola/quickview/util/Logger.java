package com.motorola.quickview.util;

import android.os.SystemClock;
import android.util.Log;

/**
 * Log helper: each message is the concatenation of its parts, and a Throwable, given second or
 * last, is logged with its stack trace. Also keeps a timing log of named splits.
 */
public class Logger {
    private static final String TAG = "Timing";

    /**
     * Shared across threads; the synchronized methods below guard it and both timestamps.
     */
    private static final StringBuilder sSplits = new StringBuilder();
    private static long sStart;
    private static long sLast;

    public static void d(String tag, Object... parts) {
        log(Log.DEBUG, tag, null, parts);
    }

    public static void d(String tag, Throwable t, Object... parts) {
        log(Log.DEBUG, tag, t, parts);
    }

    public static void i(String tag, Object... parts) {
        log(Log.INFO, tag, null, parts);
    }

    public static void i(String tag, Throwable t, Object... parts) {
        log(Log.INFO, tag, t, parts);
    }

    public static void w(String tag, Object... parts) {
        log(Log.WARN, tag, null, parts);
    }

    public static void w(String tag, Throwable t, Object... parts) {
        log(Log.WARN, tag, t, parts);
    }

    public static void e(String tag, Object... parts) {
        log(Log.ERROR, tag, null, parts);
    }

    public static void e(String tag, Throwable t, Object... parts) {
        log(Log.ERROR, tag, t, parts);
    }

    private static void log(int priority, String tag, Throwable t, Object[] parts) {
        int count = parts.length;
        // A trailing Throwable is taken only when none was passed, and it is left out of the text.
        // Example: w(TAG, "failed for ", url, e) logs the text plus url, then the stack trace of
        // e.
        if (t == null && count > 0 && parts[count - 1] instanceof Throwable) {
            t = (Throwable) parts[--count];
        }
        StringBuilder msg = new StringBuilder();
        for (int i = 0; i < count; i++) {
            msg.append(parts[i]);
        }
        if (t != null) {
            msg.append('\n').append(Log.getStackTraceString(t));
        }
        Log.println(priority, tag, msg.toString());
    }

    /** Starts a new timing log. */
    public static synchronized void reset() {
        sSplits.setLength(0);
        sStart = sLast = SystemClock.elapsedRealtime();
    }

    /** Records the time since the previous split under the tag and label. */
    public static synchronized void split(String tag, String label) {
        long now = SystemClock.elapsedRealtime();
        // Example: splits at 100 and 250 ms after reset record 100 ms, then 150 ms.
        sSplits.append(tag).append(": ").append(label).append(", ").append(now - sLast)
                .append(" ms\n");
        sLast = now;
    }

    /** Writes the splits since the last reset to the log. */
    public static synchronized void dump() {
        // The total runs to the last split, not to now.
        Log.d(TAG, sSplits + "total " + (sLast - sStart) + " ms");
    }
}
