/*
 * Checks that the location cache, asked with a new scan and a ratio, returns the location stored
 * with the most alike cached scan, and nothing when too many of the new scan's access points are
 * missing from every cached one.
 */
package com.fenbetia.wps;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.fenbetia.AccessPoint;
import com.fenbetia.MacAddress;
import com.fenbetia.Ticks;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationCacheTest {
    /** A scan of the APs 00000000000n for the given n. */
    private static ScanData scan(int... macs) {
        final ArrayList<AccessPoint> aps = new ArrayList<AccessPoint>();
        for (int mac : macs) {
            // Each number becomes a twelve-digit hex MAC, so 5 gives 000000000005, and every AP
            // gets the same -60 and 0.
            aps.add(new AccessPoint(new MacAddress(String.format("%012X", mac)), -60, 0, Ticks.getInstance()));
        }
        return new ScanData(aps, null, null);
    }

    @Test
    public void nearScanFindsTheClosestCachedScanWithinTheRatio() {
        final LocationCache cache = new LocationCache();
        final ExtendedLocation closer = new ExtendedLocation();
        final ExtendedLocation farther = new ExtendedLocation();
        // Against the query below, this scan shares five of six APs, the next four, and the third
        // none.
        cache.add(scan(1, 2, 3, 4, 5), closer);
        cache.add(scan(1, 2, 3, 4), farther);
        cache.add(scan(7, 8, 9, 10, 11, 12), new ExtendedLocation());

        // 6 APs at 0.8: at most 2 may differ
        assertSame(closer, cache.get(scan(1, 2, 3, 4, 5, 6), 0.8f));
        // This query shares only 1, 2 and 3 with either of the first two scans, so three of its
        // six APs differ.
        assertNull(cache.get(scan(1, 2, 3, 13, 14, 15), 0.8f));
    }
}
