package android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * This class filters GATE messages and writes the matching ones to the log.
 * 
 * {@hide}
 */
public class GateLogger {
    public static final String GATE_TAG = "GATE-M";

    /** This is the internal TAG to denote the beginning and end of a GATE-M trace */
    private static final String GATE_TAG_BEGIN = "<" + GATE_TAG + ">";
    private static final String GATE_TAG_END   = "</" + GATE_TAG + ">";
    
    /**
     * Broadcast action for GATE being enabled
     */
    public final static String GATE_ENABLED  = "com.sec.android.app.GateAgent.GATE_ENABLED";

    /**
     * Broadcast action for GATE being disabled
     */
    public final static String GATE_DISABLED = "com.sec.android.app.GateAgent.GATE_DISABLED";

    /**
     * Broadcast action for LCD text being turned on
     */
    public final static String GATE_LCDTEXT_ON  = "com.sec.android.app.GateAgent.GATE_LCDTEXT_ON";

    /**
     * Broadcast action for LCD text being turned off
     */
    public final static String GATE_LCDTEXT_OFF = "com.sec.android.app.GateAgent.GATE_LCDTEXT_OFF";


    /**
     * Key for the GATE trace filter.
     */
    public static final String GATE_TRACE_FILTER = "GATE_TRACE_FILTER";
    
    /**
     * Default filter; with it every GATE trace is logged
     */
    public static final String DEFAULT_GATE_TRACE_FILTER = "GATE";

    private Context            mContext;               // some application context
    private boolean            mGateEnabled    = false;
    private boolean            mLcdTextOn      = false;
    private String             mGateTraceFilter = DEFAULT_GATE_TRACE_FILTER;
    private boolean            mIsDefaultTraceFilter = true;
    private static final String TAG         = "GATE";
    public static final String LCDSTR_PREFIX = "LCDSTR:";
    /**
     * This is the length of "<GATE-M>", which is 8.
     */
    private static final int GATE_TAG_BEGIN_LENGTH = GATE_TAG_BEGIN.length();

    /**
     * standard constructor for the Gate Logger class
     * 
     * @param context
     *            is the application context
     */
    public GateLogger( Context context ) {
        mContext = context;

        // Starts disabled with the default filter, then takes the saved GATE settings below. log
        // writes nothing while mGateEnabled is false.
        mGateEnabled    = false;
        mGateTraceFilter = DEFAULT_GATE_TRACE_FILTER;

        // Cached so that log does not compare strings on each call. Recompute it whenever
        // mGateTraceFilter changes.
        mIsDefaultTraceFilter = DEFAULT_GATE_TRACE_FILTER.equals(mGateTraceFilter);
        mLcdTextOn      = false;

        GateAgentSettings.Settings settings = GateAgentSettings.getGateSettings(context);
        mGateEnabled = settings.gateLoggerEnabled;
        mLcdTextOn = settings.lcdTextOn;
        setTraceFilter(settings.filter);

        // Later changes come as GATE_CONFIG from GateAgentSettings or as this class's own actions.
        IntentFilter filter = new IntentFilter(GateAgentSettings.GATE_CONFIG);
        filter.addAction(GATE_ENABLED);
        filter.addAction(GATE_DISABLED);
        filter.addAction(GATE_LCDTEXT_ON);
        filter.addAction(GATE_LCDTEXT_OFF);
        context.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);

