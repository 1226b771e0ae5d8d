/*
 * Shows weather as a translucent GL scene behind a pager of city forecast cards, with a NavFacet
 * indicator. onCreate builds the views and fills the pager either from bundled test forecasts or
 * from a cursor loader whose result becomes the card adapter. An empty result asks the service for
 * weather info and then opens settings or finishes. mWidgetInfo is shared with the card binder and
 * is updated by onStart and by the location receiver. Receivers and the GL view are active between
 * onResume and onPause, and onStop broadcasts the current top city for the widget.
 */
package com.motorola.blur.weather2;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.motorola.blur.provider.Weather;
import com.motorola.blur.weather.service.WeatherServiceReceiver;
import com.motorola.blur.weather2.scene2.SceneDirector;
import com.motorola.blur.weather2.scene2.SceneRenderer;
import com.motorola.blur.weather2.settings.WeatherSettingsActivity;
import com.motorola.blur.weather2.utils.Preferences;
import com.motorola.blur.weather2.utils.QueryUtils;
import com.motorola.homelib.R;
import com.motorola.quickview.util.Logger;

public final class WeatherActivity2 extends Activity {
    private static final String TAG = "WeatherActivity2";

    /**
     * With this request code the activity finishes once settings returns; it is used only when no
     * cities exist.
     */
    private static final int SHOW_SETTINGS_AND_CLOSE = 1000;
    private static final int SHOW_SETTINGS = 1001;

    private static final String USE_CITY_POS = "use_city_pos";
    private static final String CURRENT_CITY_SHOW_WEEK = "current_city_show_week";

    private SceneDirector mDirector = null;

    // shared with the card binder of the pager adapter
    private final WeatherUtil.WeatherWidgetInfo mWidgetInfo =
                          new WeatherUtil.WeatherWidgetInfo();
    // receiver for location updates
    private final WeatherCardReceiver mWeatherCardReceiver =
                          new WeatherCardReceiver();
    private WeatherViewPager mViewPager = null;
    private GLSurfaceView mGLSurfaceView;
    private SceneRenderer mSceneRenderer;
    private boolean mReceiverRegistered;
    /**
     * Cleared by any activity result; onLoadFinished uses it to choose between opening settings
     * and finishing when no cities exist.
     */
    private boolean mNewLaunch = true;
    private final WeatherLoader mWeatherLoader = new WeatherLoader(this);

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Logger timing starts here and is dumped once the loader delivers cities.
        Logger.reset();

        mNewLaunch = true;
        final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final ViewGroup main = (ViewGroup)inflater.inflate(R.layout.weather_activity, null);
        setContentView(main);

        mSceneRenderer = new SceneRenderer();
        mDirector = new SceneDirector(this, mSceneRenderer);
        mGLSurfaceView = new GLSurfaceView(this);
        // Eight bits per colour and alpha channel with no depth or stencil buffer; together with
        // the translucent holder format, the scene can show the window behind it.
        mGLSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        mGLSurfaceView.setRenderer(mSceneRenderer);
        mGLSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        main.addView(mGLSurfaceView);

        // weather_info is inflated into main after the GL view was added, so its views draw on top
        // of the scene.
        final ViewGroup view = (ViewGroup)inflater.inflate(R.layout.weather_info, main);

        // find the widgets we need
        mViewPager = (WeatherViewPager)view.findViewById(R.id.view_pager);
        // A fresh start takes the city from the launch intent. A restore uses the saved position,
        // mapping -1 (none saved) to page 0 for the pager while mCurCityPos keeps -1.
        if (savedInstanceState == null) {
            mViewPager.setTopCity(getTopCity(this.getIntent()));
            mWidgetInfo.resetValues();
        } else {
            final int cityPos = savedInstanceState.getInt(USE_CITY_POS, -1);
            mViewPager.setCityPos(cityPos == -1 ? 0 : cityPos);
            mWidgetInfo.mCurCityPos = cityPos;
            mWidgetInfo.mCurCityIsShowWeek = savedInstanceState.getBoolean(CURRENT_CITY_SHOW_WEEK, true);
        }
        mViewPager.setNavFacet((NavFacet)view.findViewById(R.id.nav_facet));
        mViewPager.setSceneDirector(mDirector);

