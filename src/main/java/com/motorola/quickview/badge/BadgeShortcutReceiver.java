package com.motorola.quickview.badge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.motorola.homescreen.common.quickview.DataObserverConstants;

/**
 * When extended, this Receiver answers register requests with the content it
 * observes and asks for a forced update on any other broadcast.
 *
 */
public abstract class BadgeShortcutReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent in) {
        String action = in.getAction();
        // Only the register request gets a full reply; every other action, including null, leads
        // to a forced update.
        if (DataObserverConstants.ACTION_REQUEST_REGISTER_DATA_OBSERVER_TYPE.equals(action)) {
            Intent responseIntent = new Intent(DataObserverConstants.ACTION_RESPOND_REGISTER_DATA_OBSERVER_TYPE);
            //we add all the necessary info for this shortcut's observer
            responseIntent.putExtra(DataObserverConstants.EXTRA_DATA_OBSERVER_CONTENT_URI,
                    getObserverContentUri());
            // The MIME type is sent in both replies because it identifies this observer.
            responseIntent.putExtra(DataObserverConstants.EXTRA_DATA_OBSERVER_TYPE,
                    getObserverMimeType());
            responseIntent.putExtra(DataObserverConstants.EXTRA_DATA_OBSERVER_BADGE_MANAGER_CLASS,
                    getObserverBadgeManagerClass());
            context.sendBroadcast(responseIntent);
        } else {
            //any other broadcast asks for a forced update of this observer type
            Intent forceUpdateIntent = new Intent(DataObserverConstants.ACTION_FORCE_UPDATE_OBSERVER);
            forceUpdateIntent.putExtra(DataObserverConstants.EXTRA_DATA_OBSERVER_TYPE,
                    getObserverMimeType());
            context.sendBroadcast(forceUpdateIntent);
        }
    }
    
    /**
     * @return The URI to access the content that the badge of this shortcut
     *         will display.
     */
    protected abstract Uri getObserverContentUri();

    /**
     * @return The MIME type identifying this shortcut's observer.
     */
    protected abstract String getObserverMimeType();
    
    /**
     * @return The class to instantiate for this observer.
     */
    protected abstract Class<?> getObserverBadgeManagerClass();
}