        // context must be non-null, since it is dereferenced here.
        Log.i("GATE_M_LOG", context.getApplicationInfo().toString() + "Current settings: enabled=" + mGateEnabled + " lcdTextOn="
                + mLcdTextOn + " filter=" + mGateTraceFilter);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            if (GateAgentSettings.GATE_CONFIG.equals(action)) {
                mGateEnabled = intent.getBooleanExtra(GateAgentSettings.GATE_ENABLED, false);
                mLcdTextOn = intent.getBooleanExtra(GateAgentSettings.GATE_LCDTEXT_ENABLED, false);
                setTraceFilter(intent.getStringExtra(GateAgentSettings.GATE_TRACE_TAG));
            } else if (GATE_ENABLED.equals(action)) {
                mGateEnabled = true;
                setTraceFilter(intent.getStringExtra(GATE_TRACE_FILTER));
            } else if (GATE_DISABLED.equals(action)) {
                mGateEnabled = false;
            } else if (GATE_LCDTEXT_ON.equals(action)) {
                mLcdTextOn = true;
            } else if (GATE_LCDTEXT_OFF.equals(action)) {
                mLcdTextOn = false;
            }
            Log.i("GATE_M_LOG", "New settings: enabled=" + mGateEnabled + " lcdTextOn=" + mLcdTextOn
                    + " filter=" + mGateTraceFilter);
        }
    };

    /**
     * Sets the trace filter (the default one when none is given) and its cached default flag.
     */
    private void setTraceFilter( String filter ) {
        mGateTraceFilter = (filter != null) ? filter : DEFAULT_GATE_TRACE_FILTER;
        mIsDefaultTraceFilter = DEFAULT_GATE_TRACE_FILTER.equals(mGateTraceFilter);
    }

    /**
     * Simple interrogation method to determine if GATE Log Mode is enabled
     * 
     * @return is true if Gate logging is enabled and false in case it is not
     */
    public boolean isGateLoggerEnabled() {
        return mGateEnabled;
    }

    /**
     * Simple interrogation method to determine if GATE Log Mode along with an LCD display is enabled
     * 
     * @return is true if Gate logging along with LCD display is enabled and false in case it is not
     */
    public boolean isLcdTextOn() {
        return mLcdTextOn;
    }

    /**
     * GateLogger.log writes a GATE message to the log if GATE logging is enabled and the
     * message passes the LCD text or trace filter checks.
     * 
     * @param content
     *            is the message text
     */
    public void log( String content ) {
        // The begin tag may appear anywhere in the message; the checks below count positions
        // from it.
        if (mGateEnabled && content != null && content.indexOf(GATE_TAG_BEGIN) != -1) {
            int   lcdIndex = content.indexOf(LCDSTR_PREFIX);
            // An LCD message has the LCD prefix right after the GATE tag
            if (lcdIndex == content.indexOf(GATE_TAG_BEGIN) + GATE_TAG_BEGIN_LENGTH && mLcdTextOn) {
                gateLog(content);
            } else if (mIsDefaultTraceFilter) {
                gateLog(content);
            } else {
                String filterTag = getFilterTag(content);
                // compareTo == 0 is an exact, case-sensitive match.
                if (filterTag != null && filterTag.compareTo(mGateTraceFilter) == 0) {
                    gateLog(content);
                }
            }
        }
    }

    /**
     * The function getFilterTag determines the filter tag of a GATE message
     * 
     * @param aResponse
     *            is the GATE message
     * @return String which normally contains the filter tag
     */
    private String getFilterTag( String aResponse ) {

        // Takes the text between the begin tag and the first end tag after it, or null when no
        // end tag follows. "<GATE-M>CALL:dial</GATE-M>" gives "CALL:dial", which is cut to "CALL"
        // below. Text with no colon is returned whole.
        int gateTagBeginIndex = aResponse.indexOf(GATE_TAG_BEGIN) + GATE_TAG_BEGIN_LENGTH;
        int gateTagEndIndex = aResponse.indexOf(GATE_TAG_END, gateTagBeginIndex);
        if (gateTagEndIndex == -1) {
            return null;
        }
        String patternStr = aResponse.substring(gateTagBeginIndex, gateTagEndIndex);
        
        // Keep only the part before the first colon
        int indexOfCol = patternStr.indexOf(':');
        if(indexOfCol != -1) {
            patternStr = patternStr.substring(0, indexOfCol);
        }

        return patternStr;
    }

    /**
     * @param content
     *            is the message to log
     */
    private void gateLog( String content ) {
            Log.i(TAG, content);
    }

}
