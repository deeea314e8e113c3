/*
 * Copies GATE settings from a broadcast into BrowserGateConfig: for the GATE_CONFIG action it
 * reads the enabled flag, trace tag and LCD-text flag extras and passes each to its setter.
 */
package android.webkit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BrowserGateReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive( Context context, Intent intent) 
	{
		Log.i("GATE", "BrowserGateReceiver called onReceive");
		
		// getAction() is dereferenced directly, so the intent must carry an action; any other
		// action only produces the first log line.
		if (intent.getAction().equals("com.sec.android.app.GateAgent.GATE_CONFIG")) {
			
			// Check GATE_ENABLED.
			
			boolean gateEnabled = intent.getBooleanExtra("GATE_ENABLED", false);
			// A missing boolean extra reads as false, so it turns the setting off rather than
			// keeping the old value.
			BrowserGateConfig.setGateEnabled(gateEnabled);
			
			// getStringExtra gives null when the extra is absent, and that null replaces the
			// current tag, including the "GATE" default.
			String gateTraceTag = intent.getStringExtra("GATE_TRACE_TAG");
			BrowserGateConfig.setGateTraceTag(gateTraceTag);
			
			// Check GATE_LCDTEXT_ENABLED.
			
			boolean gateLcdTextEnabled = intent.getBooleanExtra("GATE_LCDTEXT_ENABLED", false);
			BrowserGateConfig.setGateLcdtextEnabled(gateLcdTextEnabled);
			
			Log.i("GATE", "BrowserGateReceiver received GATE_CONFIG intent");
			
		}
	}
}
