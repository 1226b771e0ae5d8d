/*
 * Parses an XML forecast response into the JSON object of a WeatherModel. parseForecast walks the
 * document and passes the local, currentconditions and forecast elements to their handlers;
 * processForecast passes each day to processDay, which passes segment and daytime children on
 * again, so the parser's position moves down the nesting and back. Each handler loops until its
 * own end tag and checks it with require, and every loop counts events against
 * MaxEventsBeforeGivingUp, so an overlong input ends in an exception. Values from the first day
 * are also copied to the top level, and any failure or empty result returns null.
 */
package com.motorola.blur.weather.client;

import com.motorola.blur.weather.provider.DayForecastModel;
import com.motorola.blur.weather.provider.SegmentForecastModel;
import com.motorola.blur.weather.provider.WeatherModel;
import com.motorola.quickview.util.Logger;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AWGetForecastParser {

    private final static String TAG = AWGetForecastParser.class.getSimpleName();

    /** Maximum number of parser events to process before giving up. */
    private static final int MaxEventsBeforeGivingUp = 10000;

    public WeatherModel parseForecast(InputStream xmlData) {

        WeatherModel weather = null;

        try {
            XmlPullParserFactory fac = XmlPullParserFactory.newInstance();
            XmlPullParser parser = fac.newPullParser();
            parser.setInput(xmlData, null);

            weather = new WeatherModel();
            // Each loop has its own budget, so a whole document can use more than 10000 events in
            // total. The post-decrement compares before subtracting: the first pass checks 10000,
            // and the 10001st pass sees 0 and throws, so at most 10000 events are processed per
            // loop.
            int events = MaxEventsBeforeGivingUp;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (events-- == 0)
                    throw new XmlPullParserException("gave up parsing forecast");
                // Unrecognized tags are not skipped as a block; the loop still visits their
                // children. Each handler returns with the parser on its element's end tag, so the
                // next() below moves past the whole element.
                if (event == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("local")) {
                        processLocal(parser, weather.obj());
                    } else if (parser.getName().equals("currentconditions")) {
                        processCurrentConditions(parser, weather.obj());
                    } else if (parser.getName().equals("forecast")) {
                        processForecast(parser, weather.obj());
                    }
                }
                event = parser.next();
            }

            // A well-formed document with no recognized element leaves the object empty and is
            // reported as null, like a failure. A currentconditions element alone is enough to
            // avoid this, because its handler always stores BOOL_DAYLIGHT.
            if (weather.obj().length() == 0) {
                Logger.w(TAG, "parseForecast WeatherModel is empty");
                weather = null;
            }
        } catch (Exception e) {
            // This also catches NumberFormatException from the integer conversions and
            // JSONException, so one bad number discards everything parsed so far.
            Logger.i(TAG, "Unable to parse forecast XML", e);
            weather = null;
        } finally {
            try {
                // The stream is closed whatever the outcome, so callers must not reuse it;
                // AWFindCityParser, by contrast, leaves its stream open.
                xmlData.close();
            } catch (IOException e) {
                Logger.w(TAG, "parseForecast cannot close stream");
            }
        }
        return weather;
    }

    private void processLocal(XmlPullParser parser, JSONObject weather) throws Exception {
        parser.require(XmlPullParser.START_TAG, null, "local");
        // Uses next() rather than nextTag(), so whitespace and text events also count against the
        // budget. If the end tag never arrives, the loop stops when the budget runs out or the
        // parser throws.
        int events = MaxEventsBeforeGivingUp;
        while (true) {
            if (events-- == 0)
                throw new XmlPullParserException("gave up parsing local");
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("city")) {
                    // nextText() leaves the parser on the child's end tag, which is not "local",
                    // so the loop keeps going. A repeated city tag overwrites the earlier value.
                    weather.put(WeatherModel.Key.TEXT_CITY.name(), parser.nextText());
                } else if (name.equals("state")) {
                    weather.put(WeatherModel.Key.TEXT_STATE.name(), parser.nextText());
                }
            } else if (event == XmlPullParser.END_TAG) {
                if (parser.getName().equals("local")) {
                    break;
                }
            }
        }
        // The break is the only normal way out of the loop, so this confirms that the caller
        // resumes from the element's end tag.
        parser.require(XmlPullParser.END_TAG, null, "local");
    }

    private void processCurrentConditions(XmlPullParser parser, JSONObject weather) throws Exception {
        parser.require(XmlPullParser.START_TAG, null, "currentconditions");

        // Default to true in case we get bad XML from the service.
        boolean isDaylight = true;

        String daylightString = parser.getAttributeValue(null, "daylight");
        if (daylightString != null) {
            // parseBoolean returns true only for "true" in any letter case, so daylight="yes"
            // gives false, while a missing attribute keeps the default true.
            isDaylight = Boolean.parseBoolean(daylightString);
        }
        weather.put(WeatherModel.Key.BOOL_DAYLIGHT.name(), isDaylight);

        int events = MaxEventsBeforeGivingUp;
        while (true) {
            if (events-- == 0)
                throw new XmlPullParserException("gave up parsing current conditions");

            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("temperature")) {
                    // A value such as "72.5" or an empty text makes Integer.valueOf throw, which
                    // aborts the whole parse.
                    weather.put(WeatherModel.Key.INT_TEMP.name(),
                            Integer.valueOf(parser.nextText()));
                } else if (name.equals("realfeel")) {
                    weather.put(WeatherModel.Key.INT_REALFEEL_TEMP.name(),
                            Integer.valueOf(parser.nextText()));
                } else if (name.equals("weathertext")) {
                    weather.put(WeatherModel.Key.TEXT_WEATHER_DESCRIPTION.name(),
                            parser.nextText());
                } else if (name.equals("weathericon")) {
                    weather.put(WeatherModel.Key.INT_WEATHER_ICON.name(),
                            Integer.valueOf(parser.nextText()));
                }
            } else if (event == XmlPullParser.END_TAG) {
                if (parser.getName().equals("currentconditions")) {
                    break;
                }
            }
        }
        parser.require(XmlPullParser.END_TAG, null, "currentconditions");
    }

    private void processForecast(XmlPullParser parser, JSONObject weather) throws Exception {
        parser.require(XmlPullParser.START_TAG, null, "forecast");

        // The array is attached before it is filled, so days are added through this reference. A
        // forecast element with no days still leaves an empty array, and a second forecast element
        // would replace the array and reset the first-day copying.
        JSONArray dayforecasts = new JSONArray();
        weather.put(WeatherModel.Key.ARRAY_DAYFORECAST.name(), dayforecasts);

        boolean firstDay = true;
        int events = MaxEventsBeforeGivingUp;
        while (true) {
            if (events-- == 0)
                throw new XmlPullParserException("gave up parsing forecast");
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("day")) {
                    // firstDay becomes false after the first day element, so only that day's
                    // dayofweek, url and daytime high and low reach the top level.
                    processDay(parser, weather, dayforecasts, firstDay);
                    firstDay = false;
                } else if (name.equals("url")) {
                    // Only a url that sits directly under forecast reaches this branch, because
                    // processDay consumes the urls inside each day.
                    weather.put(WeatherModel.Key.TEXT_LOCATION_EXTENDED_FORECAST_URL.name(),
                            parser.nextText().trim());
                }
            } else if (event == XmlPullParser.END_TAG) {
                if (parser.getName().equals("forecast")) {
                    break;
                }
            }
        }
        parser.require(XmlPullParser.END_TAG, null, "forecast");
    }

    private void processDay(
            XmlPullParser parser,
            JSONObject weather,
            JSONArray dayforecasts,
            boolean firstDay) throws Exception {
        parser.require(XmlPullParser.START_TAG, null, "day");
        JSONObject dayforecast = new JSONObject();
        // The day object joins the array at once, so it is present even when the day has no
        // recognized children.
        dayforecasts.put(dayforecast);

        if (firstDay) {
            String dow = parser.getAttributeValue(null, "dayofweek");
            // A missing dayofweek attribute passes null to Integer.valueOf, which throws and fails
            // the whole parse.
            weather.put(WeatherModel.Key.INT_DAY_OF_WEEK.name(), Integer.valueOf(dow));
        }

        JSONArray segmentforecasts = new JSONArray();
        dayforecast.put(DayForecastModel.Key.ARRAY_SEGMENTFORECAST.name(), segmentforecasts);

        int events = MaxEventsBeforeGivingUp;
        while (true) {
            if (events-- == 0)
                throw new XmlPullParserException("gave up parsing day");
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                // In later days a url tag matches no branch and is ignored.
                if (name.equals("url") && firstDay) {
                    weather.put(WeatherModel.Key.TEXT_LOCATION_URL.name(), parser.nextText().trim());
                } else if (name.equals("segment")) {
                    // Segments are appended in document order, each with its own object in this
                    // day's array.
                    processSegment(parser, segmentforecasts);
                } else if (name.equals("daytime")) {
                    // Daytime values are written into the day object, not a segment.
                    processDaytime(parser, dayforecast, weather, firstDay);
                }
            } else if (event == XmlPullParser.END_TAG) {
                if (parser.getName().equals("day")) {
                    break;
                }
            }
        }
        parser.require(XmlPullParser.END_TAG, null, "day");
    }

    private void processSegment(XmlPullParser parser, JSONArray segmentforecasts) throws Exception {
        parser.require(XmlPullParser.START_TAG, null, "segment");

        JSONObject segmentforecast = new JSONObject();
        segmentforecasts.put(segmentforecast);

        // When the name attribute is missing, put with null leaves the key absent rather than
        // storing null.
        segmentforecast.put(SegmentForecastModel.Key.TEXT_SEGMENTNAME.name(),
                parser.getAttributeValue(null, "name"));

        // Default to true in case we get bad XML from the service.
        boolean isDaylight = true;

        String daylightString = parser.getAttributeValue(null, "daylight");
        if (daylightString != null) {
            isDaylight = Boolean.parseBoolean(daylightString);
        }
        segmentforecast.put(SegmentForecastModel.Key.BOOL_DAYLIGHT.name(), isDaylight);

        int events = MaxEventsBeforeGivingUp;
        while (true) {
            if (events-- == 0)
                throw new XmlPullParserException("gave up parsing segment");
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("temperature")) {
                    segmentforecast.put(SegmentForecastModel.Key.INT_TEMPERATURE.name(),
                            Integer.valueOf(parser.nextText()));
                } else if (name.equals("weathericon")) {
                    // Parsed, so a non-numeric icon fails here instead of being stored as text.
                    segmentforecast.put(SegmentForecastModel.Key.INT_WEATHER_ICON.name(),
                            Integer.valueOf(parser.nextText()));
                }
            } else if (event == XmlPullParser.END_TAG) {
                if (parser.getName().equals("segment")) {
                    break;
                }
            }
        }
        parser.require(XmlPullParser.END_TAG, null, "segment");
    }

    private void processDaytime(XmlPullParser parser, JSONObject dayforecast, JSONObject weather, boolean firstDay)
            throws Exception {
        parser.require(XmlPullParser.START_TAG, null, "daytime");
        int events = MaxEventsBeforeGivingUp;
        while (true) {
            if (events-- == 0)
                throw new XmlPullParserException("gave up parsing daytime");
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("hightemperature")) {
                    int tempHigh = Integer.parseInt(parser.nextText());
                    // The first day's values are copied to the top level as today's high and low.
                    dayforecast.put(DayForecastModel.Key.INT_TEMP_HIGH.name(), tempHigh);
                    if (firstDay) {
                        weather.put(WeatherModel.Key.INT_TEMP_HIGH.name(), tempHigh);
                    }
                } else if (name.equals("lowtemperature")) {
                    // Example: if the first day has hightemperature 75 and lowtemperature 60, both
                    // the day object and the top level get 75 and 60; for any later day, only its
                    // own day object is written.
                    int tempLow = Integer.parseInt(parser.nextText());
                    dayforecast.put(DayForecastModel.Key.INT_TEMP_LOW.name(), tempLow);
                    if (firstDay) {
                        weather.put(WeatherModel.Key.INT_TEMP_LOW.name(), tempLow);
                    }
                } else if (name.equals("weathericon")) {
                    // The daytime icon goes on the day object, while icons inside segment elements
                    // go on the segment objects, so a day can carry both.
                    dayforecast.put(DayForecastModel.Key.INT_WEATHER_ICON.name(),
                            Integer.valueOf(parser.nextText()));
                }
            } else if (event == XmlPullParser.END_TAG) {
                if (parser.getName().equals("daytime")) {
                    break;
                }
            }
        }
        parser.require(XmlPullParser.END_TAG, null, "daytime");
    }

}
