package com.fenbetia.wps;

import com.fenbetia.CacheKey;

/**
 * implements a cache of scans; the raw scans are stored in a primary cache; reduced scans
 * are stored in a secondary cache, the contents of which the caller can retrieve
 */

class ScanCache
{
    private final TimedCache<ExtendedLocation> primary;
    private final TimedCache<ExtendedLocation> secondary;
    
    /**
     * creates a scan cache with the given timeout
     * @param timeout the timeout
     */

    ScanCache(long timeout)
    {
        this.primary = new TimedCache<ExtendedLocation>(timeout);
        this.secondary = new TimedCache<ExtendedLocation>(timeout);
    }

    /**
     * looks up a set of scans; see {@link TimedCache#get(CacheKey, long)}; note that only the
     * primary cache is used
     */

    ExtendedLocation get(CacheKey key, long timeNanos)
    {
        return primary.get(key, timeNanos);
    }
    
    /**
     * clears primary and secondary caches
     */

    void clear()
    {
        primary.clear();
        secondary.clear();
    }
    
    /**
     * removes a set of scans; see {@link TimedCache#remove(CacheKey)}; note that both the
     * primary as well as secondary caches are affected
     */

    void remove(CacheKey key)
    {
        primary.remove(key);
        secondary.remove(key);
    }

    /**
     * adds a set of scans and their reduced scans
     * @param primaryLocation the primary cache location, which must not be null
     * @param secondaryLocation the secondary cache location, which must not be null
     */

    void add(ExtendedLocation primaryLocation, ExtendedLocation secondaryLocation)
    {
        assert primaryLocation != null && secondaryLocation != null;

        primary.add(primaryLocation);
        secondary.add(secondaryLocation);
    }

    /**
     * see {@link TimedCache#getNewest()}
     */

    ExtendedLocation getNewest()
    {
        return primary.getNewest();
    }

    /**
     * see {@link TimedCache#getAll(CacheKey, long)}; only the primary cache is used
     */

    Iterable<ExtendedLocation> getAll(CacheKey key, long timeNanos)
    {
        return primary.getAll(key, timeNanos);
    }
    
    /**
     * see {@link TimedCache#getNewest()}
     */

    ExtendedLocation getSecondaryNewest()
    {
        return secondary.getNewest();
    }
    
    Iterable<ExtendedLocation> getSecondaryAll()
    {
        return secondary;
    }
}
