/*
 * Defines shared constants for Bluetooth server broadcasts: intent action strings, the keys of the
 * extras they carry, and small numeric codes for service state, connection state, service identity
 * and per-profile operations. It declares no methods, so it holds no state and needs no call
 * order. A sender and a receiver agree only by using the same constant, and any class implementing
 * the interface can name these fields without qualifying them.
 */
package com.elberen.android.bluetooth.server;

public interface BluetoothIntentExt {
    /**
     * Intent actions match by exact string equality, so changing any literal here breaks
     * communication with code that still uses the old text.
     */
    public static final String BT_SVC_STATE_CHANGE_ACTION = "broadcom.bt.intent.action.BT_SVC_STATE_CHANGE";
    public static final String EXTRA_BT_SVC_STATE = "bt_svc_state";
    public static final String EXTRA_BT_SVC_NAME = "bt_svc_name";

    /** service states */
    public static final int SVC_STATE_STOPPED     = 1;
    public static final int SVC_STATE_STARTED     = 2;

    /**
     * Each completion and progress action below is its own string, so a receiver must register
     * separately for every action it wants to handle.
     */
    public static final String BT_SERVICE_ACCESS_ACTION     = "broadcom.android.bluetooth.intent.action.BT_SERVICE_ACCESS";
    public static final String BT_SERVICE_AUTHEN_ACTION     = "broadcom.android.bluetooth.intent.action.BT_FTPS_AUTHEN";
    public static final String BT_SERVICE_OPENED_ACTION     = "broadcom.android.bluetooth.intent.action.BT_FTPS_OPENTED";
    public static final String BT_SERVICE_CLOSED_ACTION     = "broadcom.android.bluetooth.intent.action.BT_FTPS_CLOSED";
    public static final String BT_FTPS_PUT_CMPL_ACTION      = "broadcom.android.bluetooth.intent.action.BT_FTPS_PUT_CMPL";
    public static final String BT_FTPS_GET_CMPL_ACTION      = "broadcom.android.bluetooth.intent.action.BT_FTPS_GET_CMPL";
    public static final String BT_FTPS_DEL_CMPL_ACTION      = "broadcom.android.bluetooth.intent.action.BT_FTPS_DEL_CMPL";
    public static final String BT_PBS_OPER_CMPL_ACTION       = "broadcom.android.bluetooth.intent.action.BT_PBS_OPER_CMPL";
    public static final String BT_FTPS_FILE_TRSF_IN_PRGS_ACTION = "broadcom.android.bluetooth.intent.action.BT_FILE_TRSF_IN_PRGS";
    public static final String BT_SERVICE_CONNECTION_ACTION = "broadcom.android.bluetooth.intent.action.BT_SERVICE_CONNECTION";

    /**
     * Connection codes are bytes, and the unknown code 0x0f sits apart from 0x00 and 0x01 so it
     * cannot be mistaken for either.
     */
    public static final byte BLUETOOTH_SERVICE_DISCONNECTED             = 0x00;
    public static final byte BLUETOOTH_SERVICE_CONNECTED                = 0x01;
    public static final byte BLUETOOTH_SERVICE_CONNECTION_UNKNOWN       = 0x0f;

    /**
     * All extra keys share one dotted prefix, which keeps them distinct from keys other senders
     * may put in the same Intent.
     */
    public static final String SERVICE_CONNECTED    = "broadcom.android.bluetooth.intent.BLUETOOTH_SERVICE_CONNECTED";
    public static final String RMT_DEV_ADDR         = "broadcom.android.bluetooth.intent.RMT_DEV_ADDR";
    public static final String RMT_DEV_NAME         = "broadcom.android.bluetooth.intent.RMT_DEV_NAME";
    public static final String USER_NAME            = "broadcom.android.bluetooth.intent.USER_NAME";
    public static final String USER_ID_REQ          = "broadcom.android.bluetooth.intent.USER_ID_REQ";
    public static final String KEY_LENGTH           = "broadcom.android.bluetooth.intent.KEY_LENGTH";
    public static final String PASSWORD             = "broadcom.android.bluetooth.intent.PASSWORD";
    public static final String FILE_NAME            = "broadcom.android.bluetooth.intent.FILE_NAME";
    public static final String OPER_STATUS          = "broadcom.android.bluetooth.intent.OPER_STATUS";

    public static final String  FILE_SIZE           = "broadcom.android.bluetooth.intent.FILE_SIZE";
    public static final String  FILE_FORMAT         = "broadcom.android.bluetooth.intent.FILE_FORMAT";

    public static final String  SERVICE_OPER_CODE   = "broadcom.android.bluetooth.intent.SERVICE_OPER_CODE";

    public static final String  BLUETOOTH_SERVICE_ID = "broadcom.android.bluetooth.intent.BLUETOOTH_SERVICE_ID";

    /**
     * Operation codes are scoped per profile, and the same byte means different things in each
     * group. For example, 0x01 is pull phonebook for PBS, put for FTP and push for OPS, so a
     * reader must know the service before decoding the operation.
     */
    public static final byte BLUETOOTH_PBS_OPER_NONE                = 0x00;
    public static final byte BLUETOOTH_PBS_OPER_PULL_PB             = 0x01;
    public static final byte BLUETOOTH_PBS_OPER_SET_PB              = 0x02;
    public static final byte BLUETOOTH_PBS_OPER_PULL_VCARD_LIST     = 0x03;
    public static final byte BLUETOOTH_PBS_OPER_PULL_VCARD_ENTRY    = 0x04;

    public static final byte BLUETOOTH_FTP_OPER_DEFAULT             = 0x00;
    public static final byte BLUETOOTH_FTP_OPER_PUT                 = 0x01;
    public static final byte BLUETOOTH_FTP_OPER_GET                 = 0x02;
    public static final byte BLUETOOTH_FTP_OPER_DEL_FILE            = 0x03;
    public static final byte BLUETOOTH_FTP_OPER_DEL_DIR             = 0x04;
    public static final byte BLUETOOTH_FTP_OPER_CHG_DIR             = 0x05;
    public static final byte BLUETOOTH_FTP_OPER_MK_DIR              = 0x06;

    /**
     * Service identifiers reserve 0x00 for unknown, so a zero byte decodes as no known service,
     * while 0x01 to 0x05 each name one profile.
     */
    public static final byte BLUETOOTH_UNKNOWN_SERVICE_ID       = 0x00;
    public static final byte BLUETOOTH_OPP_SERVICE_ID           = 0x01;
    public static final byte BLUETOOTH_PBAP_SERVICE_ID          = 0x02;
    public static final byte BLUETOOTH_FTP_SERVICE_ID           = 0x03;
    public static final byte BLUETOOTH_SAP_SERVICE_ID           = 0x04;
    public static final byte BLUETOOTH_DUN_SERVICE_ID           = 0x05;

    /**
     * The OPS codes start at 0x01 and define no zero value, unlike the PBS and FTP groups, whose
     * 0x00 means none or default.
     */
    public static final byte BLUETOOTH_OPS_OPER_PUSH            = 0x01;
    public static final byte BLUETOOTH_OPS_OPER_PULL            = 0x02;
}
