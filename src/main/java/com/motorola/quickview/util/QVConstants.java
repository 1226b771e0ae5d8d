package com.motorola.quickview.util;

/**
 * Holds shared constants
 */
public interface QVConstants {
    // An invalid value
    public static final int INVALID_VALUE = -1;

    /**
     * Largest badge count shown as digits.
     */
    public static final int MAX_DISPLAY_COUNT = 999;
}
