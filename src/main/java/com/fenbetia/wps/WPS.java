package com.fenbetia.wps;

import android.content.Context;
import android.os.SystemClock;

import java.util.List;

import com.fenbetia.SkyhookLogger;

/**
 * The main entry-point into the fast lookup library.
 *
 * <p>This class offers methods for locating the mobile
 * device. A normal invocation looks like this:
 *
 * <pre>
 * WPS wps = new WPS(context);
 * wps.getLocation(auth, WPSStreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP, new WPSLocationCallback()
 * {
 *             public void done()
 *             {
 *             }
 *
 *             public void handleError(WPSReturnCode error)
 *             {
 *             }
 *
 *             public void handleWPSLocation(WPSLocation location)
 *             {
 *             }
 *
 * });
 * </pre>
 *
 * <p>The result of the method call is delivered to the supplied Callback object.
 * Once done() is called, the object will not receive any other method calls.
 */
public class WPS extends XpsClient implements WPSApi
{
    private final SkyhookLogger logger = SkyhookLogger.getLogger(WPS.class);

    protected final Context context;
    protected WpsContextClient engine;

    /**
     * Builds a WPS object containing the supplied Android Context object.
     *
     * @param context an Android Context object
     */
    public WPS(final Context context)
    {
        super(context);
        this.context = context;

        // the engine is created lazily by getEngine()
    }

    /**
     * Creates one engine per WPS instance on first use. It is synchronized so that concurrent
     * first calls do not create two engines.
     */
    private synchronized WpsContextClient getEngine()
    {
        if(engine == null) {
            engine = new WpsContextClient(context);
        }

        return engine;
    }

    /**
     * Tiling is not supported; this method does nothing.
     *
     * @param l a list containing the paths.
     */
    @Override
    public void setLocalFilePaths(final List<String> l)
    {
    }

    /**
     * Tiling is not supported; this method does nothing.
     *
     * @param dbID The database type.
     * @param upper_left upper-left corner of the bounding-box.
     * @param lower_right lower-right corner of the bounding-box.
     * @param l A callback instance which would receive information about tiling-progress.
     */
    @Override
    public void setTiling(final String dbID, final long upper_left, final long lower_right, final TilingListener l)
    {
    }

    /**
     * Provides a single, basic Location/Street-Address pair from the IP.
     *
     * @param auth an authentication object
     * @param streetAddressLookup a request parameter indicating which street parameters you would like returned with the location.
     * @param callback a callback object handling any request errors and providing the resulting IPLocation.
     */
    @Override
    public void getIPLocation(final WPSAuthentication auth, final WPSStreetAddressLookup streetAddressLookup, final IPLocationCallback callback)
    {
        getEngine().getIPLocation(auth, streetAddressLookup, callback);
    }

    /**
     * Stops all positioning and callbacks.
     */
    @Override
    public void abort()
    {
        // The engine is stopped before the base class aborts its own positioning.
        getEngine().abort();
        super.abort();
    }

