/*
 * Wraps one day's forecast held as a JSON object and turns its segment array into
 * SegmentForecastModel wrappers. isValid first checks the day's own keys and then asks each
 * segment to check itself, so a day is only valid if all of its segments are.
 */
package com.motorola.blur.weather.provider;

import com.motorola.quickview.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DayForecastModel extends JsonBackedModel {

    private static final String TAG = DayForecastModel.class.getSimpleName();

    public static enum Key {
        INT_TEMP_HIGH, INT_TEMP_LOW, INT_WEATHER_ICON, ARRAY_SEGMENTFORECAST
    }

    public DayForecastModel(JSONObject obj){
        super(obj);
    }

    /**
     * Returns null, not an empty list, when the array is empty or cannot be read. A missing key, a
     * non-array value or any element that is not an object throws inside the try, so the whole
     * result is logged and dropped rather than returned partly filled.
     */
    public List<SegmentForecastModel> getSegmentForecasts(){
        try {
            List<SegmentForecastModel> forecasts = null;
            JSONArray segmentforecasts = mObj.getJSONArray(Key.ARRAY_SEGMENTFORECAST.name());
            if( segmentforecasts != null && segmentforecasts.length() != 0 ) {
                forecasts = new ArrayList<SegmentForecastModel>();
                for(int idx = 0; idx < segmentforecasts.length(); ++idx) {
                    forecasts.add(new SegmentForecastModel(segmentforecasts.getJSONObject(idx)));
                }
            }
            return forecasts;
        }
        catch(Exception ex){
            Logger.w(TAG, "Unable to get day forecasts from model", ex);
        }
        return null;
    }

    @Override
    public boolean isValid() {
        // isNull is true both for an absent key and for an explicit JSON null, so either one makes
        // the day invalid.
        for (Key key : Key.values()) {
            if (mObj.isNull(key.name())) {
                Logger.w(TAG, "found invalid key in day: ", key);
                return false;
            }
        }
        // The array key was already checked above, so a null here means the array was empty or
        // unreadable, and that case still counts as valid.
        List<SegmentForecastModel> forecasts = getSegmentForecasts();
        if (forecasts != null) {
            for (SegmentForecastModel segment : forecasts) {
                if (!segment.isValid()) {
                    return false;
                }
            }
        }
        return true;
    }
}
