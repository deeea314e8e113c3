package com.fenbetia;

/**
 * An <code>EventSourceBase</code> object where the <code>event()</code> callback
 * is synchronized.
 */

public final class SynchronizedEvents extends EventSourceBase
{
    /**
     * Serializes event() calls on this object's monitor so concurrent callers never overlap.
     */
    public synchronized void event()
    {
        super.event();
    }
}
