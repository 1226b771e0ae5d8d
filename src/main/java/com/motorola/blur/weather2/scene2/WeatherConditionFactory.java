/*
 * Fills a list with the TextureView layers of a weather scene, with one ConditionFactory class per
 * condition and time of day. A caller picks an implementation and passes its own list, and create
 * appends layers from the light, cloud, rain, snow, star and lightning factories in a fixed order.
 * The night variants of the partly cloudy, cloudy and raining scenes use MOVING_DARK_CLOUDS where
 * the day ones use MOVING_WHITE_CLOUDS. The thunder and snowing pairs add identical layers.
 */
package com.motorola.blur.weather2.scene2;

import android.content.Context;

import com.motorola.blur.weather2.scene2.factory.CloudFactory;
import com.motorola.blur.weather2.scene2.factory.LightFactory;
import com.motorola.blur.weather2.scene2.factory.RainFactory;
import com.motorola.blur.weather2.scene2.factory.SnowFactory;
import com.motorola.blur.weather2.scene2.factory.StarsFactory;
import com.motorola.blur.weather2.scene2.factory.StormLightningFactory;
import com.motorola.blur.weather2.utils.TextureView;

import java.util.ArrayList;

/**
 * Holds the per-condition strategies and has no members of its own besides these nested types.
 */
final class WeatherConditionFactory {    	
	/**
	 * Implementations only append to items, so a list reused across conditions keeps the earlier
	 * layers unless the caller clears it.
	 */
	static interface ConditionFactory {
		 void create(Context ctx, ArrayList<TextureView> items);
	}
	
	/**
	 * Three sun layers, the sun, its shine and a lens flare, with no clouds.
	 */
	static final class CLEAR_DAY implements ConditionFactory {
		public void create(Context ctx, ArrayList<TextureView> items) {
	        items.add(LightFactory.create(ctx, LightFactory.SUN));
	        items.add(LightFactory.create(ctx, LightFactory.SUN_SHINING));
	        items.add(LightFactory.create(ctx, LightFactory.LENS_FLARE));
		}
	}
	
	/**
	 * Sun and shine without the lens flare, then static clouds plus white and small moving clouds,
	 * for five layers.
	 */
	static final class PARTLY_CLOUDY_DAY implements ConditionFactory {
		public void create(Context ctx, ArrayList<TextureView> items) {
        	items.add(LightFactory.create(ctx, LightFactory.SUN));
        	items.add(LightFactory.create(ctx, LightFactory.SUN_SHINING));
        	
        	items.add(CloudFactory.create(ctx, CloudFactory.STATIC_CLOUDS));
            items.add(CloudFactory.create(ctx, CloudFactory.MOVING_WHITE_CLOUDS));
            items.add(CloudFactory.create(ctx, CloudFactory.MOVING_SMALL_CLOUDS));
		}
	}
	
	/**
	 * No sun: static clouds with background, white and small moving clouds, four layers that
	 * RAINING_DAY repeats before adding rain.
	 */
	static final class CLOUDY_DAY implements ConditionFactory {
		public void create(Context ctx, ArrayList<TextureView> items) {
			items.add(CloudFactory.create(ctx, CloudFactory.STATIC_CLOUDS));
            items.add(CloudFactory.create(ctx, CloudFactory.MOVING_BACKGROUND_CLOUDS));
            items.add(CloudFactory.create(ctx, CloudFactory.MOVING_WHITE_CLOUDS));
            items.add(CloudFactory.create(ctx, CloudFactory.MOVING_SMALL_CLOUDS));
		}
	}
	
	/**
	 * CLOUDY_DAY's four cloud layers plus light rain.
	 */
	static final class RAINING_DAY implements ConditionFactory {
		public void create(Context ctx, ArrayList<TextureView> items) {
			items.add(CloudFactory.create(ctx, CloudFactory.STATIC_CLOUDS));
            items.add(CloudFactory.create(ctx, CloudFactory.MOVING_BACKGROUND_CLOUDS));
            items.add(CloudFactory.create(ctx, CloudFactory.MOVING_WHITE_CLOUDS));
            items.add(CloudFactory.create(ctx, CloudFactory.MOVING_SMALL_CLOUDS));
            items.add(RainFactory.create(ctx, RainFactory.LIGHT_RAIN));
		}
	}
	
	/**
	 * Like RAINING_DAY but with dark moving clouds instead of white, and lightning added before
	 * the rain; these six layers match THUNDER_NIGHT.
	 */
	static final class THUNDER_DAY implements ConditionFactory {
		public void create(Context ctx, ArrayList<TextureView> items) {
			items.add(CloudFactory.create(ctx, CloudFactory.STATIC_CLOUDS));
            items.add(CloudFactory.create(ctx, CloudFactory.MOVING_BACKGROUND_CLOUDS));
            items.add(CloudFactory.create(ctx, CloudFactory.MOVING_DARK_CLOUDS));
            items.add(CloudFactory.create(ctx, CloudFactory.MOVING_SMALL_CLOUDS));
            items.add(StormLightningFactory.create(ctx, StormLightningFactory.LIGHTNING));
            items.add(RainFactory.create(ctx, RainFactory.LIGHT_RAIN));
		}
	}
	
