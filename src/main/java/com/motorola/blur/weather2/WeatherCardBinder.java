/*
 * Binds rows of a weather forecast cursor to inflated card views. createCard() inflates a card and
 * stores a WeatherCardHolder under the holder tag; bind() later moves the cursor to a row, parses
 * its forecast JSON into a WeatherModel and fills the card. It fills the current-conditions area
 * first, then the forecast row, then the condition tag. The forecast row shows either per-day
 * forecasts (week tab) or today's segment forecasts (detailed tab); tapping the tab titles or the
 * row flips the tab and rebuilds the segments behind an out/in animation. Card state shared with
 * other code goes through the volatile WeatherWidgetInfo: the current city position, that city's
 * selected tab and the location status that drives the blinking location icon.
 */
package com.motorola.blur.weather2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.motorola.blur.provider.Weather;
import com.motorola.blur.weather.provider.DayForecastModel;
import com.motorola.blur.weather.provider.SegmentForecastModel;
import com.motorola.blur.weather.provider.WeatherModel;
import com.motorola.blur.weather2.utils.Config;
import com.motorola.blur.weather2.utils.Preferences;
import com.motorola.blur.weather2.utils.TemperatureUnit;
import com.motorola.homelib.R;
import com.motorola.quickview.util.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

/**
 * One binder serves every card built from a single cursor. Each bind repositions that cursor, and
 * so do the two lookup methods, so callers must not rely on the cursor position between calls.
 */
class WeatherCardBinder {
    static final int CARD_LAYOUT_ID = R.layout.card_body;
    protected static final String PROVIDER_SITE = "http://m.accuweather.com/";
    private static final String TAG = "WeatherCardBinder";
    /**
     * Indexed 0..6 by the wrapping day-of-week counter in configureSegments; static, and refreshed
     * by init() each time a binder is constructed.
     */
    protected static String[] sDayNamesAbbreviatedArray = null;
    /**
     * One shared params object for every forecast segment: weight 1 and centred gravity, so a
     * LinearLayout parent gives each segment an equal share of the row.
     */
    protected static LinearLayout.LayoutParams sSegmentParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    static {
        sSegmentParams.weight = 1f;
        sSegmentParams.gravity = Gravity.CENTER;
    }

    /**
     * View cache attached to each card by createCard(), so bind() never searches the view tree
     * again. isShowWeek is the card's tab (true means the day-by-day week view), and it persists
     * across binds of the same view.
     */
    static class WeatherCardHolder {
        public TextView city;
        public TextView description;
        public TextView currentTemp;
        public TextView high;
        public TextView low;
        public TextView realtemp;
        public ImageView weatherLogo;
        public TextView forecastTypeExtended;
        public TextView forecastTypeDetailed;
        public ViewGroup forecast;
        public ImageView satelliteIcon;
        public TextView updatedTime;
        public TextView moreDetail;
        public ViewGroup panelTabTitle;
        public boolean isShowWeek = true;
        /**
         * Reused by index across binds; kept in step with the children of forecast, so child i is
         * the view of segmentHolders.get(i).
         */
        public ArrayList<ForecastSegmentHolder> segmentHolders;
        /**
         * Both are -1 until the first bind, then hold the bound row's _ID and cursor position.
         */
        public int rowId;
        public int pos;

        public WeatherCardHolder() {
            segmentHolders = new ArrayList<ForecastSegmentHolder>();
        }

    }

    protected final Cursor mCursor;
    protected final Context mContext;
    /**
     * Shared with the widget and read on every bind and blink tick, so writes made elsewhere, such
     * as a new location status, are seen here.
     */
    protected volatile WeatherUtil.WeatherWidgetInfo mWidgetInfo;
    protected Resources mResources = null;
    /**
     * Only the blinker made for the latest current-location bind is kept; close() stops it.
     */
    protected BlinkingSatellite mBlinkingSatellite;

    WeatherCardBinder(Context context, WeatherUtil.WeatherWidgetInfo widgetInfo, Cursor cursor){
        mContext = context;
        mResources = context.getResources();
        mWidgetInfo = widgetInfo;
        mCursor = cursor;
        init();
    }

    @Override
    protected void finalize() throws Throwable {
        // close() runs here as a fallback, so a blinker still posting to its Handler is stopped if
        // the binder is collected without an explicit close.
        close();
        super.finalize();
    }

