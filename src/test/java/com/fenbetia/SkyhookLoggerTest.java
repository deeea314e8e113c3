/*
 * Checks that the built-in logger writes to the Android log only at or above the level named in a
 * conf file in the working directory, and writes nothing while that file is absent. recheckConf
 * runs after each change to the file so that the logger reads it again. The finally block deletes
 * the file even when a step throws. Log entries are filtered by tag and by the class name in the
 * message, and exactly two are expected: "shown" and the failure with its trace.
 */
package com.fenbetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SkyhookLoggerTest {
    private static final File CONF = new File("./skyhookLog.conf");

    /** The conf file is looked at once every 1024 level checks. */
    private static void recheckConf(SkyhookLogger log) {
        for (int i = 0; i < 1024; i++) {
            log.isErrorEnabled();
        }
    }

    @Test
    public void writesToTheAndroidLogAtTheConfLevelAndNothingWithoutConf() throws IOException {
        assertEquals(LogConfig.BUILT_IN, LogConfig.loggerType);
        final SkyhookLogger log = SkyhookLogger.getLogger(SkyhookLoggerTest.class);
        try {
            // Deleting first stops a conf file left by an earlier run from letting "unconfigured"
            // through.
            CONF.delete();
            recheckConf(log);
            log.error("unconfigured");

            final FileWriter w = new FileWriter(CONF);
            w.write("INFO");
            w.close();
            recheckConf(log);
            log.info("shown");
            log.debug("hidden");
            log.info("failed", new IOException("caf\u00e9")); // bytes above 0x7f in the trace

            CONF.delete();
            recheckConf(log);
            log.error("after removal");
        } finally {
            CONF.delete();
        }

        final List<ShadowLog.LogItem> items = new ArrayList<ShadowLog.LogItem>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("com.fenbetia.xps")) {
            if (item.msg.contains(" com.fenbetia.SkyhookLoggerTest ")) {
                items.add(item);
            }
        }
        // "unconfigured" and "after removal" fall when no conf exists, and "hidden" falls below
        // INFO, which leaves two.
        assertEquals(2, items.size());
        assertEquals(Log.INFO, items.get(0).type);
        assertTrue(items.get(0).msg.endsWith("com.fenbetia.SkyhookLoggerTest [INFO] shown"));
        // The trace follows the message after a newline. The match stops at "caf", so how the
        // accented character is written is not checked.
        assertTrue(items.get(1).msg.contains("[INFO] failed\njava.io.IOException: caf"));
    }
}
