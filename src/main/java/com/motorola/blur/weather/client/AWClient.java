/*
 * Fetches city searches and forecasts with HTTP GET. Every request URI is built fresh by uri()
 * from the weather.server property plus a path and query parameters, sent by get(), and its body
 * handed to AWFindCityParser or AWGetForecastParser. get() turns any non-200 answer or exception
 * into null, so the public methods return null on failure instead of throwing. Update requests
 * reuse the full forecast requests.
 */
package com.motorola.blur.weather.client;

import android.content.Context;
import android.net.Uri;

import com.motorola.blur.weather.provider.LocationModel;
import com.motorola.blur.weather.provider.WeatherModel;
import com.motorola.quickview.util.Logger;

import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * Client of the forecast server. Its address is the system property "weather.server"
 * (default http://127.0.0.1:8680).
 */
public class AWClient extends WeatherClient {

    private static final String TAG = AWClient.class.getSimpleName();

    public static final String SERVER_PROPERTY = "weather.server";

    private static final String DEFAULT_SERVER = "http://127.0.0.1:8680";

    public AWClient(Context context) {
        super(context);
    }

    @Override
    public List<LocationModel> getLocations(String city) {
        return getLocations(city, null, null);
    }

    @Override
    public List<LocationModel> getLocations(String city, String language, String country) {
        // Language and country are optional: a null value leaves its parameter out, so
        // getLocations(city) sends only q.
        Uri.Builder uri = uri("cities").appendQueryParameter("q", city);
        if (language != null) {
            uri.appendQueryParameter("lang", language);
        }
        if (country != null) {
            uri.appendQueryParameter("country", country);
        }
        InputStream body = get(uri);
        return body == null ? null : new AWFindCityParser().parseCityList(body);
    }

    @Override
    public WeatherModel getWeather(Context context, double latitude, double longitude) {
        // Example: latitude 41.5 and longitude -87.25 add lat=41.5 and lon=-87.25 to the forecast
        // path, in the form String.valueOf prints them.
        return getForecast(uri("forecast")
                .appendQueryParameter("lat", String.valueOf(latitude))
                .appendQueryParameter("lon", String.valueOf(longitude)));
    }

    @Override
    public WeatherModel getWeather(Context context, String locationCode) {
        return getForecast(uri("forecast").appendQueryParameter("code", locationCode));
    }

    /** The server answers an update with the whole forecast; the service keeps what it needs. */
    @Override
    public WeatherModel getWeatherUpdate(Context context, double latitude, double longitude) {
        return getWeather(context, latitude, longitude);
    }

    @Override
    public WeatherModel getWeatherUpdate(Context context, String locationCode) {
        return getWeather(context, locationCode);
    }

    private static Uri.Builder uri(String path) {
        // The property is read on every request, so a change takes effect on the next call without
        // a new client.
        return Uri.parse(System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER)).buildUpon()
                .appendPath(path);
    }

    private WeatherModel getForecast(Uri.Builder uri) {
        InputStream body = get(uri);
        return body == null ? null : new AWGetForecastParser().parseForecast(body);
    }

    /** The body of a successful answer, or null on a network or HTTP failure. */
    private InputStream get(Uri.Builder uri) {
        String url = uri.build().toString();
        try {
            HttpResponse response = mClient.execute(new HttpGet(url));
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                Logger.w(TAG, "Server answered ", response.getStatusLine(), " for ", url);
                // The unused body is closed so the HTTP client can release the connection before
                // null is returned.
                response.getEntity().getContent().close();
                return null;
            }
            // The open stream goes to the caller, whose parser reads it; this method does not
            // close it.
            return response.getEntity().getContent();
        } catch (Exception e) {
            // The Throwable passed last is split off by Logger and logged with its stack trace.
            Logger.w(TAG, "Unable to reach the server for ", url, e);
            return null;
        }
    }
}
