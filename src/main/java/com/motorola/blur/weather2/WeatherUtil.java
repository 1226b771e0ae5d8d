/*
 * Provides static helpers for a weather widget: it maps forecast condition codes to icon
 * conditions, reads and edits rows of the Weather forecast content provider, asks for forecast
 * refreshes by broadcast, and drives location acquisition. Call singleton first, because its
 * constructor fills the static lookup maps that getCondition reads. A location request usually
 * runs through acquireLocation on the coarse LocationListenerImpl, then
 * registerForFastLocationUpdates, then registerForLocationUpdatesInternal and startGuardTimer.
 * After that, either onLocationChanged caches the fix and broadcasts requestForecastsUpdate, or
 * the guard alarm reaches AlarmReceiver, whose cancelLocationUpdate removes the updates. All of
 * these paths share the static appWidgetContext and the two listener instances.
 */
package com.motorola.blur.weather2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ReceiverCallNotAllowedException;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.motorola.blur.provider.Weather;
import com.motorola.blur.weather.service.WeatherServiceReceiver;
import com.motorola.blur.weather2.utils.Preferences;
import com.motorola.homelib.R;
import com.motorola.quickview.util.Logger;
import com.motorola.quickview.util.MyLooper;

import java.util.HashMap;
import java.util.List;

/**
 * Apart from getCondition, every member is static; the one instance exists so its constructor can
 * load the static code maps from resources.
 */
public final class WeatherUtil {
    private static final String TAG = WeatherUtil.class.getSimpleName();
    /**
     * SQL where clause for forecast rows flagged as the current location;
     * getCurrentLocationForecastId and removeCurrentLocation both use it.
     */
    private static final String CURRENT_LOCATION_SELECTION = "is_current_location = 1";
    /**
     * Boolean extra keys that requestForecastsUpdate puts on the update broadcast.
     */
    public static final String UPDATEONLY = "UpdateOnly";
    public static final String OVERRIDE = "OverrideUpdate";
    /**
     * Index for LocationListenerImpl.getInstance; 0 selects the fine instance and any other value,
     * including this 1, selects the coarse one.
     */
    public static final int COARSE_LOCATION_LISTENER = 1;
    public static final int FINE_LOCATION_LISTENER = 0;
    private static final String WEATHER_PACKAGE_NAME = "com.motorola.blur.weather";
    /**
     * Action of the guard alarm: startGuardTimer schedules it and AlarmReceiver reacts only to
     * this action.
     */
    private static final String LOCATION_UPDATE_GUARD =
        "com.motorola.blur.weather.LOCATION_UPDATE_GUARD";
    /**
     * Result codes of acquireLocation; WeatherWidgetInfo starts in the no-providers state.
     */
    public static final int ACQUIRE_LOCATION_NO_PROVIDERS = 1;
    public static final int ACQUIRE_LOCATION_STARTED = 2;
    public static final int ACQUIRE_LOCATION_FRESH = 3;

    /**
     * Enum which holds all the currently supported conditions. <br>
     * Each condition has a little icon and an array of AccuWeather codes associated with it.
     */
    public enum Condition {
        CLEAR(R.drawable.sun_widget, R.array.weather_sunny2),
        PARTLY_CLOUDY(R.drawable.pt_cloud_widget, R.array.weather_partly_cloudy2),
        CLOUDY(R.drawable.pt_cloud_widget, R.array.weather_cloudy2),
        RAINING(R.drawable.rain_widget, R.array.weather_raining2),
        THUNDER(R.drawable.storm_widget, R.array.weather_thunder2),
        SNOWING(R.drawable.snow_widget, R.array.weather_snowing2),
        NIGHT_CLEAR(R.drawable.clear_widget, R.array.weather_night2),
        NIGHT_PARTLY_CLOUDY(R.drawable.cloud_widget, R.array.weather_night_partly_cloudy2),
        NIGHT_CLOUDY(R.drawable.cloud_widget, R.array.weather_night_cloudy2),
        NIGHT_RAINING(R.drawable.rain_widget, R.array.weather_night_raining2),
        NIGHT_THUNDER(R.drawable.storm_widget, R.array.weather_night_thunder2),
        NIGHT_SNOWING(R.drawable.snow_widget, R.array.weather_night_snowing2);

        /**
         * Drawable resource id for the small icon.
         */
        private final int mLittleIcon;
        /**
         * Integer-array resource id listing the condition codes that map to this constant.
         */
        private final int mArrayId;

        private Condition(int littleIcon, int arrayId) {
            mLittleIcon = littleIcon;
            mArrayId = arrayId;
        }

        public int getCodesArrayId() {
            return mArrayId;
        }

        public int getLittleIcon() {
            return mLittleIcon;
        }
    }

    /**
     * Code-to-condition lookup filled by the constructor. Constants are visited in declaration
     * order and put replaces, so a code listed in two arrays maps to the later constant.
     */
    private static HashMap<Integer, Condition> sCode2Condition = new HashMap<Integer, Condition>();
    /**
     * Night remapping from a day code to the code used for the night lookup; codes missing here
     * keep their value at night.
     */
    private static HashMap<Integer, Integer> sNightRemapping = new HashMap<Integer, Integer>();

