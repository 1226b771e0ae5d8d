/*
 * Runs the app's start-up under Robolectric and reports the screen it ends on. start() points the
 * client at a local ForecastServer unless the server property is already set, then launches
 * WeatherActivity2. It then builds each activity the current top one started, calling
 * Host.settle() after each so services and looper work finish before the next step. The last
 * activity's decor view is drawn into a bitmap saved as PNG, and printTexts walks its view tree.
 */
package com.motorola.blur.weather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.motorola.blur.weather.client.AWClient;
import com.motorola.blur.weather2.WeatherActivity2;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.ForecastServer;

/**
 * Starts the app under Robolectric, its host here: the forecast server stand-in, then the launcher
 * activity, and each activity it starts in turn, as the system would. Writes what the top screen
 * shows to target/screen.png and prints its visible texts. Run: mvn test -Dtest=StartApp
 * (-Dweather.testForecasts=true for the test-forecast mode). Not a test: surefire runs it only
 * when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ForecastServer server = null;
        // A server URL given on the command line is kept, and then no local server is started or
        // stopped here.
        if (System.getProperty(AWClient.SERVER_PROPERTY) == null) {
            server = Host.startServer();
        }
        Intent launch = new Intent(Intent.ACTION_MAIN)
                .setClass(RuntimeEnvironment.getApplication(), WeatherActivity2.class)
                .putExtra("com.motorola.blur.weather.extra.TEST_FORECASTS",
                        Boolean.getBoolean("weather.testForecasts"));
        Activity top = Robolectric.buildActivity(WeatherActivity2.class, launch).setup().get();
        Host.settle();
        // getNextStartedActivity consumes each recorded start, so the loop ends when the newest
        // activity started none; the last one built is the screen reported.
        for (Intent next; (next = shadowOf(top).getNextStartedActivity()) != null; ) {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class);
            top = Robolectric.buildActivity(cls, next).setup().get();
            Host.settle();
        }

        View screen = top.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + top.getClass().getSimpleName() + " (target/screen.png)");
        printTexts(screen);
        if (server != null) {
            Host.stopServer(server);
        }
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with all its children, so texts inside a
        // GONE or INVISIBLE group are never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
