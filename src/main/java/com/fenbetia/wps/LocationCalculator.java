package com.fenbetia.wps;

import com.fenbetia._firmwarebb;
import com.fenbetia._firmwarewb;
import com.fenbetia._firmwarex;

import java.util.ArrayList;

abstract class LocationCalculator {
    /**
     * Each call returns a new instance of the one built-in implementation.
     */
    public static LocationCalculator newInstance() {
        return new _firmwarey();
    }

    /**
     * The return code is paired with the location that was filled in.
     */
    public abstract _firmwarewb<WPSReturnCode, ExtendedLocation> calculateLocation(
        Location lastKnownLocation,
        ArrayList<_firmwarebb> scannedCfs,
        ArrayList<ApLocation> apLocations,
        ExtendedLocation location,
        _firmwarex serverTimestamp);

    public abstract boolean isWifiNeeded();
}
