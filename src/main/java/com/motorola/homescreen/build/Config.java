package com.motorola.homescreen.build;

/*
 * If you want extra logs for a specific component, you should MODIFY the boolean value
 * straight into the according interface. Do not change the ones here.
 */
public interface Config {

    /*
     * Enable PERF for all launcher packages, including Launcher3, MotoHomescreenCommon
     * and others.
     */
    boolean PERF_ENABLED = false;

    /*
     * Enable BASE DEBUG logs for all launcher packages, including Launcher3, MotoHomescreenCommon
     * and others. If a more specific debug log is needed, check if the current interface has one
     * of its own or modify it if necessary
     */
    boolean DEBUG = false;

    /*
     * Enable DEBUG logs for Animations
     */
    boolean DEBUG_ANIMATION = false;

    /*
     * Enable DEBUG logs for touch events
     */
    boolean DEBUG_TOUCH = false;

    /*
     * Enable DEBUG logs for move actions
     */
    boolean DEBUG_MOVE = false;

    /*
     * Permits dumping preferences values from Preferences class.
     */
    boolean DEBUG_PREFERENCES_ENABLED = false;

    /*
     * Enables the Debug Preference items to toggle Debug Log states on/off.
     */
    boolean DEBUG_PREFERENCES_UI_ENABLED = false;

    /*
     * Controls whether to reduce View complexity or not.
     */
    boolean REDUCE_LAYERS = false;
}
