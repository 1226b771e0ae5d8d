/*
 * Example caller of the quick-view library: tells the home screen what the badge observes.
 */
package com.motorola.blur.weather.quickview;

import android.net.Uri;

import com.motorola.blur.provider.Weather;
import com.motorola.quickview.badge.BadgeShortcutReceiver;

/**
 * Names what the badge observes, the forecast table by URI and MIME type, and the manager class
 * that updates the badge.
 */
public class ForecastBadgeReceiver extends BadgeShortcutReceiver {

    @Override
    protected Uri getObserverContentUri() {
        return Weather.Forecast.CONTENT_URI;
    }

    @Override
    protected String getObserverMimeType() {
        return Weather.Forecast.CONTENT_TYPE;
    }

    @Override
    protected Class<?> getObserverBadgeManagerClass() {
        return ForecastBadgeManager.class;
    }
}
