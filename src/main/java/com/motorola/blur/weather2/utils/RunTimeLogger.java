/*
 * Looks up integer values per tag in a static map. A tag counts as enabled when its stored value
 * is nonzero, and a tag missing from the map reads as disabled with value 0. The broadcast
 * callback does nothing.
 */
package com.motorola.blur.weather2.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

public final class RunTimeLogger extends BroadcastReceiver {

    private static final String TAG = "RunTimeLogger";

    private static final HashMap<String, Integer> sValueMap = new HashMap<String, Integer>();

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public static boolean isEnabled(String tag) {
        if (sValueMap.containsKey(tag)) {
            return sValueMap.get(tag).intValue() != 0;
        }
        return false;
    }

    public static int getValue(String tag) {
        if (sValueMap.containsKey(tag)) {
            return sValueMap.get(tag).intValue();
        }
        return 0;
    }

}
