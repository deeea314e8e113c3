/*
 * Runs WiFi access-point scans on Android and buffers the results as AccessPoint records for
 * callers. open() gets the WifiManager on the Dispatcher thread, calls wifiControl.enable, creates
 * a scan lock and registers a broadcast receiver, and close() undoes these steps. startScan() has
 * three outcomes: it reuses the cached results when the connected AP is already among them, backs
 * off while the supplicant is connecting, or starts an active or passive scan and arms scanTimer.
 * The receiver appends the new results, adds the connected AP, releases the lock, clears scanTimer
 * and fires event(), and getScannedAccessPoints() drains the buffer. Mutable state is read and
 * written under the adapter's monitor.
 */
package com.fenbetia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

final class AndroidWifiAdapter extends WifiAdapter
{
    /**
     * Static, so every adapter instance shares it; open() passes it the new WifiManager to enable,
     * and close() passes the current one to disable.
     */
    private static final WifiControl wifiControl = new WifiControl();

    private final Context context;
    /**
     * Non-null only between a successful open() and the next close(); startScan(), isEnabled() and
     * the receiver all treat null as closed.
     */
    private WifiManager   wifiManager;
    /**
     * Each open() creates a new one. It is held from a started scan until results arrive, the scan
     * fails to start, or close() runs.
     */
    private WifiLockHolder wifiLock;
    private final ScanResultsReceiver   scanReceiver;
    /**
     * Filled by the receiver and by startScan() when it reuses the system's cached results;
     * emptied only by getScannedAccessPoints(), open() and close().
     */
    private final ArrayList<AccessPoint> scanResults;
    /**
     * Start of the pending scan, or null when none is pending. A scan counts as running while
     * getElapsed() on this value is under 20000.
     */
    private Ticks                scanTimer;
    private final WifiManagerProvider    wifiManagerProvider;
    /**
     * Reflective handle to WifiManager.startScanActive(). It is null when the method is absent or
     * has thrown an access error, and then scans use only the public startScan().
     */
    private Method startScanActiveMethod;
    private final SkyhookLogger               log = SkyhookLogger.getLogger(AndroidWifiAdapter.class);

    /**
     * Constructs a WifiAdapter for the Android platform. Note that
     * this does not open the adapter.
     * @param context the Android context
     */

    public AndroidWifiAdapter(Environment context)
    {
        // The cast accepts only an AndroidEnvironment; any other Environment throws ClassCastException here.
        this.context        = ((AndroidEnvironment)context).getContext();

        scanReceiver        = new ScanResultsReceiver();
        scanResults         = new ArrayList<AccessPoint>();
        wifiManagerProvider = new WifiManagerProvider();
        wifiManager         = null;
        startScanActiveMethod = null;
    }

    /**
     * Returns a new, unopened adapter for the given environment; none of this instance's state,
     * such as the manager, lock or buffered results, is carried over.
     */
    protected WifiAdapter clone(Environment context) throws AdapterException
    {
        return new AndroidWifiAdapter(context);
    }

    /**
     * Starts a scan of WiFi APs.
     * @return <code>true</code> if a scan was started, <code>false</code>
     * otherwise (including when the adapter is not open)
     */

