package com.fenbetia.wps;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * The last scans, at most a fixed number of them, newest first; adding past the capacity drops
 * the oldest.
 */
public final class LocationSamples implements Iterable<ScanData>
{
    private final int capacity;
    private final LinkedList<ScanData> scans = new LinkedList<ScanData>();

    public LocationSamples(final int capacity)
    {
        this.capacity = capacity;
    }

    public void add(final ScanData scan)
    {
        scans.addFirst(scan);

        while (scans.size() > capacity)
            scans.removeLast();
    }

    public void clear()
    {
        scans.clear();
    }

    /**
     * An iterator placed after the oldest scan: previous() walks from the oldest to the newest.
     */
    public ListIterator<ScanData> reverseIterator()
    {
        return scans.listIterator(scans.size());
    }

    /**
     * The newest scans first.
     */
    public Iterator<ScanData> iterator()
    {
        return scans.iterator();
    }

    public int numAPs()
    {
        int n = 0;
        for (ScanData scan : scans)
            n += scan.getAPs().size();
        return n;
    }

    public int numCells()
    {
        int n = 0;
        for (ScanData scan : scans)
            n += scan.getCells().size();
        return n;
    }

    public int numGpsLocations()
    {
        int n = 0;
        for (ScanData scan : scans)
            n += scan.getGpsLocations().size();
        return n;
    }

    /**
     * The newest scan, or null if there is none.
     */
    public ScanData getLastScan()
    {
        return scans.peekFirst();
    }
}