        // Test forecasts are used only when the extra is set and test data exists; otherwise the
        // loader supplies the cursor.
        if (getIntent().getBooleanExtra(WeatherCardBinderTest.EXTRA_TEST_FORECASTS, false)
                && WeatherCardBinderTest.hasTestData(this)) {
            // test-forecast mode: the cards come from the bundled test forecasts
            mViewPager.setAdapter(new WeatherViewPagerAdapter(
                    new WeatherCardBinderTest(this, mWidgetInfo)));
        } else {
            getLoaderManager().initLoader(0, null, mWeatherLoader);
        }

        Logger.split(TAG, "done");
    }

    @Override
    protected void onStart() {
        super.onStart();

        Logger.split(TAG, "onStart");

        // Location is requested only when the preference is on and a provider is enabled;
        // otherwise the earlier status is broadcast unchanged.
        if (Preferences.getUseCurrentLocation(this) &&
                                WeatherUtil.anyLocationProviderEnabled(this)) {
            mWidgetInfo.mLocationStatus =
                                WeatherUtil.acquireLocation(this, false, true);
        }

        // ask for stale forecasts to be updated
        final Intent update = new Intent(Weather.Intents.ACTION_UPDATE_STALE_FORECASTS);
        update.putExtra(Weather.Intents.EXTRA_LOCATION_STATUS, mWidgetInfo.mLocationStatus);
        sendBroadcast(update);

        Logger.split(TAG, "done");
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.split(TAG, "onResume");

        // One receiver is registered three times with separate filters; the single
        // unregisterReceiver call in onPause removes all three registrations.
        registerReceiver(mWeatherCardReceiver, new IntentFilter(Weather.Intents.ACTION_UPDATE_WEATHER_CARDS));
        registerReceiver(mWeatherCardReceiver, new IntentFilter(Weather.Intents.ACTION_CURRENT_LOCATION_UPDATED));
        registerReceiver(mWeatherCardReceiver,
                new IntentFilter(Weather.Intents.ACTION_CURRENT_LOCATION_UPDATE_CANCELLED));
        mReceiverRegistered = true;

        mGLSurfaceView.onResume();

        Logger.split(TAG, "done");
    }

    @Override
    public void onPause() {
        super.onPause();

        // The flag prevents unregistering a receiver that was never registered, which would throw.
        if (mReceiverRegistered) {
            unregisterReceiver(mWeatherCardReceiver);
            mReceiverRegistered = false;
        }

        mGLSurfaceView.onPause();
        // The scene is cleared on pause, and the pager rebuilds it when the activity becomes
        // visible again.
        mDirector.clearStage();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The widget hears about the top city when the screen is hidden, before the pager's views
        // are cleared.
        sendTopCityForWidget(this);
        mViewPager.clearView();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // A relaunch with a city_id extra moves the pager to that city; without one, getTopCity
        // passes -1.
        mViewPager.setTopCity(getTopCity(intent));
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        // Any returning result clears the new-launch flag, so a later empty load finishes instead
        // of opening settings again.
        mNewLaunch = false;

        switch (requestCode) {
        case SHOW_SETTINGS_AND_CLOSE:
            finish();
            break;
        case SHOW_SETTINGS:
            // A top city of 0 means none is stored, and the pager then stays where it is.
            final int topCityId = WeatherUtil.getTopCity(this);
            if (topCityId != 0) {
                mViewPager.setTopCity(topCityId);
            }
            break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.weather_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_settings:
                return startSettingsActivity();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        final int topCityPos = mViewPager.getCityPos();
        outState.putInt(USE_CITY_POS, topCityPos);

        // Only the visible card views carry holders; the one whose rowId matches the top city id
        // supplies the saved week toggle.
        final WeatherViewPagerAdapter adapt = (WeatherViewPagerAdapter)mViewPager.getAdapter();
        if (adapt != null) {
            final int topCityId = adapt.findCityIdByPosition(topCityPos);
            for (int i = 0; i < mViewPager.getChildCount(); i++) {
                final WeatherCardBinder.WeatherCardHolder h =
                                (WeatherCardBinder.WeatherCardHolder)mViewPager.getChildAt(i).getTag(R.id.holder_tag_id);
                if (h.rowId == topCityId) {
                    outState.putBoolean(CURRENT_CITY_SHOW_WEEK, h.isShowWeek);
                    break;
                }
            }
        }
    }

    // factory method to create new view pager adapters so we don't
    // have to manually set all of the needed arguments
    private WeatherViewPagerAdapter createViewPagerAdapter(final Cursor c) {
        return new WeatherViewPagerAdapter(new WeatherCardBinder(
                                                    WeatherActivity2.this, mWidgetInfo, c));
    }

    /**
     * Starts the settings activity
     */
    private boolean startSettingsActivity() {
        // pass along the current top city
        final Intent it = new Intent(Intent.ACTION_EDIT, Weather.Forecast.CONTENT_URI);
        // The settings screen receives the city currently shown in the pager as city_id.
        final int topCity = mViewPager.getCurrentTopCityId(); // the top city in the pager
        it.putExtra("city_id", topCity);
        startActivityForResult(it, SHOW_SETTINGS);
        return true;
    }

    /**
     * Gets the top city id from the intent, -1 if it has none and 0 if there is no intent
     */
    private static int getTopCity(final Intent it) {
        // For example, an intent with city_id 7 gives 7, an intent without it gives -1, and a null
        // intent gives 0.
        return it != null ? it.getIntExtra("city_id", -1) : 0;
    }

    /**
     * Broadcasts the current top city id for the weather widget, if there is one
     */
    private static void sendTopCityForWidget(final WeatherActivity2 act) {
        final int topCityId = act.mViewPager.getCurrentTopCityId();
        // Nothing is broadcast while the pager has no top city, which it reports as 0.
        if (topCityId != 0) {
            final Intent in = new Intent("com.motorola.weather.action.TOP_CITY_CHANGED");
            in.putExtra("city_id", topCityId);
            act.sendBroadcast(in);
        }
    }

    // implementation of the weather card receiver
    protected final class WeatherCardReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Other actions registered for this receiver, such as card updates, fall through
            // without any effect.
            if (Weather.Intents.ACTION_CURRENT_LOCATION_UPDATED.equals(action)) {
                // Sets the location status on the shared widget info; the card binder reads it from
                // there.
                mWidgetInfo.mLocationStatus = WeatherUtil.ACQUIRE_LOCATION_FRESH;
            }
            else if (Weather.Intents.ACTION_CURRENT_LOCATION_UPDATE_CANCELLED.equals(action)) {
                mWidgetInfo.mLocationStatus = WeatherUtil.ACQUIRE_LOCATION_NO_PROVIDERS;
            }
        }
    }

    // loader for the forecast cursor
    private static final class WeatherLoader implements LoaderManager.LoaderCallbacks<Cursor> {
        /**
         * A static loader that holds the activity explicitly; its callbacks reach the activity's
         * private fields through mAct.
         */
        private final WeatherActivity2 mAct;

        WeatherLoader(final WeatherActivity2 act) {
            mAct = act;
        }

        @Override
        public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
            Logger.split(TAG, "onCreateLoader");
            return QueryUtils.getCursorLoader(mAct);
        }

        @Override
        public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
            // if there are no cities in the db ask the service for weather info, then
            // go to settings on a new launch or close otherwise
            if (cursor.getCount() <= 0) {
                // The broadcast is sent explicitly to WeatherServiceReceiver, which passes it to
                // both weather services.
                mAct.sendBroadcast(new Intent("com.motorola.weather.action.NEED_WEATHER_INFO")
                                .setClass(mAct, WeatherServiceReceiver.class));
                if (mAct.mNewLaunch) {
                    final Intent in = new Intent(mAct, WeatherSettingsActivity.class);
                    mAct.startActivityForResult(in, SHOW_SETTINGS_AND_CLOSE);
                } else {
                    mAct.finish();
                }
            } else {
                // Every non-empty load replaces the pager adapter with a new card binder over the
                // new cursor.
                mAct.mViewPager.setAdapter(mAct.createViewPagerAdapter(cursor));
                Logger.split(TAG, "onLoadFinished");
                Logger.dump();
                Logger.reset();
            }
        }

        @Override
        public void onLoaderReset(final Loader<Cursor> loader) {
            // Empty
        }
    }
}
