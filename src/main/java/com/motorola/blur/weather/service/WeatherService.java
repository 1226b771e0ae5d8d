/*
 * Keeps forecasts in the Forecast content provider up to date by fetching them through a
 * WeatherClient and writing them back. onStartCommand dispatches on the intent action, and most
 * work is posted to a single background HandlerThread, so network fetches and provider writes run
 * one at a time off the main thread. A full refresh replaces FORECAST_JSON and both timestamps. A
 * partial refresh splices newly fetched data ahead of the stored segment forecast and only
 * advances LAST_PARTIAL_UPDATE, so the hourly full-update query and the top-city partial query age
 * independently. Results reach listeners through the WeatherServiceUtil pack methods and
 * broadcasts. onCreate arms an hourly alarm that sends the top-forecast action to
 * WeatherServiceReceiver and registers a screen-on receiver at run time.
 */
package com.motorola.blur.weather.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.util.FloatMath;

import com.motorola.blur.provider.Weather;
import com.motorola.blur.provider.Weather.Forecast;
import com.motorola.blur.weather.client.WeatherClient;
import com.motorola.blur.weather.provider.WeatherModel;
import com.motorola.blur.weather2.WeatherUtil;
import com.motorola.blur.weather2.utils.Preferences;
import com.motorola.quickview.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Background service that handles weather data requests.
 */
public final class WeatherService extends Service {

    /**
     * Scheduler constants
     */
    private static final int ONE_MINUTE_MS = 60000;

    /**
     * One hour, 3,600,000 ms. It is the alarm period, and it is also the age a timestamp must
     * exceed before the non-forced queries select a row again.
     */
    private static final int UPDATE_INTERVAL_MS = ONE_MINUTE_MS * 60;

    /**
     * Retry constants for failed forecast downloads
     */
    private static final int MAX_RETRIES_ALLOWED = 2;

    /**
     * Two minutes. obtainCityForecasts skips any row whose LAST_UPDATE falls inside this window
     * before now, unless the pass is forced. A failed fetch is retried after the same delay.
     */
    private static final long MILLIS_TO_WAIT_BEFORE_RETRY = 120000;

    /**
     * The repeating alarm delivers this action to WeatherServiceReceiver. onStartCommand also
     * handles it directly, refreshing top cities only while the screen is on.
     */
    private static final String POLL_ACTION_UPDATE_TOP = Weather.Intents.ACTION_UPDATE_TOP_FORECASTS;

    public static final int POLLING_MANAGER_TOP_UPDATE_INTERVAL_M = 60;

    /**
     * Selects the current-location row. The insert and update code for the current location
     * expects it to match one row: an update counts as successful only when exactly one row
     * changes.
     */
    private static final String CURRENT_LOCATION_SELECTION =
        "is_current_location = 1";

    /*
     * Approximate miles per degree of latitude/longitude and the distance
     * above which the current location counts as changed
     */
    private static final float MAX_DISTANCE = 3.1f;
    /**
     * For example, a 0.05 degree move north gives 69.1 * 0.05 = 3.455 miles, which is above
     * MAX_DISTANCE. A 0.05 degree move east gives 53 * 0.05 = 2.65 miles, which is below it.
     */
    private static final float LONGITUDE_FACTOR = 53f;
    private static final float LATITUDE_FACTOR = 69.1f;

    public static final int POLLING_MANAGER_INTERVAL_M = 720;//12hrs

    /**
     * Boolean extra read by the polling callback. When it is true, the stale-forecast query drops
     * its age test and the two-minute wait, so every non-current-location row is refetched.
     */
    private static final String EXTRA_FORCE_UPDATE = "FORCE_UPDATE";

    /**
     * These are positions in sProjection, so the constants and the array must change together, or
     * the getString and getLong calls read the wrong columns.
     */
    private static final int INDEX_ID = 0;
    private static final int INDEX_LAST_UPDATE = 1;
    private static final int INDEX_LAST_PARTIAL_UPDATE = 2;
    private static final int INDEX_FORECAST_JSON = 3;
    private static final int INDEX_LOCATION_CODE = 4;

    private static final String[] sProjection = {
        Forecast._ID,
        Forecast.LAST_UPDATE,
        Forecast.LAST_PARTIAL_UPDATE,
        Forecast.FORECAST_JSON,
        Forecast.LOCATION_CODE};

    /** Constants. */
    private static final String TAG = WeatherService.class.getSimpleName();
    /**
     * Static flag raised by obtainCityForecasts after any successful fetch. The polling callback
     * clears it once it has broadcast ACTION_UPDATE_WEATHER_CARDS, and it sends every forecast
     * only when the flag was set.
     */
    private static boolean mBroadcastUpdate = false;

    /**
     * Baseline for onConfigurationChanged. It is held as a separate Configuration copy, so each
     * later diff compares against the previous state rather than against an object the system may
     * reuse.
     */
    private Configuration mOldConfig;

    /** Weather clients. */
    private WeatherClient mClient;
    /**
     * Looper of the background HandlerThread. Every runnable posted through mHandler runs on it in
     * order, so the client calls and provider writes reached from those runnables never overlap.
     */
    private Looper mLooper;
    private Handler mHandler;

    /**
     * Consecutive retry count used by postRetryAttemptAtLaterTime. It is only touched from
     * runnables on the handler thread.
     */
    private int mAttemptsUpdateStaleForecasts;

    /** Takes ACTION_SCREEN_ON, which is delivered only to receivers registered at run time. */
    private final WeatherServiceReceiver mScreenOnReceiver = new WeatherServiceReceiver();

