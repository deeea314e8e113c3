/*
 * Holds the fixed table of Bluetooth profile services and answers three questions about a service
 * name: whether it is supported, whether it is reached as an app service or a system service, and
 * whether it is enabled. Enabled state lives in system settings under the key prefix plus the
 * service name, and init seeds it once. init must run before the one-argument isServiceEnabled is
 * used, because that overload reads the context stored there.
 */
package com.elberen.bt.service.framework;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

public class BluetoothServiceConfig {

    public static final int MODE_UNDEFINED = -1;
    public static final int MODE_LOAD_AS_SYSTEM_SVC = 1;
    public static final int MODE_USE_APP_SERVICES = 2;

    //Service States
    public static final int STATE_NOT_AVAILABLE = -1;
    public static final int STATE_STOPPED = 1;
    public static final int STATE_STARTED = 2;

    static final String SETTINGS_PREFIX = "bt_svcst_";
    private static boolean mBluetoothSupported = false;
    private static Context mSysContext = null;

    /**
     * Kept in parallel with SERVICES_AVAILABLE and SERVICES_STARTUP_ENABLED: index i in all three
     * arrays refers to the same service, so entries must be added or reordered together.
     */
    private static final String[] SERVICES = { "bluetooth_bpp_service", 
        "bluetooth_dg_service",
        "bluetooth_dun",
        "bluetooth_ftp", 
        "bluetooth_opp_service",
        "bluetooth_pbs",
        "bluetooth_sap",
        "bluetooth_fm_receiver_service",
        "bluetooth_test"
        };

    private static final boolean[] SERVICES_AVAILABLE = { 
        true,
        false, 
        true,
        true,
        true,
        true,
        true,
        true,
        true };

    private static final boolean[] SERVICES_STARTUP_ENABLED = { 
        true,  //BPP
        true,  //DG
        true,  //DUN
        true,  //FTP
        true,  //OPP
        true,  //PBS
        true,  //SAP
        false, //FM 
        true   //BT Test
    };

    public static void init(Context sysContext) {
        mSysContext = sysContext;
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            mBluetoothSupported = true;
        }
        //Initialize settings
        if (mSysContext != null) {
            ContentResolver cr = mSysContext.getContentResolver();
            // The init marker reads as 0 when absent, so seeding happens only on the first run
            // against a settings store, and later per-service changes survive restarts.
            int initialized = Settings.System.getInt(cr, SETTINGS_PREFIX + "init", 0);
            if (initialized == 0) {
                Log.i("BluetoothServiceConfig", "*********Initializing Bluetooth Service Settings*******");
                for (int i = 0; i < SERVICES.length; i++) {
                    // A service is written as 1 only if it is both supported and startup-enabled.
                    // With the tables above, DUN gets 1, the data gateway gets 0 because it is
                    // unsupported, and FM gets 0 because it is not startup-enabled.
                    Settings.System.putInt(cr, SETTINGS_PREFIX
                            + SERVICES[i], isServiceSupported(SERVICES[i]) ? SERVICES_STARTUP_ENABLED[i] ? 1 : 0 : 0);
                }
                Settings.System.putInt(cr, SETTINGS_PREFIX
                        + "init", 1);
            }
        }
    }

    /**
     * Only the eight listed names map to app services. Every other string, including the data
     * gateway name and null, yields MODE_LOAD_AS_SYSTEM_SVC, and MODE_UNDEFINED is never returned.
     */
    public static int getServiceType(String btServiceName) {
        return ("bluetooth_opp_service".equals(btServiceName)
                || "bluetooth_bpp_service".equals(btServiceName)
                 || "bluetooth_pbs".equals(btServiceName)
                 || "bluetooth_ftp".equals(btServiceName)
                 || "bluetooth_dun".equals(btServiceName)
                 || "bluetooth_sap".equals(btServiceName)
                 || "bluetooth_fm_receiver_service".equals(btServiceName)
                 || "bluetooth_test".equals(btServiceName)) ? MODE_USE_APP_SERVICES
                : MODE_LOAD_AS_SYSTEM_SVC;
    }

    /**
     * Looks names up by exact match; null and unlisted names fall through to true.
     */
    public static boolean isServiceSupported(String svcName) {
        for (int i = 0; i < SERVICES.length; i++) {
            if (SERVICES[i].equals(svcName)) {
                return SERVICES_AVAILABLE[i];
            }
        }
        //Services not in the list are treated as supported
        return true;
    }

    public static boolean isBluetoothSupported() {
        return mBluetoothSupported;
    }

    /**
     * Returns false until init has stored a context.
     */
    public static boolean isServiceEnabled(String svcName) {
        return isServiceEnabled(mSysContext, svcName);
    }

    public static boolean isServiceEnabled(Context ctx, String svcName) {
        if (ctx == null || svcName == null || !isServiceSupported(svcName)) {
            return false;
        }
        ContentResolver cr = ctx.getContentResolver();

        // A missing setting reads as 0, so a service that was never seeded or written counts as
        // disabled.
        return (1 == Settings.System.getInt(cr, SETTINGS_PREFIX
                + svcName, 0));
    }
    
}
