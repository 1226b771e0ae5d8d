/*
 * Loads sample forecasts from a raw JSON resource into a list once, then fills weather cards from
 * that list instead of from live data. The constructor calls queryData, which turns each array
 * entry into a WeatherModel, stamps it with the load time and marks the first entry as the current
 * location. getCount and bind read only that list, so a position outside it is logged and skipped.
 * hasTestData lets a caller check that the raw resource exists before building this binder.
 */
package com.motorola.blur.weather2;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;

import com.motorola.blur.util.io.IOUtils;
import com.motorola.blur.weather.provider.WeatherModel;
import com.motorola.homelib.R;
import com.motorola.quickview.util.Logger;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;

class WeatherCardBinderTest extends WeatherCardBinder {
    private static final String TAG = "WeatherViewPagerAdapterTest";
    static final String EXTRA_TEST_FORECASTS = "com.motorola.blur.weather.extra.TEST_FORECASTS";
    /**
     * Resource name checked by hasTestData; it has to name the same file that queryData opens as
     * R.raw.test_forecasts.
     */
    private static final String TEST_FORECASTS_RES = "test_forecasts";
    /**
     * Stays null until queryData runs, and is non-null from then on even if parsing fails.
     */
    private ArrayList<TestForecast> mTestForecasts = null;

    WeatherCardBinderTest(Context context, WeatherUtil.WeatherWidgetInfo weatherInfo) {
        super(context, weatherInfo, null);
        queryData();
    }

    @Override
    void bind(int pos, View currentView) {
        // Guards against an empty load and out-of-range positions, which would make get() throw.
        if (mTestForecasts == null
                || pos < 0 || pos >= mTestForecasts.size()) {
            Logger.e(TAG, "Position: " + pos + " not in test set!!");
            return;
        }

        final TestForecast forecast = mTestForecasts.get(pos);

        // The view must already carry a WeatherCardHolder under this tag id.
        WeatherCardHolder holder = (WeatherCardHolder) currentView.getTag(R.id.holder_tag_id);

        configureCapCard(holder, forecast.model);
        configureSegmentsArea(holder, forecast.model);
        configureBackground(currentView, holder, forecast.model);

        // updated time
        setTextInView(
                    mContext.getString(R.string.updated, forecast.updatedTime),
                    holder.updatedTime);

        // the location icon is shown only for the current-location entry
        if (forecast.isCurrentLocation) {
            holder.satelliteIcon.setImageResource(R.drawable.ic_weather_location);
            holder.satelliteIcon.setVisibility(View.VISIBLE);
        } else {
            holder.satelliteIcon.setVisibility(View.GONE);
        }
    }

    @Override
    int getCount() {
        return mTestForecasts == null ? 0 : mTestForecasts.size();
    }

    protected void queryData() {
        // The list is created before parsing, so a failed or partial parse is never retried by a
        // later call.
        if (mTestForecasts != null) {
            return;
        }

        mTestForecasts = new ArrayList<TestForecast>();

        try (InputStream is = mResources.openRawResource(R.raw.test_forecasts)) {
            final byte[] buffer = IOUtils.toByteArray(is);
            // Decodes with the platform default charset.
            final String jsontext = new String(buffer);
            final JSONArray entries = new JSONArray(jsontext);
            for (int city = 0; city < entries.length(); city++) {
                TestForecast forecast = new TestForecast();
                final WeatherModel model;
                try {
                    model = new WeatherModel(entries.getString(city));
                } catch (Exception ex) {
                    Logger.w(TAG, ex, "Unable to form weather model from json, ",
                            entries.getString(city));
                    // One bad entry ends the whole load: earlier entries stay, later ones are
                    // dropped, so with three entries and the second bad, getCount returns 1.
                    return;
                }
                forecast.model = model;
                // Every entry gets the time of loading, not a time taken from the JSON.
                forecast.updatedTime = DateUtils.formatDateTime(
                        mContext, System.currentTimeMillis(), getDefaultTimeFlag(mContext));
                // Only the first array entry shows the location icon in bind.
                forecast.isCurrentLocation = (city == 0);
                mTestForecasts.add(forecast);
            }
        } catch (Exception ex) {
            Logger.e(TAG, ex, "Error parsing JSON file");
        }
    }

    static final boolean hasTestData(Context ctx) {
        // getIdentifier returns 0 when no raw resource has that name.
        return ctx.getResources().getIdentifier(TEST_FORECASTS_RES, "raw", ctx.getPackageName()) != 0;
    }

    private static final class TestForecast {
        public WeatherModel model;
        public String updatedTime;
        public boolean isCurrentLocation;
    }
}
