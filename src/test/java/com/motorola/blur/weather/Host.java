package com.motorola.blur.weather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.motorola.blur.weather.client.AWClient;
import com.motorola.blur.weather2.WeatherUtil;
import com.motorola.blur.weather2.utils.Preferences;
import com.motorola.quickview.util.MyLooper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import stubs.ForecastServer;

/**
 * Plays the system's part under Robolectric: runs the services that were started (one instance of
 * each until it stops itself or its process ends) and idles the loopers, until nothing is left to
 * do. Broadcasts reach the manifest's receivers through Robolectric itself.
 */
public final class Host {
    /**
     * One controller per service class, kept across settle() calls. A second start of the same
     * class reaches the same instance, as on a device. It stays static until endProcess() empties
     * it.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> sServices =
            new HashMap<>();

    private Host() {
    }

    /**
     * Clears what the app keeps in static fields from an earlier test's application, as a new
     * process would start without it.
     */
    public static void newProcess() throws Exception {
        clear(Preferences.class, "sPref", null);
        clear(MyLooper.class, "sLooper", null);
        clear(WeatherUtil.class, "sWeatherUtil", null);
        clear(WeatherUtil.class, "appWidgetContext", null);
        clear(WeatherUtil.class, "locationListenerAlreadyRegistered", false);
        // The listener instances per type outlive the application, so their state is reset here
        // too.
        for (int type : new int[] {WeatherUtil.COARSE_LOCATION_LISTENER,
                WeatherUtil.FINE_LOCATION_LISTENER}) {
            WeatherUtil.LocationListenerImpl.getInstance(type).cleanup();
            WeatherUtil.LocationListenerImpl.getInstance(type).removeCurrentLocation();
        }
    }

    private static void clear(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts the forecast server stand-in on a free port and points the client at it. */
    public static ForecastServer startServer() throws Exception {
        // Port 0 lets the server take any free port; the client reaches it through the system
        // property.
        ForecastServer server = new ForecastServer(0).start();
        System.setProperty(AWClient.SERVER_PROPERTY, "http://127.0.0.1:" + server.port());
        return server;
    }

    public static void stopServer(ForecastServer server) {
        server.stop();
        System.clearProperty(AWClient.SERVER_PROPERTY);
    }

    /** Runs everything that is ready now; delayed tasks stay queued. */
    @SuppressWarnings("unchecked")
    public static void settle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Capped at 100 rounds, so services that keep starting each other cannot loop forever;
        // past the cap it returns with work left.
        for (int round = 0; round < 100; round++) {
            idleLoopers();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                // Idling again can start more services. Peeking leaves such an intent queued for
                // the next round.
                idleLoopers();
                if (shadowOf(app).peekNextStartedService() == null) {
                    return;
                }
                continue;
            }
            Class<? extends Service> cls =
                    (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = sServices.get(cls);
            if (controller == null) {
                controller = Robolectric.buildService(cls, intent).create();
                sServices.put(cls, controller);
            }
            // The round number serves as the start id, so each start in one settle() gets a
            // different id.
            controller.withIntent(intent).startCommand(0, round);
            // A service that stopped itself is destroyed and forgotten, so its next start creates
            // a new instance.
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                controller.destroy();
                sServices.remove(cls);
            }
        }
    }

    /**
     * Destroys the services still running, as they end with the test's process: call it when a
     * test ends, before Robolectric drops the receivers they registered.
     */
    public static void endProcess() {
        // Destroyed before the map is cleared, so each service's onDestroy runs once.
        for (ServiceController<? extends Service> controller : sServices.values()) {
            controller.destroy();
        }
        sServices.clear();
    }

    /** The service instance now running, or null. */
    public static <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = sServices.get(cls);
        return controller == null ? null : cls.cast(controller.get());
    }

    private static void idleLoopers() {
        // Three passes let work posted from one looper to another earlier in the list still run in
        // this call.
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Only loopers whose thread is still alive are idled.
                if (looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        }
    }
}
