package android.util;

/**
 * The gateloggersettings service: keeps the GATE settings that GateAgentSettings reads and saves.
 * It starts with GATE off, LCD text off and the default trace filter.
 *
 * {@hide}
 */
public class GateLoggerSettingsService extends IGateLoggerSettingsService.Stub {

    private boolean mGateLoggerEnabled = false;
    private boolean mLcdTextOn = false;
    private String mFilter = GateAgentSettings.DEFAULT_GATE_TRACE_FILTER;

    public synchronized boolean isGateLoggerEnabled() {
        return mGateLoggerEnabled;
    }

    public synchronized String getGateFilter() {
        return mFilter;
    }

    public synchronized boolean isLcdTextOn() {
        return mLcdTextOn;
    }

    public synchronized void saveGateSettings(boolean gateLoggerEnabled, boolean lcdTextOn, String filter) {
        mGateLoggerEnabled = gateLoggerEnabled;
        mLcdTextOn = lcdTextOn;
        mFilter = filter;
    }
}
