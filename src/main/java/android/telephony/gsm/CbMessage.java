/*
 * Decodes a cell broadcast PDU into its header fields, language, page numbers and text. The static
 * factories build an empty message and call parseCbPdu, which drives the inner CbPduParser through
 * the header in a fixed order, hands the data coding scheme byte to parseDcs, and then decodes the
 * rest of the PDU by the chosen alphabet. All results live in instance fields that the getters
 * only read, so they are meaningful only after a parse has completed. CbPduParser keeps the byte
 * cursor mcur and the septet padding, which parseDcs also moves and sets before the body is
 * decoded.
 */
package android.telephony.gsm;

import android.util.Log;

import com.android.internal.telephony.GsmAlphabet;
import com.android.internal.telephony.uicc.IccUtils;

import java.io.UnsupportedEncodingException;

/**
 * CbMessage contains the common attributes for CB Message.
 */

public class CbMessage {
    static final String TAG = "GSM";
    public String message;
    public int message_length; // length of ASCII-coded 7-bit
    public int cbType;
    
    private static final String[] RAW_PROJECTION = new String[] {"data", "msgId"};
    private static int eMSGSMS_CB_UPDATENUM_OLD = -1, eMSGSMS_CB_UPDATENUM_SAME = 0,
    eMSGSMS_CB_UPDATENUM_NEW = 1;

    private static final int eMSGSMS_CB_2G_GSM = 1, eMSGSMS_CB_3G_UMTS = 2, eMSGSMS_CB_INVALID = 3;

    private static final int MSGSMS_CB_PAGE_MAX = 15;
    /**
     * Page length reported for GSM 7-bit text: 93 septets fill the 82 data bytes of a page.
     */
    private static final int MSGSMS_CB_PAGE_SIZE_MAX = 93;
    private static final int MSGSMS_CB_PAGE_SIZE = 82;
    private static final int MSGSMS_CB_BUFFER_MAX_SIZE = 30;
    private boolean mfoundMatch = false;

    /**
     * The value field holds the alphabet code found in the data coding scheme bits, and
     * alphabetFor matches on it; the declaration order also matters, because parseDcs compares
     * ordinals against UCS2.
     */
    enum MSGSMS_CB_ALPHABET_TYPE {
        MSGSMS_CB_ALPHABET_GSM7BIT(0), MSGSMS_CB_ALPHABET_8BIT(1), MSGSMS_CB_ALPHABET_UCS2(2), MSGSMS_CB_ALPHABET_KSC5601(
                3), MSGSMS_CB_ALPHABET_MAX(5);

        int value;

        MSGSMS_CB_ALPHABET_TYPE(int EnumValue) {
            value = EnumValue;
        }

        public void setAlphabetType(int EnumValue) {
            value = EnumValue;
        }

        public int getAlphabetType() {
            return value;
        }
    }

    /**
     * Values 0 to 3 are the message classes carried in the low two bits of the data coding scheme;
     * NONE means no class was given.
     */
    private enum MSGSMS_CB_CLASS_TYPE {
        MSGSMS_CB_CLASS_0(0), MSGSMS_CB_CLASS_1(1), MSGSMS_CB_CLASS_2(2), MSGSMS_CB_CLASS_3(3), MSGSMS_CB_CLASS_NONE(
                4), MSGSMS_CB_CLASS_MAX(5);
        int value;

        MSGSMS_CB_CLASS_TYPE(int EnumValue) {
            value = EnumValue;
        }

        public void setClassType(int EnumValue) {
            value = EnumValue;
        }
    }

    MSGSMS_CB_ALPHABET_TYPE malphabetType;

    MSGSMS_CB_CLASS_TYPE mclassType;

    /**
     * Serial number, message code, update number and message identifier, each taken from the
     * six-byte header by parseCbPdu.
     */
    short msn, mmsgCode, mupdateNum, mmsgID;

    CbSettings.CB_SETTINGS_LANG_TYPE language;

    private enum EMSGSMS_CBMSG_TYPE {
        eMSGSMS_CB_MSG_CBS, eMSGSMS_CB_MSG_SCHEDULE, eMSGSMS_CB_MSG_CBS41, eMSGSMS_CB_MSG_JAVACBS, eMSGSMS_CB_MSG_INVALID
    };

    EMSGSMS_CBMSG_TYPE mcbType;

    MSGSMS_CB_CODING_GROUP_TYPE mgroup;

    byte[] mtmTime;

