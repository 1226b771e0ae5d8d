package com.motorola.quickview.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.homescreen.common.badging.BadgingConstants;
import com.motorola.quickview.util.Logger;
import com.motorola.widgetlib.R;

import java.util.Calendar;
import java.util.Random;

/**
 * This is the base activity for all quickviews. It will house the drawn card,
 * the shadow, and the content that is shown. This abstract activity contains
 * the code that will control everything but the specific content that is shown
 * in each quickview.
 */
public abstract class QVBaseActivity extends Activity implements
        LoaderManager.LoaderCallbacks<QVBaseActivity.HeaderInfo>, View.OnClickListener,
        QVBaseListFragment.QVActivityCallback {
    private static final String TAG = QVBaseActivity.class.getSimpleName();

    /** The midpoint of the screen */
    private static int sHorizontalMidpoint;

    /** Loader identifiers */
    private static final int HEADER_LOADER_ID = 0;

    /** The child handler */
    private final Handler mHandler = new QVHandler();

    /** The main view */
    private FrameLayout mFrameContainer;

    /** The shadow view */
    private ImageView mShadow;

    /** The halo view */
    private ImageView mHalo;

    /** The card */
    private QVFrameLayout mFrameLayout;

    /** The different directions to tilt the drawn card upon slide out */
    private static final int CARD_TILT_RIGHT = 0;
    private static final int CARD_TILT_LEFT = 1;
    private static final int CARD_TILT_CENTER = 2;

    // Thresholds for swipe and velocity
    // These define the thresholds used for initiating an actual move
    // AKA actually sliding the card out
    private static final int SWIPE_MIN_DISTANCE_HORIZONTAL = 125;
    private static final int SWIPE_THRESHOLD_VELOCITY = 50;
    private static final int SWIPE_MIN_DISTANCE_VERTICAL = 50;

    // Thresholds for slide out direction
    // Whether it comes out right, left or center depends on the horizontal
    // position when swiping occurs
    private static final int VERTICAL_SWIPE_THRESHOLD = SWIPE_MIN_DISTANCE_VERTICAL + 10;

    // Threshold for wobble
    // Determines the threshold required for a left/right motion to initiate
    // a wobble of the card
    private static final int WOBBLE_THRESHOLD = 4;

    // Thresholds for the angry exit
    private static final int SHAKE_THRESHOLD = 6;
    private static final int CONSECUTIVE_SHAKE_THRESHOLD = 4;
    private static final int BETWEEN_SHAKE_MAX_DURATION = 475;
    private static final int BETWEEN_SHAKE_MIN_DURATION = 75;

    /** Booleans to determine the animations and directions for them */
    private static final boolean SHOW_ANIMATIONS = true;
    private boolean mSwipeDirection;
    private boolean mDismissOnUserLeaveHint = true;
    private boolean mOverlayShown = false;

    // Preference used to remember that the first-time overlay was shown
    private static final String OVERLAY_PREFERENCE = "OVERLAY_PREFERENCE";
    private static final String OVERLAY_KEY = "OVERLAY";

    /**
     * The result from all the motion detectors This determines what animations
     * to play
     */
    private GestureDetector mMotionDetect;
    private GestureDetector mHeaderMotionDetect;

    /** Used for computing wobble motion upon tilt */
    private float mAccel;
    private float mAccelCurrent;
    private float mAccelLast;

    /** Used for determining angry exit */
    private long mPreviousShakeTime = 0;
    private int mShakes = 0;

    /**
     * The motion sensor object, manager, and event listener used for dismissing
     * the view upon shaking the phone
     */
    private SensorManager mSensorManager;
    /**
     * Runs a high-pass filter on the acceleration magnitude: the current reading minus the
     * previous one, added to a decaying sum, so steady gravity cancels out and only sudden changes
     * build up mAccel.
     */
    private final SensorEventListener mSensorListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent se) {
            // Decay factor for mAccel; each event keeps 90% of the earlier sum, so one jolt of 5
            // falls to about 4.05 on the next event and below 4 after that.
            final float tiltGravity = 0.90f;
            float x = se.values[0];
            float y = se.values[1];
            float z = se.values[2];
            mAccelLast = mAccelCurrent;
            mAccelCurrent = (float) Math.sqrt(x * x + y * y + z * z);
            float delta = mAccelCurrent - mAccelLast;
            // With mAccelCurrent and mAccelLast both starting at GRAVITY_EARTH, a device at rest
            // gives a delta near zero and mAccel stays near zero.
            mAccel = mAccel * tiltGravity + delta;

            // If the tilt was enough to wobble the card
            if (mAccel > WOBBLE_THRESHOLD) {
                playWobbleAnimation(x > 0);
            }

            // If the phone was shaken enough to dismiss the screen
            if (mAccel > SHAKE_THRESHOLD) {
                long currentShakeTime = Calendar.getInstance()
                        .getTimeInMillis();

                // Make sure the shake occurred at a fast enough pace; a peak later than this after
                // the last one resets the shake count.
                if (currentShakeTime - mPreviousShakeTime < BETWEEN_SHAKE_MAX_DURATION) {
                    // Count shakes a little bit after the initial shake
                    if (currentShakeTime - mPreviousShakeTime > BETWEEN_SHAKE_MIN_DURATION) {
                        mShakes += 1;
                    }
                } else {
                    // Reset if the shake was too slow
                    mShakes = 0;
                }
                // Updated on every peak above the threshold, so the interval is always measured
                // from the last peak, counted or not.
                mPreviousShakeTime = currentShakeTime;

                // If there was enough shaking, dismiss the screen
                if (mShakes >= CONSECUTIVE_SHAKE_THRESHOLD) {
                    playAngryExitAnimation();
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Do nothing
        }

    };

    GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown lets the detector go on to report the fling and
            // single-tap events for this gesture.
            return true;

        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            onOutsideTap();
            return true;
        }
        
        // Detect if the user has slide to either slide out or wobble the card
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            boolean didFling = false;
            
            // Use the vertical or horizontal motion and velocity to determine
            // if the user actually flung the screen
            // Additionally, compute the direction where the fling took place
            // This will give us the direction for the slide out, if the user
            // intended to fling vertically
            int dir = getSlideOutTilt(e2.getX());
            // Vertical flings are checked first, so a diagonal fling that passes both the vertical
            // and the horizontal test exits the card and does not wobble it.
            if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE_VERTICAL
                    && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                playExitAnimation(false, dir);
                didFling = true;
            } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE_VERTICAL
                    && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                playExitAnimation(true, dir);
                didFling = true;
            } else if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE_HORIZONTAL
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                playWobbleAnimation(false);
                didFling = true;
            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE_HORIZONTAL
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                playWobbleAnimation(true);
                didFling = true;
            }

            return didFling;
        }
    };
    
    GestureDetector.SimpleOnGestureListener mHeaderGestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning false from onDown leaves the touch unconsumed, so the title bar's own
            // click listener still gets the tap that opens onHeaderClicked.
            return false;

        }
        
        // Detect if the user has slide to either slide out or wobble the card
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            boolean didFling = false;
            
            // Use the vertical or horizontal motion and velocity to determine
            // if the user actually flung the screen
            // Additionally, compute the direction where the fling took place
            // This will give us the direction for the slide out, if the user
            // intended to fling vertically
            int dir = getSlideOutTilt(e2.getX());
            if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE_VERTICAL
                    && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                playExitAnimation(false, dir);
                didFling = true;
            } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE_VERTICAL
                    && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                playExitAnimation(true, dir);
                didFling = true;
            } else if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE_HORIZONTAL
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                playWobbleAnimation(false);
                didFling = true;
            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE_HORIZONTAL
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                playWobbleAnimation(true);
                didFling = true;
            }

            return didFling;
        }
    };

    /** Finishes the activity with a fade out once an animation has ended */
    Animation.AnimationListener animationOutListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationEnd(Animation animation) {
            // Runs when an animation ends: the activity finishes and the window fades out.
            finish();
            overridePendingTransition(0, R.anim.fade_out_anim_set);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // Do nothing
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // Do nothing
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Adjust how the window interacts with the input method
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        // Compute the horizontal midpoint of the screen
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        // The split used by getSlideOutTilt; a fling ending within 60 px of this x comes out
        // straight.
        sHorizontalMidpoint = display.getWidth() / 2;

        // Get the animation start direction
        mSwipeDirection = getIntent()
                .getBooleanExtra(BadgingConstants.EXTRA_SWIPE_DIRECTION, false);

        if (SHOW_ANIMATIONS) {
            
            // false (the default when the extra is missing) slides the card in from the top, true
            // from the bottom; the same flag picks the exit direction in onOutsideTap.
            int inAnim = !mSwipeDirection ? R.anim.fade_slide_in_top_straight_anim_set
                    : R.anim.fade_slide_in_bottom_straight_anim_set;

            overridePendingTransition(inAnim, 0);
        }

        // Set the view and link the layout objects to their views
        setContentView(R.layout.qv_activity);

        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN);

        mShadow = (ImageView) findViewById(R.id.quickview_dropshadow);
        mFrameLayout = (QVFrameLayout) findViewById(R.id.quickview_frame);
        mFrameContainer = (FrameLayout) findViewById(R.id.quickview_container);

        // Set up / get the ability to detect all motions
        mMotionDetect = new GestureDetector(this, mGestureListener);
        mHeaderMotionDetect = new GestureDetector(this, mHeaderGestureListener);

        // The size and touch setup only run when the layout has both views; the later wobble code
        // uses mFrameLayout with no null check.
        if (mFrameLayout != null && mFrameContainer != null) {
            setContainerSize(false);

            // Set the OnTouchListener to the frame layout
            mFrameContainer.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    return mMotionDetect.onTouchEvent(event);
                }
            });
        }

        // Set up the touch listeners for the header
        final View titleBarBase = findViewById(R.id.widget_titlebar_base);
        if (titleBarBase != null) {
            titleBarBase.setOnClickListener(this);
            titleBarBase.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return mHeaderMotionDetect.onTouchEvent(event);
                }
            });
        }
        
        // The first-run overlay shows once; the flag is stored as shown the first time, before the
        // user closes it, so the overlay is not shown again even if the activity is closed right
        // away.
        @SuppressWarnings("deprecation") final SharedPreferences settings = getSharedPreferences(OVERLAY_PREFERENCE,
                Context.MODE_MULTI_PROCESS);
        mOverlayShown = settings.getBoolean(OVERLAY_KEY, false);
        if (mOverlayShown) {
            findViewById(R.id.quickview_oob).setVisibility(View.GONE);
        } else {
            final SharedPreferences.Editor prefs = settings.edit();
            prefs.putBoolean(OVERLAY_KEY, true);
            prefs.apply();
        }

        // Initialize the quickview by setting the header
        loadHeader(new Bundle());

        // Get and set all sensors needed for dismissing the quickview
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Registered here and again in onResume, and removed only in onStop.
        mSensorManager.registerListener(mSensorListener,
                mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
        // Starts the filter at rest: magnitude equal to gravity and no built-up acceleration.
        mAccel = 0.00f;
        mAccelCurrent = SensorManager.GRAVITY_EARTH;
        mAccelLast = SensorManager.GRAVITY_EARTH;

        initContent();
    }

    /**
     * Set whether to dismiss the quickview during onUserLeaveHint(). The
     * default value is true, and will be reset to true once onUserLeaveHint()
     * has been called.
     * 
     * @param dismiss
     *            boolean indicating whether to dismiss the quickview during
     *            onUserLeaveHint(). True to finish the activity, false to leave
     *            it alone.
     */
    @Override
    public void dismissOnUserLeaveHint(boolean dismiss) {
        mDismissOnUserLeaveHint = dismiss;
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // A single dismissOnUserLeaveHint(false) skips only the next leave hint; the flag goes
        // back to true after that.
        if (mDismissOnUserLeaveHint)
            finish();
        mDismissOnUserLeaveHint = true;
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override
    protected void onResume() {
        super.onResume();

        mSensorManager.registerListener(mSensorListener,
                mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onStop() {
        mSensorManager.unregisterListener(mSensorListener);
        super.onStop();
    }

    /**
     * Get the direction for the slide out animation based on the horizontal
     * position of the quickview when the slide-out began.
     * 
     * @param xPos
     *            the X position of the quickview
     * @return An integer corresponding to the constants defined (e.g.
     *         CARD_TILT_RIGHT)
     */
    protected int getSlideOutTilt(float xPos) {
        // The start point needs to be somewhere on the half of the screen that
        // corresponds to the same side where the child card will slide out from
        // There is also a threshold so that in case the user does not swipe
        // directly in the down direction, the card still comes straight down
        if (xPos >= sHorizontalMidpoint + VERTICAL_SWIPE_THRESHOLD) {
            return CARD_TILT_RIGHT;
        } else if (xPos <= sHorizontalMidpoint - VERTICAL_SWIPE_THRESHOLD) {
            return CARD_TILT_LEFT;
        }
        return CARD_TILT_CENTER;
    }

    /**
     * Remove the overlay screen that shows up for the first time the user
     * receives a card
     * 
     * @param view
     *            The view that was clicked that needs to disappear
     */
    public void removeOverlay(View view) {
        findViewById(R.id.quickview_oob).setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        onOutsideTap();
    }

    /**
     * Method to dismiss the activity with a random exit animation
     */
    public void onOutsideTap() {
        // Picks 0, 1 or 2 at random, the same values as the three CARD_TILT constants.
        int dir = new Random().nextInt(3);
        playExitAnimation(mSwipeDirection, dir);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * This method should be implemented by children so that the specific still
     * information/data can be shown (images, texts, lists).
     */
    protected abstract void initContent();

    /**
     * Play the wobble animation. This animation will make the card wobble to
     * the left or right depending on the direction of the swipe or tilt.
     * 
     * @param dir
     *            The direction of the wobble animation (true for right, false
     *            for left)
     */
    private void playWobbleAnimation(boolean dir) {
        // Prepare the animations
        Animation animControl;
        Animation animShadow;

        if (dir) {
            animControl = AnimationUtils.loadAnimation(this,
                    R.anim.wobble_right_anim_set);
            animShadow = AnimationUtils.loadAnimation(this,
                    R.anim.wobble_left_anim_set);
        } else {
            animControl = AnimationUtils.loadAnimation(this,
                    R.anim.wobble_left_anim_set);
            animShadow = AnimationUtils.loadAnimation(this,
                    R.anim.wobble_right_anim_set);
        }

        // Start the animations
        mFrameLayout.startAnimation(animControl);
        mShadow.startAnimation(animShadow);
    }

    /**
     * Play a special angry exit animation. This gives the user feedback that
     * they rage dismissed the quickview.
     */
    private void playAngryExitAnimation() {
        // The activity finishes and the angry animation plays as the exit transition; the listener
        // can fire again for further sensor events until it is removed.
        finish();
        overridePendingTransition(0, R.anim.angry_exit_anim);
    }

    /**
     * Play an animation depending on how the user flung the screen and the
     * orientation of the screen. This method finishes the activity and plays
     * the matching exit transition.
     * 
     * @param direction
     *            true if the user flung the screen downward, false for upward
     * @param tiltDirection
     *            The direction the card will move
     */
    private void playExitAnimation(boolean direction, int tiltDirection) {
        // Compute the correct animation to play given the slide out orientation
        int exitAnim;
        if (tiltDirection == CARD_TILT_RIGHT) {
            if (direction)
                exitAnim = R.anim.fade_slide_out_right_down_anim_set;
            else
                exitAnim = R.anim.fade_slide_out_right_up_anim_set;
        } else if (tiltDirection == CARD_TILT_LEFT) {
            if (direction)
                exitAnim = R.anim.fade_slide_out_left_down_anim_set;
            else
                exitAnim = R.anim.fade_slide_out_left_up_anim_set;
        } else {
            if (direction)
                exitAnim = R.anim.fade_slide_out_center_down_anim_set;
            else
                exitAnim = R.anim.fade_slide_out_center_up_anim_set;
        }

        // Exit the activity and start the correct animation
        finish();
        if (SHOW_ANIMATIONS)
            overridePendingTransition(0, exitAnim);
    }

    /**
     * Set the size of the container (parent) depending on whether the
     * quickview takes up the whole screen or not
     * 
     * @param fullScreen
     *            true if the quickview will take up the whole screen, false for
     *            partial
     */
    @SuppressWarnings("deprecation")
        private void setContainerSize(boolean fullScreen) {
            // Initialize the change in padding and get the correct view to make
            // the change for
            final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            final Display display = windowManager.getDefaultDisplay();
            final Resources resources = this.getResources();
            final int h_margin = resources
                    .getDimensionPixelOffset(R.dimen.quickview_horiz_margin);
            final int v_margin = resources
                    .getDimensionPixelOffset(R.dimen.quickview_vert_margin);

            // Additional computation for placememnt of the Card
            int deviceWidth;
            int deviceHeight;

            // Make calculations to determine padding
            if (fullScreen) {
                deviceWidth = display.getWidth();
                deviceHeight = display.getHeight();
            } else {
                // In partial mode the card is the display size minus the margin on each side, for
                // example 1080 - 2*40 = 1000 px wide.
                deviceWidth = display.getWidth() - h_margin * 2;
                deviceHeight = display.getHeight() - v_margin * 2;
            }

            // Get the params from the parent container and add a dim for
            // background
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // The window itself is always sized to the full display, whatever fullScreen is; only
            // the card inside changes size.
            params.height = display.getHeight();
            params.width = display.getWidth();
            params.dimAmount = 0.5F;
            getWindow().setAttributes(params);

            // Set the padding on the correct view
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(deviceWidth,
                    deviceHeight, Gravity.CENTER);
            p.gravity = Gravity.CENTER;
            // The card keeps a 15 px bottom margin in both modes.
            p.setMargins(0, 0, 0, 15);
            mFrameLayout.setLayoutParams(p);
    }

    /**
     * Handler handler. This handler helps make sure that the UI elements of the
     * quickview can only be changed on the UI thread. This keeps threads from
     * stepping on one another and allows for the ability to schedule the
     * content instead of simply posting it.
     */
    private class QVHandler extends Handler {
        // Message types
        private static final int SET_CONTENT_FRAGMENT = 0;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case SET_CONTENT_FRAGMENT:
                replaceContentFragment((Fragment) msg.obj);
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }
    }

    // OnClick of the QuickView header
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.widget_titlebar_base) {
            onHeaderClicked();
            // The activity closes after any header click, once the subclass has handled it.
            finish();
        }
    }

    protected abstract void onHeaderClicked();

    /**
     * Simple class to encapsulate information in the quickview header
     * 
     */
    public static class HeaderInfo {
        public CharSequence logoText1;
        public CharSequence logoText2;
        public Bitmap icon;
        public int iconResId;
        public CharSequence title;
        public CharSequence subTitle;
        public int viewType;
    }

    @Override
    public void onLoadFinished(Loader<HeaderInfo> loader, final HeaderInfo data) {
        updateHeader(data);
    }

    @Override
    public void onLoaderReset(Loader<HeaderInfo> loader) {
        // Do nothing
    }

    /**
     * Subclasses call this method to update the title displayed in the
     * quickview header.
     * 
     * @param title
     */
    @Override
    public void updateHeaderTitle(CharSequence title) {
        final TextView titleView = (TextView) findViewById(R.id.widget_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Subclasses call this method to update the sub-title displayed in the
     * quickview header.
     * 
     * @param subTitle
     */
    @Override
    public void updateHeaderSubTitle(final CharSequence subTitle) {
        final TextView subTitleView = (TextView) findViewById(R.id.widget_subtitle);
        if (subTitleView != null) {
            subTitleView.setText(subTitle);
        }
    }

    @Override
    public void updateHeaderSubTitle(Object statusObj) {
        // To be implemented by subclasses
    }

    /**
     * Allow subclasses to retrieve the current header object.
     * 
     * @param args
     *            A bundle object to be passed to the header loader
     */
    protected void loadHeader(Bundle args) {
        // Initialize the header Loader. If the Loader with this id already
        // exists, then the LoaderManager will reuse the existing Loader.
        getLoaderManager().initLoader(HEADER_LOADER_ID, args, this);
    }

    /**
     * Allow subclasses to update the quickview header with the provided
     * info.
     * 
     * @param info
     *            the {@link HeaderInfo} object containing the quickview
     *            header data
     */
    protected void updateHeader(HeaderInfo info) {

        if (info != null) {
            final ImageView logoView = (ImageView) findViewById(R.id.widget_logo);
            final ImageView overlayImage = (ImageView) findViewById(R.id.qv_intro_cling_icon);
            if (logoView != null) {
                if (info.iconResId != 0) {
                    logoView.setImageResource(info.iconResId);
                    // The overlay icon is updated only while the first-run overlay can still be
                    // visible; when it was already shown that view may be gone.
                    if (!mOverlayShown) {
                        overlayImage.setImageResource(info.iconResId);
                    }
                } else {
                    logoView.setImageBitmap(info.icon);
                    if (!mOverlayShown) {
                        overlayImage.setImageBitmap(info.icon);
                    }
                }
            }

            final TextView titleView = (TextView) findViewById(R.id.widget_title);
            if (titleView != null) {
                titleView.setText(info.title);
            }

            // A null subtitle leaves the current subtitle text as it is, but a null title clears
            // the title text.
            if (info.subTitle != null) {
                updateHeaderSubTitle(info.subTitle);
            }
        }
    }

    /**
     * Subclasses should be all set to replace the content fragment as soon as
     * they set it here.
     * 
     * @param fragmentToUse
     *            The fragment to use to shwo content on the quickview
     */
    protected void setContentFragment(Fragment fragmentToUse) {
        Message msg = mHandler.obtainMessage(QVHandler.SET_CONTENT_FRAGMENT,
                fragmentToUse);
        mHandler.sendMessage(msg);
    }

    private void replaceContentFragment(Fragment fragmentToUse) {
        // Null fragments are logged and ignored, and the current content stays.
        if (fragmentToUse == null) {
            Logger.w(TAG, "Cannot replace with null content fragment");
        } else {
            getFragmentManager().beginTransaction()
                    .replace(R.id.quickview_content, fragmentToUse).commit();
        }
    }

    /**
     * Base loader that builds the {@link HeaderInfo} for the quickview header
     * in the background.
     */
    protected abstract static class AsyncHeaderInfoLoader extends
            AsyncTaskLoader<HeaderInfo> {

        /**
         * Arguments for subclasses; the one-argument constructor uses an empty Bundle, so this is
         * never null from that path.
         */
        protected final Bundle mArgs;

        protected AsyncHeaderInfoLoader(Context context) {
            this(context, new Bundle());
        }

        protected AsyncHeaderInfoLoader(Context context, Bundle args) {
            super(context);
            mArgs = args;
        }

        @Override
        public HeaderInfo loadInBackground() {
            return getHeaderInfo();
        }

        /**
         * Each start cancels any load in progress and forces a new one, so cached results are
         * never handed back and a fresh load runs each time.
         */
        @Override
        protected void onStartLoading() {
            cancelLoad();
            forceLoad();
        }

        @Override
        protected void onStopLoading() {
            cancelLoad();
        }

        @Override
        protected void onReset() {
            stopLoading();
        }

        protected abstract HeaderInfo getHeaderInfo();
    }
}
