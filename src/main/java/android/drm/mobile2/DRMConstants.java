/*
 * Groups the integer and string constants used by the DRM code, and by extending DRMROAPConstants
 * gives any implementing class both sets under one type. The codes fall into separate families:
 * error results from 90 to 99, MIME types, stdio-style file modes, permission and constraint bit
 * flags, time sources, content formats, JNI status and result codes.
 */
package android.drm.mobile2;

/**
 * DRM interface definitions
 *
 */
public interface DRMConstants extends DRMROAPConstants {

    public static final int DRM_UNKNOWN_ERROR = 90;
    public static final int DRM_LICENSE_NOT_FOUND = 91;
    public static final int DRM_LICENSE_EXPIRED = 92;
    public static final int DRM_NO_RIGHTS_ISSUER = 93;
    public static final int DRM_SILENT_URI = 94;
    public static final int DRM_NON_SILENT_URI = 95;
    public static final int DRM_CONTENT_REGISTRATION_SUCCESS = 96;
    public static final int DRM_CONTENT_REGISTRATION_UNSUCCESS = 97;
    public static final int DRM_UNKNOWN_FILE_PATH = 98;
    public static final int DRM_UNKNOWN_FILE_TYPE = 99;

    // Content Type
    public static final int DRM_MIMETYPE_MESSAGE = 1;
    /**
     * Each MIME type string is paired with the int code that follows it, here 3 for XML rights and
     * 4 for WBXML rights.
     */
    public static final String DRM_MIMETYPE_RIGHTS_XML_STRING = "application/vnd.oma.drm.rights+xml";
    public static final int DRM_MIMETYPE_RIGHTS_XML = 3;
    public static final String DRM_MIMETYPE_RIGHTS_WBXML_STRING = "application/vnd.oma.drm.rights+wbxml";
    public static final int DRM_MIMETYPE_RIGHTS_WBXML = 4;

    public static final String DRM_MOPEN_READ = "rb";

    /**
     * Seek origins are numbered in the order of the C stdio SEEK_SET, SEEK_CUR and SEEK_END
     * values.
     */
    public static final int   DRM_SEEK_SET = 0;
    public static final int   DRM_SEEK_CUR = 1;
    public static final int   DRM_SEEK_END = 2;

    /**
     * Each permission other than ANY is a distinct bit, so sets combine with OR: PLAY | DISPLAY
     * gives 3, and ANY, being 0, sets no bit.
     */
    public static final int   DRM_PERMISSION_ANY = 0;
    public static final int   DRM_PERMISSION_PLAY = 1;
    public static final int   DRM_PERMISSION_DISPLAY = 2;
    public static final int   DRM_PERMISSION_EXECUTE = 4;
    public static final int   DRM_PERMISSION_PRINT = 8;
    public static final int   DRM_PERMISSION_EXPORT_COPY = 16;
    public static final int   DRM_PERMISSION_EXPORT_MOVE = 32;

    /**
     * Constraint types are also single bits, from 1 to 32; UNLIMITED, being 0, means that no
     * constraint bit is set.
     */
    public static final int   DRM_COUNT = 1;
    public static final int   DRM_DATETIME = 2;
    public static final int   DRM_INTERVAL = 4;
    public static final int   DRM_TIMED_COUNT = 8;
    public static final int   DRM_ACCUMULATED = 16;
    public static final int   DRM_INDIVIDUAL = 32;

    public static final int   DRM_UNLIMITED = 0;

    /**
     * 64 continues the bit series after INDIVIDUAL's 32, so it can be combined with the constraint
     * flags.
     */
    public static final int   DRM_SYSTEM = 64;

    public static final int   DRM_TS_USER = 0;
    public static final int   DRM_TS_NITZ = 1;
    public static final int   DRM_TS_OCSP = 2;
    public static final int   DRM_TS_DEFAULT_OCSP = 3;
    /**
     * Equals the number of time sources above, 0 to 3, so it can serve as an exclusive upper
     * bound.
     */
    public static final int   DRM_TS_MAX = 4;

    public static final String DRM_UPDATE_SECURE_CLOCK = "android.intent.action.DRM_UPDATE_SECURE_CLOCK";

    public static final int   UNDEFINE_FORMAT = 0;

    public static final int   OMA_DRM_V1 = 1;
    public static final int   OMA_DRM_V2 = 2;
    public static final int   OMA_DRM_PDCF = 3;

    public static final int   JNI_DRM_SUCCESS = 0;
    public static final int   JNI_DRM_FAILURE = -1;

    /**
     * -1 marks an unset type; the real types run from 0 to 3.
     */
    public static final int DRM2_TYPE_UNDEFINE = -1;
    public static final int DRM2_TYPE_FL = 0;
    public static final int DRM2_TYPE_CD = 1;
    public static final int DRM2_TYPE_SSD = 2;
    public static final int DRM2_TYPE_SD = 3;

    /**
     * 0 is success, -1 an unknown error, and 1 to 13 each name a specific failure, so any nonzero
     * result means failure.
     */
    public static final int SISO_DRM_RESULT_UNKNOWN_ERROR           = -1;
    public static final int SISO_DRM_RESULT_SUCCESS                 =  0;
    public static final int SISO_DRM_RESULT_INVALID_ARG             =  1;
    public static final int SISO_DRM_RESULT_PARSING_ERROR           =  2;
    public static final int SISO_DRM_RESULT_DB_ERROR                =  3;
    public static final int SISO_DRM_RESULT_INSUFFICIENT_MEMORY     =  4;
    public static final int SISO_DRM_RESULT_INTERNAL_ERROR          =  5;
    public static final int SISO_DRM_RESULT_FILE_ERROR              =  6;
    public static final int SISO_DRM_RESULT_RIGHTS_SLOT_FULL        =  7;
    public static final int SISO_DRM_RESULT_VALID_NORIGHTS          =  8;
    public static final int SISO_DRM_RESULT_VALID_EXPIRE            =  9;
    public static final int SISO_DRM_RESULT_VALID_SUSPEND           = 10;
    public static final int SISO_DRM_RESULT_NOT_IN_DOMAIN           = 11;
    public static final int SISO_DRM_RESULT_FILE_UNLOCK_ERROR       = 12;
    public static final int SISO_DRM_RESULT_VALID_RIGHTS_LOCKED     = 13;

}
