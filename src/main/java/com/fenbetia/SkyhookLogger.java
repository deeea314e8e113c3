/*
 * Picks one logger class at class load from LogConfig.loggerType and keeps it as a prototype that
 * creates a logger for each class. A message is logged only if it passes two gates: a static
 * threshold, and a level read from an optional config file that ConfigWatcher rechecks from time
 * to time. It is then formatted and handed to the subclass's write. A message with a throwable is
 * sent through an OutputStream adapter, so the stack trace becomes part of a single entry.
 */
package com.fenbetia;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Base class for the loggers; the concrete logger is chosen by the configured logger type.
 */
public abstract class SkyhookLogger {

    /**
     * Factory instance whose createLogger builds each logger getLogger returns; set by the static
     * block below and replaceable through setPrototype.
     */
    private static SkyhookLogger prototype;

    private final String name;

    public enum Level {
        TRACE, DEBUG, INFO, WARN, ERROR, NONE
    }

    private static Level threshold = Level.NONE;

    static {
        // the threshold defaults to DEBUG
        for (Level l : Level.values()) {
            if (l.name().equals("DEBUG")) {
                // TRACE sorts before DEBUG, so with this threshold trace messages never pass
                // isEnabled.
                threshold = l;
                break;
            }
        }
    }

    /**
     * Second gate on logging: a level passes only if a config file names a level at or below it,
     * so with no file found nothing is logged.
     */
    private static final class ConfigWatcher {
        private static final String[] CONFIG_PATHS = new String[] { "/data/system/location/xps/skyhookLog.conf", "./skyhookLog.conf", "/sdcard/skyhookLog.conf", };
        private static final char[] buffer = new char[32];
        private static int callCount = 0;
        private static File configFile = null;
        private static long configModified = 0;
        private static Level configLevel = null;

        private synchronized static final boolean checkLevel(final Level level) {
            // The file system is checked only on calls 0, 1024, 2048 and so on; between those
            // checks the cached configLevel answers. The counter wraps on overflow, but its low
            // ten bits keep cycling.
            if ((callCount++ & 0x3FF) == 0) {
                if (configFile == null) {
                    for (final String path : CONFIG_PATHS) {
                        final File f = new File(path);
                        if (f.exists()) {
                            configFile = f;
                            break;
                        }
                    }
                }

                if (configFile != null) {
                    // A deleted file clears the cache, so logging stops until a file is found on a
                    // later check.
                    if (!configFile.exists()) {
                        configFile = null;
                        configModified = 0;
                        configLevel = null;
                    } else if (configFile.lastModified() > configModified) {
                        // The timestamp is stored before the file is read, so a file that fails to
                        // parse is not read again until it is modified.
                        configModified = configFile.lastModified();
                        FileReader r = null;
                        try {
                            r = new FileReader(configFile);
                            int read_count = r.read(buffer);
                            if (read_count > 0) {
                                // The text read, at most 32 chars, must be exactly a level name
                                // such as WARN. Anything else, a trailing newline included, makes
                                // valueOf throw and leaves the previous level in place.
                                configLevel = Level.valueOf(new String(buffer, 0, read_count));
                            }
                        } catch (final Throwable t) {
                            // don't worry about it
                        } finally {
                            if (r != null) {
                                try {
                                    r.close();
                                } catch (final Throwable t) {
                                    // don't worry about it
                                }
                            }
                        }
                    }
                }
            }
            // Example: with WARN configured, WARN and ERROR pass and INFO fails; with NONE
            // configured, TRACE through ERROR all fail.
            return ((configLevel != null) && (configLevel.compareTo(level) <= 0));
        }
    }

    /**
     * Format a lines of text before they are written out
     */
    private final String format(final Level level, final String msg) {
        // Example: thread 7, a logger for com.fenbetia.EventQueue, INFO and "started" give "
        // thrd=7 com.fenbetia.EventQueue [INFO] started".
        final StringBuilder sb = new StringBuilder(msg.length() + 256);
        sb.append(" thrd=").append(Thread.currentThread().getId()).append(" ").append(name).append(" [").append(level.toString()).append("] ").append(msg);
        return sb.toString();
    }

