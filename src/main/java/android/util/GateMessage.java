package android.util;

/**
 * This class provides a GATE message entry point; sending messages is disabled.
 * 
 * @hide
 */

public class GateMessage {
    private static final String TAG = "GATE";
	private static final String SOCKET_NAME = "gatemsg";
	private static final boolean GATE_MSG_ENABLED = true;

	private GateMessage() {
	}

	/**
	 * Discards the message.
	 *
	 * @param s message string
	 */
	public static void log(String s) {
	}
	
	/**
	 * Always returns true, even though log discards every message it gets.
	 */
	public static boolean isGateEnabled() {

	    return GATE_MSG_ENABLED;

	}
}
