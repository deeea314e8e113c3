package com.fenbetia;

/**
 * Base class of the event sources: event() hands this object to the sink set by the queue.
 */
public class EventSourceBase implements EventSource
{
    private EventSink sink = null;

    public void setEventSink(final EventSink sink)
    {
        synchronized (this)
        {
            this.sink = sink;
        }
    }

    /**
     * Signals the sink, if one is set; without a sink the event is dropped.
     */
    public void event()
    {
        final EventSink s;

        synchronized (this)
        {
            s = sink;
        }

        if (s != null)
        {
            s.onEvent(this);
        }
    }
}
