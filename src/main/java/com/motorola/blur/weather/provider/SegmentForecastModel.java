/*
 * Wraps one part-of-day forecast entry taken from a day's segment array. It is valid only when its
 * temperature, icon, name and daylight keys are all present and non-null.
 */
package com.motorola.blur.weather.provider;

import com.motorola.quickview.util.Logger;

import org.json.JSONObject;

public class SegmentForecastModel extends JsonBackedModel {
    private static final String TAG = SegmentForecastModel.class.getSimpleName();

    public static enum Key {
        INT_TEMPERATURE, INT_WEATHER_ICON, TEXT_SEGMENTNAME, BOOL_DAYLIGHT;
    }

    public SegmentForecastModel(JSONObject obj){
        super(obj);
    }

    @Override
    public boolean isValid() {
        for (Key key : Key.values()) {
            if (mObj.isNull(key.name())) {
                Logger.w(TAG, "found invalid key in segment: ", key);
                return false;
            }
        }
        return true;
    }
}
