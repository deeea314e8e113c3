package com.fenbetia.wps;

import com.fenbetia.MacAddress;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * A cache of MAC addresses that uses LRU replacement.
 * 
 */

public final class LruMacCache {

    /**
     * Cache entry
     */
    private static final class Entry {
        MacAddress mac;
        int index;


        Entry(MacAddress m, int ind) {
            mac = m;
            index = ind;
        }
    }

    /**
     * The LRU list
     */
    private final LinkedList<Entry> entries = new LinkedList<Entry>();

    /**
     * The capacity
     */
    private final int capacity;


    /**
     * Constructor
     * 
     * @param capacity
     *            the capacity of the cache
     */
    public LruMacCache(int capacity) {
        this.capacity = capacity;
    }


    /**
     * Looks up an index in the cache
     * 
     * @param mac
     *            the MAC
     * @return the index (a value >= 0) if found, or -1 if not
     */
    public int find(MacAddress mac) {
        // Linear scan from the most recently used end. A hit is moved to the front.
        if (entries.size() > 0) {
            Iterator<Entry> it = entries.iterator();

            while (it.hasNext()) {
                Entry e = it.next();

                if (e.mac.equals(mac)) {

                    // update LRU list
                    it.remove();
                    entries.addFirst(e);

                    return e.index;
                }
            }
        }

        return -1;
    }


    /**
     * Remove @a mac from the cache
     * 
     * @param mac
     *            the MAC
     */
    public void remove(MacAddress mac) {
        // Removes every entry with this MAC, not only the first.
        if (entries.size() > 0) {
            Iterator<Entry> it = entries.iterator();

            while (it.hasNext()) {
                Entry e = it.next();

                if (e.mac.equals(mac)) {
                    it.remove();
                }
            }
        }
    }


    /**
     * Adds a MAC to the cache
     * 
     * @param mac
     *            the MAC to add
     * @param index
     *            the index associated with this MAC (a value >= 0)
     */
    public void set(MacAddress mac, int index) {
        assert mac != null;
        // find reserves -1 for a miss, so stored indexes must be non-negative.
        assert index > -1;

        // find also moves an existing entry to the front, which the assert below and the update
        // through getFirst depend on.
        boolean exists = find(mac) > -1;

        // if it's in the cache
        if (exists) {

            // the item we're modifying is in the front
            assert entries.getFirst().mac.equals(mac);

            entries.getFirst().index = index;
        } else {
            Entry e;

            // not in the cache, and we're at capacity
            if (entries.size() == capacity) {
                // reuse the last entry
                e = entries.removeLast();
                e.mac = mac;
                e.index = index;
            } else {
                e = new Entry(mac, index);
            }

            // new entries go in the front
            entries.addFirst(e);

            assert entries.size() <= capacity;
        }
    }
}