    /**
     * Provides a single, basic Location/Street-Address pair from the visible station data.
     *
     * @param auth an authentication object
     * @param streetAddressLookup a request parameter indicating which street parameters you would like returned with the location.
     * @param callback a callback object handling any request errors and providing the resulting location.
     */
    @Override
    public void getLocation(final WPSAuthentication auth, final WPSStreetAddressLookup streetAddressLookup, final WPSLocationCallback callback)
    {
        // Requests fixes with a 50 m accuracy target and no averaging. The wrapper below decides
        // when to stop and reports a single result.
        final int num_fixes_to_average = 1;
        final int max_hpe_m = 50;
        start(max_hpe_m, num_fixes_to_average, new WPSPeriodicLocationCallback()
        {
            private int count = 0;
            // Measured on the elapsed-realtime clock, so changes to the wall clock do not shorten
            // or extend the 10 s limit.
            private long startTime = SystemClock.elapsedRealtime();

            private WPSLocation location = null;
            private WPSReturnCode error = null;

            // Reports exactly once. The last location wins over any error, even if it never passed
            // the accuracy test. With neither, the caller gets
            // WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED.
            public void done()
            {
                try {
                    if(location != null) {
                        callback.handleWPSLocation(location);
                    } else if(error != null) {
                        callback.handleError(error);
                    } else {
                        callback.handleError(WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED);
                    }
                } finally {
                    // Placed in finally so the caller always receives done(), even when its
                    // handler throws.
                    callback.done();
                }
            }

            public WPSContinuation handleWPSPeriodicLocation(final WPSLocation location)
            {
                WPSContinuation ret = WPSContinuation.WPS_STOP;

                // Stored before the checks so that done() can deliver this fix even when
                // positioning stops on time.
                this.location = location;

                /*
                 * If we are sitting in getLocation() for more than 10 seconds then
                 * quit.
                 */
                final int STOP_TIME_MS = 10000;
                final long now = SystemClock.elapsedRealtime();
                // The 10 s limit is checked first. A late fix therefore stops the request even if
                // it is old or inaccurate.
                if(now - startTime > STOP_TIME_MS) {
                    logger.debug("allowed time has elapsed");
                    ret = WPSContinuation.WPS_STOP;
                }
                /*
                 * If we get an old location (with respect to our system clock) then
                 * we continue.
                 */
                else if((System.currentTimeMillis() - location.getTime()) > 20000) {
                    // A fix more than 20000 ms behind System.currentTimeMillis() is stored, but
                    // positioning continues. The fix must carry a valid time, since getTime throws
                    // for -1.
                    logger.debug("got \"old\" location from XPS service, continuing");
                    ret = WPSContinuation.WPS_CONTINUE;
                } else if(location.getHPE() <= 100) {
                    // Accepts an HPE of up to 100 m, which is looser than the 50 m passed to
                    // requestLocation.
                    logger.debug("got sufficiently accurate fix");
                    ret = WPSContinuation.WPS_STOP;
                } else {
                    ret = WPSContinuation.WPS_CONTINUE;
                }

                return ret;
            }

            public WPSContinuation handleError(final WPSReturnCode error)
            {
                WPSContinuation ret = WPSContinuation.WPS_STOP;

                // done() reports this latest error only if no location has arrived.
                this.error = error;

                /*
                 * If we fail to get a location after ten tries, then we stop.
                 */
                final int MAX_RETRIES = 10;
                // Only errors are counted here; fixes do not advance the count. The tenth error
                // stops the request.
                ++count;
                if(count >= MAX_RETRIES) {
                    ret = WPSContinuation.WPS_STOP;
                }
                /*
                 * If we are sitting in getLocation() for more than 10 seconds then
                 * quit.
                 */
                else {
                    final int STOP_TIME_MS = 10000;
                    final long now = SystemClock.elapsedRealtime();

                    if(now - startTime > STOP_TIME_MS) {
                        ret = WPSContinuation.WPS_STOP;
                    } else {
                        ret = WPSContinuation.WPS_CONTINUE;
                    }
                }

                return ret;
            }

        });
    }