    private enum MSGSMS_CB_CODING_GROUP_TYPE {
        MSGSMS_CB_CODGRP_SM_GENERAL_DCS, /* SMS Mwi */
        MSGSMS_CB_CODGRP_CB_GENERAL_LANG, /* CB msg */
        MSGSMS_CB_CODGRP_CB_ALPHA, /* CB msg */
        MSGSMS_CB_CODGRP_CB_RES1, /* CB msg */
        MSGSMS_CB_CODGRP_CB_RES2, /* CB msg */
        MSGSMS_CB_CODGRP_SM_AUTO_DELETION, /* SMS mwi msg */
        MSGSMS_CB_CODGRP_CB_GENERAL_DCS, /* CB msg download */
        MSGSMS_CB_CODGRP_SM_WAITING_DISCARD, /* SMS auto dial */
        MSGSMS_CB_CODGRP_SM_WAITING_STORE, /* SMS auto dial */
        MSGSMS_CB_CODGRP_SM_WAITING_STORE_UCS2, /* SMS auto dial */
        MSGSMS_CB_CODGRP_CB_WAP, /* CB msg */
        MSGSMS_CB_CODGRP_SM_CLASS_CODING, /* SMS download msg */
        MSGSMS_CB_CODGRP_CB_CLASS_CODING, /* CB download msg */
        MSGSMS_CB_CODGRP_MAX
    }

    private boolean mbCompressed;

    private byte mgeoScope;

    private byte[] miso639Lang;

    private boolean misUdhPresent;

    /**
     * Page number and total page count, taken from the high and low nibbles of the sixth header
     * byte.
     */
    private byte mpage, mtotalPages;

    private byte mpageLength;

    private String mmessageBody;

    private char[] mszPageData;

    /**
     * Set by parseCbPdu, so getCbPdu needs a completed parse or it dereferences null.
     */
    CbPduParser p = null;

    private byte[] mPdu;

    /**
     * Any RuntimeException during parsing, such as reading past the end of a short PDU, gives null
     * instead of a partly filled message.
     */
    public static CbMessage createFromPdu(byte[] pdu) {
        CbMessage msg = null;
        try {
            msg = new CbMessage();
            msg.parseCbPdu(pdu);
        } catch (RuntimeException ex) {
            Log.d(TAG, "CB PDU parsing failed ");
            msg = null;
        }
        return msg;
    }

    public byte getCount() {
        return mtotalPages;
    }

    public short getMsgId() {
        return mmsgID;
    }

    public byte getPage() {
        return mpage;
    }

    public int getRefNum() {
        // Message ID goes in the upper half and serial number in the lower. ID 0x0032 with serial
        // 0xC123 gives 0x0032C123.
        return (mmsgID << 16) | (msn & 0xFFFF);
    }

    public short getSn() {
        return msn;
    }

    public int getLanguage() {
        return language.getLanguage();
    }

    /**
     * Returns 93 when the alphabet is GSM 7-bit and 82 otherwise, whatever the actual body length.
     */
    public int getPageLength() {
        return (malphabetType == MSGSMS_CB_ALPHABET_TYPE.MSGSMS_CB_ALPHABET_GSM7BIT) ? MSGSMS_CB_PAGE_SIZE_MAX
                : MSGSMS_CB_PAGE_SIZE;
    }

    public String getMessageBody() {
        return mmessageBody;
    }

    public byte[] getCbPdu() {
        return p.getCbPdu();
    }

    /**
     * Same as createFromPdu, but the PDU arrives as a hex string that is converted to bytes first.
     */
    public static CbMessage newCBMessage(String pdu) {
        CbMessage newCbMessage = null;
        try {
            newCbMessage = new CbMessage();
            newCbMessage.parseCbPdu(IccUtils.hexStringToBytes(pdu));
        } catch (RuntimeException ex) {
            Log.d(TAG, "CB PDU parsing failed: ");
            newCbMessage = null;
        }
        return newCbMessage;
    }