    /**
     * Volatile so a thread reading it sees a fully assigned reference once another thread has set
     * it.
     */
    private static volatile WeatherUtil sWeatherUtil;

    /**
     * Because both maps are static, each run of this constructor adds entries into the same shared
     * maps instead of building fresh ones.
     */
    private WeatherUtil(Context context) {
        // copy the resource into the map for fast access
        for (Condition c : Condition.values()) {
            // Reads the codes for one condition from the resource array named by the enum
            // constant.
            final int[] codes = context.getResources().getIntArray(c.getCodesArrayId());
            for (int v : codes) {
                sCode2Condition.put(v, c);
            }
        }

        // prepare night time condition mapping
        sNightRemapping.put(7, 37);
        sNightRemapping.put(8, 37);
        sNightRemapping.put(11, 37);
        sNightRemapping.put(12, 39);
        sNightRemapping.put(18, 39);
        sNightRemapping.put(15, 41);
        sNightRemapping.put(19, 44);
        sNightRemapping.put(22, 44);
        sNightRemapping.put(24, 44);
        sNightRemapping.put(25, 44);
        sNightRemapping.put(26, 44);
        sNightRemapping.put(29, 44);
        sNightRemapping.put(30, 33);
        sNightRemapping.put(31, 33);
        sNightRemapping.put(32, 33);

        // Seeds the shared appWidgetContext with the application context, so the location code can
        // reach system services before any registration call has set it.
        appWidgetContext = context.getApplicationContext();
    }

    /**
     * Creates the instance on the first call and returns the same one afterwards; the context is
     * used only on that first creation.
     */
    public static WeatherUtil singleton(Context context) {
        if (sWeatherUtil == null) {
            sWeatherUtil = new WeatherUtil(context);
        }
        return sWeatherUtil;
    }

    /**
     * Returns the condition that can be used to get the little icon. At night the code is
     * first remapped to its night variant, if one exists.
     *
     * @param accuCode
     *            from AccuWeather.
     * @param day
     *            no night remapping is done if true.
     * @return the condition for the code, or null if the code is unknown
     */
    public Condition getCondition(int accuCode, boolean day) {
        // Example: getCondition(7, false) finds 7 in the night table, switches to 37 and looks up
        // 37. getCondition(7, true) looks up 7 directly.
        if (!day && sNightRemapping.containsKey(accuCode)) {
            accuCode = sNightRemapping.get(accuCode);
        }
        // Returns null when the (possibly remapped) code is in none of the resource arrays.
        return sCode2Condition.get(accuCode);
    }

    /**
     * Per-widget display state: mLocationStatus holds an acquireLocation result code, and
     * mCurCityPos is -1 when reset. resetValues clears only the position and keeps the status and
     * week flag.
     */
    static class WeatherWidgetInfo {
        int mLocationStatus = ACQUIRE_LOCATION_NO_PROVIDERS;
        int mCurCityPos = -1;
        boolean mCurCityIsShowWeek = true;

        public void resetValues() {
            mCurCityPos = -1;
        }
    }

    /**
     * The broadcast carries the two flags and, only when a location is given, latitude and
     * longitude extras. setPackage limits delivery to receivers in the caller's own package.
     */
    public static void requestForecastsUpdate(Context context, boolean updateOnly,
            boolean override, Location location) {
        Intent myIntent = new Intent(Weather.Intents.ACTION_UPDATE_CURRENT_LOCATION_FORECAST);
        myIntent.putExtra(UPDATEONLY, updateOnly);
        myIntent.putExtra(OVERRIDE, override);
        // With a null location no coordinate extras are added, so receivers cannot find latitude
        // or longitude on the intent.
        if (location != null) {
            myIntent.putExtra("latitude", location.getLatitude());
            myIntent.putExtra("longitude", location.getLongitude());
        }
        context.sendBroadcast(myIntent.setPackage(context.getPackageName()));
    }

