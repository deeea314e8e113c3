package com.fenbetia.wps;

import com.fenbetia.MacAddress;
import com.fenbetia.SkyhookLogger;
import com.fenbetia.Pair;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * This class manages the loading and reading of tiles.
 * 
 */

public final class TileCache
{
    // the actual storage
    private final FileStack store;

    private int freeSlots = 50;

    private final LinkedList<Pair<ApFile, ApLocation>> cache = new LinkedList<Pair<ApFile, ApLocation>>();

    // my logger
    private final SkyhookLogger log = SkyhookLogger.getLogger(TileCache.class);

    /**
     * Constructs the cache.
     * 
     * @param authentication
     *            the authentication to use for the tile store
     */

    public TileCache(final WPSAuthentication authentication)
    {
        this.store = new FileStack(authentication);
    }

    private Pair<ApFile, ApLocation> findEntry(final MacAddress mac)
    {
        final Iterator<Pair<ApFile, ApLocation>> it = cache.iterator();
        Pair<ApFile, ApLocation> entry = null;

        while (it.hasNext()) {
            final Pair<ApFile, ApLocation> testEntry = it.next();
            if (testEntry.second.getMAC().equals(mac)) {
                entry = testEntry;
                cache.remove(entry);
                cache.add(0, entry);
                break;
            }
        }

        return entry;
    }

    private ApFile removeEntry(final ApFile file)
    {
        final Iterator<Pair<ApFile, ApLocation>> it = cache.iterator();

        while (it.hasNext()) {
            final Pair<ApFile, ApLocation> entry = it.next();
            if (entry.first == file) {
                it.remove();
                ++freeSlots;
            }
        }

        return file;
    }

    private void addEntry(final Pair<ApFile, ApLocation> entry)
    {
        if (freeSlots > 0) {
            --freeSlots;
        } else {
            cache.removeLast();
        }
        cache.add(0, entry);
    }

    /**
     * Adds a tile file for the given path.
     * 
     * @param path
     *            path to the directory
     * @return the tile file
     */

    public ApFile add(final String path)
    {
        return store.push(path);
    }

    /**
     * Returns the entry corresponding to a given MAC, looking in the cache first and then in the store. If
     * there is no entry for the MAC, returns null.
     * 
     * @param mac
     *            the MAC of the entry to return
     * @return the entry corresponding to the MAC, or null
     */

    public Pair<ApFile, ApLocation> get(final MacAddress mac)
    {
        Pair<ApFile, ApLocation> result = findEntry(mac);

        if (result != null) {
            if (log.isDebugEnabled()) {
                log.debug("found " + mac + " in cache");
            }
        } else {
            result = store.lookup(mac);
            if (result != null) {
                if (log.isDebugEnabled()) {
                    log.debug("found " + mac + " in files");
                }
                addEntry(result);
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("did not find " + mac + " in files");
                }
            }
        }

        return result;
    }

    /**
     * Takes a tile file from the store and drops it from the cache.
     * 
     * @return the removed tile file
     */

    public ApFile pop()
    {
        return removeEntry(store.pop());
    }

    /**
     * Removes a given tile file.
     * 
     * @param file
     *            the file to remove
     */

    public void remove(final ApFile file)
    {
        store.remove(removeEntry(file));
    }
}
