package com.fenbetia.wps;

import com.fenbetia.Ticks;

/**
 * Stands between a periodic request and the user's callback: passes errors and fixes on and
 * remembers the last fix, its iteration, the callback's last answer and when it was last called.
 */
final class PeriodicCallbackTracker
{
    private final WPSPeriodicLocationCallback callback;

    private WPSContinuation continuation;
    private ExtendedLocation lastLocation = null;
    private int lastIteration = -1;
    private Ticks lastCall = Ticks.getInstance();

    PeriodicCallbackTracker(final WPSPeriodicLocationCallback callback, final WPSContinuation continuation)
    {
        this.callback = callback;
        this.continuation = continuation;
    }

    /**
     * The iteration of the last fix passed to the user, -1 before the first.
     */
    synchronized int getLastIteration()
    {
        return lastIteration;
    }

    /**
     * Milliseconds since the user's callback was last called (or since this was made).
     */
    synchronized long getElapsedSinceLastCall()
    {
        return lastCall.getElapsed();
    }

    synchronized WPSContinuation handleError(final WPSReturnCode error)
    {
        lastCall = Ticks.getInstance();
        continuation = callback.handleError(error);
        return continuation;
    }

    /**
     * Passes a fix to the user and records it as the fix of the given iteration.
     */
    synchronized void handleWPSPeriodicLocationTrack(final ExtendedLocation location, final int iteration)
    {
        lastCall = Ticks.getInstance();
        lastLocation = location;
        lastIteration = iteration;
        continuation = callback.handleWPSPeriodicLocation(location.clone());
    }

    /**
     * The user's last answer.
     */
    synchronized WPSContinuation getContinuation()
    {
        return continuation;
    }

    /**
     * The last fix passed to the user, or null.
     */
    synchronized ExtendedLocation getLastLocation()
    {
        return lastLocation;
    }

    /**
     * The last known location, or null.
     */
    synchronized Location getLastKnownLocation()
    {
        return lastLocation;
    }

    void done()
    {
        callback.done();
    }
}
