/*
 * Forwards every broadcast it receives to WeatherHelperService and then WeatherService. Each
 * service is started with its own copy of the incoming intent, so action and extras are kept.
 */
package com.motorola.blur.weather.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WeatherServiceReceiver extends BroadcastReceiver {
    private final static String TAG = WeatherServiceReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(intent);
        i.setClass(context, WeatherHelperService.class);
        context.startService(i);

        i = new Intent(intent);
        i.setClass(context, WeatherService.class);
        context.startService(i);
    }
}
