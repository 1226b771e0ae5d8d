/*
 * Runs every weather scene through a live renderer with a no-op GL and checks that switching
 * conditions hides the old scene and shows the new one. Each test creates and sizes the surface
 * before any scene is shown. Frames are then drawn one by one, with main-looper time advanced
 * between them so work posted to the main thread can run. A reflective helper reads the director's
 * private scene slots so the test can inspect them directly.
 */
package com.motorola.blur.weather2.scene2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.motorola.blur.weather2.WeatherUtil;
import com.motorola.blur.weather2.utils.TextureView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SceneTest {
    /** A GL that does nothing, as GLSurfaceView's thread would hand one to the renderer. */
    private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] {GL10.class}, (proxy, method, args) -> null);

    /**
     * Each frame is followed by 100 ms of main-looper time, so n frames cover n times 100 ms; for
     * example, 20 frames cover 2 seconds.
     */
    private static void drawFrames(SceneRenderer renderer, int frames) {
        for (int i = 0; i < frames; i++) {
            renderer.onDrawFrame(GL);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Reads the director's private mScene array by reflection and returns the scene at the given
     * index.
     */
    private static SceneFactory.Scene scene(SceneDirector director, int slot) throws Exception {
        Field scenes = SceneDirector.class.getDeclaredField("mScene");
        scenes.setAccessible(true);
        return ((SceneFactory.Scene[]) scenes.get(director))[slot];
    }

    @Test
    public void everyConditionBuildsAndDrawsItsScene() {
        Context ctx = RuntimeEnvironment.getApplication();
        SceneRenderer renderer = new SceneRenderer();
        SceneDirector director = new SceneDirector(ctx, renderer);
        // Create and size the surface before showScene, in the order a GLSurfaceView would call
        // these methods.
        renderer.onSurfaceCreated(GL, null);
        renderer.onSurfaceChanged(GL, 480, 800);

        // Checks that the factory has one map entry per Condition, so the loop below covers every
        // condition by ordinal.
        assertEquals(WeatherUtil.Condition.values().length, SceneFactory.sWeatherMap.length);
        for (int condition = 0; condition < SceneFactory.sWeatherMap.length; condition++) {
            SceneFactory.Scene scene = SceneFactory.build(ctx, condition);
            // Checks that each scene has more than one item.
            assertTrue(scene.getItems().size() > 1);
            for (TextureView item : scene.getItems()) {
                assertNotNull("condition " + condition, item);
            }
            director.showScene(condition);
            drawFrames(renderer, 5);
        }
    }

    @Test
    public void aNewConditionAnimatesTheOldSceneOut() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        SceneRenderer renderer = new SceneRenderer();
        SceneDirector director = new SceneDirector(ctx, renderer);
        renderer.onSurfaceCreated(GL, null);
        renderer.onSurfaceChanged(GL, 480, 800);

        // Rain goes into slot 1; after the switch, the clear scene is read from slot 0.
        director.showScene(WeatherUtil.Condition.RAINING.ordinal());
        drawFrames(renderer, 3);
        SceneFactory.Scene rain = scene(director, 1);
        director.showScene(WeatherUtil.Condition.CLEAR.ordinal());
        // Twenty frames give the old scene 2 seconds of main-looper time to finish animating out
        // before visibility is checked.
        drawFrames(renderer, 20);

        for (TextureView item : rain.getItems()) {
            assertEquals(View.INVISIBLE, item.getVisibility());
        }
        for (TextureView item : scene(director, 0).getItems()) {
            assertEquals(View.VISIBLE, item.getVisibility());
        }
    }
}