    /**
     * The getter calls must stay in this order, because each one reads at the shared cursor and
     * most advance it; reordering them would shift every later field.
     */
    public void parseCbPdu(byte[] pdu) {
        mPdu = pdu;
        miso639Lang = new byte[3];
        mtmTime = new byte[3];
        p = new CbPduParser(pdu);
        // Reads the top two bits of byte 0 without moving the cursor, so getMsgCode can read that
        // byte again.
        mgeoScope = p.getGeoScope();
        mmsgCode = p.getMsgCode();
        // Needs the cursor at 1 after getMsgCode, since it combines bytes 0 and 1 into one 16-bit
        // value.
        msn = p.getSerialNumber();
        mupdateNum = p.getUpdateNumber();
        mmsgID = p.getMsgId();
        byte data_coding_scheme = p.getByte();
        // After this byte the cursor is at 6, where user data or the language prefix starts. For
        // example, 0x13 gives page 1 of 3.
        byte data_page_param = p.getByte();
        mpage = (byte) ((data_page_param & 0xf0) >> 4);
        mtotalPages = (byte) ((data_page_param & 0x0f));
        parseDcs(data_coding_scheme, p);

        // Any language value above 15 is replaced with the dummy language.
        if ((language.getLanguage() > 15)) {
            Log.d(TAG, "Default Case Received for CBLanguage" + language);
            Log.d(TAG, "No Support for Received CBLanguage so assaigned dummy" + language);
            language = CbSettings.CB_SETTINGS_LANG_TYPE.MSGSMS_CB_LANGUAGE_DUMMY;
        }

        switch (malphabetType) {
            case MSGSMS_CB_ALPHABET_GSM7BIT:
                // User data follows the 6-byte header (and a language indication). An 88-byte PDU
                // leaves 82 bytes, and (82 * 8) / 7 = 93 septets.
                int count = ((pdu.length - p.mcur) * 8 - p.mUserDataSeptetPadding) / 7;
                mmessageBody = p.getUserDataGSM7Bit(count);
                break;
            // 8-bit data is not decoded, so the body stays null.
            case MSGSMS_CB_ALPHABET_8BIT:
                mmessageBody = null;
                break;
            case MSGSMS_CB_ALPHABET_UCS2:
                // For UCS2 every byte left after the cursor is decoded.
                count = pdu.length - p.mcur;
                mmessageBody = p.getUserDataUCS2(count);
                break;
            default:
                Log.d(TAG, "default case");
                break;
        }
        Log.d(TAG, "**********************************");
        Log.d(TAG, "mbCompressed = " + mbCompressed);
        Log.d(TAG, "miso639Lang = " + miso639Lang);
        Log.d(TAG, "misUdhPresent  = " + misUdhPresent);
        Log.d(TAG, "msn  = " + msn);
        Log.d(TAG, "mgeoScope  = " + mgeoScope);
        Log.d(TAG, "mmsgCode  = " + mmsgCode);
        Log.d(TAG, "mupdateNum  = " + mupdateNum);
        Log.d(TAG, "mmsgID  = " + mmsgID);
        Log.d(TAG, "mpage  = " + mpage);
        Log.d(TAG, "mtotalPages  = " + mtotalPages);
        Log.d(TAG, "messageBody  = " + mmessageBody);
        Log.d(TAG, "**********************************");
    }

