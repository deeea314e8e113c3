package com.fenbetia;

import java.io.FileWriter;
import java.io.IOException;

/**
 * Logging facility that appends text to the log file /sdcard/wpslog.txt.
 */
final class FileLogger extends SkyhookLogger {
    /**
     * Opened once in append mode and shared by all instances; while null, file logging is off for
     * the rest of the process.
     */
    private static FileWriter writer;

    static {
        try {
            writer = new FileWriter("/sdcard/wpslog.txt", true);
        } catch (final Exception ioe) {
            writer = null;
        }
    }

    /**
     * Constructor
     * @param clazz class whose name tags the log lines
     */
    public FileLogger(Class<?> clazz) {
        super(clazz);
    }

    protected SkyhookLogger createLogger(Class<?> clazz) {
        return new FileLogger(clazz);
    }

    protected void write(final Level level, final String msg) {
        try {
            // Locked on the class because all instances share one writer; each line is flushed as
            // it is written.
            synchronized (FileLogger.class) {
                if (writer != null) {
                    writer.write(msg);
                    writer.write("\n");
                    writer.flush();
                }
            }
        } catch (final IOException ioe) {
            // After any write error the file is not used again.
            writer = null;
        }
    }
}