    public synchronized boolean startScan()
    {
        boolean res;
        final boolean debug = log.isDebugEnabled();

        if (wifiManager == null)
        {
            res = false;
        }
        else if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED)
        {
            log.debug("wifi is not enabled ("
                     + wifiManager.getWifiState()
                     + ") can't start scan");

            res = false;
        }
        else
        {
            // If the currently connected AP is still present in the
            // results of the last scan, we don't start another scan.

            boolean alreadyFoundConnectedAp = false;

            // The connection info is asserted to be non-null. Its supplicant state is read further
            // down whether or not an AP is connected.
            final WifiInfo info = wifiManager.getConnectionInfo();
            assert(info != null);

            // Both clocks are sampled once, so every AccessPoint built in this call carries the
            // same pair of timestamps.
            final long nowElapsedMS = System.currentTimeMillis();

            final Ticks    nowElapsedNS = Ticks.getInstance();
            final AccessPoint accessPoint  =
                connectedAccessPoint(info, nowElapsedMS, nowElapsedNS);


            alreadyFoundConnectedAp = accessPoint != null;

            if (alreadyFoundConnectedAp)
            {
                if (debug)
                {
                    log.debug("connected to an AP: " + accessPoint);
                }

                // When connected, the system's latest results are appended to the buffer so the
                // connected AP can be looked for in them without starting a new scan.
                final List<ScanResult> accessPoints =
                    wifiManager.getScanResults();

                if (accessPoints != null && !accessPoints.isEmpty())
                {
                    addScanResults(accessPoints,
                                   nowElapsedMS,
                                   nowElapsedNS,
                                   scanResults);

                    if (debug)
                    {
                        log.debug("cached scan results: " + scanResults);
                    }
                }
                else
                {
                    log.debug("latest scan results are empty");
                }

                // On a MAC match, replaceIfPresent swaps in the fresher connected-AP record.
                // event() then fires at once and true is returned, with no lock taken and no timer
                // armed.
                if (replaceIfPresent(scanResults, accessPoint))
                {
                    log.debug("connected AP found in cached scan results");

                    // AP is present in the last scan; accelerate and return success

                    event();

                    return true;
                }
                else
                {
                    log.debug("connected AP not in the last scan results, will scan");
                }
            }

            // Back off while the supplicant is busy connecting

            final SupplicantState supplicantState = info.getSupplicantState();

            // For a state that isValidState rejects, every busy check is skipped and control goes
            // straight to the scan-in-progress test.
            if (SupplicantState.isValidState(supplicantState))
            {
                final NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(supplicantState);

                if (debug)
                {
                    log.debug("wifi state = " + state + " (" + supplicantState + ")");
                }

                // A SCANNING state with our timer still under 20000 is taken to be our own scan,
                // and true is returned. A stale or null timer falls through to the checks below.
                if (state == NetworkInfo.DetailedState.SCANNING)
                {
                    if (scanTimer != null && scanTimer.getElapsed() < 20000L)
                    {
                        log.debug("wifi adapter already scanning");

                        return true;
                    }
                }
                else if ((state == NetworkInfo.DetailedState.AUTHENTICATING) ||
                         (state == NetworkInfo.DetailedState.CONNECTING) ||
                         ((state == NetworkInfo.DetailedState.OBTAINING_IPADDR) && info.getIpAddress() == 0))
                {
                    log.debug("wifi busy. backing off.");

                    return false;
                }

                // These raw supplicant states are tested apart from the detailed-state chain
                // above, so any of them also makes the call return false without scanning.
                if ((supplicantState == SupplicantState.ASSOCIATING) ||
                    (supplicantState == SupplicantState.FOUR_WAY_HANDSHAKE) ||
                    (supplicantState == SupplicantState.GROUP_HANDSHAKE)
                    )
                {
                    log.debug("supplicant busy. backing off");

                    return false;
                }
            }

            if (isScanInProgress())
            {
                // Our scan timer hasn't expired yet, so just return
                // true here.  If the scan result message that we
                // expect is never received, the isScanInProgress()
                // test above will then fail and subsequent calls to
                // startScan() will become successful again.

                final long scanDuration = scanTimer.getElapsed();

                if (debug)
                {
                    log.debug("scan already in progress for " + scanDuration);
                }

                res = true;
            }
            else
            {
                // The lock is held for the whole scan. The receiver releases it when results
                // arrive, and the failure branch below releases it if no scan starts.
                if (!wifiLock.isHeld())
                {
                    wifiLock.acquire();
                }
                else
                {
                    log.debug("wifi lock already held");
                }

                // passive stays true unless startScanActive() was actually invoked. Any exception
                // leaves it true, so the public startScan() is tried next.
                boolean passive = true;

                res = false;

                if (startScanActiveMethod != null) {
                    // The hidden startScanActive() is only tried when
                    // not connected to an AP.
                    if (!alreadyFoundConnectedAp) {
                        try {
                            // A successful invoke sets passive to false even when the result is
                            // false, so the public startScan() is not also tried in that case.
                            res = (Boolean) startScanActiveMethod.invoke(wifiManager);
                            passive = false;
                        } catch (IllegalAccessException e) {
                            log.debug("startScanActive() inaccessible: " + e);

                            // Only the access errors drop the handle. The other exceptions below
                            // keep it, so a later call tries the active scan again; the next
                            // open() looks the method up afresh.
                            startScanActiveMethod = null;
                        } catch (SecurityException e) {
                            log.debug("startScanActive() inaccessible: " + e);

                            startScanActiveMethod = null;
                        } catch (InvocationTargetException e) {
                            log.debug("couldn't start WiFi active scan");
                        } catch (ClassCastException e) {
                            log.debug(e.toString());
                        } catch (IllegalArgumentException e) {
                            log.debug(e.toString());
                        }
                    }
                }

                if (passive)
                {
                    // Reaching this point means no active scan was invoked, so res must still be
                    // false.
                    assert(!res);

                    try
                    {
                        // Any exception from the public startScan() is logged and leaves res
                        // false.
                        res = wifiManager.startScan();
                    }
                    catch (final Exception e)
                    {
                        log.warn("couldn't start WiFi scan");
                    }
                }

                // On success, scanTimer is armed so isScanInProgress() stays true while elapsed is
                // under 20000. On failure, the timer is cleared and the lock dropped so it is not
                // kept without a scan.
                if (res)
                {
                    scanTimer = Ticks.getInstance();

                    log.debug("WiFi scan started...");
                }
                else
                {
                    scanTimer = null;

                    log.debug("couldn't start scan... releasing lock.");

                    wifiLock.release();
                }
            }
        }

