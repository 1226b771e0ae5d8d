/*
 * Top-level weather record parsed from a JSON string: current conditions plus an array of day
 * forecasts. The day wrappers are built lazily from that array and cached, and isValid checks
 * every key and then validates each day, which in turn validates its segments. obj and toString
 * expose the backing JSON for storage and logging.
 */
package com.motorola.blur.weather.provider;

import com.motorola.quickview.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherModel extends JsonBackedModel {

    private static final String TAG = WeatherModel.class.getSimpleName();

    public static enum Key {
        //location with state
        TEXT_CITY, TEXT_STATE, INT_DAY_OF_WEEK, TEXT_LOCATION_URL, TEXT_LOCATION_EXTENDED_FORECAST_URL,
        INT_TEMP, INT_TEMP_HIGH, INT_TEMP_LOW, INT_REALFEEL_TEMP, TEXT_WEATHER_DESCRIPTION,
        INT_WEATHER_ICON, BOOL_DAYLIGHT, ARRAY_DAYFORECAST,
        //NB list of segmentforecast is available in individual days
    }

    /**
     * Cache filled on the first call to getDayForecasts. It is not rebuilt when mObj changes
     * later.
     */
    private List<DayForecastModel> mDayForecastModels;

    /**
     * A null load result is not cached, so an empty or unreadable array is read again on every
     * call.
     */
    public List<DayForecastModel> getDayForecasts() {
        if (mDayForecastModels == null) {
            mDayForecastModels = loadDayForecasts();
        }
        return mDayForecastModels;
    }

    /**
     * Empty, missing or malformed arrays all give null. A single non-object element discards the
     * whole list.
     */
    private List<DayForecastModel> loadDayForecasts(){
        try {
            List<DayForecastModel> forecasts = null;
            JSONArray dayforecasts = mObj.getJSONArray(Key.ARRAY_DAYFORECAST.name());
            if( dayforecasts != null && dayforecasts.length() != 0 ) {
                forecasts = new ArrayList<DayForecastModel>();
                for(int idx = 0; idx < dayforecasts.length(); ++idx) {
                    forecasts.add(new DayForecastModel(dayforecasts.getJSONObject(idx)));
                }
            }
            return forecasts;
        }
        catch(Exception ex){
            Logger.w(TAG, "Unable to get day forecasts from model", ex);
        }
        return null;
    }

    public WeatherModel(String json) {
        super(json);
    }

    public WeatherModel() {
        super();
    }

    /**
     * Uses integer arithmetic that truncates toward zero: 21 gives 189 / 5 = 37, plus 32 = 69
     * (exactly 69.8). -1 gives -9 / 5 = -1, plus 32 = 31.
     */
    public static int toFahrenheit(int tempInCelsius) {
        return (9 * tempInCelsius / 5) + 32;
    }

    @Override
    public boolean isValid() {
        for (Key key : Key.values()) {
            if (mObj.isNull(key.name())) {
                Logger.w(TAG, "isValid found null obj, key=", key);
                return false;
            }
        }
        // Runs only after ARRAY_DAYFORECAST passed the null check. As a side effect it fills the
        // cache.
        List<DayForecastModel> dayforecasts = getDayForecasts();
        if (dayforecasts != null) {
            for (DayForecastModel daymodel : dayforecasts) {
                if (!daymodel.isValid()) {
                    Logger.w(TAG, "isValid found invalid dayforecast, daymodel=", daymodel);
                    return false;
                }
            }
        }
        return true;
    }

    public JSONObject obj() {
        return mObj;
    }

    @Override
    public String toString() {
        String out = "";
        try {
             out = mObj.toString(2);
        }
        catch(Exception e) {
        }
        return out;
    }

}
