/*
 * Holds the string keys used for badge extras and the two badge action names, all as interface
 * fields that Java makes implicitly public, static and final, so any class can read them without
 * an instance.
 */
package com.motorola.homescreen.common.badging;

public interface BadgingConstants {
    String EXTRA_BADGE_DRAWABLE = "badge_drawable";
    String EXTRA_BADGE_TEXT = "badge_text";
    String EXTRA_BADGE_COMPONENT = "component";
    String EXTRA_BADGE_ACTION = "action";
    String EXTRA_BADGE_CLICK_INTENT = "click_intent";
    String EXTRA_BADGE_SWIPE_INTENT = "swipe_intent";
    String EXTRA_BADGE_LAYOUT = "badge_layout";
    String EXTRA_BADGE_LISTENER_STATE = "listene_state";
    String EXTRA_BADGE_MATCH_REGEX = "match_regex";
    String EXTRA_BADGE_ICON_TEXT = "icon_text";
    String EXTRA_BADGE_ICON_TITLE = "icon_title";
    String EXTRA_BADGE_ICON_DRAWABLE = "icon_drawable";
    String EXTRA_BADGE_ICON_LAYOUT_URI = "icon_layout";
    String EXTRA_SWIPE_DIRECTION = "swipeDirection";
    /**
     * The two action values are fully dotted names, while the extra keys above are short plain
     * strings, so each must be spelled exactly as its reader expects.
     */
    String ACTION_BADGE_DATA_UPDATED = "com.motorola.homescreen.action.BADGE_DATA_UPDATED";
    String ACTION_BADGE_LISTENER_CHANGE = "com.motorola.homescreen.action.BADGE_LISTENER_CHANGE";
}
