/*
 * Subclasses AppWidgetProvider without overrides, adding a false debug flag and a tag fixed to
 * this class's simple name.
 */
package com.motorola.homescreen.common.quickview;

import android.appwidget.AppWidgetProvider;

public class MotoWidgetProvider extends AppWidgetProvider {

    protected static final boolean DEBUG = false;
    protected static final String TAG = MotoWidgetProvider.class.getSimpleName();

}
