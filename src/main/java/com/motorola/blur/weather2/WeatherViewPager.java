/*
 * A ViewPager of city weather pages that keeps a NavFacet page indicator and a SceneDirector in
 * step with the selected page. setNavFacet and setSceneDirector must be called before setAdapter
 * or any page change, because both are used without null checks. setAdapter picks the starting
 * page from a pending city id or the remembered position, clamps it to the adapter count and
 * selects it. Indicator and scene updates are posted to mHandler, so they run later on the
 * handler's thread rather than inside the pager callback.
 */
package com.motorola.blur.weather2;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.motorola.blur.weather2.scene2.SceneDirector;

final class WeatherViewPager extends ViewPager {
    
    private final static String TAG = "WeatherViewPager";
    
    private NavFacet mNavLayout;
    private SceneDirector mSceneDirector;
    /**
     * -1 means no city is requested; setAdapter uses a pending id once and resets it.
     */
    private int mTopCityId = -1;
    /**
     * Remembered page, used by setAdapter when no city id is pending and by getCurrentTopCityId.
     */
    private int mTopCityPos = 0;
    private final Handler mHandler = new Handler();
    
    public WeatherViewPager(Context context) {
        super(context);
        init();
    }
    
    public WeatherViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    private void init() {
        setOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                // Updated at once so getCurrentTopCityId is correct before the posted work runs.
                mTopCityPos = position;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mNavLayout.setSelection(position);
                        mSceneDirector.showScene(
                                ((WeatherViewPagerAdapter)getAdapter()).getCondition(position));
                    }
                });
            }
        });
    }
    
    void setNavFacet(NavFacet view) {
        mNavLayout = view;
    }
    
    void setSceneDirector(SceneDirector director) {
        mSceneDirector = director;
    }

    void setTopCity(int cityId) {
        mTopCityId = cityId;
    }

    void setCityPos(final int pos) {
        mTopCityPos = pos;
    }

    int getCityPos() {
        // Reads the pager's own current item, not mTopCityPos.
        return getCurrentItem();
    }

    void setAdapter(WeatherViewPagerAdapter adapt) {
        // Refreshed before being attached so getCount below sees current data.
        adapt.refresh();
        super.setAdapter(adapt);
        mNavLayout.setNumOfItems(adapt.getCount());
        final int currCityPos;
        if (mTopCityId != -1) {
            currCityPos = adapt.findPositionByCityId(mTopCityId);
            // Cleared so later setAdapter calls fall back to the remembered position.
            mTopCityId = -1;
        } else {
            currCityPos = mTopCityPos;
        }
        final int pos;
        // Clamps to the last page, e.g. a remembered position of 4 with 3 cities gives 2; an empty
        // adapter gives -1.
        if (currCityPos >= adapt.getCount()) {
            pos = adapt.getCount() - 1;
        } else {
            pos = currCityPos;
        }
        mNavLayout.setSelection(pos);
        mTopCityPos = pos;
        setCurrentItem(pos, false);
        // no page change is reported for the first page, so show its scene here
        if (pos == 0) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mSceneDirector.showScene(
                            ((WeatherViewPagerAdapter)getAdapter()).getCondition(pos));
                }
            });
        }
    }
    
    void clearView() {
        // Drops the page views first, then lets the adapter release its own state.
        removeAllViewsInLayout();
        final WeatherViewPagerAdapter adapt = (WeatherViewPagerAdapter) getAdapter();
        if (adapt != null) {
            adapt.clean();
        }
    }

    int getCurrentTopCityId() {
        final WeatherViewPagerAdapter adapt = (WeatherViewPagerAdapter) getAdapter();
        // Returns 0 when no adapter is set.
        return adapt == null ? 0 : adapt.findCityIdByPosition(mTopCityPos);
    }
}
