package android.provider;

import android.net.Uri;

/**
 * Account type, content URIs and exch_events column names for AS calendar data. The column strings
 * are the literal names used in the calendar tables, so a constant can be renamed freely, but
 * changing a string value points every query built from it at a different column.
 */
public class AsCalendarConstants {

	// This string is used for AS Account-type
	public static final String EXCH_ACCOUNT_TYPE_EXCHANGE = "com.android.exchange";

	// This URI is used to access the AS Calendar Events
    public static final Uri AS_EVENTS_URI = Uri.parse("content://calendar/exch_events");

	// This URI is used to access the deleted AS Calendar Events
    public static final Uri AS_DELETED_EVENTS_URI = Uri
            .parse("content://calendar/exch_deleted_events");

	// Following strings indicate the items used in AS Mtree in exch_events table
    // busy status flag
    public static final String EXCH_BUSY_STATUS = "busy_status";

    // Sensitivity flag
    public static final String EXCH_SENSITIVITY = "sensitivity";

    // Daylight bias/offset
    public static final String EXCH_DAYLIGHT_BIAS = "daylightBias";

    // time zone bias/offset
    public static final String EXCH_TZ_OFFSET_GMT = "tzOffsetfromGMT";

    // Deleted item flag
    public static final String EXCH_DELETED_FLAG = "isDeleted";

    // Pending status of MO operation
    public static final String EXCH_SYNC_PENDING_FLAG = "isPending";

    // Item currently syncing flag
    public static final String EXCH_SYNCING_FLAG = "isSyncing";

    // Error flag during sync
    public static final String EXCH_SYNC_ERROR = "isSyncError";

    // UID of the meeting, if item is meeting
    public static final String EXCH_MEETING_UID = "meetingUID";

    // Meeting status flag
    public static final String EXCH_MEETING_STATUS = "meeting_status";

    // New item flag
    public static final String EXCH_NEW_ITEM_FLAG = "isNew";

    // Category flag
    public static final String EXCH_CATEGORY = "category";

    // Note Dirty flag
    public static final String EXCH_NOTE_DIRTY_FLAG = "noteIsDirty";

}
