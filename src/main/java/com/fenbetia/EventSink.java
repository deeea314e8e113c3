package com.fenbetia;

/**
 * Receives notifications from event sources.
 */
public interface EventSink {
    /**
     * Called by a source when it signals; EventQueue's implementation is synchronized, so it may
     * be called from any thread.
     */
    public void onEvent(EventSource source);
}
