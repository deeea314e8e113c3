/*
 * Tests how saved gate settings and broadcast actions steer GateLogger's filtering, and that
 * saving the settings also updates BrowserGateConfig. The written helper collects the GATE-tagged
 * log messages that contain the begin tag, so the assertions see only the lines the logger let
 * through. Saved settings and broadcasts reach the logger only after the main looper is idled,
 * which is why each step is followed by an idle.
 */
package android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.BrowserGateConfig;

import host.SystemProcess;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GateSettingsTest {
    private Context context;

    @Before
    public void start() {
        context = RuntimeEnvironment.getApplication();
        SystemProcess.startGate(context);
    }

    private static List<String> written() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GATE")) {
            // Only messages that carry the begin tag count. Other lines under the same tag are
            // ignored.
            if (item.msg.contains("<GATE-M>")) {
                out.add(item.msg);
            }
        }
        return out;
    }

    private static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // The broadcast is delivered on the main looper, so idling it runs the receivers before
        // the next log call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void enablingGateWithAFilterReachesLoggerAndBrowser() {
        GateLogger logger = new GateLogger(context);
        // This line is logged before any settings are saved, and it is missing from the expected
        // output.
        logger.log("<GATE-M>CALL:before</GATE-M>");

        GateAgentSettings.saveGateSettings(context, true, "CALL", false);
        // Without this idle, the saved settings would not yet have reached the logger when the
        // next lines are logged.
        shadowOf(Looper.getMainLooper()).idle();
        logger.log("<GATE-M>CALL:dial 112</GATE-M>");
        // Dropped, because its tag is SMS rather than the CALL filter.
        logger.log("<GATE-M>SMS:send</GATE-M>");
        // the filter tag follows the begin tag wherever it stands; with no end tag there is none
        logger.log("10:02 <GATE-M>CALL:hang up</GATE-M>");
        // There is no end tag, so no filter tag is found and the line is dropped.
        logger.log("<GATE-M>CALL:dial 113");

        assertEquals(List.of("<GATE-M>CALL:dial 112</GATE-M>", "10:02 <GATE-M>CALL:hang up</GATE-M>"), written());
        GateAgentSettings.Settings saved = GateAgentSettings.getGateSettings(context);
        assertTrue(saved.gateLoggerEnabled);
        assertEquals("CALL", saved.filter);
        assertTrue(BrowserGateConfig.getGateEnabled());
        assertEquals("CALL", BrowserGateConfig.getGateTraceTag());
    }

    @Test
    public void loggerTakesSavedSettingsAndItsOwnActions() {
        // The settings are saved before the logger exists, and the new logger starts enabled from
        // them.
        GateAgentSettings.saveGateSettings(context, true, "SMS", true);
        shadowOf(Looper.getMainLooper()).idle();
        GateLogger logger = new GateLogger(context);
        assertTrue(logger.isGateLoggerEnabled());
        // LCD text passes whatever the filter
        logger.log("<GATE-M>LCDSTR:Calling</GATE-M>");
        logger.log("10:02 <GATE-M>LCDSTR:Busy</GATE-M>");

        // After LCD text is turned off, the next LCDSTR line is dropped.
        send(new Intent(GateLogger.GATE_LCDTEXT_OFF));
        logger.log("<GATE-M>LCDSTR:hidden</GATE-M>");
        // Enabling with no filter lets a CALL line through, even though the saved filter is SMS.
        send(new Intent(GateLogger.GATE_ENABLED)); // no filter: every GATE trace
        logger.log("<GATE-M>CALL:any</GATE-M>");
        // Once disabled, the logger drops even an SMS line that matches the saved filter.
        send(new Intent(GateLogger.GATE_DISABLED));
        logger.log("<GATE-M>SMS:off</GATE-M>");

        assertEquals(List.of("<GATE-M>LCDSTR:Calling</GATE-M>", "10:02 <GATE-M>LCDSTR:Busy</GATE-M>",
                "<GATE-M>CALL:any</GATE-M>"), written());
        assertFalse(logger.isGateLoggerEnabled());
    }
}