    static {
        // Runs after the threshold block above; LogConfig.loggerType picks the concrete class, and
        // getLogger asks the current prototype for each logger.
        switch (LogConfig.loggerType) {
        case BUILT_IN:
            prototype = new AndroidLogger(SkyhookLogger.class);
            break;

        case STDOUT:
            prototype = new StdoutLogger(SkyhookLogger.class);
            break;

        case FILE:
            prototype = new FileLogger(SkyhookLogger.class);
            break;

        default:
            // Fallback for any other type: it hands out itself for every class and reports every
            // level disabled, so log calls do nothing.
            prototype = new SkyhookLogger() {
                @Override
                protected SkyhookLogger createLogger(Class<?> clazz) {
                    return this;
                }

                @Override
                protected void write(Level level, String msg) {}

                @Override
                public boolean isEnabled(Level level) {
                    return false;
                }
            };
            break;
        }
    }

    public static synchronized SkyhookLogger getLogger(final Class<?> clazz) {
        return prototype.createLogger(clazz);
    }

    public static synchronized void setPrototype(final SkyhookLogger proto) {
        prototype = proto;
    }

    protected SkyhookLogger(final Class<?> clazz) {
        this.name = clazz.getName();
    }

    /**
     * Only the anonymous fallback uses this constructor; its null name never reaches format
     * because its isEnabled is always false.
     */
    private SkyhookLogger() {
        this.name = null;
    }

    protected abstract SkyhookLogger createLogger(Class<?> clazz);

    protected abstract void write(Level level, String msg);

    public final void error(final String msg) {
        log(Level.ERROR, msg, null);
    }

    public final void error(final String msg, final Throwable e) {
        log(Level.ERROR, msg, e);
    }

    public final void warn(final String msg) {
        log(Level.WARN, msg, null);
    }

    public final void warn(final String msg, final Throwable e) {
        log(Level.WARN, msg, e);
    }

    public final void info(final String msg) {
        log(Level.INFO, msg, null);
    }

    public final void info(final String msg, final Throwable e) {
        log(Level.INFO, msg, e);
    }

    public final void debug(final String msg) {
        log(Level.DEBUG, msg, null);
    }

    public final void debug(final String msg, final Throwable e) {
        log(Level.DEBUG, msg, e);
    }

    public final void trace(final String msg) {
        log(Level.TRACE, msg, null);
    }

    public final void trace(final String msg, final Throwable e) {
        log(Level.TRACE, msg, e);
    }

    public boolean isEnabled(final Level level) {
        // Both gates must pass: the static threshold and the ConfigWatcher level. Each call also
        // advances the watcher's call counter.
        return threshold.compareTo(level) <= 0 && ConfigWatcher.checkLevel(level);
    }

    public boolean isErrorEnabled() {
        return isEnabled(Level.ERROR);
    }

    public boolean isWarnEnabled() {
        return isEnabled(Level.WARN);
    }

    public boolean isInfoEnabled() {
        return isEnabled(Level.INFO);
    }

    public boolean isDebugEnabled() {
        return isEnabled(Level.DEBUG);
    }

    public boolean isTraceEnabled() {
        return isEnabled(Level.TRACE);
    }

    public void log(final Level level, final String msg, final Throwable e) {
        if (isEnabled(level)) {
            if (e == null) {
                write(level, format(level, msg));
            } else {
                // With a throwable, the message and the stack trace go into a LogOutputStream;
                // closing the PrintStream closes that stream, which sends the whole text as one
                // log entry.
                final PrintStream ps = new PrintStream(getAsOutputStream(level));
                try {
                    ps.println(msg);
                    e.printStackTrace(ps);
                } finally {
                    ps.close();
                }
            }
        }
    }

    public final OutputStream getAsOutputStream(final Level level) {
        return new LogOutputStream(level);
    }

    private final class LogOutputStream extends OutputStream {
        final Level level;
        final StringBuilder buffer;

        public LogOutputStream(Level level) {
            this.level = level;
            buffer = new StringBuilder();
        }

        @Override
        public void close() {
            if (buffer.length() > 0) {
                // Goes back through log, so the level is checked again and the collected text,
                // line breaks included, is formatted and written once.
                SkyhookLogger.this.log(level, buffer.toString(), null);
            }
        }

        @Override
        public void write(final int v) throws IOException {
            // Each byte value (0-255) is taken as one code point, so text is reproduced exactly only
            // for characters the platform encoding writes as single bytes.
            buffer.appendCodePoint(v & 0xff);
        }
    }
}
