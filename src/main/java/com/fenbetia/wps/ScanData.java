package com.fenbetia.wps;

import com.fenbetia.AccessPoint;
import com.fenbetia.CacheKey;
import com.fenbetia.CellEntry;
import com.fenbetia.CellMeasurement;
import com.fenbetia.HasMac;
import com.fenbetia.ListUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The results of one or more scans: access points and cells, each list sorted and holding one
 * reading per AP or cell (the newest), and the GPS fixes.
 */
public final class ScanData implements CacheKey, Cloneable, Serializable
{
    private static final long serialVersionUID = 1L;

    private ArrayList<AccessPoint> aps;
    private ArrayList<CellMeasurement> cells;
    private ArrayList<ExtendedLocation> gpsLocations;

    public ScanData()
    {
        this(null, null, null);
    }

    /**
     * Takes copies of the given lists; any of them may be null.
     *
     * @param aps the scanned access points
     * @param cells the scanned cells
     * @param gps a GPS fix taken with the scan
     */
    public ScanData(final ArrayList<AccessPoint> aps, final ArrayList<CellMeasurement> cells,
                    final ExtendedLocation gps)
    {
        this.aps = new ArrayList<AccessPoint>();
        this.cells = new ArrayList<CellMeasurement>();
        this.gpsLocations = new ArrayList<ExtendedLocation>(1);

        if (aps != null)
            this.aps.addAll(aps);
        if (cells != null)
            this.cells.addAll(cells);
        if (gps != null)
            this.gpsLocations.add(gps);

        normalize();
    }

    /**
     * Sorts both lists and keeps the newest reading of each AP and cell: the natural orders put
     * the newest reading of a MAC or cell first, and unique() keeps the first of each run.
     */
    private void normalize()
    {
        Collections.sort(aps);
        ListUtils.unique(aps, HasMac.COMPARATOR);
        Collections.sort(cells);
        ListUtils.unique(cells, CellEntry.CELL_COMPARATOR);
    }

    /**
     * Adds the other scan's readings to this one.
     */
    public void merge(final ScanData other)
    {
        aps.addAll(other.aps);
        cells.addAll(other.cells);
        for (ExtendedLocation gps : other.gpsLocations)
            if (!gpsLocations.contains(gps))
                gpsLocations.add(gps);

        normalize();
    }

    public ArrayList<AccessPoint> getAPs()
    {
        return aps;
    }

    public ArrayList<CellMeasurement> getCells()
    {
        return cells;
    }

    public ArrayList<ExtendedLocation> getGpsLocations()
    {
        return gpsLocations;
    }

    /**
     * True if there is an access point or a cell to locate by.
     */
    public boolean hasBeacons()
    {
        return !aps.isEmpty() || !cells.isEmpty();
    }

    /**
     * The access points and cells of this scan set with the newest of its GPS fixes.
     */
    public ScanData getLatestBeacons()
    {
        ExtendedLocation newest = null;

        for (ExtendedLocation gps : gpsLocations)
            if (newest == null || com.fenbetia.AgedItem.COMPARATOR.compare(gps, newest) < 0)
                newest = gps;

        return new ScanData(aps, cells, newest);
    }

    @SuppressWarnings("unchecked")
    public ScanData clone()
    {
        try
        {
            final ScanData clone = (ScanData) super.clone();
            clone.aps = (ArrayList<AccessPoint>) aps.clone();
            clone.cells = (ArrayList<CellMeasurement>) cells.clone();
            clone.gpsLocations = (ArrayList<ExtendedLocation>) gpsLocations.clone();
            return clone;
        }
        catch (CloneNotSupportedException e)
        {
            throw new RuntimeException(e);
        }
    }

    public boolean equals(final Object o)
    {
        if (!(o instanceof ScanData))
            return false;

        final ScanData s = (ScanData) o;

        return aps.equals(s.aps) && cells.equals(s.cells) && gpsLocations.equals(s.gpsLocations);
    }

    public int hashCode()
    {
        return aps.hashCode() * 31 + cells.hashCode();
    }

    public String toString()
    {
        return "[aps=" + aps + " cells=" + cells + " gps=" + gpsLocations + "]";
    }
}
