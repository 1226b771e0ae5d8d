/*
 * Example caller of the quick-view library: a quick view of the saved forecasts. The library's
 * caller (the home screen) is not part of this project; the tests use this example to run it.
 */
package com.motorola.blur.weather.quickview;

import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;

import com.motorola.blur.weather2.WeatherActivity2;
import com.motorola.blur.weather2.WeatherUtil;
import com.motorola.homelib.R;
import com.motorola.quickview.activity.QVBaseActivity;

/**
 * Quick view of the saved forecasts: the header shows the app name and the city count, and the
 * content is ForecastListFragment.
 */
public class ForecastQuickView extends QVBaseActivity {

    @Override
    protected void initContent() {
        setContentFragment(new ForecastListFragment());
    }

    @Override
    protected void onHeaderClicked() {
        startActivity(new Intent(this, WeatherActivity2.class));
    }

    @Override
    public Loader<HeaderInfo> onCreateLoader(int id, Bundle args) {
        // Every header loader id gets the same HeaderLoader.
        return new HeaderLoader(this);
    }

    private static final class HeaderLoader extends AsyncHeaderInfoLoader {
        HeaderLoader(Context context) {
            super(context);
        }

        @Override
        protected HeaderInfo getHeaderInfo() {
            final HeaderInfo info = new HeaderInfo();
            info.iconResId = R.drawable.sun_widget;
            info.title = getContext().getString(R.string.app_name);
            // Example: with two saved cities the subtitle is the cities string, a colon and a
            // space, then 2.
            info.subTitle = getContext().getString(R.string.cities) + ": "
                    + WeatherUtil.getNumForecasts(getContext());
            return info;
        }
    }
}
