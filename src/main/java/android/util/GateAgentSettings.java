package android.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;

/**
 * This class provides access to the GATE Agent settings kept by the gateloggersettings service.
 * 
 * {@hide}
 */
public class GateAgentSettings {

    private static final String TAG = "GateAgentSettings";
    
    /**
     * Broadcast action sent whenever settings are saved
     */
    public final static String GATE_CONFIG = "com.sec.android.app.GateAgent.GATE_CONFIG";

    /**
     * Extra attached with the GATE_CONFIG broadcast that indicates whether GATE logging is enabled
     */
    public final static String GATE_ENABLED = "GATE_ENABLED";

    /**
     * Extra attached with the GATE_CONFIG broadcast that contains the GATE trace filter
     */
    public final static String GATE_TRACE_TAG = "GATE_TRACE_TAG";

    /**
     * Extra attached with the GATE_CONFIG broadcast that indicates whether LCD text is on
     */
    public final static String GATE_LCDTEXT_ENABLED = "GATE_LCDTEXT_ENABLED";

    /**
     * Default GATE trace filter
     */
    public static final String DEFAULT_GATE_TRACE_FILTER = "GATE";

    /**
     * Only static members are used, so no instances are made.
     */
    private GateAgentSettings() {
    }

    /**
     * Structure to store together the various gate related settings in one place.
     */
    public static class Settings {
        /**
         * Default constructor that sets the default values for the attributes
         */
        public Settings( ) {
            // These defaults stay in force for any field the service could not supply.
            gateLoggerEnabled = false;
            lcdTextOn = false;
            filter = DEFAULT_GATE_TRACE_FILTER;
        }

        /**
         * Denotes whether a GATE Log feature is enabled or disabled
         */
        public boolean  gateLoggerEnabled;
        /**
         * Denotes whether GATE Log traces along with LCD display are enabled or disabled
         */
        public boolean  lcdTextOn;
        /**
         * filter string for the gate traces
         */
        public String   filter;
    }

    /**
     * Reads the current settings from the gateloggersettings service, falling back to defaults.
     * 
     * @param context
     *            is the application context
     */
    private static Settings getSettingsFromService( Context context ) {
        
        Log.i(TAG, "getSettingsFromService");
        IGateLoggerSettingsService srv;

        // The service is looked up on every call, and nothing is cached between calls.
        IBinder b = ServiceManager.getService("gateloggersettings");
        if (b == null) {
            Log.e(TAG, "ServiceManager.getService(\"gateloggersettings\") returned null");
            srv = null;
        } else {
            srv = IGateLoggerSettingsService.Stub.asInterface(b);
        }
        Settings settings = new Settings();
        if (srv == null) {
            Log.e(TAG, "Failed to start service, use default settings");
        } else {
            // Fields are read one call at a time. If a later call throws, the earlier fields keep
            // the service values and the rest keep the defaults, so the result can mix both.
            try {
                settings.gateLoggerEnabled = srv.isGateLoggerEnabled();
                settings.lcdTextOn = srv.isLcdTextOn();
                settings.filter = srv.getGateFilter();
            } catch (RemoteException e) {
                Log.e(TAG, "getSettingsFromService", e);
            }
        }
        return settings;
    }

    /**
     * Reads the current GATE settings.
     * 
     * @param context
     *            is the application context
     * @return Settings instance containing all the various gate related settings in one place.
     */
    public static Settings getGateSettings( Context context ) {
        return getSettingsFromService( context );
    }

    /**
     * Saves the GATE settings through the service and broadcasts them.
     * 
     * @param context
     *            is the application context used to send the broadcast
     * @param gateEnabled
     *            is to be stored for a GATE Enabled
     * @param gateTag
     *            is the Filter Tags that needs to be stored
     * @param lcdTextOn
     *            is the LCD Text On flag
     */
    public static void saveGateSettings( Context context, boolean gateEnabled, String gateTag, boolean lcdTextOn ) {

        IGateLoggerSettingsService srv;

        IBinder b = ServiceManager.getService("gateloggersettings");
        if (b == null) {
            Log.e(TAG, "ServiceManager.getService(\"gateloggersettings\") returned null");
            srv = null;
        } else {
            srv = IGateLoggerSettingsService.Stub.asInterface(b);
        }
        // With no service, nothing is stored, but the broadcast below is still sent.
        if (srv == null) {
            Log.e(TAG, "Failed to start service, settings not saved");
        } else {
            try {
                // The service takes lcdTextOn before the filter, unlike the parameter order of
                // this method.
                srv.saveGateSettings(gateEnabled, lcdTextOn, gateTag);
                Log.i("GATE_M_LOG", "GATE Config Saved : " + gateEnabled + ", " + gateTag + ", " + lcdTextOn);
            } catch (RemoteException e) {
                Log.e(TAG, "saveGateSettings", e);
            }
        }

        // Broadcast the updated settings
        Intent intent = new Intent( GateAgentSettings.GATE_CONFIG );
        // The extras carry the values the caller asked for, whether or not the save succeeded.
        intent.putExtra( GATE_ENABLED, gateEnabled );
        intent.putExtra( GATE_LCDTEXT_ENABLED, lcdTextOn );
        intent.putExtra( GATE_TRACE_TAG, gateTag );
        context.sendBroadcast( intent );
    }

    /**
     * Hands the bound service to a thread waiting on the shared lock object.
     */
    private static class GateLoggerSettingsServiceConnection implements ServiceConnection {
        private IGateLoggerSettingsService mService = null;
        private Object                     mLock;
        public GateLoggerSettingsServiceConnection( Object lock ) {
            mLock = lock;
        }

        public IGateLoggerSettingsService getService() {
            return mService;
        }
        
        public void onServiceConnected( ComponentName className, IBinder service ) {
            Log.i(TAG, "onServiceConnected");
            // Set before notify so that the thread woken on mLock finds it non-null.
            mService = IGateLoggerSettingsService.Stub.asInterface(service);
            synchronized (mLock) {
                mLock.notify();
            }
        }

        /**
         * Leaves mService as it was, so callers keep the old proxy after a disconnect.
         */
        public void onServiceDisconnected( ComponentName className ) {
            Log.i(TAG, "onServiceDisconnected");
        }
    }
}
