package com.motorola.quickview.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The card frame of a quick view (quickview_frame in qv_activity), which QVBaseActivity sizes
 * and animates.
 */
public class QVFrameLayout extends FrameLayout {
    /**
     * Only the XML constructor exists, so the frame can only be inflated from a layout.
     */
    public QVFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
