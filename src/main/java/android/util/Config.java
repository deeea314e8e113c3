/*
 * Holds build-wide constant flags: a few top-level debug and release switches and, in the nested
 * TelephonyFeature class, telephony feature switches plus one connection limit. There is no logic
 * here; code elsewhere reads these constants to choose its behavior.
 */
package android.util;

/**
 * A class to indicate the configuration.
 */
final public class Config {

    /**
     * Deprecated but still readable. As a constant of primitive type, its value is copied into
     * each reading class when that class is compiled, so a change only reaches callers that are
     * rebuilt.
     */
    @Deprecated
    static final public boolean LOGV = false;

    @Deprecated
    static final public boolean LOGD = true;

    @Deprecated
    static final public boolean PROFILE = false;

    @Deprecated
    static final public boolean RELEASE = true;

    /**
     * Not deprecated, unlike the four flags above; it is false, so any code guarded by it is
     * skipped.
     */
    static public final boolean DEBUG = false;
    
    /**
     * An inner class, yet its members are reached as Config.TelephonyFeature.NAME with no
     * instance. Each one is a static final constant of primitive type, the one kind of static
     * field an inner class may declare in older Java.
     */
    public final class TelephonyFeature{
        // ----- Telephony ---------------------------------------
        static public final boolean CONFIG_CALL_BARRING_API_FEATURE = true;

        static public final boolean CONFIG_PHONEBOOKAPI_FEATURE = true;
                 
        static public final boolean CONFIG_VT_SUPPORT = true;

        public static final boolean CONFIG_CALL_DEFLECTION_FEATURE = true;

        public static final boolean CONFIG_STK_DISPLAY_ICON_FEATURE = false;

        public static final boolean CONFIG_SMSC_FEATURE = true;

        public static final boolean CONFIG_CB_FEATURE = true;
        
        public static final boolean CONFIG_CNAP_FEATURE = true;

        public static final boolean CONFIG_SS_FORWARDING_ICON_FEATURE = true;
        
        public static final boolean CONFIG_PUKLOCKSCREEN_FEATURE    = true;
        
        public static final boolean CONFIG_SMS_OTA_MESSAGE_FEATURE = false;

        public static final boolean CONFIG_MOBILE_TRACKER = false;
        
        public static final boolean CONFIG_REPLY_PATH_FEATURE = false;

        public static final boolean CONFIG_COPY_TO_SIM_FEATURE = true;
        
        public static final boolean CONFIG_L3_ACK_FEATURE = true;

        public static final boolean CONFIG_ACCESS_NETWORKINFO_PERMISSION_CHECK = false;

        /**
         * The only int in this class; every other member is a boolean switch.
         */
        public static final int GsmCallTracker_MAX_CONNECTIONS = 8;

        public static final boolean CONFIG_EMERGENCY_CALL_FEATURE = true;

        public static final boolean CONFIG_GSM7BIT_INPUT_METHOD_FEATURE = true;
        
        public static final boolean CONFIG_SS_BARRING_PASSWORD_FEATURE = true;

        public static final boolean CONFIG_FAKECALL_FEATURE = true;
        
        public static final boolean CONFIG_SS_CROATIA_FEATURE = true;
        
        public static final boolean CONFIG_SMS_GCF_PDA_MEMORY_FULL_TEST = true;

        public static final boolean CONFIG_GCF_SS_FEATURE = true;

        public static final boolean CONFIG_SMS_LINE_PROCESS = false;
        public static final boolean CONFIG_NETWORK_CONNECTION_FAIL = false;

        public static final boolean CONFIG_MANUAL_ATTACH_FEATURE = false;
        
        public static final boolean CONFIG_O2_HOMEZONE_FEATURE = true;

        public static final boolean CONFIG_ENABLE_ECCLIST_WITH_PLMN = true;

        public static final boolean CONFIG_MULTIPLE_PDP_FEATURE = true;
    }
}
