package com.fenbetia.wps;

import com.fenbetia.MacAddress;
import com.fenbetia.SkyhookLogger;
import com.fenbetia.Pair;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Loaded AP files in search order, most recently hit first, plus a blacklist that remembers, per
 * MAC, the newest generation already searched without a hit.
 */
final class FileStack {
    /** The active files with their generations, in search order. */
    private final LinkedList<Pair<ApFile, Integer>> files
        = new LinkedList<Pair<ApFile, Integer>>();
    /** The generation where a MAC is proved not to be present in the files. */
    private final LruMacCache blacklist;

    private final SkyhookLogger log = SkyhookLogger.getLogger(FileStack.class);

    private final WPSAuthentication authentication;

    /** The generation number (starting from 0) of the most recently loaded file. */
    private int newestGeneration;

    FileStack(final WPSAuthentication authentication) {
        this.authentication = authentication;
        newestGeneration = -1;
        blacklist = new LruMacCache(256);
    }


    /**
     * Returns the file and location for mac, or null. A hit moves its file to the front; a miss
     * blacklists mac at the newest generation.
     */
    Pair<ApFile, ApLocation> lookup(final MacAddress mac) {
        // quick blacklist. If we've determined that this MAC is not present in any file,
        // we can abort without going into the files
        final int blacklistedAt = blacklist.find(mac);
        assert blacklistedAt >= -1;
        assert blacklistedAt <= newestGeneration;

        if (log.isDebugEnabled()) {
            if (blacklistedAt == -1) {
                log.debug(mac + " not found in blacklist");
            } else {
                log.debug("found " + mac + " in blacklist with generation " + blacklistedAt);
            }

            log.debug("newest file generation is " + newestGeneration);
        }

        // Every loaded file was searched when mac was blacklisted, so the miss is certain without
        // opening any file.
        if (blacklistedAt == newestGeneration) {
            return null;
        }

        final Iterator<Pair<ApFile, Integer>> it = files.iterator();

        while (it.hasNext()) {
            final Pair<ApFile, Integer> file = it.next();

            // Only files newer than the blacklist entry can hold mac. With generations 0, 1 and 2
            // loaded and mac blacklisted at 1, only generation 2 is searched.
            if (file.second > blacklistedAt) {
                ApLocation result = file.first.get(mac);

                if (result != null) {
                    // The entry no longer holds once mac is found, so drop it.
                    if (blacklistedAt > -1) {
                        blacklist.remove(mac);
                    }

                    // put this file at the top of the list of files to search
                    it.remove();
                    files.addFirst(file);

                    return Pair.create(file.first, result);
                }
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("blacklisting " + mac + " at generation " + newestGeneration);
        }

        blacklist.set(mac, newestGeneration);

        return null;
    }

    /**
     * Removes the file at the end of the search order.
     */
    ApFile pop() {
        if (!files.isEmpty()) {
            return files.removeLast().first;
        } else {
            log.error("pop() called with no files");

            return null;
        }
    }

    /**
     * Loads a file and adds it to the stack.
     *
     * @param filename the filename to append
     *
     * @return an ApFile representing the file, or null if it could not be loaded
     */
    ApFile push(final String filename) {
        try {
            final ApFile file = ApFile.newInstance(authentication.getRealm(), filename);
            ++newestGeneration;
            // A new file goes second, behind the current front file, or first when the list is
            // empty. The generation advances only after newInstance returns without throwing.
            files.add(files.isEmpty() ? 0 : 1, Pair.create(file, newestGeneration));

            return file;
        } catch (Exception e) {
            log.error("exception while loading file " + filename, e);

            return null;
        }
    }

    /**
     * Removes a file from the stack.
     *
     * @param file the ApFile to remove.
     */
    void remove(final ApFile file) {
        for (final Iterator<Pair<ApFile, Integer>> it = files.iterator(); it.hasNext();) {
            if (it.next().first == file) {
                it.remove();
                return;
            }
        }
    }
}
