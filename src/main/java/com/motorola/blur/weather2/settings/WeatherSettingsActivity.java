/*
 * Settings screen that lists the saved cities from the forecast provider and edits them. onCreate
 * wires the current-location switch and calls loadCities, which rebuilds the city category from a
 * query. Tapping a city opens confirmRemove, whose OK button deletes that row and reloads the
 * list. The add menu item starts AddLocationActivity for a result, and onActivityResult either
 * inserts the returned forecast as a new last row or finds the existing row by location code,
 * marks it as the top city and reloads, so the list is always rebuilt from the provider after a
 * change.
 */
package com.motorola.blur.weather2.settings;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.Menu;
import android.view.MenuItem;

import com.motorola.blur.provider.Weather;
import com.motorola.blur.weather.provider.LocationModel;
import com.motorola.blur.weather2.WeatherUtil;
import com.motorola.blur.weather2.utils.Preferences;
import com.motorola.homelib.R;

/**
 * Settings: the saved cities, each removable, a menu item to add one, the current location
 * switch and the temperature unit.
 */
public class WeatherSettingsActivity extends PreferenceActivity {

    private static final int ADD_CITY = 1;
    private static final String KEY_CITIES = "cities";

    private PreferenceCategory mCities;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings_title);
        addPreferencesFromResource(R.xml.settings_options);

        findPreference(Preferences.KEY_USE_CURRENT_LOCATION).setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Returning true lets the switch keep its new value after the matching
                        // WeatherUtil call.
                        if ((Boolean) newValue) {
                            WeatherUtil.addCurrentLocationForecast(WeatherSettingsActivity.this);
                        } else {
                            WeatherUtil.removeCurrentLocation(WeatherSettingsActivity.this);
                        }
                        return true;
                    }
                });
        mCities = (PreferenceCategory) findPreference(KEY_CITIES);
        loadCities();
    }

    /**
     * Lists the saved cities, other than the current location, in display order.
     */
    private void loadCities() {
        // The category is cleared first, so each reload after an add or remove shows the rows once
        // instead of appending to the old list.
        mCities.removeAll();
        final Cursor c = getContentResolver().query(Weather.Forecast.CONTENT_URI,
                new String[] {Weather.Forecast._ID, Weather.Forecast.CITY, Weather.Forecast.STATE}, Weather.Forecast.NOT_CURRENT_LOCATION,
                null, Weather.Forecast.DISPLAY_ORDER);
        // A null cursor leaves the category empty.
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                // Columns are read by position in projection order: 0 is _ID, 1 is CITY and 2 is
                // STATE.
                final long id = c.getLong(0);
                final Preference city = new Preference(this);
                city.setTitle(getString(R.string.city_state, c.getString(1), c.getString(2)));
                city.setSummary(R.string.remove);
                // The captured id is a per-row final copy, so each preference's listener removes
                // its own city.
                city.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        confirmRemove(id);
                        return true;
                    }
                });
                mCities.addPreference(city);
            }
        } finally {
            c.close();
        }
    }

    private void confirmRemove(final long id) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.remove)
                .setMessage(R.string.sure_delete)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes through the row URI with the id appended, then rebuilds the list
                        // so the removed city disappears.
                        getContentResolver().delete(
                                ContentUris.withAppendedId(Weather.Forecast.CONTENT_URI, id),
                                null, null);
                        loadCities();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.weather_settings_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_add_city) {
            startActivityForResult(new Intent(this, AddLocationActivity.class), ADD_CITY);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result with data from the add request is handled; a cancel or another
        // request code leaves the list untouched.
        if (requestCode != ADD_CITY || resultCode != RESULT_OK || data == null) {
            return;
        }
        final LocationModel location =
                new LocationModel(data.getStringExtra(AddLocationActivity.LOCATION_MODEL));
        final String code = location.getString(LocationModel.Key.TEXT_LOCATION_CODE);
        final String forecast = data.getStringExtra(AddLocationActivity.WEATHER_MODEL);
        long id = -1;
        // A forecast extra means a new city, inserted with both update times set to now and placed
        // after the last display order. Without the extra, the existing row with that location
        // code is looked up instead.
        if (forecast != null) {
            final long now = System.currentTimeMillis();
            final ContentValues values = new ContentValues();
            values.put(Weather.Forecast.LOCATION_CODE, code);
            values.put(Weather.Forecast.CITY, location.getString(LocationModel.Key.TEXT_CITY));
            values.put(Weather.Forecast.STATE, location.getString(LocationModel.Key.TEXT_STATE));
            values.put(Weather.Forecast.FORECAST_JSON, forecast);
            values.put(Weather.Forecast.LAST_UPDATE, now);
            values.put(Weather.Forecast.LAST_PARTIAL_UPDATE, now);
            // Example: with display orders 1, 2 and 4 saved, the max is 4 and the new city gets 5;
            // on an empty table it gets 1.
            values.put(Weather.Forecast.DISPLAY_ORDER, getLastDisplayOrder() + 1);
            final Uri row = getContentResolver().insert(Weather.Forecast.CONTENT_URI, values);
            if (row != null) {
                id = ContentUris.parseId(row);
            }
        } else {
            final Cursor c = getContentResolver().query(Weather.Forecast.CONTENT_URI,
                    new String[] {Weather.Forecast._ID}, "location_code=?", new String[] {code}, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    id = c.getLong(0);
                }
                c.close();
            }
        }
        // The id stays -1 when the insert returned null or no row matched the code, and then the
        // top city is not changed. SQLite row ids start at 1, so any found row passes.
        if (id > 0) {
            WeatherUtil.topCityChanged(this, id);
        }
        loadCities();
    }

    private int getLastDisplayOrder() {
        final Cursor c = getContentResolver().query(Weather.Forecast.CONTENT_URI,
                new String[] {"max(display_order)"}, null, null, null);
        try {
            // On an empty table max returns a single row holding NULL, which the cursor window
            // reads as 0; a null or empty cursor also gives 0.
            return c != null && c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
