/*
 * Static helpers that call PackageManager, ContentResolver and Context on a caller's behalf, log
 * any failure through Logger, and return null or false instead of throwing. Callers must check
 * every result, since each failure path returns quietly. The private constructor keeps the class
 * from being instantiated.
 */
package com.motorola.quickview.util;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

public class QVUtils {

    private static final String TAG = QVUtils.class.getSimpleName();

    public final static Uri getAppIconUri(Context context, String appPackageName) {

        Uri uri = null;

        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                                                    appPackageName,
                                                    PackageManager.GET_META_DATA);

            uri = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(appInfo.packageName)
                .encodedPath(Integer.toString(appInfo.icon))
                .build();

        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, e, "Error getting app icon for: ", appPackageName);
                return null;
        }
        return uri;
    }

    public final static Bitmap getAppIconByIntent(Context context, Intent intent) {

        try {
            // Throws NameNotFoundException when no activity matches the intent; that case is
            // logged and falls through to return null.
            Drawable icon = context.getPackageManager().getActivityIcon(intent);
            // Only a BitmapDrawable holds a bitmap; any other Drawable type (adaptive, vector,
            // layered) gives null.
            if (icon instanceof BitmapDrawable) {
                return ((BitmapDrawable) icon).getBitmap();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, e, "Error getting app icon for: ", intent);
        }

        return null;
    }

    public final static Cursor query(ContentResolver resolver, Uri uri, String[] projection, String selection,
            String[]selectionArgs, String sortOrder) {

        Cursor cursor = null;

        try {
            // The resolver can itself return null, so a null result covers both that and the
            // errors caught below. A non-null cursor is owned by the caller, who must close it.
            cursor = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (SecurityException e) {
            Logger.e(TAG, e, "Security error from provider for: ", uri);
        } catch (Throwable e) {
            Logger.e(TAG, e, "Unexpected error from provider for: ", uri);
        }

        return cursor;
    }


    public final static boolean startActivity(Context context, Intent intent) {

        boolean success = false;

        if (intent == null) {
            // A null intent is logged and reported as false without calling the context.
            Logger.e(TAG, "Cannot start activity, invalid intent: ", intent);
        } else {
            try {
                context.startActivity(intent);
                // Set only once startActivity returns without throwing. True means the launch was
                // handed off, not that the activity ran.
                success = true;
            } catch (ActivityNotFoundException e) {
                Logger.e(TAG, e, " Activity not found for intent: ", intent);
            } catch (Throwable e) {
                Logger.e(TAG, e, " Unable to start activity for intent: ", intent);
            }
        }

        return success;
    }

    private QVUtils() {
    }
}
