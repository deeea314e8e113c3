package com.fenbetia;

/**
 * A <code>_firmwaredb</code> object where the <code>event()</code> callback
 * is synchronized.
 */

public final class SynchronizedEvents extends _firmwaredb
{
    /**
     * Serializes event() calls on this object's monitor so concurrent callers never overlap.
     */
    public synchronized void event()
    {
        super.event();
    }
}
