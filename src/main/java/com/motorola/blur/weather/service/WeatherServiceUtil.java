/*
 * Builds JSON summaries of stored forecasts, broadcasts them with the NEW_WEATHER_INFO action, and
 * writes per-row error codes back to the forecast provider. All entry paths end in
 * packHeroWeatherModel: cursor rows first go through packForecast, which parses the FORECAST_JSON
 * column into a WeatherModel, while a ready model is packed directly. The full-list broadcast sets
 * update_all to true and names the top city, and single-city broadcasts set it to false.
 */
package com.motorola.blur.weather.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.motorola.blur.provider.Weather;
import com.motorola.blur.weather.provider.WeatherModel;
import com.motorola.blur.weather2.WeatherUtil;
import com.motorola.blur.weather2.utils.Preferences;
import com.motorola.blur.weather2.utils.QueryUtils;
import com.motorola.blur.weather2.utils.TemperatureUnit;
import com.motorola.quickview.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/*package*/ final class WeatherServiceUtil {
    private static final String TAG = "WeatherServiceUtil";

    private WeatherServiceUtil() {
        // Empty
    }

    /**
     * Loads all data via a query call and broadcasts it
     */
    /*package*/ static void packAllForecastAndSend(final Context ctx) {
        // The cursor may be null; the loop is then skipped and an empty array is still broadcast.
        Cursor cur  = QueryUtils.queryData(ctx);
        JSONArray arr = null;

        try {
            arr = new JSONArray();
            if (cur != null && cur.moveToFirst()) {
                do {
                    packForecast(ctx, cur, arr);
                } while (cur.moveToNext());
            }

            // pack the data and send it off
            int topCity = WeatherUtil.getTopCity(ctx);
            // A top city of 0 is sent as city_id -1, while any other id, such as 12, is sent as it
            // is.
            final Intent in = new Intent("com.motorola.weather.action.NEW_WEATHER_INFO")
                                        .putExtra("weather_info", arr.toString())
                                        .putExtra("update_all", true)
                                        .putExtra("city_id", topCity == 0 ? -1 : topCity);
            ctx.sendBroadcast(in);
        } finally {
            // The cursor is closed even when packing a row throws, for example on a missing
            // column.
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * Packs a cursor row and broadcasts it
     */
    /*package*/ static void pack1ForecastAndSend(final Context ctx, final Cursor c) {
        // The caller owns the cursor and its position; only the current row is packed, and the
        // cursor is not closed here.
        JSONArray arr = new JSONArray();
        packForecast(ctx, c, arr);
        // Nothing is sent when the row was skipped, so receivers never get an empty single-city
        // update.
        if (arr.length() != 0) {
            final Intent in = new Intent("com.motorola.weather.action.NEW_WEATHER_INFO")
                                        .putExtra("weather_info", arr.toString())
                                        .putExtra("update_all", false);
            ctx.sendBroadcast(in);
        }
    }

    /**
     * Packs a weather model and broadcasts it
     */
    /*package*/ static void pack1ForecastAndSend(final Context ctx, final WeatherModel model,
                final int id) {
        if (model == null) {
            Logger.w(TAG, "pack1ForecastAndSend no model");
            return;
        }

        JSONArray arr = new JSONArray();
        JSONObject json = packHeroWeatherModel(ctx, model, id);
        if (json != null) {
            arr.put(json);
            final Intent in = new Intent("com.motorola.weather.action.NEW_WEATHER_INFO")
                                        .putExtra("weather_info", arr.toString())
                                        .putExtra("update_all", false);
            ctx.sendBroadcast(in);
        }
    }

    /**
     * Packs a cursor row and saves it to an array for sending off
     */
    private static void packForecast(final Context ctx, final Cursor data, final JSONArray retArray) {
        // getColumnIndexOrThrow throws if the column is absent, and that exception is not caught
        // here.
        final int i = data.getColumnIndexOrThrow(Weather.Forecast.FORECAST_JSON);
        final String jsonForecast = data.getString(i);
        if (TextUtils.isEmpty(jsonForecast)) {
            Logger.w(TAG, "Unable to form city model from json string, ", jsonForecast);
            return;
        }

        WeatherModel model;
        // A parse failure drops only this row, so one bad forecast does not stop the rest of a
        // full broadcast.
        try {
            model = new WeatherModel(jsonForecast);
        } catch (Exception e) {
            Logger.w(TAG, e, "Unable to form weather model from json, ", jsonForecast);
            return;
        }

        final int id = data.getInt(data.getColumnIndexOrThrow(Weather.Forecast._ID));
        JSONObject obj = packHeroWeatherModel(ctx, model, id);
        if (obj != null) {
            retArray.put(obj);
        }
    }

    /**
     * Packs a weather model into the appropriate json object
     * @param id The row id in the database
     */
    private static JSONObject packHeroWeatherModel(final Context ctx, final WeatherModel model, final int id) {
        // Every value is stored as a string; temperatures missing from the model become 0 before
        // they are converted to the preferred unit, and intValue truncates the results to whole
        // numbers.
        JSONObject obj = new JSONObject();
        try {
            obj.put("city", model.getString(WeatherModel.Key.TEXT_CITY));
            obj.put("id", Integer.toString(id));
            final String tempUnit = Preferences.getTemperatureUnit(ctx);
            final Integer temp = model.getInteger(WeatherModel.Key.INT_TEMP);
            obj.put("curr", Integer.toString(TemperatureUnit
                        .convertTemp(temp != null ? temp : 0,tempUnit).intValue()));
            // The unit is sent as its position index from TemperatureUnit, not as the preference
            // string.
            obj.put("unit", Integer.toString(TemperatureUnit.getPositionByTempUnit(ctx, tempUnit)));
            final Integer high = model.getInteger(WeatherModel.Key.INT_TEMP_HIGH);
            obj.put("high", Integer.toString(TemperatureUnit.convertTemp(
                    high != null ? high : 0, tempUnit).intValue()));
            final Integer low = model.getInteger(WeatherModel.Key.INT_TEMP_LOW);
            obj.put("low", Integer.toString(TemperatureUnit.convertTemp(
                    low != null ? low : 0, tempUnit).intValue()));
            obj.put("cond", model.getString(WeatherModel.Key.TEXT_WEATHER_DESCRIPTION));
            final Integer condition = model.getInteger(WeatherModel.Key.INT_WEATHER_ICON);
            // Daylight defaults to true when the model lacks it, so the day variant of the
            // condition is used.
            final boolean isDaylight = model.getBoolean(WeatherModel.Key.BOOL_DAYLIGHT, true);
            // The condition is sent as an enum ordinal, so receivers depend on the order of that
            // enum.
            obj.put("cond_id", Integer.toString(WeatherUtil.singleton(ctx)
                    .getCondition(condition != null ? condition : 0, isDaylight).ordinal()));
            obj.put("error_id", Integer.toString(0));
        } catch (Exception e) {
            e.printStackTrace();
            obj = null;
        }

        return obj;
    }

    /**
     * Sets an error code in the db for which cursor id
     */
    /*package*/ static void setForecastError(final Context ctx, final int id, final int error) {
        final ContentResolver cr = ctx.getContentResolver();
        final ContentValues cv = new ContentValues();
        cv.put(Weather.Forecast.ERROR, error);
        // Only the ERROR column of the row with this id changes; because the id is an int, the
        // concatenated selection is always a plain number comparison.
        cr.update(Weather.Forecast.CONTENT_URI, cv, "_id = " + id, null);
    }
}
