/*
 * Reads and writes the app's default SharedPreferences: the temperature unit stored as a list
 * position string, a flag for using the current location, and the last automatic latitude and
 * longitude. The preferences object is fetched once through the application context and kept in a
 * static field for later calls. Writes use apply(), so memory changes at once and the disk write
 * follows later.
 */
package com.motorola.blur.weather2.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.motorola.quickview.util.Logger;

/**
 * Weather preferences utility class
 */
public final class Preferences {
	
	private static final String TAG = "WeatherUtilsPreferences";
	
	public static final String KEY_TEMPERATURE_UNIT = "unit_list_preference";
	public static final String KEY_USE_CURRENT_LOCATION = "current_location_checkbox";
	
    private static volatile SharedPreferences sPref;

    private Preferences() {}

    private static SharedPreferences getAppSharedPreferences(Context ctx) {
    	if (sPref == null) {
    		// Taking the application context means the cached object does not keep the caller's
    		// context.
    		sPref = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
    	}
    	return sPref;
    }
    /**
     * Returns the stored temperature unit.
     */
    public static String getTemperatureUnit(Context ctx) {
        String lastTempUnit = TemperatureUnit.getDefaultTempUnit(ctx);
        try {
            SharedPreferences prefs = getAppSharedPreferences(ctx);
            // The unit is stored as the string form of a list position, with the default position
            // used when absent; a stored "1" becomes position 1 and is mapped by TemperatureUnit.
            final String tempPrefs = prefs.getString(KEY_TEMPERATURE_UNIT,
                    Integer.toString(TemperatureUnit.getDefaultTempUnitPosition(ctx)));
            int position = Integer.parseInt(tempPrefs);
            lastTempUnit = TemperatureUnit.getTempUnitByPosition(position);
        } catch (NumberFormatException ex) {
            // When the stored text is not a number, the default unit found before the try is
            // returned.
            Logger.e(TAG, "Temperature unit is unknown.");
        }
        return lastTempUnit;
    }
    
    /**
     * Returns the Use current location flag
     */
    public static boolean getUseCurrentLocation(Context ctx) {
    	SharedPreferences prefs = getAppSharedPreferences(ctx);
    	// With nothing stored, the flag defaults to true.
    	return prefs.getBoolean(KEY_USE_CURRENT_LOCATION, true);
    }
    
    /**
     * Sets the Use Current Location flag
     */
    public static void setUseCurrentLocation(Context ctx, boolean value) {
        final SharedPreferences prefs = getAppSharedPreferences(ctx);
    	final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_USE_CURRENT_LOCATION, value);
        editor.apply();
    }

    /**
     * Returns the last used location only for auto location
     */
    public static float[] getCurrentLocationData(Context ctx) {
    	float[] locationDataArray = null;
    	SharedPreferences pref = getAppSharedPreferences(ctx);
    	// Returns null unless both coordinates exist, so the 0.0f defaults are never used.
    	if(pref.contains("latitude") && pref.contains("longitude")) {
    		locationDataArray = new float[]{
					pref.getFloat("latitude", 0.0f),
    				pref.getFloat("longitude", 0.0f)};
        }

        return locationDataArray;
    }
	
	/**
	 * Sets the last used location only for auto location
	 */
	public static void setCurrentLocation(Context ctx, float latitude, float longitude) {
        SharedPreferences pref = getAppSharedPreferences(ctx);
		final SharedPreferences.Editor editor = pref.edit();
		editor.putFloat("latitude", latitude);
		editor.putFloat("longitude", longitude);
		editor.apply();
	}
	
	public static void removeCurrentLocationCache(Context ctx) {
        SharedPreferences pref = getAppSharedPreferences(ctx);
        final SharedPreferences.Editor editor = pref.edit();
        // Both keys are removed, so getCurrentLocationData returns null afterward.
        editor.remove("latitude");
        editor.remove("longitude");
        editor.apply();
    }

}
