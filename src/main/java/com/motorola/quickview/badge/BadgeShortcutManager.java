package com.motorola.quickview.badge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import com.motorola.homescreen.common.badging.BadgingConstants;
import com.motorola.quickview.activity.QVConfig;
import com.motorola.quickview.util.QVConstants;
import com.motorola.widgetlib.R;

/**
 * This is the abstract class that the user extends to manage the rendered
 * content on Home Screen.
 */
public abstract class BadgeShortcutManager {

    // The component name of user's launcher activity
    protected ComponentName mAppCmpName;

    // The intent to be performed when user swipes up
    protected Intent mSwipeIntent = null;
    // The intent to be performed when user clicks
    protected Intent mOnClickIntent = null;

    // Sets the component name and the Swipe and onClick events on the
    // given intent, then clears the pending intents
    protected void createInitBadgeIntent(Context context, Intent in) {
        // Writes the component, swipe and click extras, each of which may be null.
        BadgeShortcutHelper.updateShortcutComponentName(in, mAppCmpName);
        BadgeShortcutHelper.updateShortcutSwipeEvent(context, in, mSwipeIntent);
        BadgeShortcutHelper.updateShortcutOnClickEvent(in, mOnClickIntent);

        // The pending intents are used for one initial broadcast only; later calls send null for
        // both unless they are set again.
        mSwipeIntent = null;
        mOnClickIntent = null;
    }

    /**
     * Updates the badge. It will create the appropriate Badge Intent, and
     * broadcast it off. The construction of the Badge Intent is outsourced to
     * onUpdate(), which is overridden by the specific shortcut to do its thing.
     * 
     * @param context
     * @param isOnStart Whether the receiver is being loaded on Start.
     */
    public void broadcastUpdateBadgeIntent(Context context, boolean isOnStart) {
        // Only the component name is preset here; onUpdate adds everything else.
        Intent i = new Intent(BadgingConstants.ACTION_BADGE_DATA_UPDATED);
        BadgeShortcutHelper.updateShortcutComponentName(i, mAppCmpName);
        boolean performedUpdate = onUpdate(context, i, isOnStart);
        // Nothing is sent when onUpdate returns false, so a subclass can skip an update that has
        // no change.
        if (performedUpdate) {
            context.sendBroadcast(i);
        }
    }

    /**
     * Builds the initial Badge Intent and broadcasts it to the launcher.
     * @param context
     */
    protected void onInitFinished(Context context) {
        // The same action as regular updates, but carrying the swipe and click intents instead of
        // onUpdate's content.
        Intent intent = new Intent(BadgingConstants.ACTION_BADGE_DATA_UPDATED);
        createInitBadgeIntent(context, intent);
        context.sendBroadcast(intent);
    }

    /**
     * This is called when the manager is started.
     *
     * @param context The context that should be used for background
     *            operations.
     */
    protected abstract void onInit(Context context);

    /**
     * Called by {@link #broadcastUpdateBadgeIntent} to update the Badge for
     * the specific shortcut.
     * 
     * @param context The context to use for background operations.
     * @param in The intent to build upon.
     * @param isOnStart Whether the receiver is being loaded on Start.
     * @return True if the intent should be broadcast, false otherwise.
     */
    protected abstract boolean onUpdate(Context context, Intent in, boolean isOnStart);

    /**
     * Called when the manager is stopped. This can be used to do any
     * clean up operation that the user might need to do.
     * 
     * @param context The context to use for background operations.
     */
    public abstract void onDestory(Context context);

    /**
     * This is a helper class that can be used to set data in the badge
     * intent. All updates are performed on a intent that is passed as the
     * first argument.
     * 
     */
    public static class BadgeShortcutHelper {

        /**
         * Updates the count for the badge.
         * 
         * @param context Context used to obtain a text resource.
         * @param in Intent to update.
         * @param count Count to display; the badge is removed if it is not positive.
         */
        public static void updateBadgeWithCount(Context context, Intent in, int count) {
            // Zero and negative counts both remove the badge rather than showing "0".
            if (count > 0) {
                String displayCount = getBadgeDisplayCount(context, count);
                updateBadgeWithText(in, displayCount);
            } else {
                removeBadge(in);
            }
        }

