/*
 * Reads the quickviews_enabled boolean resource through the caller's context to decide whether
 * quickviews are on, and falls back to false, with a logged warning, when that resource cannot be
 * found.
 */
package com.motorola.quickview.activity;

import android.content.Context;
import android.content.res.Resources;

import com.motorola.quickview.util.Logger;
import com.motorola.widgetlib.R;

/**
 * This is a class to maintain information about whether or not to enable
 * QuickView configuration 
 */
public class QVConfig {
    
    private static final String TAG = QVConfig.class.getSimpleName();

    private static final boolean DEFAULT_QV_ENABLED_VALUE = false;

    public static boolean getQuickViewEnabled(Context parentContext) {
        boolean enabled = DEFAULT_QV_ENABLED_VALUE;

        // Only Resources.NotFoundException leaves the false default in place; any other exception
        // reaches the caller.
        try {
            enabled = parentContext.getResources().getBoolean(
                    R.bool.quickviews_enabled);
        } catch (Resources.NotFoundException e) {
            Logger.w(TAG, "Config resource, R.bool.quickviews_enabled, cannot be found.");
        }

        return enabled;
    }
}
