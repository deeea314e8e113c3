/*
 * Shared names for the object-push feature: intent action strings, keys for extras carried by
 * those intents, preference keys for the default contact, numeric object-type codes, and file
 * locations for vCards. Being an interface, classes that implement it can use these names
 * unqualified.
 */
package com.elberen.bt.service.opp;

public interface OppConstants {
    //OPP specific local intents - Internal utilize.
    public static final String ACTION_OPP_EXCH = "com.elberen.bt.app.opp.action.OPP_EXCH";
    /**
     * Intent actions are matched on the exact string, so senders and receivers must both use these
     * constants.
     */
    public static final String ACTION_OPP_PUSH = "com.elberen.bt.app.opp.action.OPP_PUSH";
	public static final String ACTION_OPP_GROUP_PUSH = "com.elberen.bt.app.opp.action.OPP_PUSH_GROUP";
    public static final String ACTION_OPP_PULL = "com.elberen.bt.app.opp.action.OPP_PULL";
	public static final String ACTION_OPP_RCV = "com.elberen.bt.app.opp.action.OPP_RCV";
    public static final String ACTION_OPS_OPEN = "com.elberen.bt.app.opp.action.OPS_OPEN";
    public static final String ACTION_OPS_ACCESS_REQ = "com.elberen.bt.app.opp.action.OPS_ACCESS_REQ";
    public static final String ACTION_OPP_OBJ_FAIL = "broadcom.android.bluetooth.intent.action.BT_OPP_OBJ_FAIL";
    public static final String ACTION_OPS_SERVER = "com.elberen.bt.app.opp.action.OPS_SERVER";
    public static final String ACTION_OPS_DUP_ENTRY = "com.elberen.bt.app.opp.action.OPS_DUP_ENTRY";
    public static final String ACTION_OPP_LAUNCH_APPLICATION = "com.elberen.bt.app.opp.action.OPP_LAUNCH_APPLICATION";
    
    /**
     * Consecutive codes 0 through 7, each distinct; 0 marks an unrecognized object type.
     */
    public static final int OBJ_TYPE_UNKNOWN = 0;
    public static final int OBJ_TYPE_VCARD = 1;
    public static final int OBJ_TYPE_MUSIC = 2;
    public static final int OBJ_TYPE_IMAGE = 3;
    public static final int OBJ_TYPE_VIDEO = 4;
    public static final int OBJ_TYPE_VCALENDAR = 5;
    public static final int OBJ_TYPE_VNOTE = 6;
    public static final int OBJ_TYPE_VMESSAGE = 7;
    
    public static final int OPP_FORMAT_OBJ = 0xFF;
    
    //OPP Specific intent parameters that are relevant to only the above intents
    public static final String PARAM_FILE_PATH = "filepath";
    /**
     * Extra keys are plain strings, so the code that puts and the code that reads an extra must
     * use the same constant.
     */
    public static final String PARAM_VCARD_URI   = "vcarduri";
    public static final String PARAM_OBJ_TYPE    = "objtype";
    public static final String PARAM_DEFAULT_CONTACT = "defaultcontact";
    public static final String PARAM_DEFAULT_CONTACT_NAME = "defaultcontactname";
    public static final String PARAM_IS_GENERIC_OPP_TX = "isgenerictx";
    
    /**
     * Preference keys for the stored default contact's URI and name, kept separate from the
     * PARAM_DEFAULT_CONTACT intent extras.
     */
    public static final String PREF_DEFAULT_CONTACT_URI = "default_contact_uri";
    public static final String PREF_DEFAULT_CONTACT_NAME = "default_contact_name";
    
    /**
     * The directory ends with "/" because the file constants below are built by plain
     * concatenation with no separator.
     */
    public static final String OP_FILE_PATH          = "/data/data/com.android.bluetooth/";
    public static final String OP_DEFAULT_FILE_NAME = "op_default.vcf";
    /**
     * Resolves to "/data/data/com.android.bluetooth/op_default.vcf"; changing OP_FILE_PATH moves
     * this file and OP_TX_FILE together.
     */
    public static final String OP_DEFAULT_FILE       = OP_FILE_PATH+OP_DEFAULT_FILE_NAME;
    
    public static final String OP_TX_FILE_NAME       = "tx_vcard.vcf";
    /**
     * Resolves to "/data/data/com.android.bluetooth/tx_vcard.vcf".
     */
    public static final String OP_TX_FILE       	 = OP_FILE_PATH+OP_TX_FILE_NAME;
}