        /**
         * Updates the text rendered on the badge.
         * 
         * @param in Intent to update.
         * @param text Text to be rendered. If text is null we remove it.
         */
        public static void updateBadgeWithText(Intent in, String text) {
            if (text != null) {
                in.putExtra(BadgingConstants.EXTRA_BADGE_TEXT, text);
            } else {
                // A null value is stored under the key rather than the key being removed, so the
                // extra is present but empty.
                in.putExtra(BadgingConstants.EXTRA_BADGE_TEXT, (String) null);
            }

            // remove any drawable if present
            in.putExtra(BadgingConstants.EXTRA_BADGE_DRAWABLE, (Parcelable) null);
        }

        /**
         * Updates to a drawable on the badge.
         * 
         * @param in Intent to update.
         * @param image The image that we want to render on the Badge.
         */
        public static void updateBadgeWithDrawable(Intent in, Parcelable image) {
            // Set text to empty to avoid showing default text
            in.putExtra(BadgingConstants.EXTRA_BADGE_TEXT, "");
            // Set the Parcelable to be rendered
            in.putExtra(BadgingConstants.EXTRA_BADGE_DRAWABLE, image);
        }

        /**
         * Removes the text from the badge. To restore it, the user has to
         * give it content.
         * 
         * @param in Intent to update.
         */
        public static void removeBadge(Intent in) {
            in.putExtra(BadgingConstants.EXTRA_BADGE_TEXT, (String) null);
        }

        /**
         * Updates the entire layout that wraps around the badge.
         * 
         * @param in Intent to update.
         * @param layout The layout to wrap around the badge.
         */
        public static void updateBadgeLayout(Intent in, Parcelable layout) {
            in.putExtra(BadgingConstants.EXTRA_BADGE_LAYOUT, layout);
        }
        
        /**
         * Values for the Drawable fields must be parcelable. e.g. BitmapDrawable
         * 
         * @param in The intent object to add values to.
         * @param layout The layout for the icon.
         * @param iconDrawables The array of drawables to add for the icons.
         * @param iconText The array of strings to add for the text of the icons.
         */
        public static void updateIconLayout(Intent in, Uri layout, Parcelable[] iconDrawables,
                String[] iconText) {
            in.putExtra(BadgingConstants.EXTRA_BADGE_ICON_LAYOUT_URI, layout);
            in.putExtra(BadgingConstants.EXTRA_BADGE_ICON_DRAWABLE, iconDrawables);
            in.putExtra(BadgingConstants.EXTRA_BADGE_ICON_TEXT, iconText);
        }
        
        /**
         * Adds a title to this Icon.
         * @param in The intent to which title will be set.
         * @param iconTitle The string title to set.
         */
        public static void updateIconTitle(Intent in, String iconTitle) {
            in.putExtra(BadgingConstants.EXTRA_BADGE_ICON_TITLE, iconTitle);
        }
        
        /**
         * Updates the action performed when user swipes up the badge.
         * The swipe intent is cleared if Quick View is disabled.
         * 
         * @param in Intent to update.
         * @param swipeIntent The intent to be performed when swiping.
         */
        public static void updateShortcutSwipeEvent(Context context, Intent in, Intent swipeIntent) {
            // When Quick View is disabled a null swipe intent is sent whatever the caller passed.
            in.putExtra(BadgingConstants.EXTRA_BADGE_SWIPE_INTENT, !QVConfig.getQuickViewEnabled(context) ? null : swipeIntent);
        }

        /**
         * Updates the action performed when user clicks the badge.
         * 
         * @param in Intent to update.
         * @param onClickIntent The intent to be performed when on click.
         */
        public static void updateShortcutOnClickEvent(Intent in, Intent onClickIntent) {
            in.putExtra(BadgingConstants.EXTRA_BADGE_CLICK_INTENT, onClickIntent);
        }

        // Sets the component name of the shortcut
        public static void updateShortcutComponentName(Intent in, ComponentName componentName) {
            in.putExtra(BadgingConstants.EXTRA_BADGE_COMPONENT, componentName);
        }

        /**
         * Helper method to parse and returns the badge display value based on
         * the passed in badge count.
         * 
         * @param badgeCount Unread badge count unprocessed.
         * @return The processed string representing the badge count
         */
        private static String getBadgeDisplayCount(Context context, int badgeCount) {
            String displayCount;

            // Only reached through updateBadgeWithCount with count above zero, so this branch
            // never applies there.
            if (badgeCount <= 0) {
                displayCount = "";
            } else {
                // Counts above 999 show the more_than_999 resource text; 999 itself is still shown
                // as digits.
                if (badgeCount > QVConstants.MAX_DISPLAY_COUNT) {
                    displayCount = context.getString(R.string.more_than_999);
                } else {
                    displayCount = Integer.toString(badgeCount);
                }
            }

            return displayCount;
        }
    }
}
