package com.fenbetia.wps;

import com.fenbetia.Ticks;

/**
 * The position history of the Wi-Fi calculator and the smoother: the locations computed for the
 * last fixes and the locations reported for them, each newest first and dropped once older than
 * the maximum age.
 */
final class _firmwareab
{
    private final AgeWindowList<ExtendedLocation> computed;
    private final AgeWindowList<ExtendedLocation> reported;

    _firmwareab(final long maxAge)
    {
        computed = new AgeWindowList<ExtendedLocation>(maxAge);
        reported = new AgeWindowList<ExtendedLocation>(maxAge);
    }

    /**
     * Drops the entries older than the maximum age.
     */
    void _firmwarea(final Ticks now)
    {
        computed.trim(now);
        reported.trim(now);
    }

    /**
     * Forgets all entries.
     */
    void _firmwarea()
    {
        computed.clear();
        reported.clear();
    }

    /**
     * Adds a fix: the location computed for it and the location reported for it.
     */
    void _firmwarea(final ExtendedLocation computedLocation, final ExtendedLocation reportedLocation)
    {
        computed.addFirst(computedLocation);
        reported.addFirst(reportedLocation);
    }

    /**
     * The newest computed location, or null.
     */
    ExtendedLocation _firmwarec()
    {
        return computed.head();
    }

    /**
     * The newest reported location, or null.
     */
    ExtendedLocation _firmwareb()
    {
        return reported.head();
    }

    /**
     * The newest computed location if it is at most window ms older than now, else null.
     */
    ExtendedLocation _firmwarea(final Ticks now, final long window)
    {
        return computed.getFresh(now, window);
    }

    /**
     * All computed locations, newest first.
     */
    Iterable<ExtendedLocation> _firmwared()
    {
        return computed;
    }

    /**
     * The computed locations at most window ms older than now, newest first.
     */
    Iterable<ExtendedLocation> _firmwareb(final Ticks now, final int window)
    {
        return computed.iterateWithin(now, window);
    }
}
