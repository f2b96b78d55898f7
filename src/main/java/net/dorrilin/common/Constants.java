/*
 * Holds app-wide values: authentication tokens, a sender ID, and row, image and picture sizes read
 * from Android resources. It also holds broadcast action names, view-switcher indexes, bundle keys
 * and a fixed boundary string. Every resource-backed field is filled through
 * PLApplication.getContext() when the class is first initialized, so the first use of any member
 * must come after that call returns a usable context.
 */
package net.dorrilin.common;

public abstract class Constants {

    public static final String COMM_AUTH_TOKEN = PLApplication.getContext()
            .getResources().getString(R.string.comm_auth_token);
    public static final String COMM_AUTH_TOKEN_DEV = PLApplication.getContext()
            .getResources().getString(R.string.comm_auth_token_dev);
    public static final String PASSCODE_AUTH_TOKEN = PLApplication
            .getContext().getResources().getString(R.string.passcode_auth_token);
    public static final String PASSCODE_AUTH_TOKEN_DEV = PLApplication
            .getContext().getResources()
            .getString(R.string.passcode_auth_token_dev);
    public static final String GCM_SENDER_ID = PLApplication
            .getContext().getResources().getString(R.string.gcm_sender_id);

    /**
     * getDimension returns a float in pixels for the current screen density, and the int cast
     * drops the fraction, so 47.9 becomes 47. These size fields are not final and can be
     * reassigned at runtime.
     */
    public static int one_line_row_height = (int) PLApplication
            .getContext().getResources().getDimension(R.dimen.one_line_row_height);
    public static int two_line_row_height = (int) PLApplication
            .getContext().getResources().getDimension(R.dimen.two_line_row_height);
    public static int card_image_height = (int) PLApplication.getContext().getResources().getDimension(R.dimen.card_image_height);
    public static int three_line_row_height = (int) PLApplication
            .getContext().getResources().getDimension(R.dimen.three_line_row_height);

    public static int profile_picture_size = (int) PLApplication.getContext()
            .getResources().getDimension(R.dimen.profile_picture_size);

    public static int calendar_refresh_frequency_minutes = PLApplication.getContext().getResources().getInteger(R.integer.calendar_refresh_frequency_minutes);

    /**
     * Some action strings carry the BROADCAST_ prefix in their value and some, ORGS_UPDATED and
     * LOAD_FINISHED, do not, so receivers must match on the value, not the constant name.
     */
    public static final String BROADCAST_LOG_IN = "BROADCAST_LOG_IN";
    public static final String BROADCAST_ACCOUNT_CHANGED = "BROADCAST_ACCOUNT_CHANGED";
    public static final String BROADCAST_LOG_OUT = "BROADCAST_LOG_OUT";
    public static final String BROADCAST_CHANGE_DISTRICT = "BROADCAST_CHANGE_DISTRICT";
    public static final String BROADCAST_ORGS_UPDATED = "ORGS_UPDATED";
    public static final String BROADCAST_LOAD_FINISHED = "LOAD_FINISHED";
    public static final String BROADCAST_STREAM_ITEMS_DELETED = "BROADCAST_STREAM_ITEMS_DELETED";
    public static final String BROADCAST_MY_EVENTS_CHANGED = "BROADCAST_MY_EVENTS_CHANGED";

    /**
     * Indexes 0 and 1 pair a loading state with a content state; the LIST2 set below adds a third
     * index, 2, for an empty state.
     */
    public static final int LIST_LOADING = 0;
    public static final int LIST_CONTENT = 1;

    public static final int CHILD_LOADING = 0;
    public static final int CHILD_CONTENT = 1;

    public static final int LIST2_LIST_INDEX = 0;
    public static final int LIST2_LOADING_INDEX = 1;
    public static final int LIST2_EMPTY_INDEX = 2;

    public static final String KEY_DETAIL = "key_detail";
    public static final String KEY_TITLE = "key_title";
    public static final String KEY_TYPE = "key_type";
    public static final String KEY_SUBTITLE = "key_subtitle";

    /**
     * 24 hours times 60 minutes gives 1440.
     */
    public static int one_day_in_minutes = 60*24;

    public static final String BOUNDARY = "---------------------------14737809831466499882746641449";
}
