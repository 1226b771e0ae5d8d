package com.motorola.quickview.badge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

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
        if ("com.motorola.quickview.ACTION_REQUEST_REGISTER_DATA_OBSERVER_TYPE".equals(action)) {
            Intent reponseIntent = new Intent("com.motorola.quickview.ACTION_RESPOND_REGISTER_DATA_OBSERVER_TYPE");
            //we add all the necessary info for this shortcut's observer
            reponseIntent.putExtra("com.motorola.quickview.EXTRA_DATA_OBSERVER_CONTENT_URI",
                    getObserverContentUri());
            // The MIME type is sent in both replies because it identifies this observer.
            reponseIntent.putExtra("com.motorola.quickview.EXTRA_DATA_OBSERVER_TYPE",
                    getObserverMimeType());
            reponseIntent.putExtra("com.motorola.quickview.EXTRA_DATA_OBSERVER_BADGE_MANAGER_NAME",
                    getObserverBadgeManagerClass());
            context.sendBroadcast(reponseIntent);
        } else {
            //any other broadcast asks for a forced update of this observer type
            Intent forceUpdateIntent = new Intent("com.motorola.quickview.ACTION_FORCE_UPDATE_OBSERVER");
            forceUpdateIntent.putExtra("com.motorola.quickview.EXTRA_DATA_OBSERVER_TYPE",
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