        return res;
    }

    /**
     * Adds the access points collected since the last call to the given
     * list and clears the cached results.
     * @param accessPoints the list that receives the scanned access points
     * @see #startScan()
     */

    public synchronized void getScannedAccessPoints(
                                                   final ArrayList<AccessPoint> accessPoints)
    {
        // Appends rather than replaces, so the caller's existing entries are kept. The clear that
        // follows means a buffered AP is returned by one call only.
        accessPoints.addAll(scanResults);

        log.debug("clearing scan results");
        scanResults.clear();
    }

    /**
     * Checks if WiFi is currently enabled, so that it is possible to
     * call startScan() and have it succeed.
     */

    public synchronized boolean isEnabled()
    {
        if (wifiManager == null)
        {
            log.warn("isEnabled() called while closed");
        }

        // Reports false while the adapter is closed, even if the device's WiFi is on.
        return wifiManager != null &&
            wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
    }

    public synchronized void open(
                                  ) throws AdapterException
    {
        // A second open() returns without touching the manager, the lock or the receiver.
        if (wifiManager != null)
        {
            log.debug("wifi adapter already open");

            return;
        }

        final WifiManager wm;

        try
        {
            // The service lookup is submitted through Dispatcher with a 2 s limit, so a blocking
            // getSystemService cannot stall open(). A timeout, interruption or any other failure
            // is rethrown as AdapterException.
            final Future<WifiManager> manager = Dispatcher.submit(wifiManagerProvider);

            wm = manager.get(2000, TimeUnit.MILLISECONDS);
        }
        catch (final Throwable e)
        {
            throw new AdapterException("could not get wifi manager service", e);
        }

        // A null service is reported the same way as a failed lookup.
        if (wm == null)
        {
            throw new AdapterException("could not get wifi manager service");
        }

        wifiControl.enable(wm);

        // A new lock bound to this manager. If creating the platform lock fails, the holder is
        // left without a lock and open() still goes on.
        wifiLock = new WifiLockHolder(wm);

        // Discards anything left from an earlier session before new results can arrive.
        scanResults.clear();

        final IntentFilter wifiFilter = new IntentFilter();
        // Scan completions fill the buffer, and WiFi state changes let the receiver report when
        // WiFi is enabled or a pending scan is cut off.
        wifiFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        wifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

        log.debug("registering SCAN_RESULTS_AVAILABLE_ACTION receiver");

        context.registerReceiver(scanReceiver, wifiFilter);

        // Set last, so an exception earlier in open() leaves the adapter reported as closed.
        wifiManager = wm;

        // Look up the hidden startScanActive() method
        try {
            // getMethod finds only public methods, and setAccessible is tried as well. A
            // SecurityException leaves the handle null, so scans use only the public startScan().
            startScanActiveMethod = wifiManager.getClass().getMethod("startScanActive");
            if (!startScanActiveMethod.isAccessible()) {
                startScanActiveMethod.setAccessible(true);
            }
            log.debug("found startScanActive()");
        } catch (NoSuchMethodException e) {
            log.debug("startScanActive() not found");
        } catch (SecurityException e) {
            startScanActiveMethod = null;
            log.debug("startScanActive() inaccessible");
        }
    }

    /**
     * Closes the WiFi adapter. Starting a scan is not enabled after the
     * adapter is closed.
     * @see #open()
     */

    public synchronized void close()
    {
        // Each step checks for null first, so close() is safe to call on a closed or half-opened
        // adapter, and a second call does nothing.
        if (wifiLock != null)
        {
            wifiLock.release();

            wifiLock = null;
        }

        if (wifiManager != null)
        {
            try
            {
                // A failure while disabling WiFi is logged and does not stop the receiver from
                // being unregistered.
                wifiControl.disable(wifiManager);
            }
            catch (final Throwable e)
            {
                log.info("couldn't disable wifi", e);
            }

            try
            {
                context.unregisterReceiver(scanReceiver);

                log.debug("unregistered SCAN_RESULTS_AVAILABLE_ACTION receiver");
            }
            catch (final IllegalArgumentException e)
            {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered. The finally block still marks the adapter closed and drops the
                // buffer and timer.
                log.warn("error unregistering receiver", e);
            }
            finally
            {
                wifiManager = null;

                scanResults.clear();
                scanTimer = null;
            }
        }
    }

    /**
     * Checks if a scan is currently in progress.
     */

    public synchronized boolean isScanInProgress()
    {
        // True only from a started scan until its results arrive, WiFi is disabled, close() runs,
        // or the timer reaches 20000.
        return scanTimer != null && scanTimer.getElapsed() < 20000L;
    }

    /**
     * Creates a descriptive string for this object.
     *
     * @return a string describing this object
     */

    public String description()
    {
        return "androidNative:WifiAdapterImpl";
    }

    /**
     * Creates a descriptive string for this object.
     *
     * @return a string describing this object
     */

    public String toString()
    {
        return description();
    }

    static boolean isConnected(final WifiInfo info)
    {
        // Connected means a network id other than -1 and a non-null BSSID; a null info counts as
        // not connected.
        return info != null && info.getNetworkId() != -1 && info.getBSSID() != null;
    }

    private AccessPoint connectedAccessPoint(final WifiInfo info,
                                               final long nowElapsedMS,
                                               final Ticks         nowElapsedNS)
    {
        // Builds the connected AP from the BSSID and RSSI of the connection, using the caller's
        // timestamps. It returns null when not connected, and a BSSID that MacAddress rejects is
        // not caught here.
        return isConnected(info)
            ? new AccessPoint(new MacAddress(info.getBSSID()),
                                 info.getRssi(),
                                 nowElapsedMS,
                                 nowElapsedNS)
            : null;
    }

    private void addScanResults(final List<ScanResult> accessPoints,
                                final long nowElapsedMS,
                                final Ticks         nowElapsedNS,
                                final ArrayList<AccessPoint> scans)
    {
        // Null entries, null BSSIDs and BSSIDs that MacAddress cannot parse are skipped, so the
        // output can have fewer entries than the input. Entries are appended without removing
        // duplicates.
        final int size = accessPoints.size();

        for (int i = 0; i < size; i++)
        {
            final ScanResult scan = accessPoints.get(i);

            if (scan == null || scan.BSSID == null)
                continue;

            final MacAddress ap;

            try
            {
                ap = new MacAddress(scan.BSSID);
            }
            catch (final Throwable e)
            {
                log.error("couldn't parse MAC address:" + scan.BSSID, e);

                continue;
            }

            // scan.level is the signal level that the scan reported, and every entry built in one
            // call shares the same two timestamps.
            final AccessPoint beacon =
                new AccessPoint(ap, scan.level, nowElapsedMS, nowElapsedNS);

            scans.add(beacon);
        }
    }

    private boolean replaceIfPresent(final List<AccessPoint> accessPoints,
                                     final AccessPoint accessPoint)
    {
        // Does a linear search by MAC and stops at the first match, replacing at most one entry
        // and adding nothing. For example, with [A at -70, B at -60] and connected B at -55, B's
        // slot becomes the -55 record and true is returned.
        boolean present = false;

        final ListIterator<AccessPoint> i = accessPoints.listIterator();

        while (i.hasNext() && !present)
        {
            final AccessPoint k = i.next();

            if (k.getMAC().equals(accessPoint.getMAC()))
            {
                present = true;

                // Still have to replace it so we have fresh timestamps.

                i.set(accessPoint);
            }
        }

        return present;
    }

    /*
     * A class that provides a callable that returns the Android manager service.
     */

    private final class WifiManagerProvider implements Callable<WifiManager>
    {
        /**
         * Runs on the thread that Dispatcher.submit() uses, called from open().
         */
        public WifiManager call()
        {
            // getSystemService may return null; open() treats that as a failed lookup and throws
            // AdapterException.
            return
                (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        }
    }

    /*
     * A wrapper for a WifiLock.
     */
    private class WifiLockHolder
    {
        /**
         * Null when no lock could be created. In that case acquire() and release() do nothing and
         * isHeld() reports false.
         */
        private WifiManager.WifiLock lock = null;

        WifiLockHolder(final WifiManager wm)
        {
            try
            {
                try {
                    // The (int, String) overload is looked up reflectively, and if it is missing
                    // the tag-only overload is used. The scan-only mode limits the lock to keeping
                    // WiFi available for scanning.
                    Method m = WifiManager.class.getMethod("createWifiLock", int.class, String.class);
                    lock = (WifiManager.WifiLock)m.invoke(wm, WifiManager.WIFI_MODE_SCAN_ONLY, "Skyhook XPS Wifi Lock");
                    log.debug("created WIFI_MODE_SCAN_ONLY wifi lock");
                } catch (final NoSuchMethodException e) {
                    log.debug("couldn't invoke wifi lock with WIFI_MODE_SCAN_ONLY");
                    lock = wm.createWifiLock("Skyhook XPS Wifi Lock");
                    log.debug("created wifi lock");
                }

                // Without reference counting, one release() frees the lock no matter how many
                // acquire() calls came before it.
                lock.setReferenceCounted(false);
            }
            catch (final Throwable e)
            {
                // Any failure, whether from the reflective call, the fallback or
                // setReferenceCounted, leaves the holder with no lock instead of failing open().
                log.debug("couldn't create a wifi lock", e);

                lock = null;
            }
        }

        public void acquire()
        {
            if (lock != null)
            {
                try
                {
                    lock.acquire();

                    log.debug("acquired wifi lock");
                }
                catch (final Exception e)
                {
                    log.warn("couldn't acquire lock.", e);
                }
            }
        }

        /**
         * An exception from the platform lock is logged and reported as not held.
         */
        public boolean isHeld()
        {
            if (lock != null)
            {
                try
                {
                    return lock.isHeld();
                }
                catch (final Exception e)
                {
                    log.warn("couldn't query lock status.", e);
                }
            }

            return false;
        }

        public void release()
        {
            // The lock is released only when it is held, so calling release() on an idle holder or
            // one with no lock does nothing.
            if (isHeld())
            {
                try
                {
                    lock.release();

                    log.debug("released wifi lock");
                }
                catch (final Exception e)
                {
                    log.debug("couldn't release lock.", e);
                }
            }
        }
    }

    /*
     * A class that receives scan results and WiFi state changes.
     */

    private final class ScanResultsReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context,
                              final Intent i)
        {
            // Set only for events that listeners should hear about. event() is then called after
            // the monitor has been released.
            boolean complete = false;

            try
            {
                synchronized (AndroidWifiAdapter.this)
                {
                    if (wifiManager == null)
                    {
                        // Ignore events while closed.

                        log.debug("got event while closed");

                        return;
                    }

                    final String intentAction = i.getAction();

                    if (intentAction.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
                    {
                        final List<ScanResult> result = wifiManager.getScanResults();

                        // A null list ends handling without clearing scanTimer or releasing the
                        // lock, so the scan still counts as running until the timer runs out.
                        if (result == null)
                        {
                            log.warn("latest scan results are empty");

                            return;
                        }

                        if (log.isDebugEnabled())
                        {
                            log.debug("scan complete with " + result.size() + " APs");
                        }

                        final long nowElapsedMS = System.currentTimeMillis();
                        final Ticks nowElapsedNS    = Ticks.getInstance();

                        // New results are added on top of any entries that
                        // getScannedAccessPoints() has not yet drained.
                        addScanResults(result,
                                       nowElapsedMS,
                                       nowElapsedNS,
                                       scanResults);

                        // Add the connected AP if the scan omitted it.

                        final WifiInfo info = wifiManager.getConnectionInfo();
                        final AccessPoint connectedAccessPoint = connectedAccessPoint(info,
                                                                                        nowElapsedMS,
                                                                                        nowElapsedNS);

                        if (connectedAccessPoint != null &&
                            !replaceIfPresent(scanResults, connectedAccessPoint))
                        {
                            log.debug("scan results didn't contain the connected AP, adding it");

                            scanResults.add(connectedAccessPoint);
                        }

                        if (log.isDebugEnabled())
                        {
                            log.debug("scanned aps: " + scanResults);
                        }

                        // Ending the scan releases the lock and clears the timer, so the next
                        // startScan() can start a fresh scan.
                        if (wifiLock.isHeld())
                        {
                            wifiLock.release();
                        }

                        scanTimer = null;

                        complete = true;
                    }
                    else if (intentAction.equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
                    {
                        final int state = wifiManager.getWifiState();

                        if (log.isDebugEnabled())
                        {
                            log.debug("wifi state changed:" + state);
                        }

                        // Enabling WiFi always notifies listeners. Disabling notifies them only
                        // when it cuts off a pending scan, and that scan's timer is then cleared.
                        if (state == WifiManager.WIFI_STATE_ENABLED)
                        {
                            log.debug("wifi now enabled");

                            complete = true;
                        }
                        else if (state == WifiManager.WIFI_STATE_DISABLED)
                        {
                            if (scanTimer != null)
                            {
                                log.debug("wifi disabled during scan");

                                scanTimer = null;

                                complete = true;
                            }
                            else
                            {
                                log.debug("wifi now disabled");
                            }
                        }
                    }
                    else
                    {
                        // Any other action is logged and ignored without notifying listeners.
                        log.warn("got unexpected intent: " + i);

                        return;
                    }
                }

                if (complete)
                {
                    event();
                }
            }
            catch (final Throwable e)
            {
                // Every throwable, including one from event(), is logged and swallowed so the
                // broadcast callback never throws back into the platform.
                log.error("error in wifi broadcast receiver", e);
            }
        }
    }
}
