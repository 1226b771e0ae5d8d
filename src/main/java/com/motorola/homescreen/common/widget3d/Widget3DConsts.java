/*
 * Holds shared constants only, with no behaviour: a -1 screen sentinel, seventeen integer message
 * codes, one package-name string, and a set of string tags that act as keys.
 */
package com.motorola.homescreen.common.widget3d;

public class Widget3DConsts {

    /**
     * Set to -1, a value that no zero-based index can take, so it can stand for "no screen".
     */
    public static final int WIDGET_INVALID_SCREEN = -1;

    // Message types

    public static final int MSG_REGISTER = 1;

    /**
     * The message codes run from 1 through 17 in order, with no gaps and no repeats, so each one
     * can be told apart by value alone; a new code needs its own unused value.
     */
    public static final int MSG_UNREGISTER = 2;

    public static final int MSG_PROVIDE_TEXTURE = 3;

    public static final int MSG_UPDATE_TEXTURE = 4;

    public static final int MSG_SINGLE_TAP = 5;

    public static final int MSG_DOUBLE_TAP = 6;

    public static final int MSG_FLING = 7;

    public static final int MSG_PROVIDE_ANIMATION = 8;

    public static final int MSG_UPDATE_ANIMATION = 9;

    public static final int MSG_CHANGE_VISIBILITY = 10;

    public static final int MSG_PLAY_POD_ANIMATION = 11;

    public static final int MSG_CHAINED_ANIMATION = 12;

    public static final int MSG_MOVE_TEXTURE_ANIMATION = 13;

    public static final int MSG_POD_ANIM_COMPLETE = 14;

    public static final int MSG_HOME_PANEL_FOCUS = 15;
    
    public static final int MSG_KEY_EVENT = 16;

    /**
     * At 17, this is the highest message code.
     */
    public static final int MSG_CHANGE_2D_VIEW_VISIBILITY = 17;


    /**
     * A fixed package name, stored as a plain string.
     */
    public static final String CIRCLE_PKG_NAME = "com.motorola.widget.circlewidget3d";

    /**
     * Each tag's value is distinct from the others, so several tags can sit in one key-value set
     * without overwriting each other.
     */
    public static final String TAG_BITMAP_STREAM = "bitmap_stream";

    public static final String TAG_RESOURCE_ID_STRING = "resource_id_string";

    public static final String TAG_SHAPE_NAME = "shape_name";

    public static final String TAG_VISIBILITY_SHAPES = "visibility_shapes";

    public static final String TAG_VISIBILITY = "visibility";
    
    public static final String TAG_ANIM_ID = "anim_id";

    public static final String TAG_ANIM_DATA = "anim_data";
    
    public static final String TAG_CAMERA_POS = "camera";

    public static final String TAG_TEXTURE_WRAP_S = "wrap_s";

    public static final String TAG_TEXTURE_WRAP_T = "wrap_t";
    
    public static final String TAG_KEY_EVENT = "key_event";
    
    /* begin frame velocity coordinates */
    public static final String TAG_VELOCITY_X = "velocity_x";

    public static final String TAG_VELOCITY_Y = "velocity_y";
    /* end frame velocity coordinates */

    /* begin texture coordinates */
    public static final String TAG_X1 = "x1";
    
    /**
     * Together with the other three, this forms two corner points: (x1, y1) and (x2, y2).
     */
    public static final String TAG_Y1 = "y1";

    public static final String TAG_X2 = "x2";
    
    public static final String TAG_Y2 = "y2";
    /* end texture coordinates */
    
    /* begin frame animation variables */
    public static final String TAG_FRAME_ANIM_DURATION = "frame_anim_duration";
    
    public static final String TAG_START_FRAME_INDEX = "start_frame_index";
    
    /**
     * Pairs with the start index to give a frame range.
     */
    public static final String TAG_END_FRAME_INDEX = "end_frame_index";
    
}
