/*
 * Collects scans in a bounded sample set and lets a caller freeze the current samples as a
 * snapshot while new scans go into a fresh set. Only one snapshot can exist at a time, so
 * snapshot() must be followed by clearSnapshot() or rollbackSnapshot() before another is taken;
 * any other order throws IllegalStateException. Clearing discards the frozen samples, while
 * rolling back merges them with the scans added since.
 */
package com.fenbetia.wps;

import com.fenbetia.SkyhookLogger;

import java.util.ListIterator;

final class SnapshotBuffer
{
    private LocationSamples data;

    private LocationSamples snapshot;

    private final int capacity;

    private final SkyhookLogger log = SkyhookLogger.getLogger(SnapshotBuffer.class);

    public SnapshotBuffer()
    {
        this(800);
    }

    public SnapshotBuffer(int capacity)
    {
        this.capacity = capacity;

        data = new LocationSamples(this.capacity);
        snapshot = null;
    }

    public void add(final ScanData scan)
    {
        data.add(scan);
    }

    public void clear()
    {
        data.clear();
        // Dropping the snapshot here too means a later clearSnapshot() or rollbackSnapshot()
        // throws until a new snapshot is taken.
        snapshot = null;
    }

    public void clearSnapshot()
    {
        if (!hasSnapshot())
        {
            throw new IllegalStateException("A snapshot must exist for it to be cleared");
        }

        log.debug("Clearing snapshot");

        snapshot = null;
    }

    public LocationSamples getData()
    {
        return data;
    }

    public LocationSamples getSnapshot()
    {
        if (!hasSnapshot())
        {
            throw new IllegalStateException("A snapshot must exist before getSnapshot is called");
        }

        return snapshot;
    }

    public void rollbackSnapshot()
    {
        if (hasSnapshot())
        {
            log.debug("Rolling back snapshot");
            // Each scan the iterator yields through previous() is appended to the frozen set, so
            // scans gathered after the snapshot are kept.
            ListIterator<ScanData> it = data.reverseIterator();

            while (it.hasPrevious())
            {
                snapshot.add(it.previous());
            }

            // the snapshot, with the newer scans appended, becomes the data again
            data = snapshot;
            snapshot = null;
        }
        else
        {
            throw new IllegalStateException("A snapshot must exist for it to be rolled back");
        }
    }

    public LocationSamples snapshot()
    {
        if (hasSnapshot())
        {
            throw new IllegalStateException("The snapshot must be cleared or rolled back before "
                                            + "another one is taken");
        }

        log.debug("Taking snapshot");

        // the current data becomes the snapshot
        snapshot = data;
        // The fresh set gets the same capacity, so scans added after the snapshot are bounded the
        // same way.
        data = new LocationSamples(capacity);

        // The caller receives the very object the buffer holds, so changes made through it are
        // still present after a rollback.
        return getSnapshot();
    }

    private boolean hasSnapshot()
    {
        return snapshot != null;
    }
}
