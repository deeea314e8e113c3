/*
 * Writes each formatted log line to standard output with one println per entry; the level does not
 * change the output.
 */
package com.fenbetia;

/**
 * Logger that writes to standard output.
 */
public class StdoutLogger extends SkyhookLogger {
    public StdoutLogger(Class<?> clazz) {
        super(clazz);
    }

    protected SkyhookLogger createLogger(Class<?> clazz) {
        return new StdoutLogger(clazz);
    }

    protected void write(final Level level, final String msg) {
        System.out.println(msg);
    }
}