    /**
     * Provides multiple location/Street-Address pairs.
     *
     * <p>The results are delivered via a callback.
     *
     * @param auth an authentication object
     * @param streetAddressLookup A request parameter indicating which street parameters you would
     *            like returned with the location.
     * @param period the number of milliseconds between location requests
     * @param iterations the number of location requests, or if iterations is zero
     *                   then requests will be generated until cancelled with
     *                   {@link #abort}
     * @param callback a callback object which is called when new location
     *                 information is available
     */
    @Override
    public void getPeriodicLocation(final WPSAuthentication auth,
                                    final WPSStreetAddressLookup streetAddressLookup,
                                    final long period,
                                    final int iterations,
                                    final WPSPeriodicLocationCallback callback)
    {
        final int max_hpe_m = 50;
        // One fix is averaged per whole second of period. A 5000 ms period averages 5 fixes, and
        // any period under 1000 ms gives 0.
        final int num_fix_to_average = (int)(period / 1000);
        start(max_hpe_m, num_fix_to_average, new WPSPeriodicLocationCallback()
        {
            private int count = 0;
            private long startTime = SystemClock.elapsedRealtime();

            public void done()
            {
                callback.done();
            }

            public WPSContinuation handleWPSPeriodicLocation(final WPSLocation location)
            {
                // The caller's callback is always invoked first. It therefore sees every fix,
                // including the one on the call that ends the request.
                WPSContinuation ret = WPSContinuation.WPS_STOP;

                /*
                 * This tells us whether the app wants us to terminate.
                 */
                final WPSContinuation continuation = callback.handleWPSPeriodicLocation(location);

                /*
                 * If the wrapped callback wants to stop, then we stop.
                 */
                if(continuation == WPSContinuation.WPS_STOP) {
                    ret = WPSContinuation.WPS_STOP;
                } else {
                    /*
                     * If we have an iteration limit.
                     */
                    if(iterations > 0) {
                        /*
                         * If we have done too many iterations then we should quit.
                         */
                        final int MAX_ITERATIONS = iterations;
                        // Fixes and errors share this count. With iterations = 3, the third result
                        // of either kind stops the request.
                        ++count;
                        if(count >= MAX_ITERATIONS) {
                            ret = WPSContinuation.WPS_STOP;

                        } else {
                            /*
                             * If we have been fetching it for too long then we quit.
                             */
                            final long STOP_TIME_MS = MAX_ITERATIONS * period;
                            // The time limit is iterations times period, so 10 iterations of 2000
                            // ms allow 20000 ms. The int is widened to long before multiplying, so
                            // the product does not overflow an int.
                            final long now = SystemClock.elapsedRealtime();
                            if(now - startTime > STOP_TIME_MS) {
                                ret = WPSContinuation.WPS_STOP;
                            }
                            /*
                             * Otherwise we continue.
                             */
                            else {
                                ret = WPSContinuation.WPS_CONTINUE;
                            }
                        }
                    } else {
                        // With iterations of zero or less, only the caller's WPS_STOP ends the
                        // request here.
                        ret = WPSContinuation.WPS_CONTINUE;
                    }
                }

                return ret;
            }

            public WPSContinuation handleError(final WPSReturnCode error)
            {
                WPSContinuation ret = WPSContinuation.WPS_STOP;

                /*
                 * This tells us whether the app wants us to terminate.
                 */
                final WPSContinuation continuation = callback.handleError(error);

                /*
                 * If the wrapped callback wants to stop, then we stop.
                 */
                if(continuation == WPSContinuation.WPS_STOP) {
                    ret = WPSContinuation.WPS_STOP;
                } else {
                    /*
                     * If we have an iteration limit.
                     */
                    if(iterations > 0) {
                        /*
                         * If we have done too many iterations then we should quit.
                         */
                        final int MAX_ITERATIONS = iterations;
                        // Uses the same count and limits that apply to locations.
                        ++count;
                        if(count >= MAX_ITERATIONS) {
                            ret = WPSContinuation.WPS_STOP;
                        }
                        /*
                         * If we have been fetching it for too long then we quit.
                         */
                        else {
                            final long STOP_TIME_MS = MAX_ITERATIONS * period;
                            final long now = SystemClock.elapsedRealtime();
                            if(now - startTime > STOP_TIME_MS) {
                                ret = WPSContinuation.WPS_STOP;
                            }
                            /*
                             * Otherwise we continue.
                             */
                            else {
                                ret = WPSContinuation.WPS_CONTINUE;
                            }
                        }
                    } else {
                        ret = WPSContinuation.WPS_CONTINUE;
                    }
                }

                return ret;
            }

        });
    }

    /**
     * Registers a new user.
     *
     * @param auth an authentication object for a user to be registered
     * @param newAuth an authentication object for the user after registration
     * @param callback a callback object which is called when the registration
     *                 is complete
     */
    @Override
    public void registerUser(final WPSAuthentication auth, final WPSAuthentication newAuth, final RegistrationCallback callback)
    {
        getEngine().registerUser(auth, newAuth, callback);
    }

    /**
     * Tunes the position reported by WPS to a true position provided by
     * {@code trueLocation}.
     *
     * <p><b>This is no-op for now</b>; the callback is only told that it is done.
     *
     * @param auth an authentication object
     * @param trueLocation reported location
     * @param callback a callback object which is called once the request completes
     */
    @Override
    public void tuneLocation(final WPSAuthentication auth, final WPSLocation trueLocation, final TuneLocationCallback callback)
    {
        /*
         * Posit that this is a no-op.
         */
        callback.done();
    }

    /**
     * Does nothing.
     *
     * @param url the Xps register server URL
     */
    public static void setServerUrl(final String url)
    {
    }

    /**
     * Returns the version of the API.
     *
     * @return the version string
     */
    public static String getVersion()
    {
        // Delegates to the static version in WpsContextClient, so no engine instance is created.
        return WpsContextClient.getVersion();
    }

}
