/*
 * Keeps the loaded tiles keyed by the ApFile that TileCache returns, holds them free of
 * overlapping tiles and trims them to a disk quota. When a tile is added, each overlapping stored
 * tile of equal or lower level is removed from the cache and deleted from disk; if a stored one
 * has a higher level, the incoming file is deleted instead. A new tile is then loaded through the
 * cache, and least-recently-used tiles are evicted while total file size exceeds the quota. All
 * non-private methods synchronize on the store.
 */
package com.fenbetia.wps;

import com.fenbetia.AccessPoint;
import com.fenbetia.SkyhookLogger;
import com.fenbetia.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final class TileStore
{
    private final Map<ApFile, Tile> tiles;

    private final TileCache lru;

    private final long quota;

    private final SkyhookLogger log = SkyhookLogger.getLogger(TileStore.class);

    TileStore(final WPSAuthentication authentication, final long quota)
    {
        this.quota = quota;
        this.lru = new TileCache(authentication);
        this.tiles = new HashMap<ApFile, Tile>();
    }

    /**
     * Counts cache hits per ApFile and appends each hit's ApLocation to macToSensors. The leader
     * changes only on a strictly higher count, so ties go to the file that reached the count
     * first: hits on A, B, A, B give counts 1, 1, 2, 2 and A wins. Returns "" when no MAC is
     * cached or the winning file has no tile.
     */
    synchronized String mostCommonQuadKey(final ArrayList<AccessPoint> scans,
                                          /* out */ ArrayList<ApLocation> macToSensors)
    {
        ApFile mostCommonKey = null;
        int numMostCommonMapResults = 0;
        final Map<ApFile, Integer> numMACsInSamePath = new HashMap<ApFile, Integer>();

        for (final AccessPoint scan : scans)
        {
            final Pair<ApFile, ApLocation> info = lru.get(scan.getMAC());

            if (info == null) continue;

            macToSensors.add(info.second);

            Integer count = numMACsInSamePath.get(info.first);
            if (count == null)
            {
                count = 0;
            }
            // else the key exists

            count++;

            numMACsInSamePath.put(info.first, count);

            if (count > numMostCommonMapResults)
            {
                mostCommonKey = info.first;
                numMostCommonMapResults = count;
            }
        }

        if (mostCommonKey == null) return "";

        final Tile tile = tiles.get(mostCommonKey);

        return tile != null ? tile.quadKey() : "";
    }

    synchronized void add(final Tile tile)
    {
        // Several stored tiles can be replaced by one incoming tile; the scan stops early only on
        // a duplicate or a higher-level overlap.
        for (Iterator<Map.Entry<ApFile, Tile>> it = tiles.entrySet().iterator();
             it.hasNext();)
        {
            final Map.Entry<ApFile, Tile> entry = it.next();
            final Tile t = entry.getValue();
            if (t.equals(tile)) {
                log.warn("attempted to add tile which is already loaded");
                return;
            }

            // if they are overlapping, remove, then put the higher one
            if (t.overlaps(tile))
            {
                // keep the tile with the higher level
                if (t.level() <= tile.level())
                {
                    if (log.isDebugEnabled())
                    {
                        log.debug("tile "
                                  + t.quadKey() + "_"
                                  + t.level() +  " is replaced by "
                                  + tile.quadKey() + "_"
                                  + tile.level());
                    }

                    removeTile(entry);
                    // Removal goes through the iterator because the map is being iterated;
                    // removing via the map would fail with ConcurrentModificationException.
                    it.remove();
                }
                else
                {
                    if (log.isDebugEnabled())
                    {
                        log.debug("tile "
                                  + tile.quadKey() + "_"
                                  + tile.level() +  " is older than existing "
                                  + t.quadKey() + "_"
                                  + t.level());
                    }

                    // The incoming tile is not added, and its file is removed since a higher-level
                    // tile already covers that area.
                    deleteFile(tile);
                    return;
                }
            }
        }

        if (log.isDebugEnabled())
        {
            log.debug("adding tile "
                      + tile.quadKey() + "_" + tile.level() + " to collection");
        }

        // filePath() throws for URL tiles, so only file tiles can reach this point.
        final String path = tile.filePath();
        // A null key marks a failed load; the overlapping tiles removed above stay removed either
        // way.
        final ApFile key = lru.add(path);

        if (key != null)
        {
            // add on successful load from disk
            tiles.put(key, tile);

            // evict old tiles if the store has exceeded the disk quota
            while (totalSize() > quota && !tiles.isEmpty())
            {
                log.debug("the size of the tiles exceeded quota, popping the LRU tile...");

                evictLeastRecent();
            }
        }
        else
        {
            // failed to load from disk, so delete it
            log.warn("failed to open " + path + ", deleting the file...");

            final File f = new File(path);

            if (f.exists() && ! f.isDirectory())
            {
                if (!f.delete())
                {
                    log.warn("unable to delete file: " + f);
                }
            }
        }
    }

    /**
     * Returns the first match in HashMap order, or null when nothing overlaps.
     */
    synchronized Tile findOverlapping(final Tile tile)
    {
        for (final Tile t : tiles.values())
        {
            if (tile.overlaps(t)) return t;
        }

        return null;
    }

    private long totalSize()
    {
        long size = 0;

        for (final Map.Entry<ApFile, Tile> entry : tiles.entrySet())
        {
            // File.length() returns 0 for a missing file, so such tiles add nothing to the total.
            size += new File(entry.getValue().filePath()).length();
        }

        return size;
    }

    private void removeTile(final Map.Entry<ApFile, Tile> entry)
    {
        log.info("removing tile "
                 + entry.getValue().quadKey() + "_"
                 + entry.getValue().level() + " from collection");

        // Dropping the key from the cache keeps cache and map in step before the file is deleted.
        lru.remove(entry.getKey());
        deleteFile(entry.getValue());
    }

    private void evictLeastRecent()
    {
        // pop the least recently used file from the map
        final ApFile key = lru.pop();

        // The popped key is expected to be in the tile map, since tiles are only added with keys
        // the cache returned.
        final String path = tiles.get(key).filePath();

        if (log.isDebugEnabled())
        {
            log.debug("removing " + path);
        }

        final File f = new File(path);

        if (f.exists() && ! f.isDirectory())
        {
            if (!f.delete())
            {
                log.warn("unable to delete file: " + f);
            }
        }

        tiles.remove(key);
    }

    private void deleteFile(final Tile tile)
    {
        if (log.isDebugEnabled())
        {
            log.debug("delete tile " + tile.filePath());
        }

        final File f = new File(tile.filePath());

        // Only existing regular files are deleted; a failed delete is logged, not thrown.
        if (f.exists() && ! f.isDirectory())
        {
            if (!f.delete())
            {
                log.warn("unable to delete file: " + f);
            }
        }
    }
}
