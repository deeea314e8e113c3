package android.pim.vcard;

import android.util.Log;

/**
 * vCard types and settings shared by the parsers and builders.
 */
public class VCardConfig {
    static final String LOG_TAG = "vcard.VCardConfig";

    /** vCard 2.1, names in western order (given name first). */
    public static final int VCARD_TYPE_V21_GENERIC = 0;

    /** vCard 3.0, names in western order. */
    public static final int VCARD_TYPE_V30_GENERIC = 1;

    public static final int VCARD_TYPE_DEFAULT = VCARD_TYPE_V21_GENERIC;

    /**
     * @param vcardTypeString "v21_generic", "v30_generic" or "default"; other names give the
     *            default type
     */
    public static int getVCardTypeFromString(String vcardTypeString) {
        if ("v30_generic".equalsIgnoreCase(vcardTypeString)) {
            return VCARD_TYPE_V30_GENERIC;
        } else if ("v21_generic".equalsIgnoreCase(vcardTypeString)) {
            return VCARD_TYPE_V21_GENERIC;
        } else if (!"default".equalsIgnoreCase(vcardTypeString)) {
            Log.w(LOG_TAG, "Unknown vCard type String: " + vcardTypeString);
        }
        return VCARD_TYPE_DEFAULT;
    }

    public static boolean showPerformanceLog() {
        return Log.isLoggable(LOG_TAG, Log.VERBOSE);
    }
}
