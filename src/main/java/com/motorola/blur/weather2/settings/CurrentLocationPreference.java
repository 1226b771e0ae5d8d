/*
 * A settings switch for using the current location, with its own row and switch layouts. On
 * binding, it syncs the inner Switch with the stored state and sends each toggle through the
 * preference change listener. If the listener rejects a change, the switch is flipped back.
 * Tapping the summary opens the system location source settings. The summary and an error image
 * warn when the switch is on but no location provider is enabled.
 */
package com.motorola.blur.weather2.settings;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.motorola.blur.weather2.WeatherUtil;
import com.motorola.homelib.R;
import com.motorola.quickview.util.Logger;

public class CurrentLocationPreference extends SwitchPreference {

    private final Context mContext;
    private ImageView mErrorImg;
    /**
     * One listener instance is reused on every bind.
     */
    private final Listener mListener = new Listener();

    private static final String TAG = CurrentLocationPreference.class.getSimpleName();

    private class Listener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // A false return vetoes the change. Flipping the button back fires this listener again
            // with the previous value.
            if (!callChangeListener(Boolean.valueOf(isChecked)))
            {
                buttonView.setChecked(!isChecked);
                return;
            }
            // Stores the accepted value in the preference.
            setChecked(isChecked);
        }
    }

    public CurrentLocationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setLayoutResource(R.layout.preference_current_location);
        setWidgetLayoutResource(R.layout.preference_widget_switch);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // The switch is set to the stored state before the listener is attached, so binding itself
        // does not call the change listener.
        final View checkableView = view.findViewById(R.id.switchWidget);
        ((Checkable) checkableView).setChecked(isChecked());
        ((Switch) checkableView).setOnCheckedChangeListener(mListener);

        // mErrorImg stays null until the first bind, which is why setSummaryText checks it before
        // use.
        mErrorImg = (ImageView) view.findViewById(R.id.error_img);
        //set listener on summary to show settings page
        final TextView tv = (TextView) view.findViewById(android.R.id.summary);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSettingActivity(mContext);
            }
        });

        // The summary is recomputed on every bind, so a provider turned on or off in system
        // settings shows up when the row is redrawn.
        setSummaryText(isChecked());
    }

    void setSummaryText(boolean isChecked) {
        // If switch is on, check if any location provider is enabled. If not,
        // Set appropriate summary text and display error image. Otherwise, or
        // if the switch is off, show the normal message and hide the error image.
        if (isChecked) {
            // The error summary and error image appear only when the switch is on and no provider
            // is enabled; both other cases show the normal subtext.
            if (!WeatherUtil.anyLocationProviderEnabled(mContext)) {
                setSummary(mContext.getText(R.string.current_location_error_subtext));
                if (mErrorImg != null) {
                    mErrorImg.setVisibility(View.VISIBLE);
                }
            } else {
                setSummary(R.string.current_location_subtext);
                if (mErrorImg != null) {
                    mErrorImg.setVisibility(View.GONE);
                }
            }
        } else {
            setSummary(R.string.current_location_subtext);
            if (mErrorImg != null) {
                mErrorImg.setVisibility(View.GONE);
            }
        }
    }

    // Opens the system location source settings.
    public static void startSettingActivity(Context ctx) {
        final Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // The new-task flag lets this start from a context that is not an Activity. If no settings
        // activity exists, the error is only logged.
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(intent);
        } catch (android.content.ActivityNotFoundException ex) {
            Logger.e(TAG, "Setting activity not found");
        }
    }
}
