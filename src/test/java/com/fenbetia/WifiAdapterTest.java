/*
 * Scans shadowed Wi-Fi results through the Wi-Fi adapter, then sorts them and makes them unique as
 * the scan loop does. Two access points are expected, in MAC order, each with its signal and a
 * recent timestamp. Of the four results, one has a malformed BSSID and another repeats a MAC in
 * upper case. The main looper must be idled after startScan for the results to reach the adapter.
 */
package com.fenbetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class WifiAdapterTest {
    @Test
    public void scanReturnsTheAccessPointsSortedUniqueWithSignalAndAge() {
        final Application app = RuntimeEnvironment.getApplication();
        final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // The fourth result is the second one with the BSSID in upper case; only unique by
        // HasMac.COMPARATOR is expected to merge the two.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("b", "00:1a:00:00:00:02", "", -70, 2412),
                ShadowScanResult.newInstance("a", "00:1a:00:00:00:01", "", -55, 2437),
                ShadowScanResult.newInstance("bad", "not a mac", "", -60, 2412),
                ShadowScanResult.newInstance("b", "00:1A:00:00:00:02", "", -70, 2412)));

        final WifiAdapter adapter = WifiAdapter.getWifiAdapter(new AndroidEnvironment(app));
        adapter.open();
        // Read before startScan, so every timestamp taken by the scan is at least this value.
        final long before = ShadowSystem.currentTimeMillis(); // the sandbox's clock
        assertTrue(adapter.startScan());
        shadowOf(Looper.getMainLooper()).idle();

        final ArrayList<AccessPoint> aps = new ArrayList<AccessPoint>();
        adapter.getScannedAccessPoints(aps);
        adapter.close();
        // as the scan loop does before it hands the scan on
        Collections.sort(aps);
        ListUtils.unique(aps, HasMac.COMPARATOR);

        assertEquals(2, aps.size());
        // The MAC prints as twelve upper-case hex digits without separators, whatever case the
        // BSSID had.
        assertEquals("001A00000001", aps.get(0).getMAC().toString());
        assertEquals(-55, aps.get(0).getSignalStrength());
        assertEquals("001A00000002", aps.get(1).getMAC().toString());
        assertEquals(-70, aps.get(1).getSignalStrength());
        assertTrue(aps.get(1).getTimestamp() >= before);
        // The sandbox clock barely moves during the test, so the age stays well under a second.
        assertTrue(aps.get(1).getAge().getElapsed() < 1000);
    }
}
