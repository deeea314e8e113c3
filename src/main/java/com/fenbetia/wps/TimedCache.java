package com.fenbetia.wps;

import com.fenbetia.CacheKey;
import com.fenbetia.Pair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Locations keyed by the scan they were computed from, newest first. A lookup finds only entries
 * added at most timeout nanoseconds before the given time.
 */
class TimedCache<T extends WPSLocation> implements Iterable<T>
{
    private final long timeout;

    /** The entries with the System.nanoTime() of their addition, newest first. */
    private final LinkedList<Pair<Long, T>> entries = new LinkedList<Pair<Long, T>>();

    TimedCache(long timeout)
    {
        this.timeout = timeout;
    }

    void add(T location)
    {
        entries.addFirst(Pair.create(Long.valueOf(System.nanoTime()), location));
    }

    /**
     * The newest location for the key that is still fresh at timeNanos, or null.
     */
    T get(CacheKey key, long timeNanos)
    {
        final Iterator<T> it = getAll(key, timeNanos).iterator();
        return it.hasNext() ? it.next() : null;
    }

    /**
     * All locations for the key that are still fresh at timeNanos, newest first.
     */
    Iterable<T> getAll(CacheKey key, long timeNanos)
    {
        final ArrayList<T> result = new ArrayList<T>();

        for (Pair<Long, T> entry : entries)
            if (timeNanos - entry.first.longValue() <= timeout && key.equals(entry.second.scanData))
                result.add(entry.second);

        return result;
    }

    void remove(CacheKey key)
    {
        for (Iterator<Pair<Long, T>> it = entries.iterator(); it.hasNext();)
            if (key.equals(it.next().second.scanData))
                it.remove();
    }

    void clear()
    {
        entries.clear();
    }

    T getNewest()
    {
        return entries.isEmpty() ? null : entries.getFirst().second;
    }

    public Iterator<T> iterator()
    {
        final ArrayList<T> locations = new ArrayList<T>(entries.size());

        for (Pair<Long, T> entry : entries)
            locations.add(entry.second);

        return locations.iterator();
    }
}
