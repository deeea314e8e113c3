/*
 * Computes a position from scanned access points and their looked-up AP locations, returning a
 * status code paired with an ExtendedLocation; newInstance() always builds a
 * HybridLocationCalculator.
 */
package com.fenbetia.wps;

import com.fenbetia.AccessPoint;
import com.fenbetia.Pair;
import com.fenbetia.Ticks;

import java.util.ArrayList;

abstract class LocationCalculator {
    public static LocationCalculator newInstance() {
        return new HybridLocationCalculator();
    }

    public abstract Pair<WPSReturnCode, ExtendedLocation> calculateLocation(
        Location lastKnownLocation,
        ArrayList<AccessPoint> scannedCfs,
        ArrayList<ApLocation> apLocations,
        ExtendedLocation location,
        Ticks serverTimestamp);

    public abstract boolean isWifiNeeded();
}
