package com.motorola.blur.weather2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.blur.provider.Weather;
import com.motorola.blur.weather.Host;
import com.motorola.blur.weather.client.WeatherClient;
import com.motorola.blur.weather.provider.WeatherModel;
import com.motorola.blur.weather2.settings.WeatherSettingsActivity;
import com.motorola.blur.weather2.utils.Preferences;
import com.motorola.homelib.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.ForecastServer;

/**
 * Launches WeatherActivity2 under Robolectric over rows stored in the forecast table and checks
 * what its cards, tabs, navigation dots and menu do. Each test clears static state with
 * Host.newProcess(), turns current location off unless it needs it, and starts a local
 * ForecastServer. saveCity fetches a real forecast from that server and stores it as the service
 * would, so the cards show the server's data. launch() sets up the activity and settles the
 * loopers, and card() finds the holder of a page among the pager's current children.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherActivity2Test {
    private Application mApp;
    private ForecastServer mServer;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        mApp = RuntimeEnvironment.getApplication();
        Preferences.setUseCurrentLocation(mApp, false);
        mServer = Host.startServer();
    }

    @After
    public void tearDown() {
        Host.endProcess();
        Host.stopServer(mServer);
    }

    /** Saves a city's forecast as the service does, and returns the forecast. */
    static WeatherModel saveCity(Application app, String code, int displayOrder) {
        // The forecast comes from this test's server, so the stored json is what the client itself
        // parsed.
        WeatherModel model = WeatherClient.Factory.produce(app).getWeather(app, code);
        ContentValues v = new ContentValues();
        v.put("location_code", code);
        v.put("city", model.getString(WeatherModel.Key.TEXT_CITY));
        // obj() is the model's JSON object; its text is what forecast_json holds, and tests edit
        // that object before storeForecast writes it back.
        v.put("forecast_json", model.obj().toString());
        v.put("last_update", System.currentTimeMillis());
        v.put("last_partial_update", System.currentTimeMillis());
        v.put("display_order", displayOrder);
        app.getContentResolver().insert(Weather.Forecast.CONTENT_URI, v);
        return model;
    }

    /** Stores a changed forecast for a saved city. */
    private void storeForecast(WeatherModel model) {
        ContentValues v = new ContentValues();
        v.put("forecast_json", model.obj().toString());
        // Rows are matched by city name, which works because the model's TEXT_CITY is the same
        // value saveCity stored in the city column.
        mApp.getContentResolver().update(Weather.Forecast.CONTENT_URI, v,
                "city=?", new String[] {model.getString(WeatherModel.Key.TEXT_CITY)});
    }

    static WeatherActivity2 launch(Intent intent) throws Exception {
        ActivityController<WeatherActivity2> controller =
                Robolectric.buildActivity(WeatherActivity2.class, intent).setup();
        // setup() takes the activity through create, start and resume; settle() then runs the work
        // those steps queued before the test inspects the views.
        Host.settle();
        return controller.get();
    }

    static WeatherViewPager pager(WeatherActivity2 activity) {
        return (WeatherViewPager) activity.findViewById(R.id.view_pager);
    }

    static WeatherCardBinder.WeatherCardHolder card(WeatherActivity2 activity, int pos) {
        WeatherViewPager pager = pager(activity);
        // Only the pages the pager holds as children are searched, each holder kept in its view's
        // tag under holder_tag_id; a position with no child gives null.
        for (int i = 0; i < pager.getChildCount(); i++) {
            WeatherCardBinder.WeatherCardHolder h = (WeatherCardBinder.WeatherCardHolder)
                    pager.getChildAt(i).getTag(R.id.holder_tag_id);
            if (h.pos == pos) {
                return h;
            }
        }
        return null;
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static void endAnimation(View v) {
        // The first call starts the animation at time 0 and the second lands past its duration,
        // which ends it without waiting for frames.
        Animation anim = v.getAnimation();
        anim.getTransformation(0, new Transformation());
        anim.getTransformation(anim.getDuration() + 1, new Transformation());
    }

    @Test
    public void cardsShowEachCityInTheChosenUnit() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString(Preferences.KEY_TEMPERATURE_UNIT, "1").commit();
        WeatherModel munich = saveCity(mApp, "DE-MUC", 1);
        saveCity(mApp, "SG-SIN", 2);

        WeatherActivity2 activity = launch(new Intent(mApp, WeatherActivity2.class));

        assertEquals(2, pager(activity).getAdapter().getCount());
        WeatherCardBinder.WeatherCardHolder h = card(activity, 0);
        assertEquals("Munich", text(h.city));
        assertEquals(munich.getString(WeatherModel.Key.TEXT_WEATHER_DESCRIPTION), text(h.description));
        int celsius = munich.getInteger(WeatherModel.Key.INT_TEMP);
        assertEquals(String.valueOf(WeatherModel.toFahrenheit(celsius)), text(h.currentTemp));
        assertTrue(text(h.updatedTime).startsWith("Updated "));
        // the week row: the four days after today
        assertEquals(4, h.forecast.getChildCount());
    }

    @Test
    public void tabTitleSwitchesBetweenWeekAndToday() throws Exception {
        WeatherModel munich = saveCity(mApp, "DE-MUC", 1);
        // today has three segments left, one fewer than the week's four days
        munich.obj().getJSONArray("ARRAY_DAYFORECAST").getJSONObject(0)
                .getJSONArray("ARRAY_SEGMENTFORECAST").remove(3);
        storeForecast(munich);
        WeatherActivity2 activity = launch(new Intent(mApp, WeatherActivity2.class));
        WeatherCardBinder.WeatherCardHolder h = card(activity, 0);
        // The first forecast cell shows its low temperature in the week view; after the switch it
        // is GONE, which shows the tab changed.
        View firstLow = h.forecast.getChildAt(0).findViewById(R.id.segment_low);
        assertEquals(View.VISIBLE, firstLow.getVisibility());

        h.panelTabTitle.performClick();
        // The forecast row animates the switch, and ending that animation here lets the new
        // content take its place before the checks.
        endAnimation(h.forecast);

        assertTrue(!h.isShowWeek);
        assertEquals(View.GONE, firstLow.getVisibility());
        TextView firstTime = (TextView) h.forecast.getChildAt(0).findViewById(R.id.segment_timeperiod);
        assertTrue(firstTime.getText().toString().matches(".*6.*"));
        assertEquals(3, h.forecast.getChildCount());
    }

    @Test
    public void moreDetailOpensThePageOfTheTabAndNothingWithoutOne() throws Exception {
        WeatherModel munich = saveCity(mApp, "DE-MUC", 1);
        // Removing TEXT_LOCATION_URL leaves the extended forecast URL as the only link: the first
        // tab opens it, and after the switch the click starts no activity.
        munich.obj().remove("TEXT_LOCATION_URL");
        storeForecast(munich);
        WeatherActivity2 activity = launch(new Intent(mApp, WeatherActivity2.class));
        WeatherCardBinder.WeatherCardHolder h = card(activity, 0);

        h.moreDetail.performClick();
        assertEquals(munich.getString(WeatherModel.Key.TEXT_LOCATION_EXTENDED_FORECAST_URL),
                shadowOf(activity).getNextStartedActivity().getDataString());

        h.panelTabTitle.performClick();
        endAnimation(h.forecast);
        h.moreDetail.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void swipingMovesTheNavDot() throws Exception {
        saveCity(mApp, "DE-MUC", 1);
        saveCity(mApp, "FR-PAR", 2);
        WeatherActivity2 activity = launch(new Intent(mApp, WeatherActivity2.class));
        // One dot per city: two saved cities give two children.
        NavFacet nav = (NavFacet) activity.findViewById(R.id.nav_facet);
        assertEquals(2, nav.getChildCount());

        // Moving to page 1 moves the selected indicator from the first dot to the second once the
        // page change has settled.
        pager(activity).setCurrentItem(1);
        Host.settle();

        assertEquals(View.GONE, nav.getChildAt(0).findViewById(R.id.indicator_selected).getVisibility());
        assertEquals(View.VISIBLE, nav.getChildAt(1).findViewById(R.id.indicator_selected).getVisibility());
    }

    @Test
    public void aCityAskedForOnTheFirstPageBecomesTheTopCity() throws Exception {
        // the loader's reload runs inline, so it is done when the loopers settle
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        saveCity(mApp, "DE-MUC", 1);
        saveCity(mApp, "FR-PAR", 2);
        saveCity(mApp, "SG-SIN", 3);
        ActivityController<WeatherActivity2> controller = Robolectric.buildActivity(
                WeatherActivity2.class, new Intent(mApp, WeatherActivity2.class)).setup();
        Host.settle();
        WeatherViewPager pager = pager(controller.get());
        // The pager jumps to the last page without smooth scrolling, so the first page is no
        // longer current when the intent arrives.
        pager.setCurrentItem(2, false);
        Host.settle();
        // The city id for page 0 is read from the adapter rather than assumed, as the row ids come
        // from the provider.
        int munich = ((WeatherViewPagerAdapter) pager.getAdapter()).findCityIdByPosition(0);

        // newIntent hands the city_id extra to the running activity, and the change notification
        // makes its loader reload; after settling, page 0 is current and is the top city.
        controller.newIntent(new Intent(mApp, WeatherActivity2.class).putExtra("city_id", munich));
        mApp.getContentResolver().notifyChange(Weather.Forecast.CONTENT_URI, null);
        Host.settle();

        assertEquals(0, pager.getCurrentItem());
        assertEquals(munich, pager.getCurrentTopCityId());
    }

    @Test
    public void onlyTheShownCurrentLocationCardBlinks() throws Exception {
        // Current location is on and the network provider enabled; Munich's row is then flagged as
        // the current location, so the first card shows the satellite icon.
        Preferences.setUseCurrentLocation(mApp, true);
        LocationManager lm = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        saveCity(mApp, "DE-MUC", 1);
        saveCity(mApp, "FR-PAR", 2);
        saveCity(mApp, "SG-SIN", 3);
        ContentValues v = new ContentValues();
        v.put("is_current_location", 1);
        mApp.getContentResolver().update(Weather.Forecast.CONTENT_URI, v, "city=?",
                new String[] {"Munich"});
        WeatherActivity2 activity = launch(new Intent(mApp, WeatherActivity2.class));
        ImageView first = card(activity, 0).satelliteIcon;
        assertEquals(View.VISIBLE, first.getVisibility());

        // the first card leaves the pager and comes back as a new card
        pager(activity).setCurrentItem(2, false);
        Host.settle();
        pager(activity).setCurrentItem(0, false);
        Host.settle();
        ImageView shown = card(activity, 0).satelliteIcon;
        // The first card's visibility is recorded before the main looper advances one second. The
        // checks afterward show that the card that left the pager no longer changes, while the new
        // first card's icon has blinked to INVISIBLE.
        int before = first.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        assertEquals(View.INVISIBLE, shown.getVisibility());
        assertEquals(before, first.getVisibility());
    }

    @Test
    public void noCitiesAsksForWeatherAndOpensSettings() throws Exception {
        // With no saved cities, the activity both broadcasts NEED_WEATHER_INFO and starts
        // WeatherSettingsActivity.
        WeatherActivity2 activity = launch(new Intent(mApp, WeatherActivity2.class));

        boolean asked = false;
        for (Intent i : shadowOf(mApp).getBroadcastIntents()) {
            asked |= "com.motorola.weather.action.NEED_WEATHER_INFO".equals(i.getAction());
        }
        assertTrue(asked);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WeatherSettingsActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void settingsMenuEditsTheForecasts() throws Exception {
        saveCity(mApp, "DE-MUC", 1);
        WeatherActivity2 activity = launch(new Intent(mApp, WeatherActivity2.class));

        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_settings));

        Intent started = shadowOf(activity).getNextStartedActivity();
        // The settings entry is an ACTION_EDIT on the forecast table URI rather than an explicit
        // class; the lines below check that it still resolves to WeatherSettingsActivity.
        assertEquals(Intent.ACTION_EDIT, started.getAction());
        assertEquals(Weather.Forecast.CONTENT_URI, started.getData());
        // the system resolves the type through the provider before it matches the manifest
        Intent typed = new Intent(started).setDataAndType(started.getData(),
                started.resolveType(mApp));
        assertEquals(WeatherSettingsActivity.class.getName(),
                mApp.getPackageManager().resolveActivity(typed, 0).activityInfo.name);
    }

    @Test
    public void testForecastModeShowsTheTestCards() throws Exception {
        WeatherActivity2 activity = launch(new Intent(mApp, WeatherActivity2.class)
                .putExtra(WeatherCardBinderTest.EXTRA_TEST_FORECASTS, true));

        // The test-forecast extra makes the pager show three built-in cards, the first for Chicago
        // with its satellite icon shown, although no rows were saved.
        assertEquals(3, pager(activity).getAdapter().getCount());
        WeatherCardBinder.WeatherCardHolder h = (WeatherCardBinder.WeatherCardHolder)
                pager(activity).getChildAt(0).getTag(R.id.holder_tag_id);
        assertEquals("Chicago", text(h.city));
        assertEquals(View.VISIBLE, h.satelliteIcon.getVisibility());
    }
}
