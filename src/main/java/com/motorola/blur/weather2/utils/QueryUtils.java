/*
 * Fetches forecast rows that either are the current location or have a display order, with the
 * current-location row first and the rest sorted by display order. The direct query and the loader
 * use the same selection and sort.
 */
package com.motorola.blur.weather2.utils;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;

import com.motorola.blur.provider.Weather;
import com.motorola.quickview.util.Logger;

public class QueryUtils {

    private static final String TAG = "QueryUtils";

    private static final String ORDER = "is_current_location DESC, display_order";
    private static final String WHERE = "display_order IS NOT NULL OR is_current_location == 1";

    public static Cursor queryData(Context context) {

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Weather.Forecast.CONTENT_URI, null, WHERE,
                    null, ORDER);
        } catch (SQLiteDiskIOException e) {
            // A disk I/O failure is only logged, so the caller gets null back and must check for
            // it.
            Logger.w(TAG, "queryData exception:", e.toString());
        }
        return cursor;
    }

    public static CursorLoader getCursorLoader(Context ctx) {
        return new CursorLoader(ctx, Weather.Forecast.CONTENT_URI, null, WHERE, null, ORDER);
    }
}