    /**
     * The handler thread is started before anything can post to mHandler. The alarm armed by
     * startScheduler fires for the first time immediately.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("WeatherHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mLooper = thread.getLooper();
        mHandler = new Handler(mLooper);

        mClient = WeatherClient.Factory.produce(this);

        mOldConfig = new Configuration(getResources().getConfiguration());

        startScheduler(this);
        registerReceiver(mScreenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
    }

    /**
     * Returning null makes the service unbindable, so it is driven only through start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Dispatches on the action. Branches that fetch or write are posted to mHandler so the calling
     * thread returns at once. STOP and PROVIDERS_CHANGED run inline because they only cancel the
     * alarm or send a broadcast. An unrecognised action does nothing. START_NOT_STICKY means the
     * system does not recreate the service after killing it unless new start intents are pending.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        final String action = intent.getAction();
        Logger.i(TAG, "onStartCommand action: ", action);
        if ("com.motorola.weather.action.START_WEATHER_SERVICE".equals(action)) {
           mHandler.post(new Runnable() {
               public void run() {
                   onReceiveFromPollingManagerCallback(WeatherService.this, intent);
               }
           });
        } else if ("com.motorola.weather.action.STOP_WEATHER_SERVICE".equals(action)) {
            stopScheduler(this);
            stopSelf();
        } else if (Weather.Intents.ACTION_UPDATE_STALE_FORECASTS.equals(action)) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // The stale-forecast action is ignored while the screen is off. With the screen on it
            // goes through the same polling callback as the START action, so its FORCE_UPDATE
            // extra is honoured.
            if (pm.isScreenOn()) {
                onReceiveFromPollingManagerCallback(this, intent);
            }
        } else if (action.equals(Weather.Intents.ACTION_UPDATE_CURRENT_LOCATION_FORECAST)) {
            Logger.d(TAG, "Updating current location foreacast");
            // These flags are consulted only when a current-location row already exists.
            // UPDATEONLY wins when both are set and gives a conditional partial refresh. OVERRIDE
            // gives an unconditional full refresh of the existing row.
            final boolean forceUpdateOnly = intent.getBooleanExtra(WeatherUtil.UPDATEONLY, false);
            final boolean forceOverride = intent.getBooleanExtra(WeatherUtil.OVERRIDE, false);

            Logger.i(TAG,"forceUpdateOnly is: " + forceUpdateOnly + " forceOverride is: " + forceOverride);

            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    Cursor cur = getContentResolver().query(Forecast.CONTENT_URI, sProjection,
                            CURRENT_LOCATION_SELECTION, null, null);

                    // With no cursor, or no current-location row, the insert path runs. It queries
                    // again itself and updates a row instead if it finds one.
                    if (cur == null) {
                        insertCurrentLocationAndForecast(intent);
                    } else {
                        if (cur.moveToFirst()) {
                            // The id is read before the cursor is closed, because the override
                            // path reports its result and any error against this row.
                            int forecastId = cur.getInt(INDEX_ID); // id
                            cur.close();
                            if (forceUpdateOnly) {
                                updateCurrentLocationAndPartialForecastIfNecessary(intent);
                            } else if (forceOverride) {
                                updateCurrentLocationAndForecast(intent, forecastId);
                            } else {
                                // With neither flag set, insertCurrentLocationAndForecast finds
                                // the existing row and does a full fetch and update on it rather
                                // than inserting a second row.
                                insertCurrentLocationAndForecast(intent); //update current location and get the forecast for it
                            }
                        } else {
                            insertCurrentLocationAndForecast(intent);
                            cur.close();
                        }
                    }

                }
            });
        } else if(action.equals(Intent.ACTION_SCREEN_ON)) {
            // update weather for top level cities
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    Logger.d(TAG, "Screen ON notification");
                    updateTopLevelLocation(WeatherService.this);
                }});

        } else if (action.equals(POLL_ACTION_UPDATE_TOP)) {
            // Alarm-driven top-city refreshes are dropped while the screen is off. The
            // ACTION_SCREEN_ON branch above runs the same refresh once the display comes back on.
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm.isScreenOn()) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        Logger.d(TAG, "Screen is ON");
                        updateTopLevelLocation(WeatherService.this);
                    }});
            } else {
                Logger.d(TAG, "Screen is OFF");
            }
        } else if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
            //Consider as screen on and request update weather for top level city
            Intent in = new Intent(POLL_ACTION_UPDATE_TOP);
            // Instead of refreshing here, the top-update action is re-sent to
            // WeatherServiceReceiver, the same target the hourly alarm uses.
            in.setClass(this, WeatherServiceReceiver.class);
            sendBroadcast(in);
        } else if ("com.motorola.weather.action.NEED_WEATHER_INFO".equals(action)) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    WeatherServiceUtil.packAllForecastAndSend(WeatherService.this);
                }
            });
        } else if ("com.motorola.weather.action.TOP_CITY_CHANGED".equals(action)) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    // -1 is passed when the intent carries no city_id extra.
                    WeatherUtil.topCityChanged(WeatherService.this, intent.getIntExtra(
                            "city_id", -1));
                }});
        }
        return Service.START_NOT_STICKY;

    }

    /**
     * Configuration.diff returns a bitmask of changed fields. The baseline is replaced before the
     * test, so the next change is compared with this one. Only the locale bit leads to a forced
     * stale-forecast broadcast, which asks for all forecasts to be refetched.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int diff = mOldConfig.diff(newConfig);
        mOldConfig = new Configuration(newConfig);

        // if locale has changed then need to update the forecasts
        if (0 != (diff & ActivityInfo.CONFIG_LOCALE)) {
            sendBroadcast(new Intent(Weather.Intents.ACTION_UPDATE_STALE_FORECASTS).putExtra(EXTRA_FORCE_UPDATE, true));
        }

    }

    /**
     * The receiver registered in onCreate is unregistered here. Looper.quit discards runnables
     * still queued, including any delayed retries. The client is shut down after the thread stops
     * taking work.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mScreenOnReceiver);
        mLooper.quit();
        if (mClient != null) {
            mClient.shutdown();
        }
    }



    /**
     * Updates the weather forecasts
     */
    private final void updateTopLevelLocation(Context ctx) {
        // When both checks pass there are two outcomes. If no current-location row exists (id 0),
        // requestForecastsUpdate is asked for one and this pass ends without touching top cities.
        // Otherwise the location is re-acquired, and only a fresh result gives the
        // current-location row a partial refresh.
        if (Preferences.getUseCurrentLocation(this) && WeatherUtil
                .anyLocationProviderEnabled(this)) {
            long currentLocationId = WeatherUtil
                    .getCurrentLocationForecastId(getContentResolver());
            if (currentLocationId == 0 ) {
                WeatherUtil.requestForecastsUpdate(this, false, false, WeatherUtil
                        .getCurrentLocation(this));
                return;
            } else {
                int status = WeatherUtil.acquireLocation(getApplicationContext(), true,false);

                if (status == WeatherUtil.ACQUIRE_LOCATION_FRESH) {
                    Logger.d(TAG,"Location is fresh, just get the partial update for current location");
                    updateCurrentLocationForecast(true, false);
                }
            }
        } else
            Logger.d(TAG,"No widget monitoring current location. No forecast update needed");

        // Selects top cities that are not the current location and whose last partial update is
        // over an hour old. closeAndRequeryCursor yields only the first row, so each call
        // refreshes at most one city.
        long ct = System.currentTimeMillis();

        StringBuilder query = new StringBuilder();
        query.append("current_top = 1" + " " + " AND "
                + "is_current_location = 0" + " " + " AND "
                + "last_partial_update" + " < " );
        query.append(ct - UPDATE_INTERVAL_MS);

        Cursor c = closeAndRequeryCursor(ctx, null, query.toString());
        if (c != null) {
            try {
                // A partial refresh comes first, splicing the new data into the stored JSON. If
                // the splice or the write fails, a full forecast is fetched and replaces the row.
                // If the partial fetch itself returns null or an invalid model, the attempt ends
                // without the full fallback.
                String locationCode = c.getString(INDEX_LOCATION_CODE);
                long forecastId = c.getLong(INDEX_ID);
                // try first the partial update
                WeatherModel cm = mClient.getWeatherUpdate(ctx.getApplicationContext(), locationCode);
                if (cm == null || !cm.isValid()) {
                    Logger.i(TAG, "Unable to retrieve  pratial forecast update from server for location ",
                            locationCode);
                } else if (updatePartialForecast(forecastId, cm)) {

                    /**
                     * forecast was partially updated successfully
                     */
                    Logger.d(TAG, "Successful partial weather for location ", locationCode);
                    // The cursor is re-queried to the refreshed row, closing the old one, so
                    // pack1ForecastAndSend reads the values just written. The finally block closes
                    // whichever cursor c holds last.
                    c = closeAndRequeryCursor(ctx, c, Forecast._ID + " = " + forecastId);
                    if (c != null) {
                        WeatherServiceUtil.pack1ForecastAndSend(this, c);
                    }
                } else {
                    // fall back to full weather update
                    cm = mClient.getWeather(getApplicationContext(), locationCode);
                    if(cm == null || !cm.isValid()) {
                       // too bad we give up
                        Logger.i(TAG,"Unable to retrieve weather forecast from server for location ", locationCode);
                    } else {
                        updateStaleForecast(this, forecastId, cm);
                        c = closeAndRequeryCursor(ctx, c, Forecast._ID + " = "+ forecastId);
                        if (c != null) {
                            WeatherServiceUtil.pack1ForecastAndSend(this, c);
                        }
                        Logger.d(TAG,"Successful full weather for location ", locationCode);
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

    }

    /**
     * Closes oldC if one is given, then runs where against sProjection. It returns a cursor
     * already on its first row, or null when there is no cursor or no rows, leaving nothing open
     * in that case. The caller owns and must close a non-null result.
     */
    private Cursor closeAndRequeryCursor(Context ctx, Cursor oldC, String where) {
        if (oldC != null) {
            oldC.close();
        }

        Cursor c = ctx.getContentResolver().query(
                Forecast.CONTENT_URI,
                sProjection,
                where,
                null,
                null);

        if (c == null) {
            Logger.w(TAG, "null cursor");
        } else if (!c.moveToFirst()) {
            Logger.i(TAG, "Empty cursor nothing to update");
            c.close();
        } else  {
            return c;
        }

        return null;
    }

    /**
     * Updates the weather forecasts
     */
    private void updateStaleForecasts(boolean forceUpdate) {
        // The current-location step mirrors updateTopLevelLocation. It differs in two ways:
        // acquireLocation is called with the other flag pair, and a fresh fix leads to a full
        // rather than partial refresh, with forceUpdate passed through.
        Logger.d(TAG, "updateStaleForecasts");
        if (Preferences.getUseCurrentLocation(this) && WeatherUtil
                .anyLocationProviderEnabled(this)) {
            long currentLocationId = WeatherUtil
                    .getCurrentLocationForecastId(getContentResolver());
            if (currentLocationId == 0 ) {
                WeatherUtil.requestForecastsUpdate(this, false, false, WeatherUtil
                        .getCurrentLocation(this));
                return;
            } else {
                Logger.d(TAG, "callback from polling manager");
                int status = WeatherUtil
                        .acquireLocation(getApplicationContext(), false, true);

                if (status == WeatherUtil.ACQUIRE_LOCATION_FRESH) {
                    Logger.i(TAG,"Location is fresh, just update the forecast");
                    updateCurrentLocationForecast(false, forceUpdate);
                }
            }
        }

        // The current location was handled above, so this selects rows with IS_CURRENT_LOCATION =
        // 0 whose LAST_UPDATE is over an hour old, or all such rows when forced. Every fetch
        // finishes before any row is written.
        Map<Long, WeatherModel> locationId2CityModel = obtainCityForecasts(formUpdateForecastsQuery(Forecast.LAST_UPDATE, 0,forceUpdate), forceUpdate);

        if (locationId2CityModel != null) {
            // save in piecemeal as weather forecast are updated
            for (Map.Entry<Long, WeatherModel> entry : locationId2CityModel.entrySet()) {
                // A false result means the update did not change exactly one row. It is logged and
                // the loop continues with the rest.
                if (!updateStaleForecast(this, entry.getKey(), entry.getValue())) {
                    // this is not a complete disaster, but complain to the log
                    Logger.i(TAG, "Unable to update forecast entry in database for location id ", entry.getKey());
                }
            }
        }
    }

    /**
     * Builds the selection string. For example, with whichOne = LAST_UPDATE, currentLocation = 0,
     * not forced, and now = T, the result is "<last update column> < T-3600000 AND <current
     * location column> = 0". When forced, whichOne and the age test are dropped and only the
     * location test is kept.
     */
    private static String formUpdateForecastsQuery(String whichOne, int currentLocation, boolean forceUpdate) {

        StringBuilder b = new StringBuilder();
        if( forceUpdate ) {
            b.append(Forecast.IS_CURRENT_LOCATION + " = " + currentLocation);
        } else {
            long ct = System.currentTimeMillis();
            b.append(whichOne + " < ");
            b.append(ct - UPDATE_INTERVAL_MS);
            b.append(" AND ");
            b.append(Forecast.IS_CURRENT_LOCATION + " = " + currentLocation );
        }
        return b.toString();
    }

    /**
     * Obtain the forecasts of the cities for which the forecast should be updated
     */
    private Map<Long, WeatherModel>  obtainCityForecasts(String selection, final boolean forceUpdate) {
        // Returns null when the query gives no cursor or no rows. Otherwise it returns this map,
        // which is empty if every fetch failed or was skipped. After an exception the partly
        // filled map is still returned.
        Map<Long, WeatherModel> locationId2CityModel = new HashMap<Long, WeatherModel>();
        Cursor locations = null;
        try {
            locations = getContentResolver().query(Forecast.CONTENT_URI, sProjection, selection, null, null);
            if(locations == null) {
                return null;
            }

            if(locations.getCount() == 0) {
                locations.close();
                return null;
            }

            long ct = System.currentTimeMillis();

            boolean failure = false;
            while(locations.moveToNext()) {
                String locationCode = locations.getString(INDEX_LOCATION_CODE);
                long locationId = locations.getLong(INDEX_ID);
                long lu = locations.getLong(INDEX_LAST_UPDATE);
                // avoid refetching too soon after the last update
                boolean makeWaitBeforeRetry = (ct > lu) && (ct < lu + MILLIS_TO_WAIT_BEFORE_RETRY);

                if (forceUpdate || !makeWaitBeforeRetry) {
                    WeatherModel cm = mClient.getWeather(getApplicationContext(), locationCode);
                    if (cm == null || !cm.isValid()) {
                        Logger.i(TAG,
                                "Unable to retrieve weather forecast from server for location ",
                                locationCode);
                        // A single failed fetch is enough to schedule a retry of the whole
                        // updateStaleForecasts pass, using the same force flag.
                        failure = true;
                    } else {
                        if(!mBroadcastUpdate) {
                            mBroadcastUpdate = true;
                        }

                        Logger.i(TAG, String.format("locationId2CityModel %d %s", locationId,
                                cm.getString(WeatherModel.Key.TEXT_CITY)));
                        locationId2CityModel.put(locationId, cm);
                    }
                }
            }

            if (failure) {
                postRetryAttemptAtLaterTime(new Runnable() {
                    public void run() {
                        updateStaleForecasts(forceUpdate);
                    }
                });
            }

        } catch (Exception e) {
            Logger.i(TAG, e, "Unable to obtain city forecasts ");
        } finally {
            if (locations != null) {
                locations.close();
            }
        }
        return locationId2CityModel;
    }

    /**
     * Trace of the counter: at 0, 1 and 2 a delayed retry is posted and the count becomes 1, 2 and
     * 3. At 3 the count exceeds MAX_RETRIES_ALLOWED, so it resets to 0 and nothing is posted. That
     * allows at most three delayed retries in a row, and the count is reset only on that path.
     */
    private void postRetryAttemptAtLaterTime(Runnable runnable) {

        if (mAttemptsUpdateStaleForecasts > MAX_RETRIES_ALLOWED) {
            mAttemptsUpdateStaleForecasts = 0;
        } else {
            mAttemptsUpdateStaleForecasts++;
            // retry at a later time;
            mHandler.postDelayed(runnable, MILLIS_TO_WAIT_BEFORE_RETRY);
        }

    }

    /**
     * Part of setting the forecast database. Update one weather forecast entry.
     * This is NOT run on the main UI thread
     */
    private boolean updatePartialForecast(Long forecastId, WeatherModel cm) {

        // Reads the row's stored FORECAST_JSON by id, splices it with updateForecastJson, and
        // writes the partial values back. It returns false for a null model, a missing or
        // unreadable row, a failed splice, a non-positive id, or an update count other than one.
        if (cm == null) {
            Logger.w(TAG, "updateForecast did not get any weather forecast");
            return false;
        }

        Cursor c = getContentResolver().query(
                ContentUris.withAppendedId(Forecast.CONTENT_URI, forecastId), null,
                null, null, null);
        String oldForecast = null;
        if (c == null) {
            return false;
        }

        try {
            if (c.moveToNext()) {
                // getColumnIndexOrThrow throws if the column is missing. The catch below swallows
                // that, leaving oldForecast null so the method returns false.
                int forecastJsonIdx = c.getColumnIndexOrThrow(Forecast.FORECAST_JSON);
                oldForecast = c.getString(forecastJsonIdx);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            c.close();
        }

        if (oldForecast == null) {
            return false;
        }

        String updatedForecast = updateForecastJson(oldForecast, cm);
        if (updatedForecast != null) {
            ContentValues val = setForecastValuesForPartialUpdate(cm, updatedForecast);

            int numRowsUpdated = 0;
            if (forecastId > 0) {
                numRowsUpdated = getContentResolver().update(
                        ContentUris.withAppendedId(Forecast.CONTENT_URI, forecastId), val,
                        null, null);
            }
            return (numRowsUpdated == 1);
        }
        return false;
    }

    /**
     * Part of setting the forecast database. Update one weather forecast entry.
     */
   private static boolean updateStaleForecast(Context ctx, Long forecastId, WeatherModel cm) {
        // Replaces the row by id with full values. It is static, so the Context comes in as a
        // parameter. A non-positive id skips the write and returns false.
        Logger.i(TAG, String.format("*** updateStaleForecast forecast id %d", forecastId));
        if (cm == null) {
            Logger.w(TAG, "updateStaleForecast did not get any weather forecast");
            return false;
        }

        ContentValues val = setForecastValues(cm);
        int numRowsUpdated = 0;
        if (forecastId > 0) {
            numRowsUpdated = ctx.getContentResolver().update(
                    ContentUris.withAppendedId(Forecast.CONTENT_URI, forecastId), val,
                    null, null);
        }
        return (numRowsUpdated == 1);
    }

    /**
     * LAST_UPDATE and ERROR are left untouched. A partially refreshed row therefore keeps ageing
     * for the hourly full-update query, while LAST_PARTIAL_UPDATE moves forward.
     */
    private static ContentValues setForecastValuesForPartialUpdate(WeatherModel wm,
            String forecastString) {
        ContentValues val = new ContentValues();

        val.put(Forecast.FORECAST_JSON, forecastString); // required
        val.put(Forecast.LAST_PARTIAL_UPDATE, System.currentTimeMillis());

        val.put(Forecast.CITY, wm.getString(WeatherModel.Key.TEXT_CITY)); // optional
        val.put(Forecast.STATE, wm.getString(WeatherModel.Key.TEXT_STATE)); // optional

        return val;
    }

    /**
     * Stores the whole serialized model, sets both timestamps and resets ERROR to 0. The two
     * timestamps come from separate clock reads, so they can differ by a millisecond.
     */
    private static ContentValues setForecastValues(WeatherModel wm) {
        ContentValues val = new ContentValues();

        // required
        val.put(Forecast.FORECAST_JSON, wm.obj().toString());
        val.put(Forecast.LAST_UPDATE, System.currentTimeMillis());
        val.put(Forecast.LAST_PARTIAL_UPDATE, System.currentTimeMillis());

        // optional
        val.put(Forecast.CITY, wm.getString(WeatherModel.Key.TEXT_CITY)); // optional
        val.put(Forecast.STATE, wm.getString(WeatherModel.Key.TEXT_STATE)); // optional

        val.put(Forecast.ERROR, 0);

        return val;
    }

    /**
     * Refreshes only when needed. The intent's coordinates are compared with those stored in
     * Preferences; a move over MAX_DISTANCE, or a partial update older than an hour, leads to a
     * fetch, and anything else returns without network access. Missing latitude or longitude
     * extras only log.
     */
    private void updateCurrentLocationAndPartialForecastIfNecessary(Intent intent) {
        Logger.d(TAG, "Update the current location and forecast only if - either Big "
                + "change in location or Forecast is old");

        if (intent.hasExtra("latitude") && intent.hasExtra("longitude")) {
            double latitude = intent.getDoubleExtra("latitude", 0);
            double longitude = intent.getDoubleExtra("longitude", 0);

            WeatherUtil.LocationData lData = new WeatherUtil.LocationData(latitude, longitude);
            // With forceUpdate true, formUpdateForecastsQuery returns just the current-location
            // test. The LAST_PARTIAL_UPDATE argument has no effect here; age is checked below
            // against the row's own value.
            Cursor currentLocationForecastCursor = getContentResolver().query(Forecast.CONTENT_URI,
                    sProjection, formUpdateForecastsQuery(Forecast.LAST_PARTIAL_UPDATE,
                            1, true), null, null);

            if(currentLocationForecastCursor == null) {
                Logger.d(TAG, "Failed to get cursor in updateCurrentLocationForecast");
            } else if(!currentLocationForecastCursor.moveToFirst()) {
                Logger.d(TAG,"current location forecast not present");
                currentLocationForecastCursor.close();
            } else {
                int forecastId = currentLocationForecastCursor.getInt(INDEX_ID);
                String oldForecast = currentLocationForecastCursor.getString(INDEX_FORECAST_JSON);
                long lastPartialUpdate = currentLocationForecastCursor.getLong(INDEX_LAST_PARTIAL_UPDATE);
                currentLocationForecastCursor.close();

                float tmpData[] = Preferences.getCurrentLocationData(this);

                if(tmpData == null) {
                    Logger.d(TAG, "No latitude or longitude found - Update NOT needed");
                } else {
                    double currentLatitude = tmpData[0];
                    double currentLongitude = tmpData[1];
                    // Flat-plane estimate in miles. For example, stored (40.00, -75.00) and new
                    // (40.03, -75.02) give latDiff = 69.1 * -0.03 = -2.073 and longDiff = 53 *
                    // 0.02 = 1.06. The distance is sqrt(4.297 + 1.124), about 2.33, which is below
                    // 3.1, so the age test decides.
                    double latDiff = LATITUDE_FACTOR * (currentLatitude - lData.latitude);
                    double longDiff = LONGITUDE_FACTOR * (currentLongitude - lData.longitude);
                    float distance = FloatMath.sqrt((float) ((latDiff * latDiff)
                            + (longDiff * longDiff)));

                    if (distance > MAX_DISTANCE) {
                        Logger.i(TAG, "Big change in location. Update needed");
                    } else {
                        // For example, a partial update 90 minutes ago is older than 3,600,000 ms,
                        // so a refresh follows. One 30 minutes ago returns here with no fetch.
                        if (lastPartialUpdate < (System.currentTimeMillis() - UPDATE_INTERVAL_MS)) {
                            Logger.i(TAG, "No big change in location and Forecast is older than "
                                    + UPDATE_INTERVAL_MS + " sec. Update needed");
                        } else {
                            Logger.d(TAG, "No big change in location and its not old - Update NOT needed");
                            return;
                        }
                    }
                    WeatherModel cityModel = null;
                    // The partial fetch uses the new coordinates. A successful splice also writes
                    // them into LOCATION_CODE and Preferences, so the next distance is measured
                    // from here. If the splice or write fails, a full fetch follows. A null fetch
                    // records error value 2 on the row.
                    cityModel = mClient.getWeatherUpdate(getApplicationContext(), lData.latitude, lData.longitude);
                    if (cityModel != null) {
                        if (updatePartialCurrentForecast(oldForecast, cityModel, lData)) {
                            Logger.d(TAG, "Successfully updated forecast data for current location");
                            WeatherServiceUtil.pack1ForecastAndSend(this, cityModel, forecastId);
                        } else {
                            Logger.d(TAG, "Failed to update forecast data (update patch) for current location, now will try to get full forecast");
                            cityModel = mClient.getWeather(getApplicationContext(), lData.latitude, lData.longitude);
                            if (cityModel != null) {
                                updateForecastForCurrentLocation(cityModel, lData);
                                WeatherServiceUtil.pack1ForecastAndSend(this, cityModel, forecastId);
                            } else {
                                Logger.d(TAG, "Failed to get full forecast data for current location");
                                WeatherServiceUtil.setForecastError(this, forecastId, 2);
                            }
                        }
                    } else {
                        Logger.d(TAG, "Failed to get forecast data (update patch) for current location");
                        WeatherServiceUtil.setForecastError(this, forecastId, 2);
                    }
                }
            }
        } else {
            Logger.w(TAG, "Intent does not have latitude or longitude");
        }
        return;
    }

    /**
     * Uses the coordinates stored in Preferences, not intent extras. partialUpdateOnly picks which
     * timestamp the age filter tests, which matters only when forceUpdate is false. For example,
     * (true, false) selects "<last partial update column> < now-3600000 AND <current location
     * column> = 1". An empty result, including a row that is still recent, ends the call.
     */
    private void updateCurrentLocationForecast(boolean partialUpdateOnly, boolean forceUpdate) {
        Logger.d(TAG,"updateCurrentLocationForecast: Update the forecast using the latitude and "
                + "longitude from the DB");
        Cursor currentLocationForecastCursor = getContentResolver().query(Forecast.CONTENT_URI,
                sProjection, formUpdateForecastsQuery(partialUpdateOnly
                                ? Forecast.LAST_PARTIAL_UPDATE
                                        : Forecast.LAST_UPDATE, 1, forceUpdate), null, null);

        if (currentLocationForecastCursor == null) {
            Logger.w(TAG, "Failed to get cursor in updateCurrentLocationForecast");
        } else if (!currentLocationForecastCursor.moveToFirst()) {
            Logger.d(TAG, "current location forecast not present");
            currentLocationForecastCursor.close();
        } else {
            int forecastId = currentLocationForecastCursor.getInt(INDEX_ID);
            String oldForecast = currentLocationForecastCursor.getString(INDEX_FORECAST_JSON);
            currentLocationForecastCursor.close();
            float tmpData[] = Preferences.getCurrentLocationData(this);
            // With no stored coordinates nothing is fetched and no error value is written.
            if (tmpData == null) {
                Logger.d(TAG, "Failed to get forecast data for current location");
            } else {
                double currentLatitude = tmpData[0];
                double currentLongitude = tmpData[1];

                WeatherUtil.LocationData lData = new WeatherUtil.LocationData(currentLatitude, currentLongitude);

                if (partialUpdateOnly) {
                    Logger.d(TAG, "Getting partial forecast update for current location");
                    WeatherModel cityModel = mClient.getWeatherUpdate(
                            getApplicationContext(), lData.latitude, lData.longitude);
                    if (cityModel != null) {
                        if (updatePartialCurrentForecast(oldForecast, cityModel, lData)) {
                            Logger.d(TAG, "Successfully updated forecast data for current location");
                            WeatherServiceUtil.pack1ForecastAndSend(this, cityModel, forecastId);
                        } else {
                            Logger.d(TAG, "Failed to update forecast data (update patch) for "
                                    + "current location, now will try to get full forecast");
                            cityModel = mClient.getWeather(
                                    getApplicationContext(), lData.latitude, lData.longitude);
                            if (cityModel != null) {
                                updateForecastForCurrentLocation(cityModel, lData);
                                WeatherServiceUtil.pack1ForecastAndSend(this, cityModel, forecastId);
                            } else {
                                Logger.d(TAG, "Failed to get full forecast data for current location");
                                WeatherServiceUtil.setForecastError(this, forecastId, 2);
                            }
                        }
                    } else {
                        Logger.d(TAG, "Failed to get forecast data for current location");
                        WeatherServiceUtil.setForecastError(this, forecastId, 2);
                    }
                } else {
                    Logger.d(TAG, "Getting forecast data for current location");
                    WeatherModel cityModel = mClient.getWeather(
                            getApplicationContext(), lData.latitude, lData.longitude);
                    if (cityModel != null) {
                        updateForecastForCurrentLocation(cityModel, lData);
                        WeatherServiceUtil.pack1ForecastAndSend(this, cityModel, forecastId);
                    } else {
                        Logger.d(TAG, "Failed to get forecast data for current location");
                        WeatherServiceUtil.setForecastError(this, forecastId, 2);
                    }

                    // Only the full branch broadcasts ACTION_CURRENT_LOCATION_UPDATED, and it does
                    // so whether the fetch succeeded or an error was recorded.
                    Logger.d(TAG, "Broadcasting ACTION_CURRENT_LOCATION_UPDATED");
                    sendBroadcast(new Intent(Weather.Intents.ACTION_CURRENT_LOCATION_UPDATED));
                }
            }
        }
        return;
    }

    /**
     * An unconditional full refresh at the intent's coordinates, reported against the row id the
     * caller already found. The broadcast follows even when the fetch returned null. LOCATION_CODE
     * is not rewritten on this path.
     */
    private void updateCurrentLocationAndForecast(Intent intent, int forecastId) {
        Logger.d(TAG, "Update the current location and forecast");

        if (intent.hasExtra("latitude") && intent.hasExtra("longitude")) {
            double latitude = intent.getDoubleExtra("latitude", 0);
            double longitude = intent.getDoubleExtra("longitude", 0);

            WeatherUtil.LocationData lData = new WeatherUtil.LocationData(latitude, longitude);

            Logger.d(TAG, "Getting forecast data for current location");
            WeatherModel locationModel = mClient.getWeather(getApplicationContext(), lData.latitude, lData.longitude);
            if (locationModel != null) {
                updateForecastForCurrentLocation(locationModel, lData);
                WeatherServiceUtil.pack1ForecastAndSend(this, locationModel, forecastId);
            } else {
                Logger.d(TAG, "Failed to get forecast data for current location");
                WeatherServiceUtil.setForecastError(this, forecastId, 2);
            }

            Logger.d(TAG, "Broadcasting ACTION_CURRENT_LOCATION_UPDATED");
            sendBroadcast(new Intent(Weather.Intents.ACTION_CURRENT_LOCATION_UPDATED));
        } else {
            Logger.w(TAG, "Intent does not have latitude or longitude");
        }

        return;
    }

    /**
     * Public entry that needs both latitude and longitude extras. The current-location row is
     * re-queried with all columns. If a row is found it gets a full refresh without the broadcast;
     * otherwise a new row is fetched and inserted. Exceptions are printed and swallowed, and the
     * cursor is closed in finally.
     */
    public void insertCurrentLocationAndForecast(Intent intent) {
        Logger.d(TAG, "Insert the current location and forecast if no current location found "
                + "in database, otherwise update");

        if (intent.hasExtra("latitude") && intent.hasExtra("longitude")) {
            double latitude = intent.getDoubleExtra("latitude", 0);
            double longitude = intent.getDoubleExtra("longitude", 0);

            WeatherUtil.LocationData lData = new WeatherUtil.LocationData(latitude, longitude);

            Cursor c = getContentResolver().query(Forecast.CONTENT_URI, null,
                    CURRENT_LOCATION_SELECTION, null, null);
            try {
                if(null != c && c.moveToNext()) {
                    Logger.d(TAG, "Update the current location and forecast"
                            + "/Getting forecast data for current location");
                    WeatherModel locationModel = mClient.getWeather(getApplicationContext(),
                            lData.latitude, lData.longitude);
                    int forecastId = c.getInt(INDEX_ID);
                    if(locationModel != null) {
                        updateForecastForCurrentLocation(locationModel, lData);
                        WeatherServiceUtil.pack1ForecastAndSend(this, locationModel, forecastId);
                    } else {
                        Logger.d(TAG, "Failed to get forecast data for current location");
                        WeatherServiceUtil.setForecastError(this, forecastId, 2);
                    }
                } else {
                    Logger.d(TAG, "Insert the current location and forecast");
                    WeatherModel cityModel = mClient.getWeather(getApplicationContext(),
                            lData.latitude, lData.longitude);

                    if (cityModel != null) {
                        // Set CURRENT_TOP to true if there are no widgets/favorites
                        long id = insertForecastForCurrentLocation(cityModel, lData,
                                WeatherUtil.getNumForecasts(this) == 0);
                        // A positive id means the insert succeeded. All forecasts are then sent,
                        // not just the new one.
                        if (id > 0) {
                            WeatherServiceUtil.packAllForecastAndSend(this);
                        }
                    } else {
                        Logger.d(TAG, "Failed to get forecast data for current location");
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (c!= null) {
                    c.close();
                }
            }
        } else {
            Logger.w(TAG, "Intent does not have latitude or longitude");
        }

        return;
    }

    /**
     * Adds the current-location flag, the top flag and a LOCATION_CODE built with "%f||%f" in the
     * default locale. For example, 51.5 and -0.12 become "51.500000||-0.120000". The preferences
     * are written only when the insert returns a URI: use-current-location is switched on and the
     * coordinates are stored. The result is the new row id, or 0.
     */
    private long insertForecastForCurrentLocation(WeatherModel cm, WeatherUtil.LocationData lData, boolean setAsTopCity) {
        long insertedId = 0;

        if (cm != null) {
            ContentValues val = setForecastValues(cm);
            val.put(Forecast.IS_CURRENT_LOCATION, 1);
            val.put(Forecast.CURRENT_TOP, setAsTopCity);

            val.put(Forecast.LOCATION_CODE,
                    String.format("%f||%f", lData.latitude, lData.longitude));
            Logger.i(TAG, "** insertForecastForCurrentLocation");

            Uri ins = getContentResolver().insert(Forecast.CONTENT_URI, val);

            if (ins != null) {
                Preferences.setUseCurrentLocation(this, true);
                Preferences.setCurrentLocation(this, (float)lData.latitude, (float)lData.longitude);
                insertedId = ContentUris.parseId(ins);
            }
        }
        return insertedId;
    }

    /**
     * Writes full values to every row matching CURRENT_LOCATION_SELECTION. The Preferences
     * coordinates are stored even when no row changed. The result is true only when exactly one
     * row was updated.
     */
    private boolean updateForecastForCurrentLocation(WeatherModel cm, WeatherUtil.LocationData lData) {
        boolean updated = false;

        if (cm != null) {
            ContentValues val = setForecastValues(cm);
            Logger.i(TAG, "** updateForecastForCurrentLocation");
            int numRowsUpdated = getContentResolver().update(Forecast.CONTENT_URI, val,
                    CURRENT_LOCATION_SELECTION, null);
            Preferences.setCurrentLocation(this, (float)lData.latitude, (float)lData.longitude);
            updated = (numRowsUpdated == 1);
        }
        return updated;
    }

    /**
     * Returns false without touching the provider when the model or the stored JSON is null, or
     * when the splice finds no marker. Otherwise the write goes through the three-argument
     * updateCurrentLocationForecast overload, not the two-boolean one.
     */
    private boolean updatePartialCurrentForecast(String oldForecast, WeatherModel cm, WeatherUtil.LocationData lData) {
        /*
         * Part of setting the forecast database. Update one weather forecast entry for current location.
         */
        boolean updated = false;

        Logger.i(TAG, String.format("*** updateForecast forecast for current location"));
        if (cm == null) {
            Logger.w(TAG, "updateForecast did not get any weather forecast");
            return updated;
        }

        if (oldForecast == null) {
            return updated;
        }

        String updatedForecast = updateForecastJson(oldForecast, cm);

        if (updatedForecast != null) {
            updated = updateCurrentLocationForecast(cm, updatedForecast, lData);
        }

        return updated;
    }

    /**
     * Partial values plus a LOCATION_CODE rebuilt from lData, written to the current-location row.
     * The coordinates are stored in Preferences whatever the row count.
     */
    private boolean updateCurrentLocationForecast(WeatherModel cm, String updatedForecast, WeatherUtil.LocationData lData) {
        boolean updated = false;

        Logger.i(TAG, "updateCurrentLocationForecast ", cm, " ", updatedForecast, " ", lData);
        if (updatedForecast != null) {
            ContentValues val = setForecastValuesForPartialUpdate(cm, updatedForecast);
            val.put(Forecast.LOCATION_CODE,
                    String.format("%f||%f", lData.latitude, lData.longitude));

            int numRowsUpdated = getContentResolver().update(Forecast.CONTENT_URI, val,
                    CURRENT_LOCATION_SELECTION, null);
            Preferences.setCurrentLocation(this, (float)lData.latitude, (float)lData.longitude);
            updated = (numRowsUpdated == 1);
        }
        return updated;
    }

    /**
     * Keeps the new text before the first "ARRAY_SEGMENTFORECAST" and the old text from that
     * marker on. For example, new "{t:N,ARRAY_SEGMENTFORECAST:[n]}" and old
     * "{t:O,ARRAY_SEGMENTFORECAST:[o]}" give "{t:N,ARRAY_SEGMENTFORECAST:[o]}". Any field the new
     * serialization places after the marker is dropped. The result is null if either text lacks
     * the marker.
     */
    private String updateForecastJson(String oldForecast, WeatherModel cm) {
        String updatedForecast = null;

        int index = oldForecast.indexOf("ARRAY_SEGMENTFORECAST");
        String future = cm.obj().toString();
        int futureIndex = future.indexOf("ARRAY_SEGMENTFORECAST");
        if (index >= 0 && futureIndex >= 0) {
            updatedForecast = future.substring(0, futureIndex).concat(
                    oldForecast.substring(index));
        }
        return updatedForecast;
    }

    /**
     * Always posts to mHandler, so even when called from a runnable already on that thread, the
     * work runs as a later, separate message. The order is: an optional full refresh of the
     * current location, then the stale pass, then broadcasts only if some fetch in the stale pass
     * succeeded.
     */
    private final void onReceiveFromPollingManagerCallback(final Context context, final Intent intent) {
        Logger.d(TAG,"got intent in PollingManagerCallback, intent=", intent);

        mHandler.post(new Runnable() {

            @Override
            public void run() {

                // Only a fresh location fix refreshes the current location; any other status, or a
                // missing extra, skips it.
                if(intent.hasExtra(Weather.Intents.EXTRA_LOCATION_STATUS)) {
                    int status = intent.getIntExtra(Weather.Intents.EXTRA_LOCATION_STATUS,
                            WeatherUtil.ACQUIRE_LOCATION_NO_PROVIDERS);
                    if (status == WeatherUtil.ACQUIRE_LOCATION_FRESH) {
                        Logger.i(TAG,"Location is fresh, just update the forecast");
                        updateCurrentLocationForecast(false, false);
                    }
                }

                updateStaleForecasts(intent.getBooleanExtra(EXTRA_FORCE_UPDATE,false));
                if(mBroadcastUpdate) {
                    context.sendBroadcast(new Intent(Weather.Intents.ACTION_UPDATE_WEATHER_CARDS));
                    mBroadcastUpdate = false;
                    WeatherServiceUtil.packAllForecastAndSend(context);
                }
            }
        });
    }

    /**
     * The alarm uses ELAPSED_REALTIME, so it does not wake a sleeping device; a trigger that falls
     * due during sleep is delivered at the next wake.
     */
    private static void startScheduler(Context ctx) {
        registerAction(ctx, AlarmManager.ELAPSED_REALTIME, POLL_ACTION_UPDATE_TOP, UPDATE_INTERVAL_MS);
    }

    private static void stopScheduler(Context ctx) {
        unregisterAction(ctx, POLL_ACTION_UPDATE_TOP);
    }

    private static void registerAction(Context ctx, int type, String action, long interval) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(type, SystemClock.elapsedRealtime(), interval, genIntent(ctx, action));
    }

    private static void unregisterAction(Context ctx, String action) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        am.cancel(genIntent(ctx, action));
    }

    /**
     * Request code 0 and flags 0 with the same action and class give PendingIntents that match
     * under Intent.filterEquals. So unregisterAction cancels the alarm set by startScheduler, and
     * a repeated setRepeating replaces that alarm rather than adding a second one.
     */
    private static PendingIntent genIntent(Context ctx, String action) {
        Intent intent = new Intent(action);
        intent.setClass(ctx, WeatherServiceReceiver.class);
        return PendingIntent.getBroadcast(ctx, 0, intent, 0);
    }

}
