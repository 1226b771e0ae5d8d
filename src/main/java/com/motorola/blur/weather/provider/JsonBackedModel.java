/*
 * Base class for the weather models, each of which keeps its data in one JSONObject addressed by
 * the names of enum constants. Typed getters return null and log a warning instead of throwing,
 * and setters write straight into the same object. Subclasses define their own key enums and
 * decide through isValid which keys must be present.
 */
package com.motorola.blur.weather.provider;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonBackedModel {

    private static final String TAG = JsonBackedModel.class.getSimpleName();
    /**
     * Shared with subclasses, which read it directly in their isValid and obj methods.
     */
    protected JSONObject mObj;
    JsonBackedModel(){
        mObj = new JSONObject();
    }

    /**
     * Malformed JSON is rethrown as IllegalArgumentException, so a constructed model always holds
     * a parsed object.
     */
    JsonBackedModel(String json) {
        try {
            mObj = new JSONObject(json);
        }
        catch (JSONException e) {
            throw new IllegalArgumentException(
                    "Encountered an invalid json string, "+json);
        }
    }

    /**
     * Stores the given object itself, so setters on this model change the caller's JSONObject too,
     * and nested models built from an array element share that element.
     */
    public JsonBackedModel(JSONObject json){
        mObj = json;
    }

    /**
     * The key is the constant's name(), so LocationModel.Key.TEXT_CITY reads the field
     * "TEXT_CITY". A missing key or a value org.json cannot convert yields null.
     */
    public String getString(Enum<?> item) {
        String value = null;
        try {
            value = mObj.getString(item.name());
        }
        catch(JSONException e) {
            Log.w(TAG, "Unable to find string value for key, "+item);
        }
        return value;
    }

    /**
     * Returns a boxed Integer so that a missing value can be told apart from zero.
     */
    public Integer getInteger(Enum<?> item) {
        Integer value = null;
        try {
            value = mObj.getInt(item.name());
        }
        catch(JSONException e) {
            Log.w(TAG, "Unable to find int value for key, "+item);
        }
        return value;
    }

    public Long getLong(Enum<?> item) {
        Long value = null;
        try {
            value = mObj.getLong(item.name());
        }
        catch(JSONException e) {
            Log.w(TAG, "Unable to find int value for key, "+item);
        }
        return value;
    }

    public Boolean getBoolean(Enum<?> item) {
        Boolean value = null;
        try {
            value = mObj.getBoolean(item.name());
        }
        catch(JSONException e) {
            Log.w(TAG, "Unable to find boolean value for key, "+item);
        }
        return value;
    }

    /**
     * A missing or non-boolean value yields def.
     */
    public boolean getBoolean(Enum<?> item, boolean def) {
        boolean result = def;
        Boolean bool = getBoolean(item);
        if (bool != null) {
            result = bool.booleanValue();
        }
        return result;
    }



    public abstract boolean isValid();

    /**
     * The setters call put with an Object, and org.json removes the key when the value is null
     * instead of storing JSON null.
     */
    public void setString(Enum<?> key, String val) {
        try {
            mObj.put(key.name(), val);
        }
        catch (JSONException e) {
            Log.w(TAG, "Unable to set value for key, "+key);
        }
    }

    public void setInteger(Enum<?> key, Integer val) {
        try {
            mObj.put(key.name(), val);
        }
        catch (JSONException e) {
            Log.w(TAG, "Unable to set value for key, "+key);
        }
    }

    public void setBoolean(Enum<?> key, Boolean val) {
        try {
            mObj.put(key.name(), val);
        }
        catch (JSONException e) {
            Log.w(TAG, "Unable to set value for key, "+key);
        }
    }

}
