package com.motorola.blur.weather2;

import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.motorola.homelib.R;

/**
 * Pager adapter whose pages are the weather cards of a WeatherCardBinder, one per city.
 */
final class WeatherViewPagerAdapter extends PagerAdapter {

    private final WeatherCardBinder mBinder;
    // the cards now in the pager, by position
    private final SparseArray<View> mCards = new SparseArray<View>();

    WeatherViewPagerAdapter(WeatherCardBinder binder) {
        mBinder = binder;
    }

    /**
     * Rebinds the cards in the pager and tells the pager that the data changed.
     */
    void refresh() {
        // Existing cards are rebound in place because getItemPosition is not overridden, so
        // notifyDataSetChanged alone keeps the old views.
        for (int i = 0; i < mCards.size(); i++) {
            mBinder.bind(mCards.keyAt(i), mCards.valueAt(i));
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mBinder.getCount();
    }

    int findPositionByCityId(int cityId) {
        return mBinder.findPositionByCityId(cityId);
    }

    int findCityIdByPosition(int pos) {
        return mBinder.findCityIdByPosition(pos);
    }

    /**
     * The ordinal of the condition shown on the card at the position, -1 when unknown.
     */
    int getCondition(int position) {
        View card = mCards.get(position);
        if (card == null) {
            // For a position not in the pager, a throwaway card is built and bound only to read
            // its condition tag; it is never stored.
            card = mBinder.createCard();
            mBinder.bind(position, card);
        }
        final Object condition = card.getTag(R.id.condition_tag_id);
        return condition == null ? -1 : ((WeatherUtil.Condition) condition).ordinal();
    }

    void clean() {
        mBinder.close();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final View card = mBinder.createCard();
        mBinder.bind(position, card);
        container.addView(card);
        mCards.put(position, card);
        return card;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        mCards.remove(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page is keyed by its card view.
        return view == object;
    }
}
