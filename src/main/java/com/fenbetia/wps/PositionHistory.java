package com.fenbetia.wps;

import com.fenbetia.Ticks;

/**
 * The position history of the Wi-Fi calculator and the smoother: the locations computed for the
 * last fixes and the locations reported for them, each newest first and dropped once older than
 * the maximum age.
 */
final class PositionHistory
{
    private final AgeWindowList<ExtendedLocation> computed;
    private final AgeWindowList<ExtendedLocation> reported;

    PositionHistory(final long maxAge)
    {
        computed = new AgeWindowList<ExtendedLocation>(maxAge);
        reported = new AgeWindowList<ExtendedLocation>(maxAge);
    }

    /**
     * Drops the entries older than the maximum age.
     */
    void trim(final Ticks now)
    {
        computed.trim(now);
        reported.trim(now);
    }

    /**
     * Forgets all entries.
     */
    void clear()
    {
        computed.clear();
        reported.clear();
    }

    /**
     * Adds a fix: the location computed for it and the location reported for it.
     */
    void add(final ExtendedLocation computedLocation, final ExtendedLocation reportedLocation)
    {
        computed.addFirst(computedLocation);
        reported.addFirst(reportedLocation);
    }

    /**
     * The newest computed location, or null.
     */
    ExtendedLocation newestComputed()
    {
        return computed.head();
    }

    /**
     * The newest reported location, or null.
     */
    ExtendedLocation newestReported()
    {
        return reported.head();
    }

    /**
     * The newest computed location if it is at most window ms older than now, else null.
     */
    ExtendedLocation getFresh(final Ticks now, final long window)
    {
        return computed.getFresh(now, window);
    }

    /**
     * All computed locations, newest first.
     */
    Iterable<ExtendedLocation> computedLocations()
    {
        return computed;
    }

    /**
     * The computed locations at most window ms older than now, newest first.
     */
    Iterable<ExtendedLocation> iterateWithin(final Ticks now, final int window)
    {
        return computed.iterateWithin(now, window);
    }
}
