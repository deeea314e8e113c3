package com.fenbetia.wps;

import com.fenbetia._firmwareab;
import com.fenbetia._firmwarep;
import com.fenbetia._firmwarewb;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * This class manages the loading and reading of tiles.
 * 
 */

public final class TileCache
{
    // the actual storage
    private final _firmwarer store;

    private int freeSlots = 50;

    private final LinkedList<_firmwarewb<_firmwares, _firmwarev>> cache = new LinkedList<_firmwarewb<_firmwares, _firmwarev>>();

    // my logger
    private final _firmwarep log = _firmwarep.getLogger(TileCache.class);

    /**
     * Constructs the cache.
     * 
     * @param authentication
     *            the authentication to use for the tile store
     */

    public TileCache(final WPSAuthentication authentication)
    {
        this.store = new _firmwarer(authentication);
    }

    private _firmwarewb<_firmwares, _firmwarev> findEntry(final _firmwareab mac)
    {
        final Iterator<_firmwarewb<_firmwares, _firmwarev>> it = cache.iterator();
        _firmwarewb<_firmwares, _firmwarev> entry = null;

        while (it.hasNext()) {
            final _firmwarewb<_firmwares, _firmwarev> testEntry = it.next();
            if (testEntry.second.getMAC().equals(mac)) {
                entry = testEntry;
                cache.remove(entry);
                cache.add(0, entry);
                break;
            }
        }

        return entry;
    }

    private _firmwares removeEntry(final _firmwares file)
    {
        final Iterator<_firmwarewb<_firmwares, _firmwarev>> it = cache.iterator();

        while (it.hasNext()) {
            final _firmwarewb<_firmwares, _firmwarev> entry = it.next();
            if (entry.first == file) {
                it.remove();
            }
        }

        return file;
    }

    private void addEntry(final _firmwarewb<_firmwares, _firmwarev> entry)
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

    public _firmwares add(final String path)
    {
        return store._firmwarea(path);
    }

    /**
     * Returns the entry corresponding to a given MAC, looking in the cache first and then in the store. If
     * there is no entry for the MAC, returns null.
     * 
     * @param mac
     *            the MAC of the entry to return
     * @return the entry corresponding to the MAC, or null
     */

    public _firmwarewb<_firmwares, _firmwarev> get(final _firmwareab mac)
    {
        _firmwarewb<_firmwares, _firmwarev> result = findEntry(mac);

        if (result != null) {
            if (log.isDebugEnabled()) {
                log.debug("found " + mac + " in cache");
            }
        } else {
            result = store._firmwarea(mac);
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

    public _firmwares pop()
    {
        return removeEntry(store._firmwarea());
    }

    /**
     * Removes a given tile file.
     * 
     * @param file
     *            the file to remove
     */

    public void remove(final _firmwares file)
    {
        store._firmwarea(removeEntry(file));
    }
}
