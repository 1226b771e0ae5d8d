package com.motorola.homescreen.common.quickview;

public interface MotoWidgetConstants {

    final static String ACTION_CREATE_DYN_SRTCT =
            "com.motorola.action.DYN_SRTCT";

     final static String VERSION =
            "2.0.0.0";

    /**
     * Action to enable and disable widgets based on user's swiping
     */
    final static String ACTION_EVENT_SWIPE = "com.motorola.action.SWIPE_EVENT";

    /**
     * Broadcast extra name for the appWidgetId
     */
    final static String EXTRA_WIDGET_ID_INT = "appWidgetId";

    /**
     * Boolean extra, as the BOOL suffix marks, sent together with EXTRA_WIDGET_ID_INT.
     */
    final static String EXTRA_EVENT_SWIPE_STATE_BOOL = "event_swipe_state";
}
