package com.motorola.blur.weather.client;

import android.content.Context;

import com.motorola.blur.weather.provider.LocationModel;
import com.motorola.blur.weather.provider.WeatherModel;

import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Base class for clients that fetch locations and weather forecasts over HTTP.
 */
public abstract class WeatherClient {

    /* A default connection timeout and read timeout. */
    private static final int CONNECTION_TIMEOUT_MS = 30 * 1000;

    protected Context mContext;

    protected HttpClient mClient;

    protected WeatherClient(Context context) {
        mContext = context;

        // Timeouts are fixed at construction; every request through mClient shares them.
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(httpParams, CONNECTION_TIMEOUT_MS);
        mClient = new DefaultHttpClient(httpParams);
    }

    /**
     * The WeatherClient.Factory produces the weather client that a caller may use to access
     * the weather information.
     */
    public static class Factory {

        /**
         * Always returns an AWClient; callers depend only on the abstract API, so the
         * implementation can be swapped here alone.
         */
        public static WeatherClient produce(Context context) {
            return new AWClient(context);
        }
    }

    /**
     * Shuts down the shared connection manager, after which this client cannot issue further
     * requests; call once when the client is no longer used.
     */
    public void shutdown() {
        if (mClient != null) {
            ClientConnectionManager manager = mClient.getConnectionManager();
            manager.shutdown();
        }
    }

    /**
     * Get a list of locations based on city name.
     *
     * @param city.
     * @return a list of locations.
     */
    public abstract List<LocationModel> getLocations(String city);

    /**
     * Get a list of locations based on city name, searched in the given language and country.
     *
     * @param city.
     * @param language.
     * @param country.
     * @return a list of locations.
     */
    public abstract List<LocationModel> getLocations(
            String city, String language, String country);

    /**
     * Get the weather information.
     *
     * @param latitude of the location.
     * @param longitude of the location.
     * @return the weather forecast model.
     */
    public abstract WeatherModel getWeather(Context context, double latitude, double longitude);

    /**
     * Get the weather information.
     *
     * @param locationCode -- location code.
     * @return the weather forecast model.
     */
    public abstract WeatherModel getWeather(Context context, String locationCode);

    /**
     * Get updates for a current weather model.
     * @param latitude of the location.
     * @param longitude of the location.
     * @return the weather forecast model with updates.
     */
    public abstract WeatherModel getWeatherUpdate(Context context, double latitude, double longitude);


    /**
     * Get updates for a current weather model.
     * @param locationCode -- location code.
     * @return the weather forecast model with updates.
     */
    public abstract WeatherModel getWeatherUpdate(Context context, String locationCode);

}
