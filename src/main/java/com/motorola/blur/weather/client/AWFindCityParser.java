/*
 * Turns an XML city-search response into a list of LocationModel objects. parseCityList walks the
 * pull-parser events and passes each location start tag to getNextLocation, which copies the tag's
 * city, state and location attributes into the model's JSON object. Elements without a city are
 * dropped, and any exception makes the whole result null rather than a partial list.
 */
package com.motorola.blur.weather.client;

import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.weather.provider.LocationModel;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class AWFindCityParser {

    private final static String TAG = AWFindCityParser.class.getSimpleName();

    /**
     * Returns an empty list when no location element has a city, and null on any exception, so
     * callers must tell "no matches" apart from failure. The stream is not closed here.
     */
    public List<LocationModel> parseCityList(InputStream xmlData) {

        List<LocationModel> cities = null;

        try {
            XmlPullParserFactory fac = XmlPullParserFactory.newInstance();
            XmlPullParser parser = fac.newPullParser();
            parser.setInput(xmlData, null);

            cities = new ArrayList<LocationModel>();
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("location")) {
                        LocationModel city = getNextLocation(parser);
                        if (city != null) {
                            cities.add(city);
                        }
                    }
                }
                // getNextLocation reads only attributes and does not move the parser, so the loop
                // carries on from the same location tag and also visits its children.
                event = parser.next();
            }
        } catch (Exception e) {
            Log.w(TAG, "Unable to parse XML", e);
            cities = null;
        }

        return cities;
    }

    /**
     * Returns null when the city attribute is missing or empty. A missing state or location
     * attribute yields a null value, and org.json's put with null removes the key rather than
     * storing it.
     */
    private LocationModel getNextLocation(XmlPullParser parser) throws Exception {
        parser.require(XmlPullParser.START_TAG, null, "location");

        String city = parser.getAttributeValue(null, "city");
        LocationModel location = null;
        if (!TextUtils.isEmpty(city)) {
            // Store the city.
            location = new LocationModel();
            JSONObject obj = location.obj();

            obj.put(LocationModel.Key.TEXT_CITY.name(), city);
            obj.put(LocationModel.Key.TEXT_STATE.name(), parser.getAttributeValue(null, "state"));
            obj.put(LocationModel.Key.TEXT_LOCATION_CODE.name(),
                    parser.getAttributeValue(null, "location"));
        }

        return location;
    }

}
