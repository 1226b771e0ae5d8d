package com.motorola.quickview.activity;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

/**
 * Cursor adapter that limits the number of items shown to the count reported
 * by {@link #getGridItemCount(Cursor)} and can replace the last visible item
 * with a "See More" view.
 */
public abstract class QVCursorAdapter extends CursorAdapter {

    // Instance variables
    private Context mContext;
    /**
     * Measured from the cursor given to the constructor or swapped in; zero without a cursor.
     */
    private int mGridItemCount = 0;
    protected boolean isShowingSeeMore = false;

    /**
     * Constructor
     * 
     * @param c The cursor
     */
    public QVCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        mContext = context;
        if (c != null) {
            mGridItemCount = getGridItemCount(c);
        }
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // Reset before the new cursor is measured, so a null cursor leaves zero items and no See
        // More.
        mGridItemCount = 0;
        isShowingSeeMore = false;
        if (newCursor != null) {
            // Taken from the subclass, not the cursor; a negative result makes getCount fall back
            // to the cursor's own count.
            mGridItemCount = getGridItemCount(newCursor);
        }
        // Called last so the count is already set when the base class notifies observers of the
        // new data.
        return super.swapCursor(newCursor);
    }

    /**
     * Intentionally does nothing; views are provided through getView().
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Do nothing
    }

    /**
     * Same as bindView. Returns null; views are provided through getView().
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // getView is overridden, but the base getView still calls newView and bindView for
        // non-See-More positions, so this null reaches it.
        return null;
    }

    /**
     * If the position is the See More item, we return null.
     * Else, we return the current item like normal.
     */
    @Override
    public Object getItem(int position) {
        return isSeeMoreItem(position) ? null : super.getItem(position);
    }

    /**
     * If the position is the See More item, we return 0.
     * Else, we return the current id like normal.
     */
    @Override
    public long getItemId(int position) {
        return isSeeMoreItem(position) ? 0 : super.getItemId(position);
    }

    /**
     * If the position is the See More item, we return the See More view.
     * Else, we return the view like normal.
     */

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The See More view is built fresh on each call; convertView is not reused for it.
        return isSeeMoreItem(position) ? getSeeMoreView(mContext, parent)
                : super.getView(position, convertView, parent);
    }

    /**
     * If the position is the See More item, we return the See More view.
     * Else, we return the view like normal.
     */

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return isSeeMoreItem(position) ? getSeeMoreView(mContext, parent)
                : super.getDropDownView(position, convertView, parent);
    }

    /**
     * Returns the number of visible items if it is not negative, otherwise
     * the cursor's count.
     * 
     */
    @Override
    public int getCount() {
        // For example, a subclass returning 6 on a 20-row cursor shows 6 items even though the
        // cursor holds more.
        return mGridItemCount >= 0 ? mGridItemCount : super.getCount();
    }

    /**
     * 
     * @param position Position of the item.
     * @return True if "See More" is shown and the position is at or past the last visible item.
     */
    protected boolean isSeeMoreItem(int position) {
        // With 6 visible items, position 5 and anything beyond is See More; with zero items, every
        // position counts.
        return isShowingSeeMore && position >= mGridItemCount - 1;
    }

    /**
     * This is purposely abstract so whoever is extending this can figure out how many items 
     * can be shown on their screen. Do not simply return cursor.getCount() since we don't want
     * any of the hidden items to be displayed with "See More" enabled.
     * 
     * @param cursor The cursor of the data to determine how many items to show.
     * @return The number of visible cells.
     */
    protected abstract int getGridItemCount(Cursor cursor);

    /**
     * This is purposely abstract so whoever is extending this has the ability to provide some
     * context on this individual button.
     * 
     * @param context
     * @param parent
     * @return An inflated view that will act as the "See More" item
     */
    protected abstract View getSeeMoreView(Context context, ViewGroup parent);
}
