/*
 * Holds a city, state and location code in a JSON object. It can start empty or be parsed from a
 * string, and it is valid only when all three keys are present and non-null.
 */
package com.motorola.blur.weather.provider;

import org.json.JSONObject;

public class LocationModel extends JsonBackedModel {
    public static enum Key {
        TEXT_CITY, TEXT_STATE, TEXT_LOCATION_CODE
    }

    public LocationModel() {
        super();
    }

    public LocationModel(String json)
    {
        super(json);
    }

    @Override
    public boolean isValid() {
        for (Key key : Key.values()) {
            if (mObj.isNull(key.name())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the live backing object, not a copy.
     */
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
