/*
 * Checks three helpers used by the weather scenes in isolation, with no renderer involved. These
 * are a timed value animation, a rounding helper for sizes, and sprite sheet construction with
 * input validation.
 */
package com.motorola.blur.weather2.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SceneRulesTest {

    @Test
    public void valueAnimationStepsThroughItsRowsAndRestarts() {
        // Each row pairs a time span with a value. Counting from the start time of 1000, time 1120
        // is 120 ms in, past the first row's 100 ms, so the value is 2. Time 1240 is 240 ms in,
        // within the 250 ms total, so the value is 4.
        BlurUtils.ValueAnimation anim = new BlurUtils.ValueAnimation(
                new float[][] {{100, 1}, {50, 2}, {50, 3}, {50, 4}}, true);
        anim.setStartTime(1000);
        assertEquals(1, anim.getValue(1100), 0);
        assertEquals(2, anim.getValue(1120), 0);
        assertEquals(4, anim.getValue(1240), 0);
        assertEquals(4, anim.getValue(1500), 0);
        // Time 1500 is past the 250 ms total, so the last value is held once; the next frame at
        // 1510 restarts from 1 because the animation repeats.
        assertEquals(1, anim.getValue(1510), 0);
        // a frame that skips past several rows holds the last value once, then restarts
        anim.setStartTime(2000);
        assertEquals(4, anim.getValue(2600), 0);
        assertEquals(1, anim.getValue(2610), 0);

        BlurUtils.ValueAnimation once = new BlurUtils.ValueAnimation(
                new float[][] {{100, 1}, {50, 2}}, false);
        once.setStartTime(0);
        // Without repeat, the animation stays on its last value at every later time.
        assertEquals(2, once.getValue(500), 0);
        assertEquals(2, once.getValue(900), 0);
    }

    @Test
    public void multipleSizeFactorIsTheNextMultipleAboveTheLimit() {
        // The result is a multiple of the first argument and always lies strictly above the limit:
        // 100 rounds up to 128, and 128 itself goes up to 192. A limit of 0 gives one multiple,
        // 64.
        assertEquals(128, BlurUtils.getMultipleSizeFactor(64, 100));
        assertEquals(192, BlurUtils.getMultipleSizeFactor(64, 128));
        assertEquals(64, BlurUtils.getMultipleSizeFactor(64, 0));
        // A negative factor comes back unchanged.
        assertEquals(-5, BlurUtils.getMultipleSizeFactor(-5, 100));
    }

    @Test
    public void spriteSheetRejectsBadElements() {
        int texture = com.motorola.homelib.R.drawable.moon;
        boolean tooFew = false;
        try {
            // A seven-value element is rejected as too short.
            SpriteSheet.create(RuntimeEnvironment.getApplication(), texture,
                    new int[][] {{0, 0, 0, 0, 0, 1, 1}});
        } catch (IllegalArgumentException e) {
            tooFew = true;
        }
        boolean odd = false;
        try {
            // A ten-value element is rejected because its length is odd.
            SpriteSheet.create(RuntimeEnvironment.getApplication(), texture,
                    new int[][] {{0, 0, 0, 0, 0, 1, 1, 2, 2, 3}});
        } catch (IllegalArgumentException e) {
            odd = true;
        }
        assertTrue(tooFew && odd);
        // the default element is one quad over the whole 128x128 texture, anchored at its centre
        SpriteSheet whole = SpriteSheet.create(RuntimeEnvironment.getApplication(), texture);
        // Vertex data for the second element starts at offset 4, which is one quad's worth of
        // vertices.
        assertEquals(4, whole.vertOffsets[1]);
        assertEquals(-64, whole.verts.get(0), 0);
        assertEquals(-64, whole.verts.get(1), 0);
        // The first vertex sits at minus half the texture size on both axes, and its texture v
        // coordinate is 1.
        assertEquals(1, whole.textCoords.get(1), 0);
    }
}
