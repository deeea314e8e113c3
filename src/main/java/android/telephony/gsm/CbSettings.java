package android.telephony.gsm;

/**
 * Cell broadcast settings.
 */
public class CbSettings {

    /**
     * Languages of cell broadcast pages. The value of each is its code in the low nibble of a
     * data coding scheme of group 0000, so English (1) is DCS 0x01 and 15 means unspecified.
     */
    public enum CB_SETTINGS_LANG_TYPE {
        MSGSMS_CB_LANGUAGE_GERMAN(0), MSGSMS_CB_LANGUAGE_ENGLISH(1), MSGSMS_CB_LANGUAGE_ITALIAN(2),
        MSGSMS_CB_LANGUAGE_FRENCH(3), MSGSMS_CB_LANGUAGE_SPANISH(4), MSGSMS_CB_LANGUAGE_DUTCH(5),
        MSGSMS_CB_LANGUAGE_SWEDISH(6), MSGSMS_CB_LANGUAGE_DANISH(7), MSGSMS_CB_LANGUAGE_PORTUGUESE(8),
        MSGSMS_CB_LANGUAGE_FINNISH(9), MSGSMS_CB_LANGUAGE_NORWEGIAN(10), MSGSMS_CB_LANGUAGE_GREEK(11),
        MSGSMS_CB_LANGUAGE_TURKISH(12), MSGSMS_CB_LANGUAGE_HUNGARIAN(13), MSGSMS_CB_LANGUAGE_POLISH(14),
        MSGSMS_CB_LANGUAGE_UNSPECIFIED(15),
        /** Stands for a received language that is not supported. */
        MSGSMS_CB_LANGUAGE_DUMMY(16);

        private final int value;

        CB_SETTINGS_LANG_TYPE(int value) {
            this.value = value;
        }

        public int getLanguage() {
            return value;
        }
    }
}