    /**
     * Every field this method may set is reset first, so a second parse on the same object keeps
     * no values from the first; a high nibble with no case (8 to 13) leaves these defaults.
     */
    private void parseDcs(byte data_coding_scheme, CbPduParser p) {
        mgroup = MSGSMS_CB_CODING_GROUP_TYPE.MSGSMS_CB_CODGRP_MAX;
        mclassType = MSGSMS_CB_CLASS_TYPE.MSGSMS_CB_CLASS_NONE;
        mbCompressed = false;
        malphabetType = MSGSMS_CB_ALPHABET_TYPE.MSGSMS_CB_ALPHABET_GSM7BIT;
        language = CbSettings.CB_SETTINGS_LANG_TYPE.MSGSMS_CB_LANGUAGE_UNSPECIFIED;
        misUdhPresent = false;

        // decode the data

        byte code = data_coding_scheme;

        // Selects the coding group from the high nibble of the data coding scheme.
        switch ((byte) ((code & 0xf0) >> 4)) {
            case 0x00:
            case 0x02:
            case 0x03:
                mgroup = MSGSMS_CB_CODING_GROUP_TYPE.MSGSMS_CB_CODGRP_SM_GENERAL_DCS;
                int tmp = data_coding_scheme & 0x0f;
                // The language codes are those of group 0000; groups 0010 and 0011 name other
                // languages, which are not supported.
                language = (0x00 == (code & 0xf0)) ? languageFor(tmp)
                        : CbSettings.CB_SETTINGS_LANG_TYPE.MSGSMS_CB_LANGUAGE_DUMMY;
                break;

            case 0x01:
                // Only 0x10 (GSM 7-bit) and 0x11 (UCS2) carry a language prefix in the user data;
                // other group-1 values get fixed language bytes and a cursor that still points at
                // the body.
                if ((0x10 == data_coding_scheme) || (0x11 == data_coding_scheme)) {
                    mgroup = MSGSMS_CB_CODING_GROUP_TYPE.MSGSMS_CB_CODGRP_SM_GENERAL_DCS;
                    malphabetType = (0x01 == (data_coding_scheme & 0x01)) ? MSGSMS_CB_ALPHABET_TYPE.MSGSMS_CB_ALPHABET_UCS2
                            : MSGSMS_CB_ALPHABET_TYPE.MSGSMS_CB_ALPHABET_GSM7BIT;
                    tmp = data_coding_scheme & 0x0F;
                    language = languageFor(tmp);
                    byte nextIndex = 0;

                    // Two bytes must remain from the cursor because the prefix is unpacked from
                    // two consecutive bytes.
                    if (p.mpdu == null || p.mcur < 0 || p.mcur + 1 >= p.mpdu.length) {
                        throw new IllegalArgumentException("CB PDU too short");
                    }
                    // Unpacks two septets: the first is the low seven bits of the first byte, and
                    // the second joins that byte's top bit with the low six bits of the next byte
                    // shifted up by one.
                    miso639Lang[nextIndex] = (byte) ((p.mpdu[p.mcur]) & (0x7f));
                    miso639Lang[nextIndex + 1] = (byte) (((p.mpdu[p.mcur]) & (0x80)) >> 7);
                    miso639Lang[nextIndex + 1] |= (byte) (((p.mpdu[p.mcur + 1] & 0x3F)) << 1);
                    nextIndex++;
                    miso639Lang[nextIndex + 1] = 13;
                    // The text follows the language: in 0x10 after its two characters and a CR (21
                    // bits), in 0x11 after its two septets padded to two bytes.
                    p.mcur += 2;
                    p.mUserDataSeptetPadding = (0x10 == data_coding_scheme) ? 5 : 0;
                } else {
                    Log.d(TAG, "No User Data Ptr for decoding ISO 639 language");
                    miso639Lang[0] = 'E';
                    miso639Lang[1] = 'N';
                    miso639Lang[2] = 0x13;
                }

                break;

            case 0x04:
            case 0x05:
            case 0x06:
            case 0x07:
                mgroup = MSGSMS_CB_CODING_GROUP_TYPE.MSGSMS_CB_CODGRP_SM_GENERAL_DCS;
                // Bit 4 says whether bits 0 and 1 hold a message class. Bit 5 marks compressed
                // text and bits 2 and 3 choose the alphabet, so 0x18 gives class 0 with UCS2.
                if (0x10 == (data_coding_scheme & 0x10)) {
                    mclassType = classFor(data_coding_scheme & 0x03);
                } else {
                    mclassType = MSGSMS_CB_CLASS_TYPE.MSGSMS_CB_CLASS_NONE;
                }

                mbCompressed = (0x20 == (data_coding_scheme & 0x20)) ? true : false;
                malphabetType = alphabetFor((data_coding_scheme & 0x0c) >> 2);
                break;

            case 0x0E:
                // The WAP group keeps the default GSM 7-bit alphabet and sets no class.
                mgroup = MSGSMS_CB_CODING_GROUP_TYPE.MSGSMS_CB_CODGRP_CB_WAP;
                break;

            case 0x0F:
                mgroup = MSGSMS_CB_CODING_GROUP_TYPE.MSGSMS_CB_CODGRP_SM_GENERAL_DCS;
                // In this group a class 0 value becomes NONE. Bit 2 selects GSM 7-bit when clear
                // and 8-bit when set, so 0xF4 leaves the body null.
                mclassType = classFor(data_coding_scheme & 0x03);
                if (mclassType == MSGSMS_CB_CLASS_TYPE.MSGSMS_CB_CLASS_0) {
                    mclassType = MSGSMS_CB_CLASS_TYPE.MSGSMS_CB_CLASS_NONE;
                }
                malphabetType = alphabetFor((data_coding_scheme & 0x04) >> 2);
        }
        // Relies on declaration order: KSC5601 and MAX come after UCS2, so DCS 0x0C, which maps to
        // alphabet code 3, falls back to GSM 7-bit here.
        if (malphabetType.compareTo(MSGSMS_CB_ALPHABET_TYPE.MSGSMS_CB_ALPHABET_UCS2) > 0) {
            malphabetType = MSGSMS_CB_ALPHABET_TYPE.MSGSMS_CB_ALPHABET_GSM7BIT;
        }
        Log.d(TAG, "malphabetType = " + malphabetType);
        Log.d(TAG, "mgroup = " + mgroup);
        Log.d(TAG, "mclassType = " + mclassType);
        Log.d(TAG, "mbCompressed = " + mbCompressed);
        Log.d(TAG, "language = " + language.getLanguage());
        Log.d(TAG, "misUdhPresent = " + misUdhPresent);

    }

