package com.motorola.blur.weather.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.motorola.blur.weather.Host;
import com.motorola.blur.weather.provider.LocationModel;
import com.motorola.blur.weather.provider.WeatherModel;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ForecastServer;

/**
 * Checks WeatherClient against a local ForecastServer that Host starts before each test and stops
 * after it; Host also sets the server property the client reads. The tests cover city search,
 * forecasts by location code and by coordinates, and null results for unknown codes and for an
 * unreachable server.
 */
@RunWith(RobolectricTestRunner.class)
public class AWClientTest {
    private ForecastServer mServer;
    private WeatherClient mClient;

    @Before
    public void setUp() throws Exception {
        mServer = Host.startServer();
        mClient = WeatherClient.Factory.produce(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        Host.stopServer(mServer);
    }

    @Test
    public void searchFindsPlacesOrNone() {
        List<LocationModel> found = mClient.getLocations("springfield");
        assertEquals(3, found.size());
        assertEquals("Springfield", found.get(0).getString(LocationModel.Key.TEXT_CITY));
        assertTrue(mClient.getLocations("Atlantis").isEmpty());
        // The three-argument search passes a language and a country along with the query, and the
        // server still answers with the Paris code.
        List<LocationModel> retried = mClient.getLocations("Paris", "en", "US");
        assertEquals("FR-PAR", retried.get(0).getString(LocationModel.Key.TEXT_LOCATION_CODE));
    }

    @Test
    public void forecastsByCodeAndPosition() {
        WeatherModel byCode = mClient.getWeather(RuntimeEnvironment.getApplication(), "DE-MUC");
        assertTrue(byCode.isValid());
        assertEquals("Munich", byCode.getString(WeatherModel.Key.TEXT_CITY));
        WeatherModel byPosition = mClient.getWeatherUpdate(RuntimeEnvironment.getApplication(),
                51.5, -0.1);
        assertTrue(byPosition.isValid());
        assertEquals("London", byPosition.getString(WeatherModel.Key.TEXT_CITY));
        assertEquals(5, byPosition.getDayForecasts().size());
        // An unknown code gives null rather than an invalid model.
        assertNull(mClient.getWeather(RuntimeEnvironment.getApplication(), "NO-SUCH"));
    }

    @Test
    public void serverDownGivesNull() {
        // Stopping the server before any request makes both calls fail to connect, and each
        // reports that as null rather than throwing.
        mServer.stop();
        assertNull(mClient.getLocations("Paris"));
        assertNull(mClient.getWeather(RuntimeEnvironment.getApplication(), "FR-PAR"));
    }
}
