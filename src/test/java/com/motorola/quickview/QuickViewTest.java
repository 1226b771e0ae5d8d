package com.motorola.quickview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.blur.provider.Weather;
import com.motorola.blur.weather.Host;
import com.motorola.blur.weather.provider.WeatherProviderTest;
import com.motorola.blur.weather.quickview.ForecastQuickView;
import com.motorola.blur.weather2.WeatherActivity2;
import com.motorola.widgetlib.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class QuickViewTest {
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        mApp = RuntimeEnvironment.getApplication();
        saveCities("Munich", "Paris");
    }

    @After
    public void tearDown() {
        Host.endProcess();
    }

    private void saveCities(String... cities) {
        for (String city : cities) {
            ContentValues v = WeatherProviderTest.row(city, city);
            v.put("display_order", 1);
            mApp.getContentResolver().insert(Weather.Forecast.CONTENT_URI, v);
        }
    }

    private ForecastQuickView open() throws Exception {
        ForecastQuickView qv = Robolectric.setupActivity(ForecastQuickView.class);
        Host.settle();
        return qv;
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void opensWithHeaderAndList() throws Exception {
        ForecastQuickView qv = open();
        assertEquals("Weather", ((TextView) qv.findViewById(R.id.widget_title)).getText());
        assertEquals("Cities: 2", ((TextView) qv.findViewById(R.id.widget_subtitle)).getText().toString());
        ListView list = (ListView) qv.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).populateItems();
        assertEquals("Munich", ((TextView) list.getChildAt(0)).getText().toString());
        // the empty text is 8 sp, 16 pixels at this density
        assertEquals(16f, ((TextView) list.getEmptyView()).getTextSize(), 0.01f);
    }

    @Test
    public void firstRunOverlayShowsOnce() throws Exception {
        ForecastQuickView first = open();
        View overlay = first.findViewById(R.id.quickview_oob);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        first.removeOverlay(overlay);
        assertEquals(View.GONE, overlay.getVisibility());

        assertEquals(View.GONE, open().findViewById(R.id.quickview_oob).getVisibility());
    }

    @Test
    public void headerTapOpensTheAppAndFinishes() throws Exception {
        ForecastQuickView qv = open();
        qv.findViewById(R.id.widget_titlebar_base).performClick();
        assertEquals(WeatherActivity2.class.getName(),
                shadowOf(qv).getNextStartedActivity().getComponent().getClassName());
        assertTrue(qv.isFinishing());
    }

    @Test
    public void flingDismisses() throws Exception {
        ForecastQuickView qv = open();
        View container = qv.findViewById(R.id.quickview_container);
        long t = SystemClock.uptimeMillis();
        container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 240, 600, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 240, 450, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 240, 300, 0));
        assertTrue(qv.isFinishing());
        assertNull(shadowOf(qv).getNextStartedActivity());
    }

    @Test
    public void seeMoreTakesTheLastRowPastTheLimit() throws Exception {
        saveCities("Oslo", "Rome");
        ForecastQuickView qv = open();
        ListView list = (ListView) qv.findViewById(android.R.id.list);
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(1) != null);
        assertNull(list.getAdapter().getItem(2));
        assertEquals(0, list.getAdapter().getItemId(2));
        shadowOf(list).populateItems();
        assertEquals("See more", ((TextView) list.getChildAt(2)).getText().toString());
        shadowOf(list).performItemClick(2);
        Intent seeMore = shadowOf(qv).getNextStartedActivity();
        assertEquals(WeatherActivity2.class.getName(), seeMore.getComponent().getClassName());
        assertFalse(seeMore.hasExtra("city_id"));
    }
}
