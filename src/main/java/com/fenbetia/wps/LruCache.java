package com.fenbetia.wps;

import com.fenbetia.SkyhookLogger;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A simple LRU cache with hit rate statistics
 *
 * @param <K> Type of the key
 * @param <V> Type of the value
 */
public class LruCache<K, V> {
    /**
     * The access-ordered LinkedHashMap iterates from least to most recently used, which is the
     * order EntryFinder is promised. removeEldestEntry runs after each put, so the size never
     * stays above capacity.
     */
    private final Map<K, V> cache;
    private int lookups;
    private int hits;

    private final SkyhookLogger log = SkyhookLogger.getLogger(LruCache.class);

    public LruCache() {
        this(60);
    }

    /**
     * Creates a new LRU cache with the given capacity. Once the capacity is exceeded, the
     * least-recently-used entry is removed when a new entry is added.
     *
     * @param capacity the capacity of the cache
     */
    public LruCache(final int capacity)
    {
        cache =
            new LinkedHashMap<K, V>(capacity, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<K,V> eldest) {
                    return size() > capacity;
                }
            };

        assert cache.size() <= capacity;

        resetStats();
    }

    /**
     * Interface for a function that looks up a cache entry for a key.
     *
     * @param <K> the type of the key used in the map
     * @param <V> the type of the value stored in the map
     */
    public interface EntryFinder<K, V> {
        /**
         * Searches the iterator for an entry matching the given key. The iterator iterates in
         * least-recently-used order.
         *
         * @param iterator an iterator over the entry set, in least-recently-used order
         * @param key the key to match
         * @return the found entry, or null if no entry was found
         *
         * @see java.util.Iterator
         */
        Map.Entry<K, V> call(Iterator<Map.Entry<K,V>> iterator, K key);
    }

    /**
     * Finds an entry in the cache using the given lookup function. If an entry is found, it marked
     * as most-recetly-used.
     *
     * @param entryFinder the lookup function used to find the cache entry
     * @param key the key to match
     * @return the found entry, or null if no entry was found
     */
    private Map.Entry<K, V> findEntry(EntryFinder<K, V> entryFinder, K key) {
        // The finder walks the live entry set. It must not call get on this cache meanwhile,
        // because a get reorders an access-ordered map and breaks the iterator. That is why touch
        // runs only after the finder returns.
        Map.Entry<K, V> entry = entryFinder.call(cache.entrySet().iterator(), key);

        if (entry != null) {
            touch(entry.getKey());
        }

        return entry;
    }

    /**
     * Resets statistics
     */
    private void resetStats() {
        hits = 0;
        lookups = 0;
    }

    /**
     * Marks the given entry as most-recently-used. If the entry does not exist, this does nothing.
     *
     * @param key the key to touch
     */
    private void touch(K key) {
        // "touching" the entry moves it to the end of the access order
        cache.get(key);
    }

    /**
     * Updates and logs the statistics of this cache when debug logging is enabled.
     */
    private void recordStats(V value) {
        // Statistics count only lookups made while debug logging is on. lookups is incremented
        // before the division, so it is never zero there.
        if (log.isDebugEnabled()) {
            boolean hit = value != null;
            ++lookups;

            if (hit) {
                ++hits;
            }

            log.debug(String.format("cache %s (hit rate: %d/%d, %.2f%%)",
                                   hit? "hit" : "miss",
                                   hits, lookups, 100.0 * hits / lookups));
        }
    }

    /***
     * Adds an entry to the cache. If the capacity of the cache has been exceeded, the
     * least-recently-used entry is removed from the cache.
     *
     * @param key the key to add
     * @param value the value to associate with the key
     */
    public void add(K key, V value) {
        // Nulls are rejected so that a null from get always means a miss, which is how recordStats
        // counts it.
        if (key == null) {
            throw new NullPointerException("key must not be null");
        }

        if (value == null) {
            throw new NullPointerException("value must not be null");
        }

        cache.put(key, value);
    }

    /***
     * Adds an entry to the cache, using <code>entryFinder</code> to locate an existing entry to
     * replace. If no existing entry can be found by <code>entryFinder</code>, it is added as in
     * {@link #add(Object,Object)}.
     *
     * @param key the key to add
     * @param value the value to associate with the key
     * @param entryFinder entry finder function for locating the entry to replace
     */
    public void add(K key, V value, EntryFinder<K, V> entryFinder) {
        // A found entry keeps its existing key. Only the value is replaced and the new key is
        // dropped.
        Map.Entry<K,V> entry = findEntry(entryFinder, key);

        if (entry != null) {
            // replace the value in the entry
            entry.setValue(value);
        } else {
            // add a new entry
            add(key, value);
        }
    }

    /**
     * Removes all entries from the cache.
     */
    public void clear() {
        cache.clear();
        resetStats();
    }

    /**
     * Returns the value for the given key.
     *
     * @param key the key to lookup
     * @return the value for the given key, or null if it was not found
     */
    public V get(K key) {
        V value = cache.get(key);
        recordStats(value);

        return value;
    }

    /**
     * Returns the value for the entry matching <code>entryFinder</code>. The return value is the
     * same as {@link #get(Object)}.
     *
     * @param key the key to match
     * @param entryFinder entry finder function for locating the entry
     * @return the value for the matching entry
     *
     * @see #get(Object)
     * @see #add(Object, Object, EntryFinder)
     */
    public V get(K key, EntryFinder<K, V> entryFinder) {
        Map.Entry<K, V> entry = findEntry(entryFinder, key);
        // Each call records exactly one statistic. When nothing matches, get(null) is looked up
        // and counted as a miss.
        return get(entry == null ? null : entry.getKey());
    }
}
