/*
 * Example caller of the quick-view library: the list of saved forecasts in the quick view.
 */
package com.motorola.blur.weather.quickview;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.motorola.blur.provider.Weather;
import com.motorola.blur.weather2.WeatherActivity2;
import com.motorola.blur.weather2.utils.QueryUtils;
import com.motorola.homelib.R;
import com.motorola.quickview.activity.QVBaseListFragment;
import com.motorola.quickview.activity.QVCursorAdapter;

/**
 * Quick-view list of saved cities: the loader's cursor feeds ForecastAdapter, which shows at most
 * MAX_ROWS cities, and a city row, the See More row and the empty view each open their own intent.
 */
public class ForecastListFragment extends QVBaseListFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /** The most cities shown; with more, the last row is See More. */
    static final int MAX_ROWS = 3;

    private ForecastAdapter mAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter must exist before initLoader, because LoaderManager may call onLoadFinished
        // at once when the loader already holds data, and that callback uses mAdapter.
        mAdapter = new ForecastAdapter(getActivity());
        setListAdapter(mAdapter);
        getLoaderManager().initLoader(CONTENT_LOADER_ID, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return QueryUtils.getCursorLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mAdapter.swapCursor(cursor);
        showListOnLoadFinished();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor from the adapter, because after onLoaderReset the loader may close it
        // and the list must not read it again.
        mAdapter.swapCursor(null);
    }

    @Override
    protected Intent getSeeMoreClickIntent(View view, int position, long id) {
        return new Intent(getActivity(), WeatherActivity2.class);
    }

    @Override
    protected Intent getItemClickIntent(View view, int position, long id) {
        return new Intent(getActivity(), WeatherActivity2.class).putExtra("city_id", (int) id);
    }

    @Override
    protected Intent getEmptyClickIntent() {
        // With no saved cities, the empty view opens an edit action on the forecast table rather
        // than the weather activity.
        return new Intent(Intent.ACTION_EDIT, Weather.Forecast.CONTENT_URI);
    }

    @Override
    protected CharSequence getEmptyText() {
        return getString(R.string.no_locations);
    }

    final class ForecastAdapter extends QVCursorAdapter {
        ForecastAdapter(Context context) {
            super(context, null, 0);
        }

        @Override
        protected int getGridItemCount(Cursor cursor) {
            // Example: 5 cities give isShowingSeeMore true and 3 rows, exactly 3 give false and 3
            // rows, and 0 give false and 0 rows.
            isShowingSeeMore = cursor.getCount() > MAX_ROWS;
            return Math.min(cursor.getCount(), MAX_ROWS);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1,
                    parent, false);
        }

        /**
         * Reads the city column by name; getColumnIndexOrThrow throws IllegalArgumentException if
         * the loader's projection lacks it.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((TextView) view).setText(cursor.getString(cursor.getColumnIndexOrThrow("city")));
        }

        @Override
        protected View getSeeMoreView(Context context, ViewGroup parent) {
            // newView never reads its cursor, so passing null works here; the inflated row is
            // stored in mSeeMoreView and given the See More text.
            mSeeMoreView = newView(context, null, parent);
            ((TextView) mSeeMoreView).setText(R.string.wgt_see_more);
            return mSeeMoreView;
        }
    }
}
