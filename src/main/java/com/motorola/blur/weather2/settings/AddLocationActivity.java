/*
 * Lets the user search for a city and return it as the activity result. A search from the button
 * or the keyboard action hides the keyboard and shows a progress dialog. It then posts the lookup
 * to a handler on the MyLooper singleton, and the results come back on the UI thread into a list
 * adapter. If nothing is found and the default language is not English, the search is retried once
 * with US English. Tapping a result checks the forecast provider for that location code and
 * fetches weather only for a new location. It then finishes with RESULT_OK and the models as
 * strings. onResume presets RESULT_CANCELED, and the adapter is kept across configuration changes.
 */
package com.motorola.blur.weather2.settings;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.blur.provider.Weather;
import com.motorola.blur.weather.client.WeatherClient;
import com.motorola.blur.weather.provider.LocationModel;
import com.motorola.blur.weather.provider.WeatherModel;
import com.motorola.homelib.R;
import com.motorola.quickview.util.Logger;
import com.motorola.quickview.util.MyLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AddLocationActivity extends ListActivity {

    protected static final String TAG = AddLocationActivity.class.getSimpleName();
    WeatherClient mClient;
    LocationAdapter mLocationAdapter;
    Handler mHandler;
    /**
     * The highest display order in the forecast table, refreshed on every resume; it is 0 when the
     * table is empty.
     */
    int mLastDisplayOrder;
    /**
     * Limits the US-English fallback to one run per user search; invokeSearch clears it again.
     */
    boolean retryCitySearch = false;
    /**
     * The dialog ids are consecutive: 100, 101 and 102.
     */
    private static final int DIALOG_SAVE_PROGRESS = 100;
    private static final int DIALOG_SEARCH_PROGRESS = DIALOG_SAVE_PROGRESS + 1;
    private static final int DIALOG_CITY_SEARCH_INACCESSIBLE = DIALOG_SEARCH_PROGRESS + 1;
    public static final String LOCATION_MODEL = "location_model";
    public static final String WEATHER_MODEL = "weather_model";

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog;
        if (id == DIALOG_SAVE_PROGRESS) {
            dialog = new ProgressDialog(this);
            dialog.setCancelable(true);
            ((ProgressDialog)dialog).setIndeterminate(true);
            ((ProgressDialog)dialog).setMessage(getString(R.string.retrieving_forecast));
        } else if (id == DIALOG_SEARCH_PROGRESS) {
            dialog = new ProgressDialog(this);
            dialog.setCancelable(true);
            ((ProgressDialog)dialog).setIndeterminate(true);
            ((ProgressDialog)dialog).setMessage(getString(R.string.searching_for_matching_locations));
        } else if (id == DIALOG_CITY_SEARCH_INACCESSIBLE) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setPositiveButton(R.string.ok_button, null);
            builder.setTitle(R.string.loc_data_temp_unavail);
            builder.setMessage(R.string.error_add_city_unavailable);
            dialog = builder.create();
        } else {
            dialog = super.onCreateDialog(id, args);
        }
        return dialog;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        final LocationModel locationModel = (LocationModel) l.getItemAtPosition(position);
        final String code = locationModel.getString(LocationModel.Key.TEXT_LOCATION_CODE);
        if (TextUtils.isEmpty(code)) {
            // really not supposed to happen.
            Logger.w(TAG, "Encountered an empty location code.");
        } else {
            showDialog(DIALOG_SAVE_PROGRESS);

            // The provider query and the weather fetch run on mHandler's looper, using the
            // location and code captured here.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.putExtra(LOCATION_MODEL, locationModel.toString());

                    // A non-null id means this location already has a stored forecast, so only
                    // LOCATION_MODEL is returned and no weather is fetched.
                    Long forecastId = getForecastForLocation(code);
                    if (forecastId == null) {
                        // Location is new, get weather to include in the return.
                        WeatherModel w = mClient.getWeather(getApplicationContext(), code);
                        // On failure, setResult is never called, so the result stays
                        // RESULT_CANCELED from onResume while the activity still finishes.
                        if (w == null || !w.isValid()) {
                            Toast.makeText(AddLocationActivity.this, R.string.cant_get_forecast, Toast.LENGTH_SHORT).show();

                            dismiss();
                            return;
                        }

                        intent.putExtra(WEATHER_MODEL, w.toString());
                    }

                    // The result is set before dismiss so that it is already in place when finish
                    // runs.
                    setResult(RESULT_OK, intent);

                    dismiss();
                }

                private void dismiss() {
                    // The dialog dismissal and finish are posted to the UI thread, because this
                    // runs on mHandler's looper.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                dismissDialog(DIALOG_SAVE_PROGRESS);
                            } catch (IllegalArgumentException e) {
                                // dialog wasn't showing. weird.
                            }

                            finish();
                        }
                    });
                }
            });
        }
    }

    /**
     * Returns the _ID of the first forecast row whose location_code matches. It returns null when
     * there is no match or the cursor is null, and the finally block closes the cursor even on the
     * early return.
     */
    Long getForecastForLocation(String code) {
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(Weather.Forecast.CONTENT_URI,
                    new String[] {
                            Weather.Forecast.LOCATION_CODE,
                            Weather.Forecast._ID
                    },
                    "location_code=?",
                    new String[] {
                            code
                    },
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(cursor.getColumnIndexOrThrow(Weather.Forecast._ID));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.addlocation);
        setTitle(R.string.find_city);
        // Enable the home menu item
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        mClient = WeatherClient.Factory.produce(this);

        // Every search, retry and save task is queued on this one handler, so they run one after
        // another in posting order.
        mHandler = new Handler(MyLooper.singleton());

        ImageButton locationSearchButton = (ImageButton) findViewById(R.id.addlocation_search);
        final EditText searchTextView = (EditText) findViewById(R.id.addlocation_term);

        locationSearchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                invokeSearch();
            }
        });

        searchTextView.setOnEditorActionListener(new EditText.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // This is a bit test, not an equality check. With the framework values GO 2,
                // SEARCH 3 and DONE 6, all three start a search. Returning true consumes every
                // editor action.
                if ((actionId & EditorInfo.IME_ACTION_GO) != 0) {
                    invokeSearch();
                }
                return true;
            }
        });

        // A retained adapter restores the previous results after a configuration change, and the
        // count line is shown again only if there were results.
        mLocationAdapter = (LocationAdapter) getLastNonConfigurationInstance();
        if (mLocationAdapter == null) {
            mLocationAdapter = new LocationAdapter(this);
        } else if (mLocationAdapter.getCount() > 0) {
            showResultsText(mLocationAdapter.getCount());
        }
        setListAdapter(mLocationAdapter);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return mLocationAdapter;
    }

    private void invokeSearch() {
        // A new user search re-arms the one-time English fallback.
        retryCitySearch = false;
        final EditText searchbox = (EditText) findViewById(R.id.addlocation_term);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchbox.getWindowToken(), 0);

        final String searchTerm = searchbox.getText().toString();
        // An empty term does nothing: no dialog is shown and no lookup is queued.
        if (!TextUtils.isEmpty(searchTerm)) {
            showDialog(DIALOG_SEARCH_PROGRESS);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    final List<LocationModel> holders = mClient.getLocations(searchTerm);
                    handleSearchLocationResults(holders);
                }
            });
        }
    }

    // Repeats the current search with the given language and country.
    private void retrySearchWithLangCode(final String lang, final String country) {
        // Re-reads the box text when the retry is set up. No progress dialog is shown, because the
        // one from invokeSearch is still up: handleSearchLocationResults returned before
        // dismissing it.
        final EditText searchbox = (EditText) findViewById(R.id.addlocation_term);
        final String searchTerm = searchbox.getText().toString();
        if (!TextUtils.isEmpty(searchTerm)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    final List<LocationModel> holders = mClient.getLocations(searchTerm, lang, country);
                    handleSearchLocationResults(holders);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Preset so that leaving by back or home without picking a city returns RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        mLastDisplayOrder = getLastDisplayOrder();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean retVal = false;
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                retVal = true;
                break;

            default:
                retVal = super.onOptionsItemSelected(menuItem);
                break;
        }
        return retVal;
    }

    /**
     * Sorts by display order ascending and reads the last row, which gives the maximum; for
     * example, orders 1, 3, 2 give 3. It returns 0 for an empty table or a null cursor.
     */
    private int getLastDisplayOrder() {
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(Weather.Forecast.CONTENT_URI,
                    new String[] {Weather.Forecast.DISPLAY_ORDER},
                    null,
                    null,
                    Weather.Forecast.DISPLAY_ORDER);
            if (cursor != null && cursor.getCount() != 0 && cursor.moveToLast()) {
                return cursor.getInt(0);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return 0;
    }

    private class LocationAdapter extends ArrayAdapter<LocationModel> {

        public LocationAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1, new ArrayList<LocationModel>());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the simple_list_item_1 TextView built by ArrayAdapter and replaces its text
            // with the city and state put through the city_state string.
            TextView view = (TextView) super.getView(position, convertView, parent);
            LocationModel h = getItem(position);
            view.setText(AddLocationActivity.this.getString(R.string.city_state, h.getString(LocationModel.Key.TEXT_CITY), h.getString(LocationModel.Key.TEXT_STATE)));
            return view;
        }

    }

    /**
     * Runs on the UI thread. A null list means the lookup failed and the unavailable dialog is
     * shown; an empty list means no city matched.
     */
    void handleSearchLocationResults(final List<LocationModel> holders) {
        runOnUiThread(new Runnable() {
            public void run() {
                mLocationAdapter.clear();

                if (holders != null) {
                    mLocationAdapter.clear();

                    // On the first empty result with a non-English default language, the code
                    // retries and returns early. It then leaves the progress dialog and the count
                    // text to the retry's own result; otherwise it shows a toast.
                    if (holders.size() == 0) {
                        // try again with en_US
                        if (!retryCitySearch) {
                            retryCitySearch = true;

                            Locale currentLocale = Locale.getDefault();
                            // The comparison uses ISO3 language codes; for example, a German
                            // default gives "deu", which differs from "eng", so the retry uses
                            // "en" and "US".
                            if (!currentLocale.getISO3Language().equals(Locale.US.getISO3Language())) {
                                retrySearchWithLangCode(Locale.US.getLanguage(), Locale.US.getCountry());
                                return;
                            }
                        }
                        Toast.makeText(AddLocationActivity.this, R.string.no_cities_found, Toast.LENGTH_SHORT).show();
                    } else {
                        for (LocationModel h : holders) {
                            mLocationAdapter.add(h);
                        }
                    }

                    // After an empty result, this shows a count of 0 next to the toast.
                    showResultsText(holders.size());
                } else {
                    showResultsText(0);
                    showDialog(DIALOG_CITY_SEARCH_INACCESSIBLE);
                }

                // Reached on every path except the retry return, so the progress dialog closes
                // only once the final result is shown.
                try {
                    dismissDialog(DIALOG_SEARCH_PROGRESS);
                } catch (IllegalArgumentException e) {
                    // dialog wasn't showing. weird.
                }
            }
        });
    }

    private void showResultsText(int count) {
        TextView tv = (TextView) findViewById(R.id.result_string_view);
        if (tv != null) {
            tv.setText(String.format("%s (%d)", getString(R.string.result_string), count));
            tv.setVisibility(View.VISIBLE);
        }
    }

}
