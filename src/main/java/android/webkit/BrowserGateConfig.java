/*
 * Holds process-wide GATE settings in static fields: an enabled flag, a trace tag and an LCD-text
 * flag, each read and written through its own static getter and setter.
 */
package android.webkit;

public class BrowserGateConfig {
	
	public static void setGateEnabled(boolean flag) {		
		mGateEnabled = flag;
		
	}
	
	public static void setGateTraceTag(String tag) {
		
		mGateTraceTag = tag;
		
	}
	
	public static void setGateLcdtextEnabled(boolean flag) {
		
		mGateLcdtextEnabled = flag;
		
	}
	
	public static boolean getGateEnabled() {
		
		return mGateEnabled;
		
	}

	public static String getGateTraceTag() {
		
		return mGateTraceTag;
		
	}
	
	public static boolean getGateLcdtextEnabled() {
		
		return mGateLcdtextEnabled;
		
	}
	
	/**
	 * These defaults hold until a setter runs: both flags start false and the tag starts as
	 * "GATE".
	 */
	private static boolean mGateEnabled = false; 

	private static String mGateTraceTag = "GATE";

	private static boolean mGateLcdtextEnabled = false;
}
