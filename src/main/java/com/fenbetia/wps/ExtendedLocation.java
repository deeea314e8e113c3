/*
 * Location record whose setters also note which fields were assigned, so callers can tell a real
 * zero from an unset value through the has methods. The constructor passes zeros and nulls to
 * WPSLocation without raising any flag. Each overriding setter delegates to the parent and then
 * raises its own flag, whatever the value, and nothing ever clears a flag. Age and satellite count
 * are stored here with no flag, so a satellite count of 0 cannot be told from one never set.
 */
package com.fenbetia.wps;

import com.fenbetia.AgedItem;
import com.fenbetia.Ticks;

/**
 * This class is an extended version of WPSLocation. Not all fields will be populated,
 * so the has<FIELD> methods tell which ones were set.
 */
public class ExtendedLocation extends WPSLocation implements AgedItem {
    private static final long serialVersionUID = -6586258996256528592L;

    /**
     * Returned through getAge() to satisfy AgedItem; it stays null until setAge() is called.
     */
    private Ticks age;

    private boolean timeSet = false;
    private boolean speedSet = false;
    private boolean longitudeSet = false;
    private boolean latitudeSet = false;
    private boolean hpeSet = false;
    private boolean bearingSet = false;
    private int satellites;

    public ExtendedLocation() {
        // All has flags start false here even though the parent holds zeros for these fields.
        super(0.0, 0.0, 0L, 0, 0, 0, 0.0, 0.0, null, null);
    }

    @Override
    public ExtendedLocation clone() {
        return (ExtendedLocation) super.clone();
    }

    @Override
    public Ticks getAge() {
        return age;
    }

    public int getSatellites() {
        return satellites;
    }

    public boolean hasBearing() {
        return bearingSet;
    }

    public boolean hasHPE() {
        return hpeSet;
    }

    public boolean hasLatitude() {
        return latitudeSet;
    }

    public boolean hasLongitude() {
        return longitudeSet;
    }

    public boolean hasSpeed() {
        return speedSet;
    }

    public boolean hasTime() {
        return timeSet;
    }

    public void setAge(final Ticks age) {
        this.age = age;
    }

    @Override
    public void setBearing(final double bearing) {
        super.setBearing(bearing);

        bearingSet = true;
    }

    @Override
    public void setHPE(final int hpe) {
        super.setHPE(hpe);

        hpeSet = true;
    }

    @Override
    public void setLatitude(final double latitude) {
        super.setLatitude(latitude);

        latitudeSet = true;
    }

    @Override
    public void setLongitude(final double longitude) {
        super.setLongitude(longitude);

        longitudeSet = true;
    }

    /**
     * No flag is kept for NAP, so this override only delegates.
     */
    @Override
    public void setNAP(final int nap) {
        super.setNAP(nap);
    }

    public void setSatellites(final int satellites) {
        this.satellites = satellites;
    }

    @Override
    public void setSpeed(final double speed) {
        super.setSpeed(speed);

        speedSet = true;
    }

    @Override
    public void setTime(final long time) {
        super.setTime(time);

        timeSet = true;
    }

    @Override
    public String toString() {
        // hasAltitude() comes from the parent class, while the other has values are this class's
        // own flags.
        return super.toString()
            + " sats=" + satellites
            + " hasAltitude=" + hasAltitude()
            + " hasBearing=" + bearingSet
            + " hasHPE=" + hpeSet
            + " hasLatitude=" + latitudeSet
            + " hasLongitude=" + longitudeSet
            + " hasSpeed=" + speedSet
            + " hasTime=" + timeSet;
    }
}
