package com.motorola.blur.weather.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.motorola.blur.weather.provider.DayForecastModel;
import com.motorola.blur.weather.provider.LocationModel;
import com.motorola.blur.weather.provider.WeatherModel;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Feeds the two XML parsers hand-built documents from byte streams, with no network. FORECAST is a
 * complete forecast with current conditions and two days built by day(). The tests check which
 * elements become which model keys, and that a truncated, non-numeric or foreign document gives
 * null instead of a partial model.
 */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    static final String FORECAST = "<adc_database><local><city>Chicago</city><state>IL</state></local>"
            + "<currentconditions daylight=\"true\"><temperature>21</temperature>"
            + "<realfeel>19</realfeel><weathertext>Sunny</weathertext>"
            + "<weathericon>1</weathericon></currentconditions>"
            + "<forecast><url> http://x/ext </url>"
            + day(2, 25, 14) + day(3, 22, 12)
            + "</forecast></adc_database>";

    static String day(int dow, int high, int low) {
        return "<day dayofweek=\"" + dow + "\"><url>http://x/" + dow + "</url><daytime>"
                + "<hightemperature>" + high + "</hightemperature><lowtemperature>" + low
                + "</lowtemperature><weathericon>2</weathericon></daytime>"
                + "<segment name=\"06:00\" daylight=\"true\"><temperature>15</temperature>"
                + "<weathericon>3</weathericon></segment></day>";
    }

    static InputStream in(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void cityListKeepsCitiesInOrderAndSkipsNamelessOnes() {
        // The second location has an empty city and is dropped, so the list keeps Paris and Munich
        // at indexes 0 and 1.
        List<LocationModel> cities = new AWFindCityParser().parseCityList(in("<r>"
                + "<location city=\"Paris\" state=\"France\" location=\"FR-PAR\"/>"
                + "<location city=\"\" state=\"X\" location=\"X\"/>"
                + "<location city=\"Munich\" state=\"Germany\" location=\"DE-MUC\"/></r>"));
        assertEquals(2, cities.size());
        assertEquals("Paris", cities.get(0).getString(LocationModel.Key.TEXT_CITY));
        assertEquals("DE-MUC", cities.get(1).getString(LocationModel.Key.TEXT_LOCATION_CODE));
        assertTrue(cities.get(1).isValid());
        // An unterminated document makes the parser return null rather than the cities read so
        // far.
        assertNull(new AWFindCityParser().parseCityList(in("<r><location city=\"A\"")));
    }

    @Test
    public void fullForecastGivesValidModel() {
        WeatherModel m = new AWGetForecastParser().parseForecast(in(FORECAST));
        assertTrue(m.isValid());
        assertEquals(21, (int) m.getInteger(WeatherModel.Key.INT_TEMP));
        assertEquals(25, (int) m.getInteger(WeatherModel.Key.INT_TEMP_HIGH));
        assertEquals(2, (int) m.getInteger(WeatherModel.Key.INT_DAY_OF_WEEK));
        assertEquals("http://x/ext", m.getString(WeatherModel.Key.TEXT_LOCATION_EXTENDED_FORECAST_URL));
        assertEquals("http://x/2", m.getString(WeatherModel.Key.TEXT_LOCATION_URL));
        List<DayForecastModel> days = m.getDayForecasts();
        assertEquals(2, days.size());
        assertEquals(12, (int) days.get(1).getInteger(DayForecastModel.Key.INT_TEMP_LOW));
        assertEquals(1, days.get(1).getSegmentForecasts().size());
    }

    @Test
    public void badForecastsGiveNull() {
        AWGetForecastParser parser = new AWGetForecastParser();
        // Replacing the current temperature 21 with a word makes that integer unreadable, and the
        // whole parse gives null.
        assertNull(parser.parseForecast(in(FORECAST.replace(">21<", ">warm<"))));
        assertNull(parser.parseForecast(in("<adc_database><local>")));
        assertNull(parser.parseForecast(in("<other/>")));
    }
}
