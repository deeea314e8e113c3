package com.fenbetia.wps;

import com.fenbetia.MacAddress;

import java.io.Closeable;
import java.io.IOException;

/**
 * Base for AP lookup files; newInstance picks the implementation used to load them.
 */
public abstract class ApFile implements Closeable {
    /** The prototype ApFile implementation. */
    private static ApFile prototype = null;

    public static ApFile newInstance(String realm, String filename)
        throws IOException, WpsIOException {
        // With no prototype set, files are memory-mapped; otherwise every file is created by the
        // prototype's load().
        return prototype == null ? new MappedApFile(realm, filename)
            : prototype.load(realm, filename);
    }

    /**
     * Sets the prototype used by newInstance() to load files. While it is null,
     * newInstance() creates a MappedApFile.
     *
     * @param prototype  the prototype implementation of an ApFile
     */
    public static void setPrototype(final ApFile prototype) {
        ApFile.prototype = prototype;
    }

    protected abstract ApFile load(String realm, String filename)
        throws IOException, WpsIOException;

    @Override
    public abstract void close();

    public abstract ApLocation get(MacAddress mac);
}
