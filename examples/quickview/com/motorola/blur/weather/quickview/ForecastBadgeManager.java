/*
 * Example caller of the quick-view library: the weather shortcut's badge shows the number of
 * saved cities, and a swipe opens the forecast quick view.
 */
package com.motorola.blur.weather.quickview;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.motorola.blur.weather2.WeatherActivity2;
import com.motorola.blur.weather2.WeatherUtil;
import com.motorola.quickview.badge.BadgeShortcutManager;

/**
 * Badge shortcut for the weather app: the badge counts saved forecasts, a swipe opens
 * ForecastQuickView and a click opens WeatherActivity2.
 */
public class ForecastBadgeManager extends BadgeShortcutManager {

    @Override
    protected void onInit(Context context) {
        mAppCmpName = new ComponentName(context, WeatherActivity2.class);
        mSwipeIntent = new Intent(context, ForecastQuickView.class);
        mOnClickIntent = new Intent(context, WeatherActivity2.class);
        onInitFinished(context);
    }

    @Override
    protected boolean onUpdate(Context context, Intent in, boolean isOnStart) {
        // The count is read again on every update, so the badge follows cities being added or
        // removed.
        BadgeShortcutHelper.updateBadgeWithCount(context, in, WeatherUtil.getNumForecasts(context));
        return true;
    }

    @Override
    public void onDestory(Context context) {
        // nothing to release
    }
}
