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
 * Each factory appends the items of one condition; insertion order is draw order, so later items
 * draw on top.
 */
final class WatherConditionFactory {    	
	static interface ConditionFactory {
		 void create(Context ctx, ArrayList<TextureView> items);
	}
	
	static final class CLEAR_DAY implements ConditionFactory {
		public void create(Context ctx, ArrayList<TextureView> items) {
	        // The numbers select the variant inside each factory.
	        items.add(LightFactory.create(ctx, 1));
	        items.add(LightFactory.create(ctx, 3));
	        items.add(LightFactory.create(ctx, 4));
		}
	}
	
	static final class PARTLY_CLOUDY_DAY implements ConditionFactory {
		public void create(Context ctx, ArrayList<TextureView> items) {
        	items.add(LightFactory.create(ctx, 1));
        	items.add(LightFactory.create(ctx, 3));
        	
        	items.add(CloudFactory.create(ctx, 1));
            items.add(CloudFactory.create(ctx, 2));
            items.add(CloudFactory.create(ctx, 4));
		}
	}
	
	static final class CLOUDY_DAY implements ConditionFactory {
		public void create(Context ctx, ArrayList<TextureView> items) {
			items.add(CloudFactory.create(ctx, 1));
            items.add(CloudFactory.create(ctx, 5));
            items.add(CloudFactory.create(ctx, 2));
            items.add(CloudFactory.create(ctx, 4));
		}
	}
	
	static final class RAINING_DAY implements ConditionFactory {
		public void create(Context ctx, ArrayList<TextureView> items) {
			items.add(CloudFactory.create(ctx, 1));
            items.add(CloudFactory.create(ctx, 5));
            items.add(CloudFactory.create(ctx, 2));
            items.add(CloudFactory.create(ctx, 4));
            items.add(RainFactory.create(ctx, 1));
		}
	}
	
	static final class THUNDER_DAY implements ConditionFactory {
		public void create(Context ctx, ArrayList<TextureView> items) {
			items.add(CloudFactory.create(ctx, 1));
            items.add(CloudFactory.create(ctx, 5));
            items.add(CloudFactory.create(ctx, 3));
            items.add(CloudFactory.create(ctx, 4));
            // Lightning is added before rain, so rain draws over it.
            items.add(StormLightningFactory.create(ctx, 1));
            items.add(RainFactory.create(ctx, 1));
		}
	}
	
	static final class SNOWING_DAY implements ConditionFactory {
		public void create(Context ctx, ArrayList<TextureView> items) {
			items.add(CloudFactory.create(ctx, 1));
            // Only one cloud is used, so the snow stays visible.
            items.add(SnowFactory.create(ctx, 1));            
		}
	}
	
	static final class CLEAR_NIGHT implements ConditionFactory {
		public void create(Context ctx, ArrayList<TextureView> items) {
			// Stars come first, so the moon light and the clouds draw over them.
			items.add(StarsFactory.create(ctx, 1));
            items.add(StarsFactory.create(ctx, 2));
            items.add(StarsFactory.create(ctx, 3));
            items.add(LightFactory.create(ctx, 2));
		}
	}
	
	static final class PARTLY_CLOUDY_NIGHT implements ConditionFactory {
		public void create(Context ctx, ArrayList<TextureView> items) {
			items.add(StarsFactory.create(ctx, 1));
            items.add(LightFactory.create(ctx, 2));	            
            items.add(CloudFactory.create(ctx, 1));
            items.add(CloudFactory.create(ctx, 3));
            items.add(CloudFactory.create(ctx, 4));
		}
	}
	
	static final class CLOUDY_NIGHT implements ConditionFactory {
		public void create(Context ctx, ArrayList<TextureView> items) {
			items.add(CloudFactory.create(ctx, 1));
            items.add(CloudFactory.create(ctx, 5));
            items.add(CloudFactory.create(ctx, 3));
            items.add(CloudFactory.create(ctx, 4));
		}
	}
	
	static final class RAINING_NIGHT implements ConditionFactory {
		public void create(Context ctx, ArrayList<TextureView> items) {
			items.add(CloudFactory.create(ctx, 1));
            items.add(CloudFactory.create(ctx, 5));
            items.add(CloudFactory.create(ctx, 3));
            items.add(CloudFactory.create(ctx, 4));
            items.add(RainFactory.create(ctx, 1));
		}
	}
	
	static final class THUNDER_NIGHT implements ConditionFactory {
		public void create(Context ctx, ArrayList<TextureView> items) {
			// Same as THUNDER_DAY except that cloud 3 replaces cloud 2; the background differs
			// through sWeatherMap.
			items.add(CloudFactory.create(ctx, 1));
            items.add(CloudFactory.create(ctx, 5));
            items.add(CloudFactory.create(ctx, 3));
            items.add(CloudFactory.create(ctx, 4));
            items.add(StormLightningFactory.create(ctx, 1));
            items.add(RainFactory.create(ctx, 1));
		}
	}
	
	static final class SNOWING_NIGHT implements ConditionFactory {
		public void create(Context ctx, ArrayList<TextureView> items) {
			items.add(CloudFactory.create(ctx, 1));
            items.add(SnowFactory.create(ctx, 1));
		}
	}

}
