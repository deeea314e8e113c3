package com.fenbetia.wps;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * Test helper: the radio surroundings the positioning engine scans, set on Robolectric's Wi-Fi
 * and telephony shadows, and a wait that runs the main looper (the engine's adapters post there).
 */
public final class Beacons {
    private static int asu = -1;

    private Beacons() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Wi-Fi on with these access points in range: pairs of BSSID and signal level (dBm). */
    public static void wifi(Object... bssidAndLevel) {
        WifiManager wifi = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        List<ScanResult> results = new ArrayList<>();
        for (int i = 0; i < bssidAndLevel.length; i += 2) {
            results.add(ShadowScanResult.newInstance("ap" + i, (String) bssidAndLevel[i], "",
                    (Integer) bssidAndLevel[i + 1], 2412));
        }
        shadowOf(wifi).setScanResults(results);
    }

    /** The phone on its charger (a sticky battery broadcast). */
    public static void charging() {
        context().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /** A GSM phone served by this cell (asu 0..31), or by none with lac -1. */
    public static void cell(int mcc, int mnc, int lac, int cid, int signalAsu) {
        TelephonyManager telephony = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
        ShadowTelephonyManager shadow = shadowOf(telephony);
        shadow.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadow.setNetworkOperator(String.format("%03d%02d", mcc, mnc));
        GsmCellLocation location = new GsmCellLocation();
        location.setLacAndCid(lac, cid);
        shadow.setCellLocation(location);
        asu = signalAsu;
    }

    /**
     * Waits up to realMillis for the latch, running what the phone would meanwhile: the main
     * looper (Wi-Fi scan results arrive there), the serving cell's signal reports (which also wake
     * the engine's waits) and Robolectric's clock, which the engine times itself by: it moves
     * clockStep ms every 20 ms of real time in which no positioning thread is at work, so that the
     * engine's and the server's work takes no time on it however busy the machine is.
     */
    public static boolean await(CountDownLatch latch, long realMillis, long clockStep) throws InterruptedException {
        // counted in waits: the sandbox's System clock is Robolectric's
        for (long waits = realMillis / 20; !latch.await(20, TimeUnit.MILLISECONDS); waits--) {
            if (waits <= 0) return false;
            if (!positioningAtWork()) ShadowSystemClock.advanceBy(Duration.ofMillis(clockStep));
            PhoneStateListener listener = shadowOf((TelephonyManager) context()
                    .getSystemService(Context.TELEPHONY_SERVICE)).getListener();
            if (listener != null && asu >= 0) listener.onSignalStrengthChanged(asu);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** Does a thread other than the caller run (or wait for a lock) in the engine's or the server's code? */
    static boolean positioningAtWork() {
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey() != Thread.currentThread()
                && t.getKey().getState() != Thread.State.WAITING && t.getKey().getState() != Thread.State.TIMED_WAITING
                && Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().matches("(com\\.fenbetia|host\\.positioning)\\..*")));
    }
}