    void bind(int pos, View view) {
        // Out-of-range positions and a null cursor skip the whole bind and only log; the view
        // keeps whatever it showed before.
        if (mCursor != null && pos >= 0 && pos < mCursor.getCount()) {
            mCursor.moveToPosition(pos);
            String json = mCursor.getString(mCursor.getColumnIndexOrThrow(Weather.Forecast.FORECAST_JSON));
            // An empty or unparsable JSON blob also returns early, before the holder is touched,
            // so rowId and pos keep their earlier values.
            if (TextUtils.isEmpty(json)){
                Logger.w(TAG, "Unable to form city model from json string, ", json);
                return;
            }
            WeatherModel model;
            try {
                model = new WeatherModel(json);
            } catch (Exception e) {
                Logger.w(TAG, e, "Unable to form weather model from json, ", json);
                return;
            }
            Long updateTime = mCursor.getLong(mCursor.getColumnIndexOrThrow(Weather.Forecast.LAST_UPDATE));
            // The stored update time is shown as a time of day only, in 12- or 24-hour form as
            // chosen by getDefaultTimeFlag.
            String updateText = DateUtils.formatDateTime(mContext, updateTime, getDefaultTimeFlag(mContext));

            // Requires a view made by createCard(); any other view has no holder under this tag.
            final WeatherCardHolder h = (WeatherCardHolder)view.getTag(R.id.holder_tag_id);
            h.rowId = mCursor.getInt(mCursor.getColumnIndexOrThrow(BaseColumns._ID));
            h.pos = pos;

            // Only the current city's card takes its tab from the shared widget info, so that
            // choice survives rebinding. Other cards keep the tab already in their own holder.
            if (pos == mWidgetInfo.mCurCityPos) {
                h.isShowWeek = mWidgetInfo.mCurCityIsShowWeek;
            }

            // The tab must be settled before configureSegmentsArea, which picks the week or
            // detailed segments from h.isShowWeek.
            configureCapCard(h, model);
            configureSegmentsArea(h, model);

            configureBackground(view, h, model);

            setTextInView(mContext.getString(R.string.updated, updateText), h.updatedTime);

            final boolean isCurrentPosition = mCursor.getInt(mCursor
                    .getColumnIndexOrThrow(Weather.Forecast.IS_CURRENT_LOCATION)) == 1;
            if (isCurrentPosition) {
                // A new blinker is made on every bind of the current-location card. The earlier
                // one is stopped first, so only the last one runs and close() stops it.
                if (mBlinkingSatellite != null) {
                    mBlinkingSatellite.stop();
                }
                mBlinkingSatellite = new BlinkingSatellite(h.satelliteIcon, mWidgetInfo);
                mBlinkingSatellite.check();
            } else {
                h.satelliteIcon.setVisibility(View.GONE);
            }
            // Exactly one of the two logo layouts is visible, chosen by the per-device Config
            // flag.
            if (Config.getConfig(mContext).showLogoButtons) {
                view.findViewById(R.id.weather_logo_grp).setVisibility(View.VISIBLE);
                view.findViewById(R.id.weather_logo_only).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.weather_logo_grp).setVisibility(View.GONE);
                view.findViewById(R.id.weather_logo_only).setVisibility(View.VISIBLE);
            }


        } else {
            Logger.e(TAG, "Position: " + pos + " not in cursor!!");
        }
    }

    /**
     * A null cursor counts as zero cards.
     */
    int getCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }


    protected void init() {
        // Static, so every binder shares the array and the newest construction's resources win.
        sDayNamesAbbreviatedArray = mResources.getStringArray(R.array.days_of_week_abbreviated);
    }

    /**
     * Scans from the first row and returns the position of the row whose _ID matches. When nothing
     * matches, when the cursor is null, or on any error, it returns 0, the same as a match at the
     * first row, so callers cannot tell a miss from position 0.
     */
    int findPositionByCityId(int cityId) {
        int result = 0;
        if (mCursor != null) {
            try {
                int idColumn = mCursor.getColumnIndexOrThrow(BaseColumns._ID);
                if (mCursor.moveToFirst()) {
                    do {
                        if (mCursor.getInt(idColumn) == cityId) {
                            return mCursor.getPosition();
                        }
                    } while (mCursor.moveToNext());
                }
                Logger.w(TAG, "findPositionByCityId: no city");
            } catch (Exception e) {
                Logger.e(TAG, "Unable to findCityIdByPosition", e);
            }
        }
        return result;
    }

    /**
     * Returns the _ID at the given position, or 0 when the cursor is null, the position is outside
     * the cursor, or the lookup throws.
     */
    int findCityIdByPosition(int pos) {
        int result = 0;
        if (mCursor != null) {
            try {
                int idColumn = mCursor.getColumnIndexOrThrow(BaseColumns._ID);
                if (mCursor.moveToPosition(pos)) {
                    result = mCursor.getInt(idColumn);
                }
            } catch (Exception e) {
                Logger.e(TAG, "Unable to findCityIdByPosition", e);
            }
        }
        return result;
    }

    /**
     * Safe to call more than once; stop() does nothing when the blinker is already stopped.
     */
    void close() {
        if (mBlinkingSatellite != null) {
            mBlinkingSatellite.stop();
        }
    }

    /**
     * Shows the location icon according to the widget's location status, blinking it while a
     * location is being acquired. The Handler is built in the constructor, so it posts to the
     * looper of the thread that binds the card, and the toggles run there.
     */
    private static final class BlinkingSatellite {
        private static final long BLINK_DELAY = 1000l;
        private final ImageView mView;
        private final Handler mHandler = new Handler();
        private final WeatherUtil.WeatherWidgetInfo mWidgetInfo;
        /**
         * Status captured at construction. Each tick compares it with the live status to notice a
         * change while blinking.
         */
        private final int mLocationStatus;

        private volatile boolean mRunIt = false;
        /**
         * Guards mRunIt together with the Handler posts. Java monitors are reentrant, so check()
         * can call start() or stop() while a tick already holds this lock.
         */
        private final Object mLock = new Object();

        BlinkingSatellite(ImageView view, WeatherUtil.WeatherWidgetInfo widgetInfo) {
            mView = view;
            mWidgetInfo = widgetInfo;
            mLocationStatus = widgetInfo.mLocationStatus;
        }

        /**
         * No providers and a fresh fix show a steady icon with their own image and stop any
         * blinking. Acquisition started begins blinking, and any other status leaves the icon and
         * timer as they are.
         */
        final void check() {
            switch (mWidgetInfo.mLocationStatus) {
                case WeatherUtil.ACQUIRE_LOCATION_NO_PROVIDERS:
                    mView.setImageResource(R.drawable.ic_weather_location_no_update);
                    mView.setVisibility(View.VISIBLE);
                    stop();
                    break;

                case WeatherUtil.ACQUIRE_LOCATION_STARTED:
                    mView.setImageResource(R.drawable.ic_weather_location);
                    start();
                    break;

                case WeatherUtil.ACQUIRE_LOCATION_FRESH:
                    mView.setImageResource(R.drawable.ic_weather_location);
                    mView.setVisibility(View.VISIBLE);
                    stop();
                    break;

                default:
                    break;
            }
        }

        /**
         * Each tick flips the icon between VISIBLE and INVISIBLE and posts itself again after
         * BLINK_DELAY, so one on-off cycle takes 2000 ms. When the live status differs from the
         * captured one, no tick is posted and check() decides the icon's new state instead.
         */
        private final Runnable mToggleImageWrapper = new Runnable() {
            @Override
            public void run() {
                synchronized (mLock) {
                    if (mRunIt) {
                        if (mLocationStatus == mWidgetInfo.mLocationStatus) {
                            mView.setVisibility(mView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                            mHandler.postDelayed(mToggleImageWrapper, BLINK_DELAY);
                        } else {
                            check();
                        }
                    }
                }
            }
        };

        private final void start() {
            synchronized (mLock) {
                Logger.i(TAG, "start Blinking Satellite");

                // Guarded so repeated check() calls while the location is being acquired don't post
                // several toggles and make the icon blink faster.
                if (!mRunIt) {
                    mRunIt = true;
                    mView.setVisibility(View.VISIBLE);
                    mHandler.postDelayed(mToggleImageWrapper, BLINK_DELAY);
                }
            }
        }

        /**
         * removeCallbacks drops a tick that is already queued, and clearing mRunIt also stops a
         * tick that is running, so the icon holds its last visibility.
         */
        private final void stop() {
            synchronized (mLock) {
                if (mRunIt) {
                    mRunIt = false;
                    mHandler.removeCallbacks(mToggleImageWrapper);
                }
            }
        }
    }


    protected final void configureBackground(View v, WeatherCardHolder h, WeatherModel model) {
        // A missing icon code becomes 0, and a missing daylight flag counts as daylight.
        Integer val = model.getInteger(WeatherModel.Key.INT_WEATHER_ICON);
        int weatherIcon = val != null ? val.intValue() : 0;
        Boolean isDaylight = model.getBoolean(WeatherModel.Key.BOOL_DAYLIGHT, true);
        final WeatherUtil.Condition condition = WeatherUtil.singleton(mContext).getCondition(
                weatherIcon, isDaylight);
        // The chosen condition is only stored as a tag on the card view for code that reads it
        // later; nothing here draws it.
        v.setTag(R.id.condition_tag_id, condition);
    }

    /**
     * Configure the main weather card
     */
    protected final void configureCapCard(WeatherCardHolder h, WeatherModel model) {
        //City
        String city = model.getString(WeatherModel.Key.TEXT_CITY);
        // A null city hides the view but keeps its space. The description below is set directly,
        // even when null.
        setTextInView(city, h.city);

        //Description
        h.description.setText(model.getString(WeatherModel.Key.TEXT_WEATHER_DESCRIPTION));

        // Convert to current units
        String units = getTemperatureUnit();

        //Current Temp
        Integer val = model.getInteger(WeatherModel.Key.INT_TEMP);
        // Missing temperatures fall back to 0 before conversion, so a converted value is shown
        // rather than an empty field.
        int temp = val != null ? val : 0;
        temp = TemperatureUnit.convertTemp(temp, units);
        h.currentTemp.setText(String.valueOf(temp));

        //Real Feel
        val = model.getInteger(WeatherModel.Key.INT_REALFEEL_TEMP);
        int rtemp = val != null ? val : 0;
        rtemp = TemperatureUnit.convertTemp(rtemp, units);
        String realFeelCombinedText = mContext.getString(R.string.realfeel_temp, String.valueOf(rtemp));
        h.realtemp.setText(realFeelCombinedText);

        //High temp
        val = model.getInteger(WeatherModel.Key.INT_TEMP_HIGH);
        int high = val != null ? val : 0;
        high = TemperatureUnit.convertTemp(high, units);

        //Low temp
        val = model.getInteger(WeatherModel.Key.INT_TEMP_LOW);
        int low = val != null ? val : 0;
        low = TemperatureUnit.convertTemp(low, units);

        // High and low are passed to their format strings as ints, not as strings as the other
        // temperatures are.
        h.high.setText(mContext.getString(R.string.high, high));
        h.low.setText(mContext.getString(R.string.low, low));
    }

    /**
     * Configure the segments area
     */
    protected final void configureSegments(WeatherCardHolder h, WeatherModel model) {
        // Builds or reuses one segment view per forecast entry for the card's current tab, then
        // drops leftover segments. Fewer than two day forecasts leaves the row as it was, because
        // the removal step is inside that branch.
        final String unit = getTemperatureUnit();

        List<DayForecastModel> dayforecasts = model.getDayForecasts();
        if (dayforecasts != null && dayforecasts.size() > 1) {

            WindowManager windowManager = (WindowManager) mContext
                    .getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);

            boolean isLandscape = false;
            // Orientation comes from the default display's raw size, not from the card's own size.
            if (display.getWidth() > display.getHeight()) {
                isLandscape = true;
            }

            boolean isQVGA = false;
            // Only low-density screens count as the small screen that gets trimmed in landscape.
            if (displayMetrics.densityDpi == DisplayMetrics.DENSITY_LOW) {
                isQVGA = true;
            }

            int segment = 0;
            if (h.isShowWeek) {
                Integer val = model.getInteger(WeatherModel.Key.INT_DAY_OF_WEEK);
                // The counter starts at the model's day of week and wraps after 6. Example: a
                // start of 5 with four later days gives labels at indices 5, 6, 0 and 1.
                int dayOfWeek = val != null ? val : 0;
                // Starts at index 1, so the first entry, taken as today, is not shown on the week
                // tab. Example: five day forecasts give four segments, or three on a low-density
                // landscape screen.
                ListIterator<DayForecastModel> dayforecastsItr = dayforecasts
                        .listIterator(1);

                while (dayforecastsItr.hasNext()) {
                    DayForecastModel dayforecast = dayforecastsItr.next();

                    if (isQVGA) {
                        if (isLandscape) {
                            // On low-density landscape screens the last forecast is dropped to
                            // save width, together with any segment left from an earlier bind.
                            if (!dayforecastsItr.hasNext()) {
                                // last element -> stop
                                break;
                            }
                        }
                    }

                    if (dayOfWeek > 6) {
                        dayOfWeek = 0;
                    }
                    String timeperiod = sDayNamesAbbreviatedArray[dayOfWeek];
                    dayOfWeek++;

                    Integer high = dayforecast.getInteger(
                            DayForecastModel.Key.INT_TEMP_HIGH);
                    // A missing high or low is auto-unboxed here and in the calls below.
                    high = TemperatureUnit.convertTemp(high, unit);

                    Integer low = dayforecast.getInteger(
                            DayForecastModel.Key.INT_TEMP_LOW);
                    low = TemperatureUnit.convertTemp(low, unit);

                    Integer weatherCode = dayforecast.getInteger(
                            DayForecastModel.Key.INT_WEATHER_ICON);

                    ForecastSegmentHolder holder;
                    // Segment views are reused by index and only appended when more are needed;
                    // the ones a shorter list leaves over are removed below.
                    if (segment < h.segmentHolders.size()) {
                        holder = h.segmentHolders.get(segment);
                    } else {
                        holder = new ForecastSegmentHolder();
                        View view = inflateSegment(holder);
                        h.forecast.addView(view, sSegmentParams);
                        h.segmentHolders.add(holder);
                    }
                    // Week segments always use the daytime icon variant.
                    bindToSegment(holder, timeperiod, high, low, weatherCode, true, h.isShowWeek);
                    segment++;
                }
            } else {
                // The detailed tab shows today's segments from index 0, each labelled by the hour
                // taken from its segment name.
                DayForecastModel today = dayforecasts.get(0);

                List<SegmentForecastModel> segmentforecasts = today.getSegmentForecasts();
                if (segmentforecasts != null) {

                    ListIterator<SegmentForecastModel> segmentForecastItr =
                            segmentforecasts.listIterator(0);

                    while (segmentForecastItr.hasNext()) {
                        SegmentForecastModel segmentforecast = segmentForecastItr
                                .next();

                        if (isQVGA) {
                            if (isLandscape) {
                                if (!segmentForecastItr.hasNext()) {
                                    // last element -> stop
                                    break;
                                }
                            }
                        }

                        String timeperiod = segmentforecast.getString(
                                SegmentForecastModel.Key.TEXT_SEGMENTNAME);
                        // A missing segment name becomes empty, and getTimeStringFromHour then
                        // shows it unchanged.
                        timeperiod = timeperiod == null ? "" : timeperiod;

                        Integer high = segmentforecast.getInteger(
                                SegmentForecastModel.Key.INT_TEMPERATURE);
                        high = TemperatureUnit.convertTemp(high, unit);

                        Integer weatherCode = segmentforecast.getInteger(
                                SegmentForecastModel.Key.INT_WEATHER_ICON);

                        boolean isDaylight = segmentforecast.getBoolean(
                                SegmentForecastModel.Key.BOOL_DAYLIGHT, true);

                        ForecastSegmentHolder holder;
                        if (segment < h.segmentHolders.size()) {
                            holder = h.segmentHolders.get(segment);
                        } else {
                            holder = new ForecastSegmentHolder();
                            View view = inflateSegment(holder);
                            h.forecast.addView(view, sSegmentParams);
                            h.segmentHolders.add(holder);
                        }
                        // The single segment temperature fills both slots; the low slot is hidden
                        // because isShowWeek is false in this branch.
                        bindToSegment(holder, timeperiod, high, high,
                                weatherCode, isDaylight, h.isShowWeek);
                        segment++;
                    }
                } else {
                    Logger.i(TAG, "No segment forecasts for the day");
                }
            }
            // drop the segments left from the other tab or an earlier, longer list
            h.forecast.removeViews(segment, h.segmentHolders.size() - segment);
            h.segmentHolders.subList(segment, h.segmentHolders.size()).clear();
        } else {
            Logger.i(TAG, "Day forecasts missing for this city");
        }
    }

    /**
     * Inflate the one-segment view
     */
    protected final View inflateSegment(ForecastSegmentHolder holder) {
        // Inflated without a parent; the caller adds it to the forecast row with sSegmentParams.
        View segment = View.inflate(mContext, R.layout.segment, null);

        holder.time = (TextView)segment.findViewById(R.id.segment_timeperiod);
        holder.high = (TextView)segment.findViewById(R.id.segment_high);
        holder.low = (TextView)segment.findViewById(R.id.segment_low);
        holder.icon = (ImageView)segment.findViewById(R.id.segment_icon);
        return segment;
    }

    /**
     * Bind the one-segment view to its values
     */
    protected final void bindToSegment(ForecastSegmentHolder holder, String timeperiod,
                                 int high, int low, Integer weatherCode, boolean isDaylight, boolean isShowWeek) {
        // Week labels are day names used as given; detailed labels are converted from an hour.
        String timeLabel = isShowWeek ? timeperiod
                : getTimeStringFromHour(timeperiod);
        holder.time.setText(timeLabel);
        setTextInView(mContext.getString(R.string.temp_degree,
                String.valueOf(high)), holder.high);

        // setTextInView turns low VISIBLE again, so a holder reused after the detailed tab hid it
        // shows its low once more.
        if (isShowWeek) {
            setTextInView(mContext.getString(R.string.temp_degree,
                    String.valueOf(low)), holder.low);
        } else {
            holder.low.setVisibility(View.GONE);
        }

        final WeatherUtil.Condition condition = WeatherUtil.singleton(mContext).getCondition(
                weatherCode, isDaylight);
        // An unknown condition leaves the icon showing whatever a reused holder held before.
        if (condition != null) {
            holder.icon.setImageResource(condition.getLittleIcon());
        }
    }

    protected final String getTimeStringFromHour(String hourAsString) {
        String timeString;
        try {
            // Segment names are expected to start with a two-digit 24-hour hour, e.g. "15xx" gives
            // "15", shown as "3 PM" or "15:00" depending on the device's clock setting. Shorter
            // strings, and names that don't start with an hour, are shown unchanged.
            timeString = hourAsString.substring(0, 2);
        } catch (IndexOutOfBoundsException e) {
            Logger.w(TAG, e, "Failed to parse time for weather");
            return hourAsString;
        }
        try {
            // "HH" parses just the hour, giving that hour on the format's base date. Only the time
            // part is formatted, so the date does not matter.
            SimpleDateFormat df = new SimpleDateFormat("HH");
            Date date = df.parse(timeString);
            timeString = DateUtils.formatDateTime(mContext, date.getTime(), getDefaultTimeFlag(mContext));
        } catch (ParseException ex) {
            Logger.e(TAG, ex.getMessage());
            return hourAsString;
        }
        return timeString;
    }


    protected final static int getDefaultTimeFlag(Context context){
        // 24-hour devices get 24-hour times; others get 12-hour times in the abbreviated form.
        int flags = DateUtils.FORMAT_SHOW_TIME;
        if (DateFormat.is24HourFormat(context)) {
            flags |= DateUtils.FORMAT_24HOUR;
        } else {
            flags |= DateUtils.FORMAT_12HOUR | DateUtils.FORMAT_ABBREV_TIME;
        }
        return flags;
    }


    protected final void configureSegmentsArea(final WeatherCardHolder h, final WeatherModel model) {
        // Listeners are reattached on every bind, so each one captures the holder and the model of
        // the latest bind.
        h.weatherLogo.setImageResource(R.drawable.ic_accuweather_logo_sm);
        h.weatherLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLogoClicked();
            }
        });

        configureForecastTypeText(h);
        configureSegments(h, model);

        // The tab titles and the forecast row both flip the tab.
        h.panelTabTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                switchTabInfo(h, model);
            }
        });

        h.forecast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                switchTabInfo(h, model);
            }
        });

        h.moreDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMoreDetailClicked(model, h);
            }
        });
    }

    protected final void configureForecastTypeText(WeatherCardHolder h) {
        // The two tab titles always show opposite selection states.
        setTabTitleSelected(h.forecastTypeExtended, h.isShowWeek);
        setTabTitleSelected(h.forecastTypeDetailed, !h.isShowWeek);
    }
    private void setTabTitleSelected(TextView textView, boolean selected) {
        textView.setBackgroundResource(selected ? R.drawable.weather_panel_tab_selected
                : R.drawable.weather_panel_tab_unselected);
    }

    protected void setTextInView(String text, TextView textView) {
        if (text == null) {
            // INVISIBLE, not GONE, so a null text keeps the layout's spacing.
            textView.setVisibility(View.INVISIBLE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        }
    }

    /**
     * Opens the provider's site in whatever app handles the URI; with no such app, the tap does
     * nothing.
     */
    private void onLogoClicked() {
        try {
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse(PROVIDER_SITE)));
        } catch (ActivityNotFoundException e) {
            // do nothing
        }
    }

    private void onMoreDetailClicked(WeatherModel model, WeatherCardHolder h) {
        String url;
        if (h.isShowWeek) {
            // The URL depends on the current tab: the extended forecast page for the week,
            // otherwise the location page. A model without that URL has nothing to open.
            url = model.getString(WeatherModel.Key.TEXT_LOCATION_EXTENDED_FORECAST_URL);
        } else {
            url = model.getString(WeatherModel.Key.TEXT_LOCATION_URL);
        }
        // A model without the URL for the current tab makes the tap do nothing.
        if (url == null) {
            return;
        }
        try {
            // With no app to handle the URL, the tap is ignored.
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // do nothing
        }
    }

    /**
     * The tab flips at once, and only the current city's choice is copied to the shared widget
     * info. The titles and segments are rebuilt when the out animation ends, and then the row
     * animates back in, so the row never shows the old content with the new titles.
     */
    private void switchTabInfo(final WeatherCardHolder h, final WeatherModel model) {

        h.isShowWeek = !h.isShowWeek;
        if (h.pos == mWidgetInfo.mCurCityPos) {
            mWidgetInfo.mCurCityIsShowWeek = h.isShowWeek;
        }

        final Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.segment_out);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override public void onAnimationStart(Animation arg0) {}
            @Override public void onAnimationRepeat(Animation arg0) {}

            @Override
            public void onAnimationEnd(Animation arg0) {
                configureForecastTypeText(h);
                configureSegments(h, model);
                h.forecast.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.segment_in));
            }
        });
        h.forecast.startAnimation(anim);
    }

    private String getTemperatureUnit() {
        // Read on every configure call, so a change of unit shows up on the next bind or tab
        // switch.
        return Preferences.getTemperatureUnit(mContext);
    }

    /**
     * Inflates the card layout and attaches a WeatherCardHolder to it.
     */
    View createCard(){
        // Inflated without a parent; the holder is attached under holder_tag_id, where bind()
        // looks for it.
        LayoutInflater i = (LayoutInflater)(mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        ViewGroup view = (ViewGroup) i.inflate(CARD_LAYOUT_ID, null, false);

        WeatherCardHolder h = new WeatherCardHolder();
        view.setTag(R.id.holder_tag_id, h);

        h.city = (TextView)view.findViewById(R.id.city);
        h.description = (TextView)view.findViewById(R.id.description);
        h.currentTemp = (TextView)view.findViewById(R.id.current_temperature);
        h.high = (TextView)view.findViewById(R.id.high_temp);
        h.low = (TextView)view.findViewById(R.id.low_temp);
        h.realtemp = (TextView)view.findViewById(R.id.real_feel);
        h.weatherLogo = (ImageView)view.findViewById(R.id.weather_logo);
        h.forecastTypeExtended = (TextView)view.findViewById(R.id.forecast_type_extended);
        h.forecastTypeDetailed = (TextView)view.findViewById(R.id.forecast_type_detailed);
        h.forecast = (ViewGroup)view.findViewById(R.id.card_forecast);
        h.panelTabTitle = (ViewGroup)view.findViewById(R.id.panel_tab_title);
        h.satelliteIcon = (ImageView)view.findViewById(R.id.satelliteIcon);
        h.updatedTime = (TextView)view.findViewById(R.id.updated_time);
        h.moreDetail = (TextView)view.findViewById(R.id.more_detail);
        // New cards start on the week tab, with -1 marking a card that has not been bound yet.
        h.isShowWeek = true;
        h.rowId = -1;
        h.pos = -1;

        return view;
    }

    /**
     * Views of a single forecast segment, filled by inflateSegment and reused through
     * WeatherCardHolder.segmentHolders.
     */
    private static class ForecastSegmentHolder{
        public TextView time;
        public ImageView icon;
        public TextView high;
        public TextView low;
    }
}
