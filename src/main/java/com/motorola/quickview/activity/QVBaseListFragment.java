package com.motorola.quickview.activity;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.quickview.util.Logger;
import com.motorola.quickview.util.QVUtils;
import com.motorola.widgetlib.R;

/**
 * This is the base fragment for all quickviews that have similar content (e.g.
 * they display content in a list). This abstract fragment contains the list of
 * buttons to be shown
 */
public abstract class QVBaseListFragment extends ListFragment {

    /** The unique loader ID for the content Loader */
    protected static final int CONTENT_LOADER_ID = 0;

    private static final int EMPTY_STATE_FONT_SIZE = 8;
    private static final int EMPTY_STATE_PADDING_SIZE = 20;

    private static final String TAG = QVBaseListFragment.class.getSimpleName();

    /**
     * Interface that a {@link QVBaseListFragment} container uses to
     * communicate back to it. There is no guarantee that communication will be
     * delivered.
     * 
     */
    public interface QVActivityCallback {
        void updateHeaderTitle(CharSequence title);
        void updateHeaderSubTitle(CharSequence subTitle);
        void updateHeaderSubTitle(Object statusObj);
        void dismissOnUserLeaveHint(boolean shouldDismiss);
    }

    /** The view representing the see more item */
    protected View mSeeMoreView;

    protected static final QVActivityCallback EMPTY_CALLBACK = new QVActivityCallback() {

        @Override
        public void updateHeaderTitle(CharSequence title) {
            // Do nothing
        }

        @Override
        public void updateHeaderSubTitle(CharSequence subTitle) {
            // Do nothing
        }

        @Override
        public void updateHeaderSubTitle(Object statusObj) {
            // Do nothing
        }

        @Override
        public void dismissOnUserLeaveHint(boolean shouldDismiss) {
            // Do nothing
        }
    };

    /**
     * Null-object default so callers never need a null check; it stays this way when the host
     * activity does not implement the callback.
     */
    private QVActivityCallback mActivityCallback = EMPTY_CALLBACK;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Update the callback member once the fragment has been attached to its
        // parent activity.
        if (activity instanceof QVActivityCallback) {
            mActivityCallback = (QVActivityCallback) activity;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getListView().setBackgroundResource(
                R.drawable.wgt_background_holo_dark);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initEmptyView();
    }

    /**
     * Displays the list view, animated if the fragment is currently resumed
     */
    protected void showListOnLoadFinished() {
        // The list appears with an animation only when the fragment is resumed; before that it
        // appears at once.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Intent clickIntent;

        if (isSeeMoreView(v)) {
            clickIntent = getSeeMoreClickIntent(v, position, id);
        } else {
            clickIntent = getItemClickIntent(v, position, id);
        }

        // Any click, including a see-more click, goes through launchActivity, which finishes the
        // host activity.
        launchActivity(clickIntent);
    }

    /**
     * Subclasses use this method to update the title block in the quickview
     * header.
     * 
     * @param title
     *            The title to be shown in the quickview
     */
    protected void updateTitle(CharSequence title) {
        mActivityCallback.updateHeaderTitle(title);
    }

    /**
     * Subclasses use this method to update the subtitle block in the quickview
     * header.
     * 
     * @param subTitle
     *            The subtitle to be shown in the quickview
     */
    protected void updateSubTitle(CharSequence subTitle) {
        mActivityCallback.updateHeaderSubTitle(subTitle);
    }

    /**
     * Subclasses use this method to update the subtitle block in the quickview
     * header.
     * 
     * @param statusObj
     *            The formated status Object to be shown in the quickview
     */
    protected void updateSubTitle(Object statusObj) {
        mActivityCallback.updateHeaderSubTitle(statusObj);
    }

    @SuppressWarnings("deprecation")
    private void initEmptyView() {
    	final Resources r = getResources();
        final int fontSize = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, EMPTY_STATE_FONT_SIZE,
                r.getDisplayMetrics());

        final int paddingSize = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, EMPTY_STATE_PADDING_SIZE,
                r.getDisplayMetrics());
        // The empty text must be set before getEmptyView(), since ListFragment creates its
        // standard empty view only when needed.
        setEmptyText(getEmptyText());
        final TextView emptyView = (TextView) getListView().getEmptyView();
        emptyView.setPadding(paddingSize, paddingSize, paddingSize,
                paddingSize);

        // fontSize is already in pixels, so it is set as pixels; 8 sp at density 2 gives 16.
        emptyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

        if (emptyView != null) {
            emptyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent clickIntent = getEmptyClickIntent();

                    launchActivity(clickIntent);
                }
            });
        }
    }

    /**
     * Returns the appropriate see more {@link Intent} for the item clicked
     * within the list widget
     * 
     * @param view
     *            The view that has been clicked
     * @param position
     *            The position of the view in the list
     * @param id
     *            The row id of the item that was clicked
     * @return the Intent to launch for the clicked view
     */
    protected abstract Intent getSeeMoreClickIntent(View view, int position,
            long id);

    /**
     * Returns the appropriate {@link Intent} for the item clicked within the
     * list widget
     * 
     * @param view
     *            The view that has been clicked
     * @param position
     *            The position of the view in the list
     * @param id
     *            The row id of the item that was clicked
     * @return the Intent to launch for the clicked view
     */
    protected abstract Intent getItemClickIntent(View view, int position,
            long id);

    /**
     * Returns the appropriate empty click {@link Intent} for empty state
     * 
     * @return empty click Intent
     */
    protected abstract Intent getEmptyClickIntent();

    /**
     * Returns the empty text for empty state
     * 
     * @return empty text
     */
    protected abstract CharSequence getEmptyText();

    /**
     * Launches the activity represented by the intent that was created
     * 
     * @param clickIntent
     *            - {@link Intent} of the activity to start
     */
    protected void launchActivity(Intent clickIntent) {
        launchActivity(clickIntent, true);
    }

    /**
     * An implementation of launchActivity that allows for error management if
     * the {@link Intent} is null.
     * 
     * @param clickIntent
     *            {@link Intent} to use to start the activity
     * @param dismissActivity
     *            True if the calling activity should be finished after or not
     */
    protected void launchActivity(Intent clickIntent, boolean dismissActivity) {
        // A null intent starts nothing, but the host activity is still finished when
        // dismissActivity is true.
        if (clickIntent == null) {
            Logger.w(TAG, "Invalid launch activity intent: ", clickIntent);
        } else {
            QVUtils.startActivity(getActivity(), clickIntent);
        }

        if (dismissActivity) {
            getActivity().finish();
        }
    }

    /**
     * Set whether to dismiss the quickview during onUserLeaveHint(). The
     * default value is true, and will be reset to true once onUserLeaveHint()
     * has been called.
     * 
     * @param dismiss
     *            boolean indicating whether to dismiss the quickview during
     *            onUserLeaveHint(). True to finish the activity, false to leave
     *            it alone.
     */
    protected void dismissOnUserLeaveHint(boolean dismiss) {
        mActivityCallback.dismissOnUserLeaveHint(dismiss);
    }

    /**
     * Checks whether the view represents the see more item for this locally
     * configured list widget
     * 
     * @return True if the view represented the see more item, false otherwise
     */
    private boolean isSeeMoreView(View view) {
        // Compares identity, so only the exact view kept in mSeeMoreView matches; with no see-more
        // view set, nothing matches.
        return mSeeMoreView != null && mSeeMoreView == view;
    }
}
