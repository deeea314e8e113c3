/*
 * Gathers the event sources that report events. Each source given to the constructor is linked to
 * this sink, onEvent records a source once and wakes any waiting thread, and select hands the
 * pending sources to the caller and starts a new empty batch.
 */
package com.fenbetia;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the event sources that have signalled an event.
 */
public class EventQueue implements EventSink {
    private ArrayList<EventSource> events;

    public EventQueue(final EventSource... elts) {
        this.events = new ArrayList<EventSource>(elts.length);
        for (final EventSource es : elts) {
            if (es != null) {
                // Only the sink link is set here; a source joins the pending list when it calls
                // onEvent.
                es.setEventSink(this);
            }
        }
    }

    /**
     * Add the elements from this queue into a list passed in
     */
    public void accumulate(final List<EventSource> list, final long maxWaitDuration) throws InterruptedException {
        final List<EventSource> events = select(maxWaitDuration);
        for (final EventSource es : events) {
            if (!list.contains(es)) {
                list.add(es);
            }
        }
    }
    
    public synchronized void onEvent(EventSource event) {
        if (!events.contains(event)) {
            events.add(event);
        }
        notifyAll();
    }

    public List<EventSource> select() throws InterruptedException {
        return select(Long.MAX_VALUE);
    }
    
    public synchronized List<EventSource> select(final long maxWaitDuration) throws InterruptedException
    {
        if (events.isEmpty()) {
            // Waits only when nothing is pending; a duration of 0 waits without limit, as
            // Object.wait does.
            wait(maxWaitDuration);
        }
        final ArrayList<EventSource> result = events;
        events = new ArrayList<EventSource>();
        return result;
    }
}