    /**
     * Linear scan that returns the first language type whose number matches, or UNSPECIFIED when
     * none does.
     */
    private static CbSettings.CB_SETTINGS_LANG_TYPE languageFor(int code) {
        for (CbSettings.CB_SETTINGS_LANG_TYPE type : CbSettings.CB_SETTINGS_LANG_TYPE.values()) {
            if (type.getLanguage() == code) {
                return type;
            }
        }
        return CbSettings.CB_SETTINGS_LANG_TYPE.MSGSMS_CB_LANGUAGE_UNSPECIFIED;
    }

    /**
     * Returns the first alphabet whose current value equals the code, defaulting to GSM 7-bit when
     * no alphabet matches.
     */
    private static MSGSMS_CB_ALPHABET_TYPE alphabetFor(int code) {
        for (MSGSMS_CB_ALPHABET_TYPE type : MSGSMS_CB_ALPHABET_TYPE.values()) {
            if (type.value == code) {
                return type;
            }
        }
        return MSGSMS_CB_ALPHABET_TYPE.MSGSMS_CB_ALPHABET_GSM7BIT;
    }

    /**
     * Called only with two-bit values, each of which matches one class; NONE is the fallback.
     */
    private static MSGSMS_CB_CLASS_TYPE classFor(int code) {
        for (MSGSMS_CB_CLASS_TYPE type : MSGSMS_CB_CLASS_TYPE.values()) {
            if (type.value == code) {
                return type;
            }
        }
        return MSGSMS_CB_CLASS_TYPE.MSGSMS_CB_CLASS_NONE;
    }

    /**
     * An inner class rather than a static one, so getCbPdu can return the enclosing message's PDU.
     * mcur is the read cursor, and mUserDataSeptetPadding counts the bits the GSM 7-bit decoder
     * skips before the first septet.
     */
    class CbPduParser {
        byte[] mpdu;

        int mcur, mUserDataSeptetPadding;

        CbPduParser(String pdu) {
            this(IccUtils.hexStringToBytes(pdu));
        }

        CbPduParser(byte[] pdu) {
            mpdu = pdu;
            mcur = 0;
            mUserDataSeptetPadding = 0;
        }

        byte[] getCbPdu() {
            return mPdu;
        }

        byte getByte() {
            return (byte) ((mpdu[mcur++]) & 0xff);
        }

        byte getGeoScope() {
            return (byte) (((mpdu[mcur] & 0xff) & (0xC0)) >> 6);
        }

        short getSerialNumber() {
            return (short) ((((mpdu[mcur - 1] & 0xff) << 8) | (mpdu[mcur] & 0xff)));
        }

        short getUpdateNumber() {
            return (short) ((mpdu[mcur++] & 0xff) & (0x0F));
        }

        short getMsgId() {
            return (short) (((mpdu[mcur++] & 0xff) << 8) | ((mpdu[mcur++]) & 0xff));
        }

        /**
         * Builds a 10-bit code from the low six bits of byte 0 and the high nibble of byte 1,
         * moving only past byte 0. Bytes 0x3A and 0x5F give 0x300 | 0xA0 | 0x5 = 0x3A5.
         */
        short getMsgCode() {
            short msgCode = (short) ((((mpdu[mcur] & 0xff & (0x30))) << 4));

            msgCode = (short) (((msgCode) | (((mpdu[mcur++]) & 0xff & 0xF) << 4)));
            return (short) ((msgCode) | (((mpdu[mcur] & 0xff & 0xF0) >> 4)));
        }

        /**
         * Advances the cursor by whole bytes only, so 93 septets move it by 651 / 8 = 81 bytes.
         */
        private String getUserDataGSM7Bit(int septetCount) {
            String ret;
            ret = GsmAlphabet.gsm7BitPackedToString(mpdu, mcur, septetCount, mUserDataSeptetPadding, 0, 0);
            mcur += (septetCount * 7) / 8;
            return ret;
        }

        private String getUserDataUCS2(int byteCount) {
            String ret;
            Log.d(TAG, "Entered getUserDataUCS2 method");
            // Java's UTF-16 decoder honours a byte order mark and reads big-endian when there is
            // none; the charset is always present, so the catch exists only because the exception
            // is checked.
            try {
                ret = new String(mpdu, mcur, byteCount, "utf-16");
            } catch (UnsupportedEncodingException ex) {
                ret = "";
                Log.d(TAG, "implausible UnsupportedEncodingException");
            }
            mcur += byteCount;
            return ret;
        }

    }
}
