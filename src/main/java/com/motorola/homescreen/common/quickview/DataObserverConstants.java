/*
 * Gathers observer action names and extra keys, each a compile-time string constant that Java
 * copies into any class reading it at build time.
 */
package com.motorola.homescreen.common.quickview;

public interface DataObserverConstants {
    String ACTION_BADGE_LISTENER_STARTED = "com.motorola.quickview.ACTION_BADGE_LISTENER_STARTED";
    String ACTION_REGISTER_OBSERVERS = "com.motorola.quickview.ACTION_REGISTER_OBSERVERS";
    /**
     * The request and respond actions come as a pair, sharing the dotted prefix used by every
     * constant here.
     */
    String ACTION_REQUEST_REGISTER_DATA_OBSERVER_TYPE = "com.motorola.quickview.ACTION_REQUEST_REGISTER_DATA_OBSERVER_TYPE";
    String ACTION_RESPOND_REGISTER_DATA_OBSERVER_TYPE = "com.motorola.quickview.ACTION_RESPOND_REGISTER_DATA_OBSERVER_TYPE";
    String ACTION_FORCE_UPDATE_OBSERVER = "com.motorola.quickview.ACTION_FORCE_UPDATE_OBSERVER";
    String EXTRA_DATA_OBSERVER_TYPE = "com.motorola.quickview.EXTRA_DATA_OBSERVER_TYPE";
    String EXTRA_DATA_OBSERVER_BADGE_MANAGER_CLASS = "com.motorola.quickview.EXTRA_DATA_OBSERVER_BADGE_MANAGER_NAME";
    String EXTRA_DATA_OBSERVER_CONTENT_URI = "com.motorola.quickview.EXTRA_DATA_OBSERVER_CONTENT_URI";
}
