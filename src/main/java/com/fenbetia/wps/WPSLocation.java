package com.fenbetia.wps;

import java.io.Serializable;

/**
 * provides additional location data besides just coordinates
 */

public class WPSLocation
    extends Location
    implements Cloneable, Serializable
{
    private int hpe;
    private int nap, nCell;
    private double speed;
    private double bearing;
    private StreetAddress streetAddress;
    ScanData scanData;

    private static final long serialVersionUID = -7494157700399138637L;
    
    @Deprecated
    protected WPSLocation() {}

    public WPSLocation(double latitude, double longitude, long time, int hpe, int nap, int nCell,
                       double speed, double bearing, StreetAddress streetAddress, ScanData scanData)
    {
        super(latitude, longitude, time);

        this.hpe = hpe;
        this.nap = nap;
        this.nCell = nCell;
        this.speed = speed;
        this.bearing = bearing;
        this.streetAddress = streetAddress;
        this.scanData = scanData;
    }

    /**
     * modify the number of cell towers included in computing this location; use with caution
     */

    protected void setNCell(int nCell)
    {
        this.nCell = nCell;
    }

    /**
     * overrides Object.clone(); hence the return type is the same as that of this object, rather
     * than a superclass; also, this clone operation provides a complete clone; for example, a
     * cloned StreetAddress address is actually created, not just a shallow copy
     */

    public WPSLocation clone()
    {
        try {
            WPSLocation clone = (WPSLocation)super.clone();

            if (this.streetAddress != null) {
                clone.streetAddress = this.streetAddress.clone();
            }

            if (this.scanData != null) {
                clone.scanData = this.scanData.clone();
            }

            return clone;
        } catch (CloneNotSupportedException e) {
            // this shouldn't happen since we're cloneable
            throw new RuntimeException(e);
        }
    }

    /**
     * returns this device's bearing in degrees
     */

    public double getBearing()
    {
        return bearing;
    }

    /**
     * returns the horizontal positioning error (HPE) in meters
     */

    public int getHPE()
    {
        return hpe;
    }

    /**
     * returns the number of access points used to compute this location
     */

    public int getNAP()
    {
        return nap;
    }

    /**
     * returns the number of cell towers used to compute this location
     */

    public int getNCell()
    {
        return nCell;
    }

    /**
     * returns this device's speed in km per hour
     */

    public double getSpeed()
    {
        return speed;
    }

    /**
     * returns the StreetAddress for this location; may be null
     */

    public StreetAddress getStreetAddress()
    {
        return streetAddress;
    }

    /**
     * modify the bearing; use with caution
     */

    protected void setBearing(double bearing)
    {
        this.bearing = bearing;
    }

    /**
     * modify the horizontal positioning error (HPE); use with caution
     */

    protected void setHPE(int hpe)
    {
        this.hpe = hpe;
    }

    /**
     * modify the number of APs included in computing this location; use with caution
     */

    protected void setNAP(int nAP)
    {
        this.nap = nAP;
    }

    /**
     * modify the speed; use with caution
     */

    protected void setSpeed(double speed)
    {
        this.speed = speed;
    }

    /**
     * sets the StreetAddress for this location
     */

    public void setStreetAddress(StreetAddress streetAddress)
    {
        this.streetAddress = streetAddress;
    }

    /**
     * returns a string representation of this location; we don't recommend you parse this string
     * but instead use the properties provided by WPSLocation
     */

    @Override
    public String toString()
    {
        return Math.round(getLatitude() * 1.0e7) / 1.0e7 + ", " +
            Math.round(getLongitude() * 1.0e7) / 1.0e7 + " +/-" + Math.round(getHPE() * 10) / 10 +
            "m" + " (" + getNAP() + "+" + getNCell() + ") " +
            Math.round(getSpeed() * 10) / 10.0 + "km/h " +
            Math.round(getBearing() * 10) / 10.0 + "deg" +
            (hasAltitude() ? " " + getAltitude() + "m alt" : "") +
            (streetAddress != null ? "\n" + streetAddress : " " + getTime() + "ms");
    }
}
