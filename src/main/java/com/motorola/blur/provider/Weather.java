/*
 * Defines the shared contract for the weather content provider: its authority, the intent actions
 * and extra key its components exchange, settings key names, and the forecast table's column
 * names, create statement, content URI and MIME types. Callers build queries, selections and
 * inserts from these constants, and the forecast URI is derived from the private root URI so that
 * both carry the same authority.
 */
package com.motorola.blur.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class Weather {

    public static final String AUTHORITY = "com.motorola.blur.weather";

    private static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    public static final class Intents {

        /**
         * Key of an intent extra; its value type is not fixed here, so sender and receiver must
         * agree on it.
         */
        public static final String EXTRA_LOCATION_STATUS = "LOCATION_STATUS";

        public static final String ACTION_CURRENT_LOCATION_UPDATED =
                "com.motorola.blur.weather.CURRENT_LOCATION_UPDATED";

        public static final String ACTION_CURRENT_LOCATION_UPDATE_CANCELLED =
                "com.motorola.blur.weather.CURRENT_LOCATION_UPDATE_CANCELLED";

        // Action to update the current location forecast.
        public static final String ACTION_UPDATE_CURRENT_LOCATION_FORECAST =
                "com.motorola.blur.weather.UPDATE_CURRENT_LOCATION_FORECAST";

        public static final String ACTION_UPDATE_STALE_FORECASTS =
                "com.motorola.blur.weather.UPDATE_STALE_FORECASTS";

        public static final String ACTION_UPDATE_TOP_FORECASTS =
                "com.motorola.blur.weather.UPDATE_TOP_FORECASTS";

        public static final String ACTION_UPDATE_WEATHER_CARDS =
                "com.motorola.blur.weather.UPDATE_WEATHER_CARDS";

    }

    public interface Settings {
        public static final String LATITUDE = "latitude";

        public static final String LONGITUDE = "longitude";
    }

    public static final class Forecast implements BaseColumns {

        public static final String TABLE_NAME = "forecast";

        /**
         * LOCATION_CODE is NOT NULL UNIQUE in CREATE_STATEMENT, so inserting a second row with an
         * existing code violates the constraint.
         */
        public static final String LOCATION_CODE = "location_code"; // TEXT

        public static final String CITY = "city"; // TEXT

        public static final String STATE = "state"; // TEXT

        public static final String FORECAST_JSON = "forecast_json"; // TEXT

        /**
         * LAST_UPDATE and LAST_PARTIAL_UPDATE are NOT NULL with no default, so every insert must
         * supply both, as it must FORECAST_JSON.
         */
        public static final String LAST_UPDATE = "last_update"; // INTEGER

        public static final String LAST_PARTIAL_UPDATE = "last_partial_update"; // INTEGER

        public static final String IS_CURRENT_LOCATION = "is_current_location"; // INTEGER

        /**
         * Ready-made selection that matches only rows whose IS_CURRENT_LOCATION flag is 0; SQLite
         * accepts == as equality.
         */
        public static final String NOT_CURRENT_LOCATION = "is_current_location == 0";

        public static final String DISPLAY_ORDER = "display_order"; // INTEGER

        public static final String CURRENT_TOP = "current_top"; // INTEGER

        public static final String ERROR = "error"; // INTEGER

        /**
         * Because of "if not exists", running the statement again on an existing table does
         * nothing. AUTOINCREMENT keeps _ID values from being reused after deletes.
         * IS_CURRENT_LOCATION, CURRENT_TOP and ERROR default to 0, and DISPLAY_ORDER defaults to
         * NULL.
         */
        public static final String CREATE_STATEMENT =
                "create table if not exists " + TABLE_NAME + "("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " " + LOCATION_CODE + " TEXT NOT NULL UNIQUE,"
                + " " + CITY + " TEXT,"
                + " " + STATE + " TEXT,"
                + " " + FORECAST_JSON + " TEXT NOT NULL,"
                + " " + LAST_UPDATE + " INTEGER NOT NULL,"
                + " " + LAST_PARTIAL_UPDATE + " INTEGER NOT NULL,"
                + " " + IS_CURRENT_LOCATION + " INTEGER DEFAULT 0,"
                + DISPLAY_ORDER + " INTEGER,"
                + CURRENT_TOP + " INTEGER DEFAULT 0,"
                + " " + ERROR + " INTEGER DEFAULT 0"
                + " "
                + ");";

        public static final Uri CONTENT_URI = Uri.withAppendedPath(Weather.CONTENT_URI,
                TABLE_NAME);

        /**
         * Directory and item MIME types, as the provider returns them from getType.
         */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.motorola.blur.weather.forecast";

        /**
         * Type of a single forecast row, paired with the directory type CONTENT_TYPE above.
         */
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.motorola.blur.weather.forecast";

    }

}
