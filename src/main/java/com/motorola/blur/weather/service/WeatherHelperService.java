package com.motorola.blur.weather.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Second target of WeatherServiceReceiver. WeatherService does all the work for the actions it
 * is sent, so this service only takes the intent and stops itself.
 */
public class WeatherHelperService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stops only if no later start has arrived; START_NOT_STICKY keeps the system from
        // restarting it after a kill.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
