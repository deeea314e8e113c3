/*
 * Passes location fixes from addLocation to each LocationSource that is listening, and each source
 * keeps only the newest unread fix for getLocation. addLocation filters fixes under the class
 * lock, stores an accepted fix as lastLocation and offers it to every registered source; register
 * replays lastLocation to a new source. startListening sets the listening flag before registering,
 * because offerLocation drops fixes for a source that isn't listening. Locks are taken class
 * first, then instance, and startListening and stopListening release the instance lock before they
 * touch the registry.
 */
package com.fenbetia;

import com.fenbetia.wps.ExtendedLocation;

import java.lang.reflect.Method;
import java.util.List;
import java.util.WeakHashMap;

public class LocationSource extends EventSourceBase
{
    /**
     * Weak keys let a source that is dropped without stopListening leave the registry by itself;
     * guarded by the class lock.
     */
    private static final WeakHashMap<LocationSource, Boolean> listeners = new WeakHashMap<LocationSource, Boolean>();

    private static final SkyhookLogger log = SkyhookLogger.getLogger(LocationSource.class);

    private static ExtendedLocation lastLocation;

    private static final Pair<Object, Method> poller = null;

    private final Environment environment;

    private boolean listening = false;

    private ExtendedLocation pendingLocation = null;

    public LocationSource(Environment environment)
    {
        this.environment = environment;
    }

    static void register(LocationSource locationSource)
    {
        synchronized (LocationSource.class)
        {
            listeners.put(locationSource, true);

            if (lastLocation != null)
            {
                locationSource.offerLocation(lastLocation);
            }
        }

        if (poller != null)
        {
            try
            {
                final Object pollerHandle = poller.first;
                final Method pollerMethod = poller.second;

                pollerMethod.invoke(pollerHandle, locationSource.environment);
            }
            catch (final Throwable e)
            {
                log.debug("exception invoking poller", e);
            }
        }
    }

    private synchronized void offerLocation(ExtendedLocation location)
    {
        if (!isListening())
        {
            return;
        }

        // A newer fix overwrites an unread one, so getLocation yields at most one fix, the latest.
        pendingLocation = location;

        event();
    }

    static synchronized void unregister(LocationSource locationSource)
    {
        listeners.remove(locationSource);
    }

    public static void addLocation(ExtendedLocation location)
    {
        if (log.isDebugEnabled())
        {
            log.debug("addLocation(" + location + ")");
        }

        synchronized (LocationSource.class)
        {
            if (lastLocation != null)
            {
                if (lastLocation.getTime() >= location.getTime())
                {
                    log.debug("ignoring old location");

                    return;
                }

                // if the new location has an age, trust it; else attach an
                // estimated age

                if (location.getAge() == null)
                {
                    // The estimated age is the old fix's elapsed age minus the time between the
                    // fixes: an elapsed age of 5000 ms with fixes 4000 ms apart gives 1000 ms,
                    // while 8000 ms apart gives -3000 and the fix is dropped; a small negative
                    // estimate is clamped to 0.
                    final long change = lastLocation.getAge().getElapsed() - (location.getTime() - lastLocation.getTime());

                    if (log.isDebugEnabled())
                    {
                        log.debug("estimated location age based on previous location: " + change);
                    }

                    if (change < -2000L || change > 2000L)
                    {
                        // the estimate is too far off, so we don't
                        // notify observers on any changes

                        log.debug("estimated age is probably too inaccurate, ignoring location");

                        return;
                    }

                    location.setAge(Ticks.getInstance(Math.max(0, change)));
                }
            }
            else
            {
                // first location; require an HPE and a nonzero position

                if (!location.hasHPE() || (location.getLatitude() == 0 && location.getLongitude() == 0))
                {
                    log.debug("location is not a fix");

                    return;
                }
            }

            // must have age
            if (location.getAge() == null)
            {
                // A fix that still has no age, such as a first fix without one, is dropped and
                // does not become lastLocation.
                log.debug("location has no age, ignoring");
            }
            else
            {
                lastLocation = location;

                for (final LocationSource listener : listeners.keySet())
                {
                    listener.offerLocation(location);
                }
            }
        }
    }

    public synchronized void getLocation(List<ExtendedLocation> locations)
    {
        if (pendingLocation != null)
        {
            locations.add(pendingLocation);

            pendingLocation = null;
        }
    }

    public synchronized boolean isListening()
    {
        return listening;
    }

    public void startListening()
    {
        synchronized (this)
        {
            listening = true;
        }

        register(this);
    }

    public void stopListening()
    {
        synchronized (this)
        {
            listening = false;

            // Cleared so that listening again later does not deliver a fix from before the stop.
            pendingLocation = null;
        }

        unregister(this);
    }
}
