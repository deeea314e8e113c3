package com.fenbetia;

/**
 * Something that reports its events to an event sink.
 */
public interface EventSource {
    /**
     * EventQueue calls this from its constructor to register itself as the sink.
     */
    public void setEventSink(EventSink sink);
}
