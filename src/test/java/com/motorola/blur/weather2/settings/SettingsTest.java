/*
 * Drives the add-city screen, the settings screen and the main weather screen end to end, as a
 * user would, against a stub forecast server. The tests then check the results in the forecast
 * content provider. Before each test, Host starts a new process, current location is turned off
 * and the server is started. After each test, the process ends and the server stops. Host.settle()
 * is called after each user action so that queued work finishes before anything is asserted.
 */
package com.motorola.blur.weather2.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.blur.provider.Weather;
import com.motorola.blur.weather.Host;
import com.motorola.blur.weather.provider.WeatherModel;
import com.motorola.blur.weather2.WeatherActivity2;
import com.motorola.blur.weather2.WeatherUtil;
import com.motorola.blur.weather2.utils.Preferences;
import com.motorola.homelib.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ForecastServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application mApp;
    private ForecastServer mServer;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        mApp = RuntimeEnvironment.getApplication();
        // Current location starts off, so the only rows in the provider are the cities a test
        // adds.
        Preferences.setUseCurrentLocation(mApp, false);
        mServer = Host.startServer();
    }

    @After
    public void tearDown() {
        Host.endProcess();
        Host.stopServer(mServer);
    }

    /**
     * Enters the term, clicks search and settles before returning, so the result list or dialog is
     * already in place.
     */
    private AddLocationActivity search(String term) throws Exception {
        AddLocationActivity add = Robolectric.setupActivity(AddLocationActivity.class);
        ((EditText) add.findViewById(R.id.addlocation_term)).setText(term);
        add.findViewById(R.id.addlocation_search).performClick();
        Host.settle();
        return add;
    }

    /**
     * Counts forecast rows that match a SQL selection; a null selection counts every row. The
     * cursor is closed by try-with-resources.
     */
    private int count(String selection) {
        try (Cursor c = mApp.getContentResolver().query(Weather.Forecast.CONTENT_URI, null,
                selection, null, null)) {
            return c.getCount();
        }
    }

    /** Adds a city through the two screens, as a user would. */
    private WeatherSettingsActivity addCity(String term, int row) throws Exception {
        WeatherSettingsActivity settings = Robolectric.setupActivity(WeatherSettingsActivity.class);
        // The add-city menu item must start AddLocationActivity for a result; that request intent
        // is kept so the reply can be delivered against it.
        assertTrue(shadowOf(settings).clickMenuItem(R.id.menu_add_city));
        Intent started = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(AddLocationActivity.class.getName(), started.getComponent().getClassName());

        AddLocationActivity add = search(term);
        ListView list = add.getListView();
        // Populates the list so the row has a view to click.
        shadowOf(list).populateItems();
        assertTrue(shadowOf(list).performItemClick(row));
        Host.settle();
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // Delivers the picked city's result intent back to the settings screen, as the framework
        // does when the add screen finishes.
        shadowOf(settings).receiveResult(started, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        Host.settle();
        return settings;
    }

    @Test
    public void searchListsCityStateRows() throws Exception {
        AddLocationActivity add = search("spring");
        ListView list = add.getListView();
        // With the stub server, "spring" matches three places, and the header shows the count as
        // "Results (3)".
        assertEquals(3, list.getAdapter().getCount());
        shadowOf(list).populateItems();
        assertEquals("Springfield, IL", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("Results (3)",
                ((TextView) add.findViewById(R.id.result_string_view)).getText().toString());
    }

    @Test
    public void emptyTermSearchesNothing() throws Exception {
        AddLocationActivity add = search("");
        // An empty term is expected to show no dialog and fill no rows.
        assertNull(shadowOf(add).getLastShownDialogId());
        assertEquals(0, add.getListView().getAdapter().getCount());
    }

    @Test
    public void noMatchShowsToast() throws Exception {
        search("Atlantis");
        assertEquals(mApp.getString(R.string.no_cities_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverDownShowsUnavailableDialog() throws Exception {
        // Stopping the server before the search makes the lookup fail, which should lead to the
        // unavailable dialog.
        mServer.stop();
        AddLocationActivity add = search("Paris");
        // Robolectric's showDialog records the id but calls only the one-argument
        // onCreateDialog, so the dialog is made here from the id it recorded
        AlertDialog dialog = (AlertDialog) add.onCreateDialog(
                shadowOf(add).getLastShownDialogId(), null);
        assertEquals(mApp.getString(R.string.loc_data_temp_unavail),
                shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void pickedCityIsSavedAndShownOnTheMainScreen() throws Exception {
        addCity("Munich", 0);

        try (Cursor c = mApp.getContentResolver().query(Weather.Forecast.CONTENT_URI, null,
                "location_code='DE-MUC'", null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Munich", c.getString(c.getColumnIndexOrThrow("city")));
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow("display_order")));
            assertEquals(c.getInt(c.getColumnIndexOrThrow("_id")), WeatherUtil.getTopCity(mApp));
        }
        // a second pick of the same place adds no row
        addCity("Munich", 0);
        // Only one row exists after Munich is picked twice.
        assertEquals(1, count(null));
        addCity("Paris", 0);
        // The next new city gets display_order 2.
        assertEquals(1, count("display_order=2 AND location_code='FR-PAR'"));
    }

    @Test
    public void removingACityDeletesItsRow() throws Exception {
        WeatherSettingsActivity settings = addCity("Munich", 0);
        PreferenceCategory cities = (PreferenceCategory) settings.findPreference("cities");
        assertEquals(1, cities.getPreferenceCount());
        Preference city = cities.getPreference(0);
        // The city's preference title joins the city and its country.
        assertEquals("Munich, Germany", city.getTitle().toString());

        // Calls the click listener directly, which is expected to open a confirmation dialog;
        // pressing its positive button removes the city.
        city.getOnPreferenceClickListener().onPreferenceClick(city);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();

        assertEquals(0, count(null));
        // Both the provider row and the preference for the city are gone.
        assertEquals(0, cities.getPreferenceCount());
    }

    @Test
    public void currentLocationSwitchAddsAndRemovesTheRow() throws Exception {
        LocationManager lm = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        // The network provider is turned on so that the location fix simulated below can be
        // delivered.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        WeatherSettingsActivity settings = Robolectric.setupActivity(WeatherSettingsActivity.class);
        CurrentLocationPreference current = (CurrentLocationPreference)
                settings.findPreference(Preferences.KEY_USE_CURRENT_LOCATION);
        // The switch is off because setUp turned current location off.
        assertFalse(current.isChecked());

        current.performClick(settings.getPreferenceScreen());
        assertTrue(current.isChecked());
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(-33.9);
        fix.setLongitude(151.2);
        fix.setTime(System.currentTimeMillis());
        // The fix is stamped with the current time, and the test expects it to resolve to a Sydney
        // row flagged as the current location.
        shadowOf(lm).simulateLocation(fix);
        Host.settle();
        assertEquals(1, count("is_current_location=1 AND city='Sydney'"));

        // A second click turns the setting off and is expected to delete the current-location row.
        current.performClick(settings.getPreferenceScreen());
        Host.settle();
        assertFalse(Preferences.getUseCurrentLocation(mApp));
        assertEquals(0, count("is_current_location=1"));
    }

    @Test
    public void fahrenheitChangesTheCardTemperatures() throws Exception {
        WeatherSettingsActivity settings = addCity("Munich", 0);
        ListPreference unit =
                (ListPreference) settings.findPreference(Preferences.KEY_TEMPERATURE_UNIT);
        assertEquals("Celsius", unit.getEntry().toString());
        // Value "1" is expected to select Fahrenheit; the unit starts out as Celsius.
        unit.setValue("1");

        WeatherActivity2 main = Robolectric.setupActivity(WeatherActivity2.class);
        Host.settle();
        int celsius;
        try (Cursor c = mApp.getContentResolver().query(Weather.Forecast.CONTENT_URI,
                new String[] {"forecast_json"}, null, null, null)) {
            c.moveToFirst();
            // The stored forecast keeps the temperature in Celsius; the card should show that
            // value converted with toFahrenheit.
            celsius = new WeatherModel(c.getString(0)).getInteger(WeatherModel.Key.INT_TEMP);
        }
        TextView temperature = (TextView) main.findViewById(R.id.current_temperature);
        assertEquals(String.valueOf(WeatherModel.toFahrenheit(celsius)), temperature.getText());
    }
}
