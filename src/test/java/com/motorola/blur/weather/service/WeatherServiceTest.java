package com.motorola.blur.weather.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.motorola.blur.provider.Weather;
import com.motorola.blur.weather.Host;
import com.motorola.blur.weather2.WeatherUtil;
import com.motorola.blur.weather2.utils.Preferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ForecastServer;

/**
 * Drives WeatherService the way the system would. Each test sends a broadcast through send(), and
 * Host.settle() then runs the receivers, the services they start and their ready looper tasks; the
 * test then reads the forecast table and the recorded broadcasts. setUp clears the app's static
 * state with Host.newProcess() before starting a local ForecastServer, and tearDown destroys the
 * running services before stopping the server. insertCity seeds rows directly through the
 * provider, and row() reads one back as ContentValues.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherServiceTest {
    /**
     * Rows seeded two hours back count as stale; a refresh is recognised by a timestamp within the
     * last hour.
     */
    private static final long HOUR = 60 * 60 * 1000;

    private Application mApp;
    private ForecastServer mServer;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        mApp = RuntimeEnvironment.getApplication();
        mServer = Host.startServer();
    }

    @After
    public void tearDown() {
        Host.endProcess();
        Host.stopServer(mServer);
    }

    private long insertCity(String code, String city, long lastUpdate, Integer displayOrder) {
        ContentValues v = new ContentValues();
        v.put("location_code", code);
        v.put("city", city);
        // Every seeded row carries the same small json with city old, so a refreshed row is told
        // by the server's city name in its json and an untouched one by old.
        v.put("forecast_json", "{\"TEXT_CITY\":\"old\",\"INT_TEMP\":30,\"ARRAY_SEGMENTFORECAST\":[]}");
        v.put("last_update", lastUpdate);
        v.put("last_partial_update", lastUpdate);
        v.put("display_order", displayOrder);
        Uri uri = mApp.getContentResolver().insert(Weather.Forecast.CONTENT_URI, v);
        // The insert URI ends in the new row id, which tests use in _id= selections.
        return Long.parseLong(uri.getLastPathSegment());
    }

    private ContentValues row(String selection) {
        // The selection is raw SQL with no arguments; only the first matching row is converted,
        // and no match gives null.
        try (Cursor c = mApp.getContentResolver().query(Weather.Forecast.CONTENT_URI, null,
                selection, null, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            ContentValues v = new ContentValues();
            android.database.DatabaseUtils.cursorRowToContentValues(c, v);
            return v;
        }
    }

    private List<String> broadcastActions() {
        List<String> actions = new ArrayList<>();
        // Every broadcast sent through the application is listed, including those the test sent
        // itself.
        for (Intent i : shadowOf(mApp).getBroadcastIntents()) {
            actions.add(i.getAction());
        }
        return actions;
    }

    private void send(Intent intent) throws Exception {
        // settle() idles the loopers, so the broadcast is delivered and the services it starts run
        // before the test looks at the table.
        mApp.sendBroadcast(intent);
        Host.settle();
    }

    private static Looper serviceLooper() throws Exception {
        // mLooper is private to WeatherService and is read by reflection from the instance Host
        // keeps; Host.service gives null once the service has stopped itself, so the service must
        // still be running.
        java.lang.reflect.Field looper = WeatherService.class.getDeclaredField("mLooper");
        looper.setAccessible(true);
        return (Looper) looper.get(Host.service(WeatherService.class));
    }

    @Test
    public void staleCityIsRefreshedAndAFailureSchedulesARetry() throws Exception {
        Preferences.setUseCurrentLocation(mApp, false);
        // Munich was updated two hours ago and Paris just now, so only Munich should be fetched.
        long stale = insertCity("DE-MUC", "Munich", System.currentTimeMillis() - 2 * HOUR, 1);
        long fresh = insertCity("FR-PAR", "Paris", System.currentTimeMillis(), 2);

        send(new Intent(Weather.Intents.ACTION_UPDATE_STALE_FORECASTS));

        // The server's city name appears in quotes only in a refreshed json; the seeded json has
        // old instead.
        assertTrue(row("_id=" + stale).getAsString("forecast_json").contains("\"Munich\""));
        assertTrue(row("_id=" + stale).getAsLong("last_update") > System.currentTimeMillis() - HOUR);
        assertTrue(row("_id=" + fresh).getAsString("forecast_json").contains("old"));
        assertTrue(broadcastActions().contains(Weather.Intents.ACTION_UPDATE_WEATHER_CARDS));
        assertTrue(broadcastActions().contains("com.motorola.weather.action.NEW_WEATHER_INFO"));

        // London is stale too, but with the server stopped its fetch fails and old stays.
        long failing = insertCity("GB-LON", "London", System.currentTimeMillis() - 2 * HOUR, 3);
        mServer.stop();
        send(new Intent(Weather.Intents.ACTION_UPDATE_STALE_FORECASTS));
        assertTrue(row("_id=" + failing).getAsString("forecast_json").contains("old"));
        // The failure leaves a delayed task on the service's own looper; settle() runs only tasks
        // that are ready, so that task is still queued with a positive time.
        assertTrue(shadowOf(serviceLooper()).getNextScheduledTaskTime().toMillis() > 0);
    }

    @Test
    public void currentLocationIsInsertedUpdatedAndLeftAloneOnSmallMoves() throws Exception {
        // Later sends copy this intent and overwrite the latitude and longitude extras, keeping
        // the action.
        Intent insert = new Intent(Weather.Intents.ACTION_UPDATE_CURRENT_LOCATION_FORECAST)
                .putExtra("latitude", 51.5).putExtra("longitude", -0.1);
        send(insert);
        ContentValues current = row("is_current_location=1");
        // The current-location row is keyed by the two coordinates formatted with %f and joined by
        // ||, here 51.500000||-0.100000.
        assertEquals(String.format("%f||%f", 51.5, -0.1), current.getAsString("location_code"));
        assertTrue(current.getAsString("forecast_json").contains("London"));
        assertEquals(51.5f, Preferences.getCurrentLocationData(mApp)[0], 0.001f);

        // With OVERRIDE set, the move to Paris refreshes the current-location row; the final count
        // shows the table still holds only that one row.
        send(new Intent(insert).putExtra("latitude", 48.86).putExtra("longitude", 2.35)
                .putExtra(WeatherUtil.OVERRIDE, true));
        assertTrue(row("is_current_location=1").getAsString("forecast_json").contains("Paris"));

        mServer.stop();
        // A move of about a thousandth of a degree, sent with UPDATEONLY while the server is down,
        // leaves the row without an error and adds no row.
        send(new Intent(insert).putExtra("latitude", 48.861).putExtra("longitude", 2.351)
                .putExtra(WeatherUtil.UPDATEONLY, true));
        assertEquals(0, (int) row("is_current_location=1").getAsInteger("error"));
        assertEquals(1, mApp.getContentResolver().query(Weather.Forecast.CONTENT_URI, null, null,
                null, null).getCount());
    }

    @Test
    public void needWeatherInfoPacksTheVisibleRows() throws Exception {
        // Unit 1 is the one the curr assertion below expects converted to Fahrenheit.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString(Preferences.KEY_TEMPERATURE_UNIT, "1").commit();
        send(new Intent(Weather.Intents.ACTION_UPDATE_CURRENT_LOCATION_FORECAST)
                .putExtra("latitude", 1.35).putExtra("longitude", 103.8));
        insertCity("DE-MUC", "Munich", 0, 1);
        insertCity("HIDDEN", "Hidden", 0, null);
        String json = row("is_current_location=1").getAsString("forecast_json");
        // The expected value follows the stored Celsius temperature with integer arithmetic: 30
        // would give 30 * 9 / 5 + 32 = 86.
        int celsius = new org.json.JSONObject(json).getInt("INT_TEMP");

        send(new Intent("com.motorola.weather.action.NEED_WEATHER_INFO"));

        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        Intent info = null;
        // Only a NEW_WEATHER_INFO broadcast with update_all true counts, and when several were
        // sent the loop keeps the last.
        for (Intent i : sent) {
            if ("com.motorola.weather.action.NEW_WEATHER_INFO".equals(i.getAction())
                    && i.getBooleanExtra("update_all", false)) {
                info = i;
            }
        }
        JSONArray entries = new JSONArray(info.getStringExtra("weather_info"));
        // the current location sorts first; the Munich row's stored json has no conditions
        assertEquals(1, entries.length());
        assertEquals("Singapore", entries.getJSONObject(0).getString("city"));
        assertEquals(String.valueOf(celsius * 9 / 5 + 32), entries.getJSONObject(0).getString("curr"));
        assertEquals("1", entries.getJSONObject(0).getString("unit"));
        assertNotNull(entries.getJSONObject(0).getString("cond_id"));
    }

    @Test
    public void topCityMovesAndIsRefreshed() throws Exception {
        Preferences.setUseCurrentLocation(mApp, false);
        // Munich is fresh and Paris two hours stale; Munich is marked current_top in the table
        // before the broadcast names Paris by row id.
        long first = insertCity("DE-MUC", "Munich", System.currentTimeMillis(), 1);
        long second = insertCity("FR-PAR", "Paris", System.currentTimeMillis() - 2 * HOUR, 2);
        ContentValues top = new ContentValues();
        top.put("current_top", 1);
        mApp.getContentResolver().update(Weather.Forecast.CONTENT_URI, top, "_id=" + first, null);

        send(new Intent("com.motorola.weather.action.TOP_CITY_CHANGED").putExtra("city_id",
                (int) second));

        assertEquals(0, (int) row("_id=" + first).getAsInteger("current_top"));
        assertEquals(1, (int) row("_id=" + second).getAsInteger("current_top"));
        // UPDATE_TOP_FORECASTS followed and refreshed the new top city's current conditions
        assertTrue(row("_id=" + second).getAsLong("last_partial_update")
                > System.currentTimeMillis() - HOUR);
        assertTrue(row("_id=" + second).getAsString("forecast_json").contains("Paris"));
    }

    @Test
    public void screenOnRefreshesTheTopCityWhileTheServiceRuns() throws Exception {
        Preferences.setUseCurrentLocation(mApp, false);
        // NEED_WEATHER_INFO is sent only to get WeatherService running, which the next assertion
        // checks, before SCREEN_ON arrives.
        send(new Intent("com.motorola.weather.action.NEED_WEATHER_INFO"));
        assertNotNull(Host.service(WeatherService.class));
        // The top row is seeded stale after that first send has settled, so its fresh
        // last_partial_update below is credited to SCREEN_ON.
        long top = insertCity("FR-PAR", "Paris", System.currentTimeMillis() - 2 * HOUR, 1);
        ContentValues v = new ContentValues();
        v.put("current_top", 1);
        mApp.getContentResolver().update(Weather.Forecast.CONTENT_URI, v, "_id=" + top, null);

        send(new Intent(Intent.ACTION_SCREEN_ON));

        assertTrue(row("_id=" + top).getAsLong("last_partial_update")
                > System.currentTimeMillis() - HOUR);
        assertTrue(row("_id=" + top).getAsString("forecast_json").contains("Paris"));
    }

    @Test
    public void locationFixLeadsToTheCurrentLocationRow() throws Exception {
        // where the weather package can't be found, nothing is registered and nothing crashes
        WeatherUtil.registerForLocationChanges(new ContextWrapper(mApp) {
            @Override
            public Context createPackageContext(String name, int flags)
                    throws PackageManager.NameNotFoundException {
                throw new PackageManager.NameNotFoundException(name);
            }
        });
        // With all three providers off, acquireLocation reports no providers, and a CANCELLED
        // broadcast is sent once the loopers settle.
        LocationManager lm = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
        assertEquals(WeatherUtil.ACQUIRE_LOCATION_NO_PROVIDERS,
                WeatherUtil.acquireLocation(mApp, false, false));
        Host.settle();
        assertTrue(broadcastActions().contains(
                Weather.Intents.ACTION_CURRENT_LOCATION_UPDATE_CANCELLED));

        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertEquals(WeatherUtil.ACQUIRE_LOCATION_STARTED,
                WeatherUtil.acquireLocation(mApp, false, false));
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(64.1);
        fix.setLongitude(-21.9);
        fix.setTime(System.currentTimeMillis());
        // settle() runs what the simulated fix sets off, which ends with a Reykjavik forecast in
        // the current-location row.
        shadowOf(lm).simulateLocation(fix);
        Host.settle();

        assertTrue(row("is_current_location=1").getAsString("forecast_json").contains("Reykjavik"));
        for (Intent i : shadowOf(mApp).getBroadcastIntents()) {
            if (Weather.Intents.ACTION_UPDATE_CURRENT_LOCATION_FORECAST.equals(i.getAction())) {
                // the position stays inside the app
                assertEquals(mApp.getPackageName(), i.getPackage());
            }
        }
    }

    @Test
    public void stopCancelsTheHourlyAlarm() throws Exception {
        // START leaves an alarm repeating every hour; STOP must remove it and stop the service, so
        // that Host no longer holds an instance.
        AlarmManager am = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        send(new Intent("com.motorola.weather.action.START_WEATHER_SERVICE"));
        assertNotNull(shadowOf(am).peekNextScheduledAlarm());
        assertEquals(HOUR, shadowOf(am).peekNextScheduledAlarm().getIntervalMs());

        send(new Intent("com.motorola.weather.action.STOP_WEATHER_SERVICE"));
        assertNull(shadowOf(am).peekNextScheduledAlarm());
        assertNull(Host.service(WeatherService.class));
    }
}