	/**
	 * Only static clouds and falling snow, the same two layers as SNOWING_NIGHT.
	 */
	static final class SNOWING_DAY implements ConditionFactory {
		public void create(Context ctx, ArrayList<TextureView> items) {
			items.add(CloudFactory.create(ctx, CloudFactory.STATIC_CLOUDS));
            items.add(SnowFactory.create(ctx, SnowFactory.SNOW_FALL));            
		}
	}
	
	/**
	 * Static, blinking and shooting stars, then the moon, with no clouds.
	 */
	static final class CLEAR_NIGHT implements ConditionFactory {
		public void create(Context ctx, ArrayList<TextureView> items) {
			items.add(StarsFactory.create(ctx, StarsFactory.STATIC));
            items.add(StarsFactory.create(ctx, StarsFactory.BLINKING));
            items.add(StarsFactory.create(ctx, StarsFactory.SHOOTING_STAR));
            items.add(LightFactory.create(ctx, LightFactory.MOON));
		}
	}
	
	/**
	 * Fewer stars than CLEAR_NIGHT, only the static ones with the moon, followed by static, dark
	 * and small moving clouds.
	 */
	static final class PARTLY_CLOUDY_NIGHT implements ConditionFactory {
		public void create(Context ctx, ArrayList<TextureView> items) {
			items.add(StarsFactory.create(ctx, StarsFactory.STATIC));
            items.add(LightFactory.create(ctx, LightFactory.MOON));	            
            items.add(CloudFactory.create(ctx, CloudFactory.STATIC_CLOUDS));
            items.add(CloudFactory.create(ctx, CloudFactory.MOVING_DARK_CLOUDS));
            items.add(CloudFactory.create(ctx, CloudFactory.MOVING_SMALL_CLOUDS));
		}
	}
	
	/**
	 * The night form of CLOUDY_DAY: the same four layers with MOVING_DARK_CLOUDS in place of the
	 * white ones.
	 */
	static final class CLOUDY_NIGHT implements ConditionFactory {
		public void create(Context ctx, ArrayList<TextureView> items) {
			items.add(CloudFactory.create(ctx, CloudFactory.STATIC_CLOUDS));
            items.add(CloudFactory.create(ctx, CloudFactory.MOVING_BACKGROUND_CLOUDS));
            items.add(CloudFactory.create(ctx, CloudFactory.MOVING_DARK_CLOUDS));
            items.add(CloudFactory.create(ctx, CloudFactory.MOVING_SMALL_CLOUDS));
		}
	}
	
	/**
	 * CLOUDY_NIGHT's four cloud layers plus light rain.
	 */
	static final class RAINING_NIGHT implements ConditionFactory {
		public void create(Context ctx, ArrayList<TextureView> items) {
			items.add(CloudFactory.create(ctx, CloudFactory.STATIC_CLOUDS));
            items.add(CloudFactory.create(ctx, CloudFactory.MOVING_BACKGROUND_CLOUDS));
            items.add(CloudFactory.create(ctx, CloudFactory.MOVING_DARK_CLOUDS));
            items.add(CloudFactory.create(ctx, CloudFactory.MOVING_SMALL_CLOUDS));
            items.add(RainFactory.create(ctx, RainFactory.LIGHT_RAIN));
		}
	}
	
	static final class THUNDER_NIGHT implements ConditionFactory {
		public void create(Context ctx, ArrayList<TextureView> items) {
			// Same items as THUNDER_DAY; the background differs through sWeatherMap.
			items.add(CloudFactory.create(ctx, CloudFactory.STATIC_CLOUDS));
            items.add(CloudFactory.create(ctx, CloudFactory.MOVING_BACKGROUND_CLOUDS));
            items.add(CloudFactory.create(ctx, CloudFactory.MOVING_DARK_CLOUDS));
            items.add(CloudFactory.create(ctx, CloudFactory.MOVING_SMALL_CLOUDS));
            items.add(StormLightningFactory.create(ctx, StormLightningFactory.LIGHTNING));
            items.add(RainFactory.create(ctx, RainFactory.LIGHT_RAIN));
		}
	}
	
	static final class SNOWING_NIGHT implements ConditionFactory {
		public void create(Context ctx, ArrayList<TextureView> items) {
			items.add(CloudFactory.create(ctx, CloudFactory.STATIC_CLOUDS));
            items.add(SnowFactory.create(ctx, SnowFactory.SNOW_FALL));
		}
	}

}
