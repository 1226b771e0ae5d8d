package com.motorola.blur.weather2.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;

import com.motorola.quickview.util.Logger;

import java.util.List;

/**
 * Config for Blur Weather application
 */
public class Config {

	private static final String TAG = Config.class.getSimpleName();

    /**
     * Broadcast intent for circle widget configuration for Blur Weather application.
     */
    private static final String ACTION_CIRCLE_CONFIG =
            "com.motorola.circlewidget3d.CONFIG";
	
	//config keys
    private static final String CONFIG_SHOW_LOGO_BUTTONS = "show_logo_buttons";

	// values
    public final boolean showLogoButtons;

    /**
     * The config is read once; later calls reuse it even if the config package changes.
     */
    private static volatile Config sConfig = null;

    /**
	 * Returns config singleton.
	 * @return Config singleton instance
	 */
    public static Config getConfig(Context context) {
        if (sConfig == null) {
            sConfig = new Config(context);
        }
        return sConfig;
    }

	private Config(Context context) {
		// Null when no receiver handles the config action, in which case every option keeps its
		// default.
		String configPackage = getCircleConfigAvail(context);
		Context configContext = getConfigContext(context, configPackage);

		showLogoButtons = getBoolean(configContext, configPackage, CONFIG_SHOW_LOGO_BUTTONS, true);
	}

    /**
     * Check if circle config is available and returns its package name if so
     * @return package name
     */
    private static String getCircleConfigAvail(final Context context) {
        final PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(ACTION_CIRCLE_CONFIG);
        final List<ResolveInfo> resolveInfo = packageManager.queryBroadcastReceivers(intent, 0);
        String circleConfigAvailable = null;
        final int broadcastQueryResults = resolveInfo.size();
        if (broadcastQueryResults > 0) {
            // Only the first matching receiver is used when several packages offer the action.
            final ResolveInfo info = resolveInfo.get(0);
            if (info != null) {
                circleConfigAvailable = info.activityInfo.packageName;
            }
        }
        return circleConfigAvailable;
    }

    /**
     * Return context of the config package
     * @return context of the config package
     */

    private static Context getConfigContext(final Context context, final String packageName) {
    	Context configContext = null;
    	if (packageName != null) {
            try {
                // A restricted context is enough here because only resources are read from the
                // package.
                configContext = context.createPackageContext(packageName, Context.CONTEXT_RESTRICTED);
            } catch (PackageManager.NameNotFoundException ex) {
				Logger.e(TAG, "Failed to load config context: ", ex);
            }
    	}
        return configContext;
    }


    /**
     * Read boolean config value
     * @param configContext - context of package with config, null indicates that this package does not have config resources
     * @param packageName - name of the package with config
     * @param resourceName - of the resource
     * @param defaultValue default value for the option
     * @return config value
     */
    private static boolean getBoolean(
    		final Context configContext,
    		final String packageName,
    		final String resourceName,
    		final boolean defaultValue) {
    	boolean value = defaultValue;
    	if (configContext != null) {
    		final Resources resources = configContext.getResources();
	    	final int resourceId = resources.getIdentifier(resourceName, "bool", packageName);
	    	// An id of 0 means the package has no such bool resource, so the default is kept.
	    	if (resourceId != 0) {
	    		value = resources.getBoolean(resourceId);
	    	}
    	}
    	return value;
    }
}
