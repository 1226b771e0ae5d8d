package com.motorola.blur.weather.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.motorola.blur.provider.Weather;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Exercises the forecast content provider through the application's ContentResolver. It covers
 * inserts built by row(), queries by selection and by item URI, updates and deletes, the MIME
 * types, and the refusal of a duplicate location code and of inserts on an item URI.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherProviderTest {

    /** A row with the values every insert must carry. */
    public static ContentValues row(String code, String city) {
        ContentValues v = new ContentValues();
        v.put("location_code", code);
        v.put("city", city);
        v.put("forecast_json", "{}");
        v.put("last_update", 1L);
        v.put("last_partial_update", 1L);
        return v;
    }

    @Test
    public void insertQueryUpdateDeleteOneRow() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // Each insert returns the new row's URI; the second one is used below as the item URI for
        // the update and the query.
        Uri first = cr.insert(Weather.Forecast.CONTENT_URI, row("A", "Alpha"));
        Uri second = cr.insert(Weather.Forecast.CONTENT_URI, row("B", "Beta"));
        assertNotNull(first);
        assertNotNull(second);

        try (Cursor c = cr.query(Weather.Forecast.CONTENT_URI, new String[] {"city"},
                "location_code=?", new String[] {"B"}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Beta", c.getString(0));
        }

        ContentValues v = new ContentValues();
        v.put("city", "Beta2");
        // Updating through the item URI with no selection touches only that row, so the count is
        // 1.
        assertEquals(1, cr.update(second, v, null, null));
        try (Cursor c = cr.query(second, new String[] {"city", "is_current_location"}, null, null,
                null)) {
            c.moveToFirst();
            assertEquals("Beta2", c.getString(0));
            // is_current_location was not among the inserted values and reads back as 0.
            assertEquals(0, c.getInt(1));
        }

        // the caller's selection stays inside the row's id filter
        assertEquals(1, cr.delete(first, "city=? OR city=?", new String[] {"Alpha", "Beta2"}));
        // Beta2 matched the selection but not the id in the URI, so it is the one row left.
        try (Cursor c = cr.query(Weather.Forecast.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void typesDuplicatesAndItemInserts() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        assertEquals(Weather.Forecast.CONTENT_TYPE, cr.getType(Weather.Forecast.CONTENT_URI));
        assertEquals(Weather.Forecast.CONTENT_ITEM_TYPE,
                cr.getType(ContentUris.withAppendedId(Weather.Forecast.CONTENT_URI, 3)));

        assertNotNull(cr.insert(Weather.Forecast.CONTENT_URI, row("A", "Alpha")));
        // A second row with location code A is refused: insert returns null instead of a URI and
        // does not throw.
        assertNull(cr.insert(Weather.Forecast.CONTENT_URI, row("A", "Again")));

        boolean thrown = false;
        try {
            // Insert accepts only the table URI; an item URI throws IllegalArgumentException,
            // which the flag records so the assertion can follow the try.
            cr.insert(ContentUris.withAppendedId(Weather.Forecast.CONTENT_URI, 1), row("C", "C"));
        } catch (IllegalArgumentException e) {
            thrown = true;
        }
        assertTrue(thrown);
    }
}
