/*
 * Builds a Scene for a condition index by looking it up in sWeatherMap, where each row pairs a
 * background gradient type with a ConditionFactory that appends the condition's texture views. A
 * Scene is just a list of TextureViews, background first, plus calls that start the in or out
 * animation on every item.
 */
package com.motorola.blur.weather2.scene2;

import android.content.Context;

import com.motorola.blur.weather2.scene2.factory.ColorGradientFactory;
import com.motorola.blur.weather2.utils.TextureView;

import java.util.ArrayList;

public final class SceneFactory {
	private static final String TAG = "SceneFactory";
	/**
	 * Column indexes into each sWeatherMap row.
	 */
	private static final int BACKGROUND_IDX = 0;
	private static final int CREATOR_IDX = 1;
	/**
	 * Initial capacity only; the list grows if a factory adds more.
	 */
	private static final int SIZE = 7;
	
	// indexed by condition: background gradient type and the factory of the scene items
	static final Object[][] sWeatherMap = {
        {ColorGradientFactory.DAY, new WeatherConditionFactory.CLEAR_DAY()},
        {ColorGradientFactory.DAY, new WeatherConditionFactory.PARTLY_CLOUDY_DAY()},        
        {ColorGradientFactory.LIGHT_GRAY, new WeatherConditionFactory.CLOUDY_DAY()},
        {ColorGradientFactory.DARK_GRAY, new WeatherConditionFactory.RAINING_DAY()},
        {ColorGradientFactory.DARK_GRAY, new WeatherConditionFactory.THUNDER_DAY()},
        {ColorGradientFactory.SNOWING_DAY, new WeatherConditionFactory.SNOWING_DAY()},        
        {ColorGradientFactory.NIGHT, new WeatherConditionFactory.CLEAR_NIGHT()},
        {ColorGradientFactory.NIGHT, new WeatherConditionFactory.PARTLY_CLOUDY_NIGHT()},        
        {ColorGradientFactory.DARK_NIGHT, new WeatherConditionFactory.CLOUDY_NIGHT()},
        {ColorGradientFactory.DARK_NIGHT, new WeatherConditionFactory.RAINING_NIGHT()},
        {ColorGradientFactory.DARK_NIGHT, new WeatherConditionFactory.THUNDER_NIGHT()},
        {ColorGradientFactory.DARK_NIGHT, new WeatherConditionFactory.SNOWING_NIGHT()},
	};
	

    private SceneFactory() {}
    
    /**
     * newCondition must be 0 to 11, the twelve rows of sWeatherMap, or the lookup throws; e.g. 6
     * gives the NIGHT gradient with CLEAR_NIGHT items.
     */
    public static Scene build(Context ctx, int newCondition) {
    	Scene ret = new Scene();
    	
    	final Object[] items = sWeatherMap[newCondition];    	
		// The first column must hold an Integer or this cast fails.
		Integer bg = (Integer)items[BACKGROUND_IDX];
    	// Added first so it is drawn first, beneath the condition items, since the renderer draws
    	// in list order.
    	ret.mItems.add(ColorGradientFactory.create(ctx, bg));
    	
    	WeatherConditionFactory.ConditionFactory factory =
    			(WeatherConditionFactory.ConditionFactory) items[CREATOR_IDX];
    	// The factory appends into the scene's own list.
    	factory.create(ctx, ret.getItems());
    	
    	return ret;
    }

	public static final class Scene {
		private final ArrayList<TextureView> mItems = new ArrayList<TextureView>(SIZE);
		
		final ArrayList<TextureView> getItems() {
			return mItems;
		}
		
		/**
		 * Each item starts its own animation; the condition arguments are not read here.
		 */
		final void startAnimationIn(final int newCondition, final int prevCondition) {
			for (int i = 0, size = mItems.size(); i < size; i++) {
    			mItems.get(i).startAnimationIn();
    		}
		}
		
		final void startAnimationOut(final int newCondition, final int prevCondition) {
			for (int i = 0, size = mItems.size(); i < size; i++) {
    			mItems.get(i).startAnimationOut();
    		}
		}
	}
}
