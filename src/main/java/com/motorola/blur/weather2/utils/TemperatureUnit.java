/*
 * Maps the two temperature units to positions 0 (Celsius) and 1 (Fahrenheit), and converts Celsius
 * readings to Fahrenheit on request.
 */
package com.motorola.blur.weather2.utils;

import android.content.Context;

import com.motorola.blur.weather.provider.WeatherModel;
import com.motorola.homelib.R;

public final class TemperatureUnit {

    private static final String[] sTempUnitValues = new String[] {
            "Celsius", "Fahrenheit"
    };

    private static final String UNIT_CELSIUS = "Celsius";
    private static final String UNIT_FAHRENHEIT = "Fahrenheit";

    /**
     * Reads the default position from resources and falls back to 0 on any exception. A resource
     * value other than 0 or 1 makes getDefaultTempUnit throw on the array lookup.
     */
    public static int getDefaultTempUnitPosition(Context ctx) {
        int defaultTempUnit = 0;
        try {
            defaultTempUnit = ctx.getResources().getInteger(R.integer.default_temperature_unit);
        } catch (Exception e) {
        }
        return defaultTempUnit;
    }

    public static String getDefaultTempUnit(Context ctx) {
        return sTempUnitValues[getDefaultTempUnitPosition(ctx)];
    }

    public static String getTempUnitByPosition(int pos) {
        return sTempUnitValues[pos];
    }

    /**
     * Matching ignores case, and an unknown or null name gives the default position.
     */
    public static int getPositionByTempUnit(Context ctx, String tempUnit) {
        for (int index = 0; index < sTempUnitValues.length; index++) {
            if (sTempUnitValues[index].equalsIgnoreCase(tempUnit)) {
                return index;
            }
        }
        return getDefaultTempUnitPosition(ctx);
    }

    /**
     * Only the exact, case-sensitive string Fahrenheit converts, and any other unit returns the
     * value unchanged. A null unit throws, as does a null temp when converting.
     */
    public static Integer convertTemp(Integer temp, String tempUnit) {
        // converts from Celsius to Fahrenheit
        if (tempUnit.equals(UNIT_FAHRENHEIT)) {
            temp = Integer.valueOf(WeatherModel.toFahrenheit(temp.intValue()));
        }

        return temp;
    }

    // converts the Celsius temperature to Fahrenheit
    public static Integer convertTemp(Integer temp) {
        return convertTemp(temp, UNIT_FAHRENHEIT);
    }

}
