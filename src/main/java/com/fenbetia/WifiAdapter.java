package com.fenbetia;

import java.util.ArrayList;

/**
 * Interface to obtain access point information
 */
public abstract class WifiAdapter extends EventSourceBase {
    /**
     * null until setPrototype is called, and getWifiAdapter then builds an AndroidWifiAdapter.
     */
    private static WifiAdapter prototype = null;

    /**
     * Returns a WifiAdapter to obtain access point information. You must call close() on the
     * WifiAdapter when you no longer need it.
     *
     * @return a WifiAdapter
     */
    public static WifiAdapter getWifiAdapter(final Environment activity) throws AdapterException {
        // Each call yields either a new AndroidWifiAdapter or the prototype's clone(activity). The caller
        // must close() what it gets.
        return (prototype == null) ? new AndroidWifiAdapter(activity) : prototype.clone(activity);
    }

    /**
     * Registers a prototype that will be used to create WifiAdapters. If none is registered,
     * a default adapter is created.
     *
     * @param proto a WifiAdapter prototype
     */
    public static void setPrototype(WifiAdapter proto) {
        // Passing null restores the default behaviour of building an AndroidWifiAdapter.
        prototype = proto;
    }

    /**
     * True if Wifi is enabled.
     *
     * @return true if wifi is enabled
     */
    public abstract boolean isEnabled();

    /**
     * Opens the WifiAdapter. You must call close()
     * when you no longer need the WifiAdapter.
     *
     * @throws AdapterException
     */
    public abstract void open() throws AdapterException;

    /**
     * Closes the WifiAdapter.
     */
    public abstract void close();

    /**
     * Gets a list of all the latest scanned access points.
     *
     * @param accessPoints where to store the discovered access points
     */
    public abstract void getScannedAccessPoints(ArrayList<AccessPoint> accessPoints);

    /**
     * Starts a scan.
     *
     * @return true if the scan was started successfully, false otherwise
     */
    public abstract boolean startScan();

    /**
     * Clones a WifiAdapter
     *
     * @param activity the Activity context to use for this WifiAdapter
     * @return a clone
     */
    protected abstract WifiAdapter clone(Environment activity) throws AdapterException;

    /**
     * Returns true if we're in the middle of a scan
     *
     * @return true if we're in the middle of a scan
     */
    public abstract boolean isScanInProgress();

    /**
     * Returns a short description of this WifiAdapter
     *
     * @return a short description of this WifiAdapter
     */
    public abstract String description();

    /**
     * WifiAdapter that does nothing and cannot be opened.
     */
    public final static WifiAdapter NULL_WIFI_ADAPTER = new WifiAdapter() {
            /**
             * Always returns false
             *
             * @return false
             */
            public boolean isEnabled() {
                // Reports Wi-Fi as off, so callers can check for it without opening the adapter.
                return false;
            }

            /**
             * Always throws
             *
             * @throws AdapterException
             */
            public void open() throws AdapterException {
                // open always throws, so this adapter can never reach an open state.
                throw new AdapterException("can't open NULL_WIFI_ADAPTER");
            }

            /**
             * Does nothing
             */
            public void close() {
            }
            
            /**
             * Does nothing
             *
             * @param accessPoints ignored
             */
            public void getScannedAccessPoints(ArrayList<AccessPoint> accessPoints) {
            }

            /**
             * Always returns false
             *
             * @return false
             */
            public boolean startScan() {
                // Scans never start, and isScanInProgress likewise always reports false.
                return false;
            }

            /**
             * Returns false
             *
             * @return false
             */
            public boolean isScanInProgress() {
                return false;
            }

            /**
             * Does nothing
             *
             * @param activity ignored
             * @return this
             */
            protected WifiAdapter clone(Environment activity) throws AdapterException {
                // Returns the same instance, so using this adapter as the prototype makes
                // getWifiAdapter hand out this one object every time. close() on it does nothing.
                return this;
            }

            /**
             * Returns "NULL_WIFI_ADAPTER"
             */ 
            public String description() {
                return "NULL_WIFI_ADAPTER";
            }
        };
}
