/*
 * Exercises the quick-view support pieces used by the forecast widget: badge intents, the badge
 * receiver's broadcast replies, a batch-loading cache, a cursor adapter, an app-icon lookup and a
 * content observer that groups changes together. Each of these is checked through the broadcasts
 * it sends, the intent extras it sets or the listener callbacks it makes. Time-based behaviour is
 * driven by advancing Robolectric loopers, so posted work runs only when a test lets time pass.
 */
package com.motorola.quickview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.motorola.blur.provider.Weather;
import com.motorola.blur.weather.provider.WeatherProviderTest;
import com.motorola.blur.weather.quickview.ForecastBadgeManager;
import com.motorola.blur.weather.quickview.ForecastBadgeReceiver;
import com.motorola.blur.weather.quickview.ForecastQuickView;
import com.motorola.blur.weather2.WeatherActivity2;
import com.motorola.quickview.activity.QVCursorAdapter;
import com.motorola.quickview.badge.BadgeShortcutManager.BadgeShortcutHelper;
import com.motorola.quickview.util.BatchLoadedCache;
import com.motorola.quickview.util.QVBaseContentObserver;
import com.motorola.quickview.util.QVUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuickViewPartsTest {

    /**
     * Looks through every broadcast sent so far and returns the last one with the given action, or
     * null if none was sent.
     */
    private static Intent lastBroadcast(Application app, String action) {
        Intent last = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                last = i;
            }
        }
        return last;
    }

    @Test
    public void badgeCountsAndSwipeIntent() {
        Application app = RuntimeEnvironment.getApplication();
        Intent badge = new Intent();
        BadgeShortcutHelper.updateBadgeWithCount(app, badge, 999);
        assertEquals("999", badge.getStringExtra("badge_text"));
        // Counts above 999 are capped as "999+".
        BadgeShortcutHelper.updateBadgeWithCount(app, badge, 1000);
        assertEquals("999+", badge.getStringExtra("badge_text"));
        BadgeShortcutHelper.updateBadgeWithCount(app, badge, 0);
        // A count of 0 still writes the extra, but with a null value, which clears any badge text
        // set before.
        assertTrue(badge.hasExtra("badge_text"));
        assertNull(badge.getStringExtra("badge_text"));

        // the example's manager sends its swipe intent once, while quick views are enabled
        ForecastBadgeManager manager = new ForecastBadgeManager();
        // With one forecast row in the provider, the broadcast badge text is expected to be "1".
        app.getContentResolver().insert(Weather.Forecast.CONTENT_URI,
                WeatherProviderTest.row("X", "X"));
        manager.broadcastUpdateBadgeIntent(app, true);
        Intent update = lastBroadcast(app, "com.motorola.homescreen.action.BADGE_DATA_UPDATED");
        assertEquals("1", update.getStringExtra("badge_text"));

        Intent swipe = new Intent();
        BadgeShortcutHelper.updateShortcutSwipeEvent(app, swipe,
                new Intent(app, ForecastQuickView.class));
        assertNotNull(swipe.getParcelableExtra("swipe_intent"));

        // Wraps the app so that getBoolean returns false for every resource id, which turns off
        // the resource flag that enables quick views.
        ContextWrapper disabled = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                Resources res = super.getResources();
                return new Resources(res.getAssets(), res.getDisplayMetrics(),
                        res.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        return false;
                    }
                };
            }
        };
        BadgeShortcutHelper.updateShortcutSwipeEvent(disabled, swipe,
                new Intent(app, ForecastQuickView.class));
        // When quick views are off, the swipe extra is still written, but with a null value that
        // replaces the intent set above.
        assertTrue(swipe.hasExtra("swipe_intent"));
        assertNull(swipe.getParcelableExtra("swipe_intent"));
    }

    @Test
    public void badgeReceiverAnswersRegisterAndForcesUpdates() {
        Application app = RuntimeEnvironment.getApplication();
        ForecastBadgeReceiver receiver = new ForecastBadgeReceiver();
        // A register request is answered with a broadcast that names the forecast content URI, its
        // content type and the badge manager class.
        receiver.onReceive(app,
                new Intent("com.motorola.quickview.ACTION_REQUEST_REGISTER_DATA_OBSERVER_TYPE"));
        Intent reply = lastBroadcast(app,
                "com.motorola.quickview.ACTION_RESPOND_REGISTER_DATA_OBSERVER_TYPE");
        assertEquals(Weather.Forecast.CONTENT_URI, reply.getParcelableExtra(
                "com.motorola.quickview.EXTRA_DATA_OBSERVER_CONTENT_URI"));
        assertEquals(Weather.Forecast.CONTENT_TYPE,
                reply.getStringExtra("com.motorola.quickview.EXTRA_DATA_OBSERVER_TYPE"));
        assertEquals(ForecastBadgeManager.class, reply.getSerializableExtra(
                "com.motorola.quickview.EXTRA_DATA_OBSERVER_BADGE_MANAGER_NAME"));

        // Any other action is expected to make the receiver broadcast a forced observer update for
        // the forecast type.
        receiver.onReceive(app, new Intent("anything.else"));
        Intent force = lastBroadcast(app, "com.motorola.quickview.ACTION_FORCE_UPDATE_OBSERVER");
        assertEquals(Weather.Forecast.CONTENT_TYPE,
                force.getStringExtra("com.motorola.quickview.EXTRA_DATA_OBSERVER_TYPE"));
    }

    @Test
    public void batchLoadedCacheLoadsQueuedKeysTogether() {
        HandlerThread thread = new HandlerThread("cache");
        thread.start();
        final List<Set<String>> batches = new ArrayList<>();
        // The hook runs on the cache thread with every key that was queued. It stores each key's
        // upper-cased form and returns how many keys it loaded.
        BatchLoadedCache<String, String> cache = new BatchLoadedCache<String, String>(10,
                thread.getLooper()) {
            @Override
            public int batchLoadValuesHook(Set<String> keys) {
                batches.add(keys);
                for (String key : keys) {
                    setValue(key, key.toUpperCase());
                }
                return keys.size();
            }
        };
        final List<Integer> notified = new ArrayList<>();
        // Listener messages are delivered on the main looper, so that looper must be idled before
        // the notified list is checked.
        cache.addOnCacheChangedListener(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                notified.add(msg.what);
            }
        });

        // A cache miss returns null and queues the key; asking for "a" twice still puts it in the
        // batch only once.
        assertNull(cache.getValue("a"));
        assertNull(cache.getValue("b"));
        assertNull(cache.getValue("a"));
        shadowOf(thread.getLooper()).idle();
        // Idling without moving the clock runs nothing, because the batch load waits for the
        // delay.
        assertTrue(batches.isEmpty());

        // Advancing 1 ms past the delay makes all queued keys load together in one batch.
        shadowOf(thread.getLooper()).idleFor(Duration.ofMillis(
                BatchLoadedCache.DEFAULT_MILLISE_DELAY_BEFORE_BATCHLOAD + 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, batches.size());
        assertEquals(Set.of("a", "b"), batches.get(0));
        assertEquals("A", cache.getValue("a"));
        assertEquals(List.of(BatchLoadedCache.MESSAGE_CACHE_HAS_NEW_VALUES), notified);

        // a load due while paused waits for resume, which loads and tells the listeners
        cache.pause();
        // A load that falls due while the cache is paused is held back; resume then runs it, and
        // listeners receive a second message.
        assertNull(cache.getValue("c"));
        shadowOf(thread.getLooper()).idleFor(Duration.ofMillis(
                BatchLoadedCache.DEFAULT_MILLISE_DELAY_BEFORE_BATCHLOAD + 1));
        cache.resume();
        shadowOf(thread.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Set.of("c"), batches.get(1));
        assertEquals("C", cache.getValue("c"));
        assertEquals(2, notified.size());
        thread.quit();
    }

    @Test
    public void cursorAdapterShowsTheCursorItWasBuiltWith() {
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id"});
        for (int i = 1; i <= 5; i++) {
            cursor.addRow(new Object[] {i});
        }
        QVCursorAdapter adapter = new QVCursorAdapter(RuntimeEnvironment.getApplication(),
                cursor, 0) {
            @Override
            protected int getGridItemCount(Cursor c) {
                // Limits the grid to at most 3 items, so a 5-row cursor shows 3.
                return Math.min(c.getCount(), 3);
            }

            @Override
            protected View getSeeMoreView(Context context, ViewGroup parent) {
                return null;
            }
        };
        assertEquals(3, adapter.getCount());
    }

    @Test
    public void appIconOfAnActivityWithADrawnIcon() {
        Application app = RuntimeEnvironment.getApplication();
        // the launcher activity's default icon is adaptive, not a bitmap
        assertNull(QVUtils.getAppIconByIntent(app, new Intent(app, WeatherActivity2.class)));
    }

    @Test
    public void contentObserverCoalescesABurstOfChanges() {
        Application app = RuntimeEnvironment.getApplication();
        final int[] calls = {0};
        QVBaseContentObserver observer = new QVBaseContentObserver("forecasts",
                new Handler(Looper.getMainLooper())) {
            @Override
            public void doOnContentChanged() {
                calls[0]++;
            }
        };
        Uri uri = Weather.Forecast.CONTENT_URI;
        app.getContentResolver().registerContentObserver(uri, true, observer);
        for (int i = 0; i < 3; i++) {
            app.getContentResolver().notifyChange(uri, null);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, calls[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, calls[0]);

        // A later change on its own triggers one more call, so grouping changes does not swallow
        // new ones.
        app.getContentResolver().notifyChange(uri, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, calls[0]);
    }
}
