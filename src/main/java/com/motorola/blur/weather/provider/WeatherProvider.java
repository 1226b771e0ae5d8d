/*
 * Exposes a single forecast table of a SQLite database through content URIs, either the whole
 * collection or one row selected by a numeric id. The UriMatcher turns each URI into a match code,
 * and getTable and getSelection turn that code into the table name and a where clause shared by
 * delete and update. Query, insert, update and delete are the *Internal hooks of
 * DatabaseContentProvider. Inserts, updates and deletes that change rows notify observers of the
 * URI, and query cursors register for those notifications.
 */
package com.motorola.blur.weather.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.motorola.blur.provider.Weather;
import com.motorola.blur.util.database.DatabaseContentProvider;
import com.motorola.quickview.util.Logger;

public class WeatherProvider extends DatabaseContentProvider {
    private static final String TAG = WeatherProvider.class.getSimpleName();

    private static final String DB_NAME = "weather";
    /**
     * upgradeDatabase rebuilds any schema older than this version.
     */
    private static final int DB_VERSION = 200;

    /**
     * Match codes for the collection URI and the single-row URI (the table name followed by /id).
     */
    private static final int MATCH_FORECASTS = 2;
    private static final int MATCH_FORECAST = 4;

    private static UriMatcher sUriMatcher;

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(Weather.AUTHORITY, Weather.Forecast.TABLE_NAME, MATCH_FORECASTS);
        sUriMatcher.addURI(Weather.AUTHORITY, Weather.Forecast.TABLE_NAME + "/#", MATCH_FORECAST);
    }

    @Override
    public void bootstrapDatabase(SQLiteDatabase db) {
        Logger.i(TAG, "*bootstrapDatabase*");
        // Logs the exact DDL executed below.
        Logger.i(TAG, Weather.Forecast.CREATE_STATEMENT);

        // Runs the forecast table's CREATE statement on the given database.
        db.execSQL(Weather.Forecast.CREATE_STATEMENT);
    }

    @Override
    protected boolean upgradeDatabase(SQLiteDatabase db, int oldVersion,
            int newVersion) {

        // Any schema older than DB_VERSION is dropped and rebuilt, so all saved forecasts are lost.
        // Newer versions are left untouched.
        if (oldVersion < DB_VERSION) {
            // The table is dropped before bootstrapDatabase runs so that the CREATE statement does
            // not hit an existing table.
            db.execSQL("DROP TABLE IF EXISTS " + Weather.Forecast.TABLE_NAME);
            bootstrapDatabase(db);
        }

        return false;
    }

    public WeatherProvider() {
        super(DB_NAME, DB_VERSION);
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case MATCH_FORECASTS:
                return Weather.Forecast.CONTENT_TYPE;
            case MATCH_FORECAST:
                return Weather.Forecast.CONTENT_ITEM_TYPE;
            default:
                break;
        }
        return null;
    }

    @Override
    protected int deleteInternal(SQLiteDatabase db, Uri uri,
            String selection, String[] selectionArgs) {

        int match = sUriMatcher.match(uri);
        String table = getTable(uri, match);
        String whereclause = getSelection(selection, match, uri);
        // When getSelection returns an empty string, the delete has no WHERE clause and removes
        // every row of the table.
        int result = db.delete(table, whereclause, selectionArgs);
        // Observers are notified only when at least one row was removed.
        if (0 != result) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return result;
    }

    @Override
    protected Uri insertInternal(SQLiteDatabase db, Uri uri,
            ContentValues values) {
        long id = 0;
        Uri insertUri = null;
        String table;
        // Passed as SQLiteDatabase.insert's nullColumnHack, so an empty ContentValues still
        // inserts a row by writing NULL into the display order column.
        String defaultHack = null;
        Uri baseUri;

        // Only the collection URI accepts inserts. A single-row URI or an unknown URI throws
        // IllegalArgumentException.
        switch (sUriMatcher.match(uri)) {
            case MATCH_FORECASTS:
                table = Weather.Forecast.TABLE_NAME;
                defaultHack = Weather.Forecast.DISPLAY_ORDER;
                baseUri = Weather.Forecast.CONTENT_URI;
                id = db.insert(table, defaultHack, values);
                // insert returns -1 on failure, and then the method returns null without notifying
                // anyone.
                if (id > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                    insertUri = ContentUris.withAppendedId(baseUri, id);
                }
                break;
            default:
                throw new IllegalArgumentException(
                        "Encountered unsupported uri, " + uri);
        }
        return insertUri;
    }

    @Override
    protected Cursor queryInternal(SQLiteDatabase db, Uri uri,
            String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        int match = sUriMatcher.match(uri);
        qb.setTables(getTable(uri, match));
        // For a single-row URI the id filter is added here, and SQLiteQueryBuilder combines it
        // with the caller's selection using AND.
        switch (sUriMatcher.match(uri)) {
            case MATCH_FORECAST:
                qb.appendWhere(Weather.Forecast._ID + "=" + ContentUris.parseId(uri));
                break;
            default:
                // Default is a query
                break;
        }

        Cursor cursor = qb.query(db, projection, selection, selectionArgs, null,
                null, sortOrder);

        // Lets the cursor's observers hear the notifyChange calls made by insert, update and
        // delete on this URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    protected int updateInternal(SQLiteDatabase db, Uri uri,
            ContentValues values, String selection, String[] selectionArgs) {

        int match = sUriMatcher.match(uri);
        String table = getTable(uri, match);
        String whereclause = getSelection(selection, match, uri);
        // Update takes the same where clause as delete, so an empty clause updates every row.
        int result = db.update(table, values, whereclause, selectionArgs);
        if (0 < result) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return result;
    }

    /**
     * Builds the row filter for a single-row URI and appends the caller's selection, in
     * parentheses, after AND. For example, forecast/5 with "error=1" gives "_id = 5 AND (error=1)".
     */
    private static String getSelection(String selection, int match, Uri uri) {
        StringBuilder whereClauseBuilder = new StringBuilder();
        switch (match) {
            case MATCH_FORECAST:
                whereClauseBuilder.append(Weather.Forecast._ID + " = " + ContentUris.parseId(uri));
                break;
            default:
                // Default is a query with optional selection
                break;
        }

        // The parentheses keep an OR in the caller's selection from escaping the id filter. For
        // example, "a=1 OR b=2" becomes "_id = 5 AND (a=1 OR b=2)".
        if ((selection != null) && (selection.length() > 0)) {
            if (whereClauseBuilder.length() > 0) {
                whereClauseBuilder.append(" AND ");
            }
            whereClauseBuilder.append('(').append(selection).append(')');
        }

        return whereClauseBuilder.toString();
    }

    /**
     * Both URI forms map to the forecast table, and any other match code returns null.
     */
    private static String getTable(Uri uri, int match) {
        String table = null;
        switch (match) {
            case MATCH_FORECASTS:
            case MATCH_FORECAST:
                table = Weather.Forecast.TABLE_NAME;
                break;
            default:
                // no other tables
                break;
        }
        return table;
    }
}