    /**
     * Checks sources in a fixed order: the coarse listener's cached fix, the fine listener's
     * cached fix, the last known fix of the best enabled fine provider, then that of the best
     * enabled coarse provider. Returns null as soon as a step has no provider, or when no step
     * yields a fix.
     */
    public static Location getCurrentLocation(Context context) {
        Location location = null;

        Logger.d(TAG, "****** getCurrentLocation");

        // If already have current location, use that one
        location = LocationListenerImpl.getInstance(COARSE_LOCATION_LISTENER).getCurrentLocation();
        if (null != location) {
            return location;
        } else {
            location = LocationListenerImpl.getInstance(FINE_LOCATION_LISTENER).getCurrentLocation();
            if (null != location) {
                return location;
            }
        }

        LocationManager locationManager =
                (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        if (null == locationManager) {
            Logger.w(TAG, "Failed to get location service.");
            return null;
        }

        // Try to get fine location first
        String provider =
            locationManager.getBestProvider(getProviderCriteria(Criteria.ACCURACY_FINE), true);

        // When no fine-criteria provider is found the method returns null right away; the coarse
        // fallback runs only after a fine provider returned no last known fix.
        if (null != provider) {
            Logger.w(TAG, "**** got provider: " + provider);
            location = locationManager.getLastKnownLocation(provider);
            if (null == location) {
                // If no fine location is known, fall back to a coarse provider
                provider =
                    locationManager.getBestProvider(getProviderCriteria(Criteria.ACCURACY_COARSE),
                            true);

                if (null == provider) {
                    Logger.w(TAG, "Failed to get LocationProvider.");
                    return null;
                }

                location = locationManager.getLastKnownLocation(provider);
                if (null == location) {
                    Logger.e(TAG, "ERROR in getting the location. ");
                    return null;
                }
                Logger.i(TAG, "****** Got the coarse current location successfully");
            } else {
                Logger.i(TAG, "****** Got the fine current location successfully");
            }
        } else {
            Logger.w(TAG, "Failed to get LocationProvider.");
            return null;
        }

        return location;
    }

    /**
     * Registers the location listeners on every call; registerForLocationChanges skips itself once
     * registered. An update is requested only when no current-location row exists (id <= 0) and a
     * location is available. Returns 1 if the full update (updateOnly false, override false) was
     * broadcast, otherwise 0.
     */
    public static int addCurrentLocationForecast(Context context) {
        // register for location monitoring
        registerForLocationChanges(context);
        final ContentResolver resolver = context.getContentResolver();
        int ret = 0;
        if (getCurrentLocationForecastId(resolver) <= 0) {
            Location location = getCurrentLocation(context);
            if (location != null) {
                requestForecastsUpdate(context, false, false, location);
                ret = 1;
            }
        }
        return ret;
    }

    /**
     * Steps run in order: the preference is turned off, the caches are cleared, the rows are
     * deleted, then the broadcasts go out. Clearing both listener caches first stops
     * getCurrentLocation from returning the old fix afterwards.
     */
    public static void removeCurrentLocation(final Context ctx) {
        Preferences.setUseCurrentLocation(ctx, false);

        /* Clear the Current Location cache of widget */
        Preferences.removeCurrentLocationCache(ctx);

        /* Remove the locally cached current location value too. */
        LocationListenerImpl.getInstance(COARSE_LOCATION_LISTENER).removeCurrentLocation();
        LocationListenerImpl.getInstance(FINE_LOCATION_LISTENER).removeCurrentLocation();

        final ContentResolver resolver = ctx.getContentResolver();

        // Deletes every row flagged as the current location, not just the first one.
        resolver.delete(Weather.Forecast.CONTENT_URI, CURRENT_LOCATION_SELECTION, null);

        // Explicit broadcast: setClass sends the intent straight to WeatherServiceReceiver instead
        // of resolving it by action.
        ctx.sendBroadcast(new Intent("com.motorola.weather.action.NEED_WEATHER_INFO").setClass(ctx,
                WeatherServiceReceiver.class));
        // anytime current location forecast is deleted to refresh forecast data for weather widget
        ctx.sendBroadcast(new Intent(Weather.Intents.ACTION_CURRENT_LOCATION_UPDATED));
    }

    /**
     * Selects the row marked as the top city; getTopCity and topCityChanged share it.
     */
    private static final String WHERE_TOP_CITY = "current_top = 1 ";
    private static final String[] WHAT_TOP_CITY = new String[] {Weather.Forecast._ID};

    /**
     * Called when a new city with forecast is displayed at top The city gets set to top and a
     * forecast update is issued
     */
    public static void topCityChanged(Context ctx, long cityId) {
        // Only positive ids and -1 are handled; 0 and other negative ids do nothing and send no
        // broadcast.
        if (cityId > 0 || cityId == -1) {
            ContentValues values = new ContentValues();
            final ContentResolver resolver = ctx.getContentResolver();
            // Each update has its own try, so a failure while clearing the old top city is logged
            // and the new top city is still set.
            try {
                // clear the previous top city
                values.put(Weather.Forecast.CURRENT_TOP, 0);
                resolver.update(Weather.Forecast.CONTENT_URI, values, WHERE_TOP_CITY, null);
            } catch (Exception ex) {
                Logger.e(TAG, ex.getMessage());
            }
            int updated = -1;
            try {
                // set the new top city
                values.clear();
                values.put(Weather.Forecast.CURRENT_TOP, 1);
                // The id is concatenated into the where clause, so the row is chosen by matching
                // _id against the given long.
                updated =
                    resolver.update(Weather.Forecast.CONTENT_URI, values, Weather.Forecast._ID +
                            " = " + cityId, null);
            } catch (Exception ex) {
                Logger.e(TAG, ex.getMessage());
            }
            // Anything other than exactly one updated row is only logged; the broadcast below is
            // sent either way.
            if (updated != 1) {
                Logger.w(TAG, "topCityChanged updated ", updated);
            }
            // send the update broadcast
            Intent intent = new Intent(Weather.Intents.ACTION_UPDATE_TOP_FORECASTS);
            ctx.sendBroadcast(intent);
        }
    }

    /**
     * Returns the _id of the first row marked top, read as an int. Returns 0 when no row matches,
     * the query throws, or the cursor is null.
     */
    public static int getTopCity(Context ctx) {
        int topCityId = 0;
        Cursor cur = null;
        try {
            final ContentResolver resolver = ctx.getContentResolver();
            cur = resolver.query(Weather.Forecast.CONTENT_URI, WHAT_TOP_CITY, WHERE_TOP_CITY, null, null);
        } catch (Exception ex) {
            Logger.e(TAG, ex.getMessage());
        }
        if (null != cur) {
            try {
                // The cursor is closed in finally, whether or not a row was found.
                if (cur.moveToFirst()) {
                    topCityId = cur.getInt(0);
                }
            } finally {
                cur.close();
            }
        }
        return topCityId;
    }

    /**
     * Counts every forecast row by querying only the _id column. Returns 0 when the table is
     * empty, the cursor is null or the query throws; finally closes the cursor even after the
     * early return.
     */
    public static int getNumForecasts(Context context) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(Weather.Forecast.CONTENT_URI,
                    new String[] {Weather.Forecast._ID}, null, null, null);
            if (c != null && c.getCount() != 0) {
                return c.getCount();
            }
        } catch (Exception e) {
            Logger.e(TAG, "Unable to get count of forecast", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return 0;
    }

    /**
     * Returns the _id of the first current-location row, or 0 when there is none or the query
     * fails; addCurrentLocationForecast treats any value <= 0 as missing.
     */
    public static long getCurrentLocationForecastId(ContentResolver resolver) {
        Cursor c = null;
        String[] columns = {Weather.Forecast._ID};

        try {
            c = resolver.query(Weather.Forecast.CONTENT_URI, columns, CURRENT_LOCATION_SELECTION, null, null);
            // A true moveToFirst already means at least one row, so the count check passes
            // whenever it is reached.
            if (c != null && c.moveToFirst() && c.getCount() != 0) {
                return c.getLong(0);
            }
            Logger.d(TAG,
                    "checkIfCurrentLocationForecastExists current location DOES NOT exist in forecasts table");
        } catch (Exception e) {
            Logger.e(TAG,
            "Unable to find current location forecast", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return 0;
    }

    /**
     * Set only after a provider was found and registered, and nothing in this class clears it.
     * registerForLocationChanges therefore keeps retrying until one attempt succeeds, and skips
     * itself after that.
     */
    private static boolean locationListenerAlreadyRegistered = false;
    /**
     * Shared context used by the listeners for system services, alarms and broadcasts. The
     * constructor, registerForLocationChanges, acquireLocation, registerForFastLocationUpdates and
     * cancelLocationUpdate write it.
     */
    private static Context appWidgetContext;
    private static boolean registeredForCoarse;
    private static boolean registeredForFine;

    /**
     * Returns a context for the weather package, or null after logging when that package is not
     * installed.
     */
    private static Context createPkgContext(Context inputContext) {
        Context packageContext = null;

        try {
            packageContext = inputContext.createPackageContext(WEATHER_PACKAGE_NAME, 0);
        } catch (PackageManager.NameNotFoundException nex) {
            Logger.e(TAG, "Exception while getting pkg context ", nex.toString());
        }

        return packageContext;
    }

    /**
     * Synchronized on the class, so concurrent widget callbacks cannot both pass the registered
     * check. It prefers an enabled coarse-criteria provider, falls back to fine, and registers the
     * coarse listener instance in both cases.
     */
    public static synchronized void registerForLocationChanges(Context contextParam) {
        Context context = createPkgContext(contextParam);

        // this method is called multiple times by the widget lifecycle
        if (locationListenerAlreadyRegistered == false) {
            Logger.i(TAG, "calling requestLocationUpdates");
            // A null package context yields a null manager, so the call falls to the not-found
            // branch and the flag stays false.
            LocationManager locationManager = null == context ? null
                : (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            if (null != locationManager) {
                if (null != context) {
                    if (null != context.getApplicationContext()) {
                        appWidgetContext = context.getApplicationContext();
                        Log.i(TAG, "Setting appwidgetcontext");
                    } else {
                        Log.i(TAG, "setting context as appwidget context");
                        appWidgetContext = context;
                    }
                }

                // look for coarse location
                String provider =
                        locationManager.getBestProvider(getProviderCriteria(Criteria.ACCURACY_COARSE),
                                true);
                // Only a found provider sets the registered flag; without one, a later call tries
                // again.
                if (null != provider) {
                    Logger.i(TAG, "calling registerForLocationUpdates ", provider);
                    LocationListenerImpl.getInstance(
                            COARSE_LOCATION_LISTENER).registerForLocationUpdates(
                                    provider, context);
                    locationListenerAlreadyRegistered = true;
                    registeredForCoarse = true;
                } else {
                    Logger.i(TAG, "calling requestLocationUpdates2 ");
                    provider =
                            locationManager.getBestProvider(getProviderCriteria(
                                    Criteria.ACCURACY_FINE), true);
                    if (null != provider) {
                        LocationListenerImpl.getInstance(
                                COARSE_LOCATION_LISTENER).registerForLocationUpdates(
                                        provider, context);
                        locationListenerAlreadyRegistered = true;
                        registeredForCoarse = true;
                    } else {
                        // Should notify user that no location information
                        // is available. Show sign icon to click.
                        LocationListenerImpl.getInstance(COARSE_LOCATION_LISTENER)
                                .registerBroadcastReceiver(context);
                    }
                }
            } else {
                // Should notify user that no location information is available.
                // Show sign icon to click.
                Logger.w(TAG, "Error. Location manager not found");
            }
        }
    }

    /**
     * All outside acquisition requests go to the coarse instance, so its mIsLocationBeingAcquired
     * flag is the one that blocks concurrent requests.
     */
    public static int acquireLocation(Context context, boolean updateOnly, boolean override) {
        return LocationListenerImpl.getInstance(COARSE_LOCATION_LISTENER).acquireLocation(context,
                updateOnly, override);
    }

    /**
     * Builds provider criteria for the given accuracy: low power, cost allowed, no altitude or
     * bearing. Coarse and fine lookups differ only in the accuracy value.
     */
    private static Criteria getProviderCriteria(int accuracy) {
        // Requirements for the last known location.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(accuracy);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        return criteria;
    }

    /**
     * Returns true only when the enabled-provider list contains the GPS or network provider; other
     * enabled providers do not count. Also returns false when there is no location manager.
     */
    public static boolean anyLocationProviderEnabled(Context context) {
        LocationManager locationManager =
                (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        if (null != locationManager) {
            List<String> providers;
            providers = locationManager.getProviders(true);
            if (null != providers) {
                for (int i = 0; i < providers.size(); i++) {
                    String provider = providers.get(i);
                    if (null != provider) {
                        // compareTo returning 0 means the two strings are equal.
                        if ((provider.compareTo(LocationManager.GPS_PROVIDER) == 0)
                                || (provider.compareTo(LocationManager.NETWORK_PROVIDER) == 0)) {
                            return true;
                        }
                    }
                }
            }
        } else {
            // Should notify user that no location information is available.
            // Show sign icon to click.
            Logger.w(TAG, "Error. Location manager not found");
        }
        return false;
    }

    /**
     * Only High is acted on in registerForLocationUpdatesInternal; passing Low registers nothing
     * and still returns true.
     */
    enum Frequency {
        High,
        Low
    };

    /**
     * A location listener with two shared instances, fine and coarse. Each caches its last fix,
     * the flags from the last acquireLocation, and the state of its guard timer.
     */
    public static class LocationListenerImpl implements LocationListener {
        LocationListenerImpl(int index) {
        }

        /**
         * The holder class is initialized on the first getInstance call, and JVM class
         * initialization creates each instance exactly once, even across threads.
         */
        private static class SingletonHolder {
            private static final LocationListenerImpl INSTANCE_FINE =
                    new LocationListenerImpl(FINE_LOCATION_LISTENER);
            private static final LocationListenerImpl INSTANCE_COARSE =
                    new LocationListenerImpl(COARSE_LOCATION_LISTENER);
        }

        /**
         * Any value other than FINE_LOCATION_LISTENER returns the coarse instance.
         */
        public static LocationListenerImpl getInstance(int locationType) {
            if (locationType == FINE_LOCATION_LISTENER) {
                return SingletonHolder.INSTANCE_FINE;
            }
            return SingletonHolder.INSTANCE_COARSE;
        }

        static final int FAST_TIMER_DURATION = 7 * 60 * 1000;
        static final int TIMER_DURATION = 60 * 60 * 1000;
        static final String FAST_UPDATE_FILE = "/data/fastweather";

        /**
         * 900000 ms is 15 minutes. acquireLocation uses these values for its freshness checks, and
         * registerForFastLocationUpdates uses LOCATION_AGE for its too-soon check.
         */
        static final long LOCATION_AGE_FOR_PARTIAL_UPDATE = 900000;
        static final long LOCATION_AGE = 900000;
        /**
         * 120000 ms is 2 minutes: how long startGuardTimer waits for a fix before the alarm fires.
         * GPS and network currently get the same value.
         */
        static final long GUARD_TIMER_GPS = 120000;
        static final long GUARD_TIMER_NETWORK = 120000;

        /**
         * Registered dynamically in startGuardTimer to catch the guard alarm for this instance.
         */
        private AlarmReceiver mAlarmReceiver = new AlarmReceiver();

        /**
         * boolean true if receiver is running
         */
        boolean isRegistered = false;

        /**
         * time stamp when last location update was received
         */
        long mLastLocationUpdateTime = 0;

        /**
         * Acquired location is cached in this location.
         */
        Location mLocation;

        /**
         * mLocationProvider the provider to use to acquire location
         */
        String mLocationProvider;

        /**
         * Stored by acquireLocation and sent on with the forecast request once onLocationChanged
         * delivers a fix.
         */
        boolean mUpdateOnly;
        boolean mAddOverride;

        /**
         * Receives the guard alarm and cancels the coarse instance's pending request through the
         * weather package context; every request goes through the coarse instance.
         */
        public static final class AlarmReceiver extends BroadcastReceiver {

            /**
             * @param context the context used to create the package context
             * @return the weather package context, or null if it is not found
             */
            static Context getPackageContext(Context context) {
                Context packageContext = null;
                try {
                    packageContext = context.createPackageContext(WEATHER_PACKAGE_NAME, 0);
                } catch (PackageManager.NameNotFoundException nex) {
                    Logger.e(TAG, "Exception while getting pkg context ",
                            nex.toString());
                }
                return packageContext;
            }

            /*
             * (non-Javadoc)
             * @see android.content.BroadcastReceiver#onReceive(android.content .Context,
             * android.content.Intent)
             */
            @Override
            public void onReceive(final Context context, final Intent intent) {
                Log.i(TAG, String.format("Broadcast received %s", intent.toString()));
                // Only the guard action leads to cancellation; any other intent is just logged.
                if (intent.getAction().equals(LOCATION_UPDATE_GUARD)) {
                    Log.i(TAG, "Calling cancelLocationUpdate");
                    LocationListenerImpl.getInstance(COARSE_LOCATION_LISTENER).
                    cancelLocationUpdate(getPackageContext(context));
                }
            }
        }

        /**
         * A null provider is rejected before anything is stored. Otherwise the provider is saved,
         * but the internal method may still replace it if it is no longer enabled.
         */
        public void registerForLocationUpdates(String provider, Context context) {
            if (provider == null) {
                Logger.w(TAG, "No provider specified");
                return;
            }
            mLocationProvider = provider;
            registerForLocationUpdatesInternal(context, Frequency.High);
        }

        /**
         * Registers for location updates with the given frequency.
         *
         * @param context
         */
        private boolean registerForLocationUpdatesInternal(Context context, Frequency frequency) {
            // Returns false only for a null context or a missing location manager. It returns true
            // even when no provider could be found and only the cancel path ran.
            if (context != null) {
                LocationManager locationManager =
                        (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
                if (null == locationManager) {
                    Logger.w(TAG, "Could not get location manager");
                    return false;
                }

                if (frequency == Frequency.High) {
                    Logger.i(TAG, "Registering with high frequency");

                    // check if the provider is still enabled
                    if ((mLocationProvider == null)
                            || (locationManager.isProviderEnabled(mLocationProvider) == false)) {
                        mLocationProvider = getEnabledProvider(context);
                    }
                    if (mLocationProvider != null) {
                        Logger.i(TAG, "Found enabled provider " + mLocationProvider);
                        // A minimum time of 0 and distance of 0 ask for every fix.
                        // onLocationChanged removes the registration after the first fix, so each
                        // request ends after one fix.
                        locationManager.requestLocationUpdates(mLocationProvider, 0L, 0.0f,
                                LocationListenerImpl.this, MyLooper.singleton());
                        registerBroadcastReceiver(context);

                        // start a timer, if no update is received within that time
                        startGuardTimer();
                    } else {
                        Logger.i(TAG, "No enabled provider found. Starting a timer");
                        // With no enabled provider, the cancel broadcast goes out and the
                        // acquiring flag is cleared. The listener is then registered on providers
                        // whether or not they are enabled, so a fix can still arrive later.
                        sendCancelledNotification();
                        registerBroadcastReceiver(context);
                        registerForEnabledNotification();
                    }
                }
            } else {
                Logger.w(TAG, "Context is null");
                return false;
            }
            return true;
        }

        /**
         * Requests updates from the best coarse and the best fine provider, passing false so
         * disabled providers also qualify; the two lookups may return the same provider. Does
         * nothing when the shared context or the location manager is missing.
         */
        void registerForEnabledNotification() {
            if (appWidgetContext == null) {
                Log.w(TAG, "app widget context is null");
                return;
            }
            LocationManager locationManager =
                    (LocationManager)appWidgetContext.getSystemService(Context.LOCATION_SERVICE);
            if (null == locationManager) {
                Log.w(TAG, "No location manager");
                return;
            }

            // look for coarse location
            String provider =
                    locationManager.getBestProvider(getProviderCriteria(Criteria.ACCURACY_COARSE),
                            false);
            if (null != provider) {
                Logger.i(TAG, "calling requestLocationUpdates ", provider);
                locationManager.requestLocationUpdates(provider, 0L, 0.0f, this,
                        MyLooper.singleton());
            }

            provider =
                    locationManager.getBestProvider(getProviderCriteria(Criteria.ACCURACY_FINE),
                            false);
            if (null != provider) {
                Logger.i(TAG, "calling requestLocationUpdates ", provider);
                locationManager.requestLocationUpdates(provider, 0L, 0.0f, this,
                        MyLooper.singleton());
            }
        }

        /**
         * Looks for a enabled provider.
         *
         * @param context the context
         * @return the enabled provider. null if not enabled provider is found
         */
        String getEnabledProvider(Context context) {
            // Tries the coarse criteria before the fine ones and accepts a provider only if
            // isProviderEnabled also confirms it. Returns null for a null context, a missing
            // manager, or no enabled match.
            if (context == null) {
                Logger.w(TAG, "getEnabledProvider: Context is null");
                return null;
            }

            LocationManager locationManager =
                    (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            Logger.d(TAG, "getEnabledProvider");
            if (null == locationManager) {
                Logger.w(TAG, "Could not get location manager");
                return null;
            }

            String provider =
                locationManager.getBestProvider(getProviderCriteria(Criteria.ACCURACY_COARSE), true);
            if ((provider != null) && (locationManager.isProviderEnabled(provider))) {
                Logger.d(TAG, "coarse found " + provider);
                return provider;
            }

            provider =
                locationManager.getBestProvider(getProviderCriteria(Criteria.ACCURACY_FINE),
                        true);
            if ((provider != null) && (locationManager.isProviderEnabled(provider))) {
                Logger.d(TAG, "found " + provider);
                return provider;
            }

            Logger.i(TAG, "Did not find any enabled providers");
            return null;
        }

        public void registerBroadcastReceiver(Context context) {
            if (this.isRegistered) {
                Logger.i(TAG, "Timer is running. registerBroadcastReceiver ignored");
            }
        }

        public void setFrequencyOfNotification(Frequency frequency) {
        }

        public Location getCurrentLocation() {
            return mLocation;
        }

        /**
         * Clears only the cached fix; mLastLocationUpdateTime is kept, so freshness checks still
         * count the earlier fix. Always returns null.
         */
        public Location removeCurrentLocation() {
            mLocation = null;
            return null;
        }

        @Override
        public void onLocationChanged(Location location) {
            Logger.i(TAG, "*** onLocationChanged, provider ", mLocationProvider, " ", location
                    .getLatitude(), ", ",
                    location.getLongitude());

            // cancelLocationUpdate compares this timestamp with the guard start time; a fix after
            // the guard started stops the cancellation. acquireLocation and
            // registerForFastLocationUpdates also use it for their 15-minute checks.
            mLastLocationUpdateTime = System.currentTimeMillis();
            mIsLocationBeingAcquired = false;
            mLocation = location;
            LocationManager locationManager =
                    (LocationManager)appWidgetContext.getSystemService(Context.LOCATION_SERVICE);
            if (null != locationManager) {
                locationManager.removeUpdates(this);
            }
            requestForecastsUpdate(appWidgetContext, mUpdateOnly, mAddOverride, mLocation);
        }

        @Override
        public void onProviderDisabled(String provider) {
            Logger.i(TAG, "*** onProviderDisabled ", provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Logger.i(TAG, "*** onProviderEnabled ", provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Logger.i(TAG, "*** onStatusChanged ", provider, status);
        }

        /**
         * True from acquireLocation until a fix arrives, a cancel notification is sent,
         * registration fails, or cleanup runs. While it is true, acquireLocation returns STARTED
         * at once without starting a new request.
         */
        boolean mIsLocationBeingAcquired;

        /**
         * Wall-clock start of the current guard timer; cancelLocationUpdate compares
         * mLastLocationUpdateTime against it.
         */
        long mWhenGuardTimerStarted;
        PendingIntent mGuardTimerIntent;

        /** Registers for fast location updates.
         */
        private synchronized boolean registerForFastLocationUpdates(Context context) {
            Log.i(TAG, "Registering for fast location updates");

            appWidgetContext = context;

            if (appWidgetContext == null) {
                Logger.w(TAG, "registerForFastLocationUpdates context is null.");
                return false;
            }

            if (Preferences.getUseCurrentLocation(context) == false) {
                Logger.d(TAG,
                        "No widget monitoring current location. No location update needed");
                return false;
            }

            // do not register if the last update has happened in less than 15 minutes
            if (System.currentTimeMillis() < (mLastLocationUpdateTime + LOCATION_AGE)) {
                final String text =
                        String.format("Too soon. No need to update location lastUpdate %d now %d diff:%d",
                                mLastLocationUpdateTime, System.currentTimeMillis(),
                                (System.currentTimeMillis()) - (mLastLocationUpdateTime + LOCATION_AGE));
                Logger.d(TAG, text);
                return false;
            }

            LocationManager locationManager =
                    (LocationManager)appWidgetContext.getSystemService(Context.LOCATION_SERVICE);
            if (null != locationManager) {
                // Removing earlier requests first keeps this listener from holding several
                // registrations at the same time.
                locationManager.removeUpdates(this);
                registerForLocationUpdatesInternal(appWidgetContext, Frequency.High);
            } else {
                Logger.d(TAG, "No location manager");
                return false;
            }
            return true;
        }

        /**
         * @param age
         * @return true if last location is new, less than {age} milliseconds old.
         */
        private boolean isLastLocationNew(long age) {
            final long now = System.currentTimeMillis();

            if (now <= mLastLocationUpdateTime + age) {
                return true;
            }

            // location is too old
            return false;
        }

        /**
         * @param context
         *            to be used to get package context
         * @return ACQUIRE_LOCATION_FRESH if location is acquired within last 15 minutes,
         *         ACQUIRE_LOCATION_STARTED if location update is started or already running,
         *         ACQUIRE_LOCATION_NO_PROVIDERS if no providers are available
         */
        public int acquireLocation(Context context, boolean updateOnly, boolean override) {
            Log.i(TAG, "acquireLocation");

            if (context != null) {
                if (null != context.getApplicationContext()) {
                    Log.i(TAG, "Updating context");
                    appWidgetContext = context.getApplicationContext();
                } else {
                    Log.i(TAG, "getApplicationContext is null");
                    appWidgetContext = context;
                }
            }

            // if location is being acquired for some other listener
            if (mIsLocationBeingAcquired) {
                Log.e(TAG, "Already being acquired");
                return ACQUIRE_LOCATION_STARTED;
            }

            // updateOnly selects the partial-update window, otherwise the full window applies;
            // both constants are 900000 ms, so each case currently accepts fixes up to 15 minutes
            // old.
            if (updateOnly && isLastLocationNew(LOCATION_AGE_FOR_PARTIAL_UPDATE)) {
                // location is fresh enough for a partial update
                Log.i(TAG, "Screen on case, location data is fresh");
                return ACQUIRE_LOCATION_FRESH;
            } else if (!updateOnly && isLastLocationNew(LOCATION_AGE)) {
                // if a location less than 15 minutes old is available, no need to wait
                Log.i(TAG, "location data is fresh");
                return ACQUIRE_LOCATION_FRESH;
            }

            // try to get provider.
            mLocationProvider = getEnabledProvider(appWidgetContext);
            if (mLocationProvider == null) {
                Log.e(TAG, "No location provider");
                // Listens on any provider, enabled or not, and broadcasts the cancel, which also
                // clears the acquiring flag before NO_PROVIDERS is returned.
                registerForEnabledNotification();
                sendCancelledNotification();
                return ACQUIRE_LOCATION_NO_PROVIDERS;
            }

            // The flags are stored before registering, so a fix delivered quickly by the looper
            // already sees this request's updateOnly and override values.
            mIsLocationBeingAcquired = true;
            mAddOverride = override;
            mUpdateOnly = updateOnly;

            Logger.i(TAG, String.format("registerForFastLocationUpdates provider %s",
                    mLocationProvider));
            // Registration can be refused by the preference check or the too-soon check; the
            // acquiring flag is cleared so a later call can try again.
            if (registerForFastLocationUpdates(appWidgetContext) == false) {
                Log.i(TAG, "ACQUIRE_LOCATION_NO_PROVIDERS 2");
                mIsLocationBeingAcquired = false;
                return ACQUIRE_LOCATION_NO_PROVIDERS;
            }
            return ACQUIRE_LOCATION_STARTED;
        }

        /**
         * Timer to time out location request.
         */
        void startGuardTimer() {
            if (appWidgetContext != null) {
                mWhenGuardTimerStarted = System.currentTimeMillis();

                final AlarmManager am =
                        (AlarmManager)appWidgetContext.getSystemService(Context.ALARM_SERVICE);

                final Intent guardIntent = new Intent(LOCATION_UPDATE_GUARD);

                mGuardTimerIntent = PendingIntent.getBroadcast(appWidgetContext, 0, guardIntent, 0);

                long timeout;
                if ((mLocationProvider != null) && (mLocationProvider.equals(LocationManager.GPS_PROVIDER))) {
                    timeout = GUARD_TIMER_GPS;
                } else {
                    timeout = GUARD_TIMER_NETWORK;
                }

                try {
                    // registerReceiver and set share one try. If registration throws
                    // ReceiverCallNotAllowedException, the alarm is not scheduled and isRegistered
                    // stays false.
                    if (!isRegistered) {
                        appWidgetContext.registerReceiver(mAlarmReceiver, new IntentFilter(
                                LOCATION_UPDATE_GUARD));
                        isRegistered = true;
                    }
                    am.set(AlarmManager.RTC_WAKEUP, mWhenGuardTimerStarted + timeout, mGuardTimerIntent);
                } catch (ReceiverCallNotAllowedException rx) {
                    Logger.e(TAG, "registerReceiver exception: ", rx.toString());
                }
            }
        }

        /**
         * @param context Application context.
         *
         * Cancels the location updates if no location was received since the guard timer
         * was started.
         */
        void cancelLocationUpdate(Context context) {
            Logger.i(TAG, "cancelLocationUpdate");

            if (context != null) {
                appWidgetContext = context;
            }

            if (appWidgetContext == null) {
                Logger.w(TAG, "cancelLocationUpdate context is null");
            }

            if (mLastLocationUpdateTime < mWhenGuardTimerStarted) {
                LocationManager locationManager =
                    (LocationManager)appWidgetContext.getSystemService(Context.LOCATION_SERVICE);
                if (null != locationManager) {
                    locationManager.removeUpdates(this);
                    Logger.i(TAG, "Cancelling the location updates");
                }
                sendCancelledNotification();
            } else {
                Logger.i(TAG, "location update was received.");
            }
        }

        /**
         * The cancel broadcast is sent only when there is a shared context, but the acquiring flag
         * is cleared in every case so a new acquireLocation can start.
         */
        void sendCancelledNotification() {
            Logger.d(TAG, "Sending cancel notification");
            if (appWidgetContext != null) {
                appWidgetContext
                        .sendBroadcast(new Intent(Weather.Intents.ACTION_CURRENT_LOCATION_UPDATE_CANCELLED));
            }
            mIsLocationBeingAcquired = false;
        }

        /**
         * Resets the request flags and the last fix time, so the next acquireLocation does not
         * treat the cached fix as fresh. Resetting isRegistered makes the next startGuardTimer
         * register the alarm receiver again; the cached mLocation is kept.
         */
        public void cleanup() {
            mUpdateOnly = false;
            mAddOverride = false;

            mLastLocationUpdateTime = 0;
            mIsLocationBeingAcquired = false;
            isRegistered = false;
        }
    }

    /**
     * Class for holding a latitude and longitude.
     */
    public static final class LocationData {
        public double latitude;
        public double longitude;

        public LocationData(double lat, double lng) {
            latitude = lat;
            longitude = lng;
        }
    }
}
