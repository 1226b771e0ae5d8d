/*
 * Shows one facet_indicator_view child per item and marks one child as selected. setNumOfItems
 * grows the child list by inflating new children and shrinks it by removing children from the end.
 * setSelection hides the selected image on the old child and animates it in on the new one.
 * mSelection is -1 until something is selected and goes back to -1 when all children are removed.
 */
package com.motorola.blur.weather2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.motorola.homelib.R;

public class NavFacet extends LinearLayout {
    protected int mNumOfItems = 0;
    protected volatile int mSelection = -1;

    public NavFacet(final Context context) {
        super(context);
    }

    public NavFacet(final Context context, final AttributeSet attr) {
        super(context, attr);
    }

    protected void inflateAndAddViews(final int num) {
        for (int i = 0; i < num; i++) {
            inflate(getContext(), R.layout.facet_indicator_view, this);
        }
    }

    /**
     * Children are removed from the end; a selection past the new last child moves to that child.
     */
    protected void removeViews(final int num) {
        final int count = getChildCount();

        int i = count - 1;
        for (int j = 0; i >= 0 && j < num; i--, j++) {
            removeViewAt(i);
        }

        if (getChildCount() == 0) {
            mSelection = -1;
        } else if (mSelection > getChildCount() - 1) {
            setSelection(getChildCount() - 1);
        }
    }

    public void setNumOfItems(final int num) {
        if (num == mNumOfItems) {
            return;
        }

        final int oldNum = mNumOfItems;
        mNumOfItems = num;

        if (num > oldNum) {
            inflateAndAddViews(num - oldNum);
        } else {
            removeViews(oldNum - num);
        }
    }

    public void setSelection(final int position) {
        int pos = position;
        // Out-of-range positions are clamped; for example, 7 with 5 children becomes 4.
        if (pos < 0) {
            pos = 0;
        } else if (pos >= getChildCount()) {
            pos = getChildCount() - 1;
        }

        if (mNumOfItems <= 0 || mSelection == pos) {
            return;
        }

        // Before the first selection mSelection is -1, getChildAt returns null, and nothing is
        // hidden.
        final FrameLayout f = (FrameLayout) getChildAt(mSelection);
        final ImageView iv = (f != null) ?
                (ImageView) f.findViewById(R.id.indicator_selected) : null;
        if (iv != null) {
            iv.setVisibility(View.GONE);
        }

        startSelectedAnimation(pos);
        mSelection = pos;
    }

    /**
     * Any earlier animation is cleared before the image is shown and the indicator animation
     * restarts.
     */
    private void startSelectedAnimation(final int position) {
        final FrameLayout f = (FrameLayout) getChildAt(position);
        final ImageView iv = (f != null) ?
                (ImageView) f.findViewById(R.id.indicator_selected) : null;
        if (iv != null) {
            iv.clearAnimation();
            iv.setVisibility(View.VISIBLE);
            final Animation release =
                AnimationUtils.loadAnimation(getContext(), R.anim.panel_indicator_in);
            iv.startAnimation(release);
        }
    }
}
