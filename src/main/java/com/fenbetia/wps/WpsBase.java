/*
 * Runs location and account requests for the WPS API, one at a time, on a single worker thread.
 * Request methods first abort the running worker, check the credentials, and pass one Abortable
 * task to startThread(). A location request runs a ScanTask: it opens the Wi-Fi, cell and GPS
 * sources, then loops through scanning, waiting and sleeping, and hands each sorted, de-duplicated
 * ScanData to a LocationTask handler. SingleLocationHandler stops after one good location, while
 * PeriodicLocationHandler keeps reporting and manages asynchronous remote requests. Both handlers
 * share the outer LocationResolver and LocationCache, and the IP, registration and tuning tasks
 * each make one remote call before finishing their callback.
 */
package com.fenbetia.wps;

/**
 * Shared base for the public entry points. It keeps at most one live worker thread, guarded by
 * this object's monitor, and gives subclasses the locator, logger and context through protected
 * fields.
 */
abstract class WpsBase implements WPSApi {
    /**
     * Local location resolver used by both handlers for resolve() and isWifiNeeded(). Its
     * authentication is set under this object's lock. Its tiling parameters and local paths are
     * changed only after abort() has stopped the worker.
     */
    protected final LocationResolver locator;

    protected final com.fenbetia.SkyhookLogger log;

    /**
     * Platform environment that is passed to each ScanTask and PeriodicLocationHandler so they can
     * open adapters and location providers.
     */
    protected com.fenbetia.Environment context;

    /**
     * The current or most recent worker. startThread() sets it and abort() clears it, both under
     * this object's monitor, so a new task starts only when no live worker is recorded.
     */
    private WorkerThread workerThread;

    /**
     * Cache of remote answers keyed by scan set. SingleLocationHandler adds its final location in
     * done() and reads it with the two-argument get(). PeriodicLocationHandler adds remote answers
     * and reads them with the one-argument get().
     */
    private LocationCache cache;

    /**
     * One-shot handler. It merges every scan of the request into one ScanData and tries the local
     * resolver first when no street address is wanted. After that it uses either the cache or a
     * blocking remote request, based on how many beacons arrived since the last remote call. It
     * stops once a location rests on at least MIN_NAPS_TO_STOP access points, and done() reports
     * the outcome from the last stored resultCode.
     */
    private final class SingleLocationHandler
            implements LocationTask {
        /**
         * Set by abort() on the aborting thread and read by the worker through isAborted(). Both
         * use this object's monitor, and done() clears it again.
         */
        private boolean aborted;

        /**
         * Fetcher for the blocking remote call in handleScan(). abort() calls its abort() before
         * setting the flag.
         */
        private final RemoteLocationFetcher remote;

        private final WPSAuthentication authentication;

        private final WPSStreetAddressLookup lookup;

        private final WPSLocationCallback callback;

        /**
         * Accumulates every scan of this request through merge(). The AP and cell counts read in
         * handleScan() are therefore totals for the request so far. It is also the cache key and
         * the scanData attached in done().
         */
        private final ScanData scanResult;

        /**
         * Best location so far, or null before the first success. The local resolver gets it as
         * the previous location, and its NAP count becomes localNAP in the remote-request
         * decision.
         */
        private ExtendedLocation location;

        /**
         * Starts at WPS_ERROR_NO_WIFI_IN_RANGE. A request that ends without any success or stored
         * error therefore reports that code from done().
         */
        private WPSReturnCode resultCode;

        /**
         * AP count of scanResult at the last remote request or cache hit. Subtracting it from the
         * current count gives the APs added since then.
         */
        private int apsAtRemote;

        /**
         * Cell count of scanResult at the last remote request. Only the remote branch of
         * handleScan() updates it.
         */
        private int cellsAtRemote;

        private final com.fenbetia.SkyhookLogger log = 
                                com.fenbetia.SkyhookLogger.getLogger(PeriodicLocationHandler.
                                                       class);

        /**
         * handleScan() compares its getElapsed() value with MIN_AUTO_APHUNT_LOCATION_TIME and
         * MIN_EXTRAPOLATION_BEFORE_GNS_LOOKUP, and also logs it.
         */
        private final com.fenbetia.Ticks timer =
          com.fenbetia.Ticks.
          getInstance();

        /**
         * Starts with no location and both remote counters at zero. The beacons of the first scan
         * are therefore all counted as new.
         */
        private SingleLocationHandler(WPSAuthentication authentication, 
                                      WPSStreetAddressLookup lookup, 
                                      WPSLocationCallback callback) {
            super(
                  );
            this.remote =
              new RemoteLocationFetcher(
                );
            this.authentication =
              authentication;
            this.lookup =
              lookup;
            this.location =
              null;
            this.callback =
              callback;
            this.scanResult =
              new ScanData(
                );
            this.
              resultCode =
              WPSReturnCode.
                WPS_ERROR_NO_WIFI_IN_RANGE;
            this.
              apsAtRemote =
              0;
            this.
              cellsAtRemote =
              0;
        }

        /**
         * Synchronized so the worker sees a flag written by abort() on another thread.
         */
        private synchronized boolean isAborted() { return this.aborted; }

        /**
         * Reached from ScanTask.abort() on the aborting thread. The fetcher is aborted first
         * without holding the monitor, and then the flag is set under it.
         */
        public void abort() {
            this.remote.abort(
                                                             );
            synchronized (this) {
                this.aborted =
                  true;
            }
        }

        /**
         * done() runs exactly once at the end of a request. It reports either the fix or the
         * stored error, but reports no error after an abort. The finally block always resets the
         * abort flag, calls locator.postTilingRequest() and calls callback.done(), even when the user
         * callback throws.
         */
        public void done() {
            try {
                // A stored WPS_OK means handleScan() set location from the resolver, the cache or
                // the server. Only then is the location cached and delivered.
                if (resultCode ==
                      WPSReturnCode.
                        WPS_OK) {
                    assert this.location !=
                      null;
                    // The location is stored under the merged scan set of the whole request, not
                    // just the last scan.
                    WpsBase.this.
                      cache.
                      add(
                        scanResult,
                        this.location);
                    // scanData is set on the stored location before clone() is called, and the
                    // callback receives the clone.
                    this.location.
                      scanData =
                      scanResult;
                    this.
                      callback.
                      handleWPSLocation(
                          this.
                          location.
                          clone(
                            ));
                }
                else if (!isAborted(
                                    )) {
                    this.
                      callback.
                      handleError(
                        resultCode);
                }
            }
            finally {
                synchronized (this) {
                    this.aborted =
                      false;
                }
                WpsBase.this.
                  locator.postTilingRequest(
                    );
                this.
                  callback.
                  done(
                    );
            }
        }

        /**
         * ScanTask calls this when Wi-Fi cannot be opened or is disabled, and with WPS_ERROR after
         * an exception. WPS_ERROR_WIFI_NOT_AVAILABLE goes straight to the user, whose answer
         * decides whether scanning goes on. Any other error is stored for done() to report and
         * ends the scan.
         */
        public WPSContinuation handleError(WPSReturnCode error) {
            // After abort(), every error just stops the loop and the user callback is not called.
            if (isAborted(
                          )) {
                return WPSContinuation.
                         WPS_STOP;
            }
            else
                if (error ==
                      WPSReturnCode.
                        WPS_ERROR_WIFI_NOT_AVAILABLE) {
                    return this.
                      callback.
                      handleError(
                        error);
                }
                else {
                    // The error is stored rather than reported here, so the user hears it once,
                    // from done(), after scanning ends.
                    this.
                      resultCode =
                      error;
                    return WPSContinuation.
                             WPS_STOP;
                }
        }

        /**
         * Delegates to the locator. If it answers false, ScanTask still scans Wi-Fi on external
         * power.
         */
        public boolean isWifiNeeded() { return WpsBase.this.locator.
                                          isWifiNeeded(
                                            );
        }

        /**
         * This handler starts no asynchronous requests, so other queue events are ignored and
         * scanning goes on.
         */
        public WPSContinuation handleEvents(java.util.List<com.fenbetia.EventSource> events, 
                                            com.fenbetia.EventQueue radioQueue) {
            return WPSContinuation.WPS_CONTINUE;
        }

        /**
         * Runs once per ScanTask iteration with the newest scan. The scan is merged, then the
         * local resolver is tried if no street address is wanted. Without network mode the loop
         * simply continues. With network mode, the number of beacons added since the last remote
         * call decides between a cache check and a blocking remote request. A location with at
         * least MIN_NAPS_TO_STOP APs, or a cache hit, returns WPS_STOP. Lesser results are kept
         * and scanning continues.
         */
        public WPSContinuation handleScan(ScanData scan, 
                                          com.fenbetia.EventQueue wakeup) {
            com.fenbetia.Pair<WPSReturnCode,ExtendedLocation>
              localResult =
              null;
            boolean debug =
              this.log.
              isDebugEnabled(
                );
            // NAP count of the location found before this scan, or 0 when none exists. It is read
            // before the local resolve below can replace location, so the cache and remote tests
            // compare against the earlier value.
            int localNAP =
              this.location !=
              null ?
              this.location.
              getNAP(
                ) :
              0;
            long elapsed =
              this.timer.
              getElapsed(
                );
            // After merging, nAPs and nCells below count the whole request so far, not just this
            // scan.
            this.scanResult.
              merge(
                scan);
            int nAPs =
              this.scanResult.
              getAPs(
                ).
              size(
                );
            int nCells =
              this.scanResult.
              getCells(
                ).
              size(
                );
            if (debug) {
                this.
                  log.
                  debug(
                    ("scanned " +
                     nAPs +
                     " APs so far(" +
                     elapsed +
                     ")"));
                this.
                  log.
                  debug(
                    ("scanned " +
                     nCells +
                     " APs so far(" +
                     elapsed +
                     ")"));
            }
            // The resolver takes no lookup argument, so local resolution is used only when no
            // street address is requested. Otherwise every scan goes to the cache or server path
            // below.
            if (this.
                  lookup ==
                  WPSStreetAddressLookup.
                    WPS_NO_STREET_ADDRESS_LOOKUP) {
                // The previous best location is passed in together with the merged scan.
                localResult =
                  WpsBase.this.
                    locator.
                    resolve(
                      this.
                        location,
                      this.
                        scanResult);
                if (localResult.
                      first ==
                      WPSReturnCode.
                        WPS_OK) {
                    // A local success overwrites resultCode and location even when scanning
                    // continues. done() can then still deliver it if the time budget runs out
                    // before a better result.
                    resultCode =
                      localResult.
                        first;
                    this.
                      location =
                      localResult.
                        second;
                    // Example: with MIN_NAPS_TO_STOP at 3, a local location from 2 APs is kept but
                    // the request continues to collect beacons. One from 3 or more APs ends it.
                    if (this.
                          location.
                          getNAP(
                            ) <
                          WpsBase.MIN_NAPS_TO_STOP) {
                        if (debug) {
                            this.
                              log.
                              debug(
                                ("location request succeeded locally: " +
                                 WpsBase.
                                   describeLocation(
                                     localResult.
                                       second,
                                     elapsed)));
                        }
                        return WPSContinuation.
                                 WPS_CONTINUE;
                    }
                    else {
                        if (this.
                              log.
                              isInfoEnabled(
                                )) {
                            this.
                              log.
                              info(
                                ("location (local): " +
                                 WpsBase.
                                   describeLocation(
                                     localResult.
                                       second,
                                     elapsed)));
                        }
                        return WPSContinuation.
                                 WPS_STOP;
                    }
                }
                else
                    if (!com.fenbetia.RESTClient.
                          isNetworkModeEnabled(
                            )) {
                        resultCode =
                          localResult.
                            first;
                    }
            }
            // With network mode off there is nothing more to try on this scan, so the loop waits
            // for more beacons.
            if (!com.fenbetia.RESTClient.
                  isNetworkModeEnabled(
                    )) {
                return WPSContinuation.
                         WPS_CONTINUE;
            }
            else {
                // Example: 7 APs merged so far and apsAtRemote 4 gives addedAPs 3. The counters
                // move only on a remote call or a cache hit.
                int addedAPs =
                  nAPs -
                  this.
                    apsAtRemote;
                // Worked test of the branch below with localNAP 0: addedAPs 1 and elapsed 1000
                // give 1 < 3 and elapsed < 3000, so the cache path is taken. The same counts at
                // elapsed 3500 go remote. addedAPs 3 goes remote at once, because 3 < 3 fails. A
                // stored WPS_ERROR_UNAUTHORIZED forces the cache path.
                int addedCells =
                  nCells -
                  this.
                    cellsAtRemote;
                if (debug) {
                    this.
                      log.
                      debug(
                        ("new APs since last remote location request: " +
                         addedAPs));
                    this.
                      log.
                      debug(
                        ("new cells since last remote location request: " +
                         addedCells));
                }
                // not enough new beacons for a remote request (or unauthorized): try the cache instead
                if (addedAPs +
                      localNAP <
                      WpsBase.NAPS_TO_REMOTE_WITH_LOCAL &&
                      (addedAPs +
                         addedCells <=
                         0 ||
                         localNAP !=
                         0 ||
                         elapsed <
                         WpsBase.MIN_AUTO_APHUNT_LOCATION_TIME) ||
                      this.
                        resultCode ==
                      WPSReturnCode.
                        WPS_ERROR_UNAUTHORIZED) {
                    // The cache is consulted only when new APs arrived and at least
                    // MIN_EXTRAPOLATION_BEFORE_GNS_LOOKUP has passed. In every other case this
                    // branch just continues.
                    if (addedAPs >
                          0 &&
                          elapsed >=
                          WpsBase.
                          MIN_EXTRAPOLATION_BEFORE_GNS_LOOKUP) {
                        this.
                          log.
                          debug(
                            ("about to look for location in cache (elapsed time: " +
                             elapsed +
                             ")"));
                        // The two-argument get() with GNS_CACHE_OVERLAP (0.8F) is used here, while
                        // the periodic handler uses the one-argument form.
                        ExtendedLocation
                          cached =
                          WpsBase.this.
                          cache.
                          get(
                            this.
                              scanResult,
                            WpsBase.
                              GNS_CACHE_OVERLAP);
                        if (cached ==
                              null) {
                            this.
                              log.
                              debug(
                                "no-location found in cache");
                        }
                        else
                            if (cached.
                                  getNAP(
                                    ) >
                                  localNAP) {
                                if (debug) {
                                    this.
                                      log.
                                      debug(
                                        ("found location in cache with nap = " +
                                         cached.
                                           getNAP(
                                             )));
                                }
                                this.
                                  resultCode =
                                  WPSReturnCode.
                                    WPS_OK;
                                this.
                                  location =
                                  cached;
                                this.
                                  apsAtRemote =
                                  nAPs;
                                // A cache hit ends the request whatever its AP count. done() then
                                // adds it back to the cache under the merged scan and delivers it.
                                return WPSContinuation.
                                         WPS_STOP;
                            }
                    }
                    return WPSContinuation.
                             WPS_CONTINUE;
                }
                else {
                    assert addedAPs +
                                   addedCells >
                      0;
                    // Blocking call on the worker thread. ScanTask.abort() reaches it through this
                    // handler's abort(), which aborts the fetcher.
                    com.fenbetia.Pair<WPSReturnCode,ExtendedLocation>
                      serverResult =
                      this.remote.getLocation(
                                                                   this.authentication,
                                                                   this.lookup,
                                                                   this.scanResult);
                    // resultCode and both counters are updated before the answer is inspected.
                    // Even a failed call therefore resets the new-beacon counts, and the next
                    // remote call needs new beacons.
                    this.
                      resultCode =
                      serverResult.
                        first;
                    this.
                      apsAtRemote =
                      nAPs;
                    this.
                      cellsAtRemote =
                      nCells;
                    if (serverResult.
                          first ==
                          WPSReturnCode.
                            WPS_OK) {
                        this.
                          location =
                          serverResult.
                            second;
                        // Same three-AP rule as the local path: a weaker remote location is stored
                        // and scanning continues.
                        if (this.
                              location.
                              getNAP(
                                ) <
                              WpsBase.MIN_NAPS_TO_STOP) {
                            if (debug) {
                                this.
                                  log.
                                  debug(
                                    ("location request succeeded remotely: " +
                                     WpsBase.
                                       describeLocation(
                                         this.
                                           location,
                                         elapsed)));
                            }
                            return WPSContinuation.
                                     WPS_CONTINUE;
                        }
                        else {
                            if (this.
                                  log.
                                  isInfoEnabled(
                                    )) {
                                this.
                                  log.
                                  info(
                                    ("location (remote): " +
                                     WpsBase.
                                       describeLocation(
                                         this.
                                           location,
                                         elapsed)));
                            }
                            return WPSContinuation.
                                     WPS_STOP;
                        }
                    }
                    else
                        if (serverResult.
                              first ==
                              WPSReturnCode.
                                WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED) {
                            this.
                              log.
                              info(
                                "server can't determine location");
                            return WPSContinuation.
                                     WPS_CONTINUE;
                        }
                        else
                            if (serverResult.
                                  first ==
                                  WPSReturnCode.
                                    WPS_ERROR_UNAUTHORIZED) {
                                this.
                                  log.
                                  info(
                                    "server refused request");
                                return WPSContinuation.
                                         WPS_CONTINUE;
                            }
                            else {
                                this.
                                  log.
                                  error(
                                    ("failed to get location from server: " +
                                     serverResult.
                                       first));
                                return WPSContinuation.
                                         WPS_STOP;
                            }
                }
            }
        }
    }

    /**
     * Handler for periodic requests. Each scan is resolved locally first, then checked against the
     * cache, and if needed an asynchronous remote request is started. Remote answers come back as
     * queue events through handleEvents(). Every result passes through report(), which drops stale
     * iterations and spaces error reports, before reaching the user through
     * PeriodicCallbackTracker.
     */
    private final class PeriodicLocationHandler
            implements LocationTask {
        private final WPSAuthentication authentication;

        private final WPSStreetAddressLookup lookup;

        /**
         * Reporting period in ms. report() uses it to hold back errors until a period has passed
         * since the last call to the user.
         */
        private final long period;

        /**
         * Incremented at the start of each handleScan(). It tags both the local result and any
         * remote request started from that scan, so answers for older scans can be told apart.
         */
        private int iteration;

        /**
         * Restarted whenever the local resolver returns a location backed by APs, cells or
         * satellites. Its elapsed time is therefore how long the resolver has been extrapolating.
         */
        private com.fenbetia.Ticks localTimer;

        /**
         * Null until a remote answer is WPS_ERROR_UNAUTHORIZED. While it shows less than
         * UNAUTHORIZED_RETRY_INTERVAL, sendRemoteRequest() starts nothing. After that it is
         * cleared.
         */
        private com.fenbetia.Ticks unauthorizedTimer;

        /**
         * Wraps the user callback and starts with WPS_CONTINUE. report(), handleError(),
         * updateNetworkUse() and done() all go through it.
         */
        private final PeriodicCallbackTracker periodicCallback;

        /**
         * NETWORK location provider, or NULL_LOCATION_PROVIDER if it could not be created. This
         * class only checks and stops it, in report() and done().
         */
        private final com.fenbetia.LocationProvider googleProvider;

        /**
         * Pending asynchronous remote requests, keyed by the scan each was sent for, holding the
         * Future and the iteration it started in. sendRemoteRequest() adds an entry only when
         * fewer than NUM_PENDING_REMOTE_REQUESTS_IN_PERIODIC_MODE are pending and the scan has no
         * pending entry. entryFor() removes entries, and cancelPending() clears them.
         */
        private final java.util.Map<ScanData,com.fenbetia.Pair<java.util.concurrent.Future<com.fenbetia.Pair<WPSReturnCode,ExtendedLocation>>,Integer>> inFlight;

        private final RemoteLocationFetcher remote;

        private final com.fenbetia.SkyhookLogger log = 
                                com.fenbetia.SkyhookLogger.getLogger(PeriodicLocationHandler.
                                                       class);

        /**
         * Builds its own fetcher and tracker, then tries to get the NETWORK provider. If that
         * fails, the null provider is used, so later isTracking() and stopTracking() calls need no
         * null check.
         */
        PeriodicLocationHandler(com.fenbetia.Environment context, 
                                WPSAuthentication authentication, 
                                WPSStreetAddressLookup lookup, 
                                long period, 
                                WPSPeriodicLocationCallback callback) {
            super(
                  );
            this.remote =
              new RemoteLocationFetcher(
                );
            this.
              iteration =
              0;
            this.
              authentication =
              authentication;
            this.
              lookup =
              lookup;
            this.
              period =
              period;
            this.localTimer =
              com.fenbetia.Ticks.
              getInstance(
                );
            this.
              unauthorizedTimer =
              null;
            this.
              periodicCallback =
              new PeriodicCallbackTracker(
                callback, 
                WPSContinuation.
                  WPS_CONTINUE);
            this.
              inFlight =
              new java.util.HashMap<ScanData,com.fenbetia.Pair<java.util.concurrent.Future<com.fenbetia.Pair<WPSReturnCode,ExtendedLocation>>,Integer>>(
                3);
            com.fenbetia.LocationProvider temp;
            try {
                temp =
                  com.fenbetia.LocationProvider.
                    getInstance(
                      context, 
                      "NETWORK");
            }
            catch (com.fenbetia.ProviderException e) {
                this.
                  log.
                  debug(
                    "network location provider not available for fallback");
                temp =
                  com.fenbetia.LocationProvider.
                    NULL_LOCATION_PROVIDER;
            }
            this.
              googleProvider =
              temp;
        }

        /**
         * Results tagged with an iteration no greater than periodicCallback.getLastIteration() are
         * dropped with CONTINUE. This keeps a slow remote answer from overtaking a newer report.
         */
        private WPSContinuation report(com.fenbetia.Pair<WPSReturnCode,ExtendedLocation> result, 
                                       WPSReturnCode terminalError, 
                                       int iteration) {
            WPSContinuation contin;
            // Example: after iteration 5 was delivered, a remote answer tagged 4 or 5 arrives and
            // is dropped with CONTINUE.
            if (iteration <=
                  this.
                    periodicCallback.
                    getLastIteration(
                      )) {
                this.
                  log.debug(
                    "Not calling user because the location is from an earlier or same iteration as the last one reported to the user");
                contin =
                  WPSContinuation.
                    WPS_CONTINUE;
            }
            else
                if (result.
                      first !=
                      WPSReturnCode.
                        WPS_OK) {
                    if (log.isDebugEnabled(
                                             )) {
                        this.
                          log.
                          debug(
                            "Couldn't determine location: " +
                            result.
                              first);
                    }
                    // A failure is passed to the user only when
                    // periodicCallback.getElapsedSinceLastCall() is at least one period. Otherwise
                    // scanning just continues.
                    if (this.
                          periodicCallback.
                          getElapsedSinceLastCall(
                            ) <
                          this.
                            period) {
                        this.
                          log.
                          debug(
                            "Not reporting error to the user since a period hasn't expired since the last call");
                        contin =
                          WPSContinuation.
                            WPS_CONTINUE;
                    }
                    else {
                        // A period or more has gone by without a call, so the error reaches the
                        // user and their answer becomes the continuation.
                        contin =
                          this.
                            periodicCallback.
                            handleError(
                              result.
                                first);
                    }
                }
                else {
                    if (this.
                          log.
                          isInfoEnabled(
                            )) {
                        this.
                          log.
                          info(
                            ("location: " +
                             result.
                               second));
                    }
                    // A successful fix stops the NETWORK provider if it is tracking. The location
                    // is then delivered with its iteration number, and the continuation comes from
                    // periodicCallback.getContinuation().
                    if (this.
                          googleProvider.
                          isTracking(
                            )) {
                        this.
                          log.
                          debug(
                            "disabling google location fallback");
                        this.
                          googleProvider.
                          stopTracking(
                            );
                    }
                    this.
                      periodicCallback.
                      handleWPSPeriodicLocationTrack(
                        result.
                          second,
                        iteration);
                    // Runs after delivery, so it reads the tracker's continuation and last
                    // location after this report.
                    this.
                      updateNetworkUse(
                        );
                    contin =
                      this.
                        periodicCallback.
                        getContinuation(
                          );
                }
            return contin;
        }

        /**
         * Takes the newest finished remote answer chosen by pickBest(). It caches the answer,
         * starts the unauthorized wait if needed, and passes it to report() under the iteration
         * the request was started in. The answer is therefore dropped if that iteration or a newer
         * one has already been reported.
         */
        private WPSContinuation handleRemoteResponse(WPSReturnCode resultCode, 
                                                     ExtendedLocation location, 
                                                     int iteration) {
            if (this.
                  log.
                  isDebugEnabled(
                    )) {
                this.
                  log.
                  debug(
                    ("Remote async response received: code=" +
                     resultCode +
                     " iteration=" +
                     iteration));
            }
            // pickBest() set location.scanData to the key the request was sent with, even for
            // error answers, so the cache entry goes under the scan that was actually sent.
            this.
              cacheRemoteResult(
                resultCode,
                location,
                location.
                  scanData);
            // entryFor() has already removed the entry, so the same scan can be requested again
            // later.
            assert !this.
                    inFlight.
              containsKey(
                location.
                  scanData);
            if (resultCode ==
                  WPSReturnCode.
                    WPS_ERROR_UNAUTHORIZED) {
                this.
                  log.
                  debug(
                    "Saving that we are unauthorized");
                // A new timer starts the retry wait that sendRemoteRequest() checks.
                this.
                  unauthorizedTimer =
                  com.fenbetia.Ticks.
                    getInstance(
                      );
            }
            return this.report(com.fenbetia.Pair.create(resultCode, location), resultCode, iteration);
        }

        /**
         * Linear search of inFlight comparing Futures by identity. A match is removed through the
         * iterator, which is how a finished request leaves the map. Returns null when the Future
         * is not tracked.
         */
        private java.util.Map.Entry<ScanData,com.fenbetia.Pair<java.util.concurrent.Future<com.fenbetia.Pair<WPSReturnCode,ExtendedLocation>>,Integer>> entryFor(java.util.concurrent.Future<com.fenbetia.Pair<WPSReturnCode,ExtendedLocation>> future) {
            for (java.util.Iterator<java.util.Map.Entry<ScanData,com.fenbetia.Pair<java.util.concurrent.Future<com.fenbetia.Pair<WPSReturnCode,ExtendedLocation>>,Integer>>> iter =
                   this.inFlight.entrySet(
                                 ).
                   iterator(
                     ); iter.hasNext(
                         );
                 ) {
                java.util.Map.Entry<ScanData,com.fenbetia.Pair<java.util.concurrent.Future<com.fenbetia.Pair<WPSReturnCode,ExtendedLocation>>,Integer>>
                  candidate =
                  iter.
                    next(
                      );
                if (candidate.
                      getValue(
                        ).
                      first ==
                      future) {
                    iter.
                      remove(
                        );
                    return candidate;
                }
            }
            return null;
        }

        /**
         * locator.postTilingRequest() is called when periodicCallback.getContinuation() is WPS_STOP
         * or periodicCallback.getLastLocation() is non-null. In every other case it is left alone.
         */
        private void updateNetworkUse() {
            // WPS_STOP means the user asked to stop, so the tiling request is posted before the
            // task winds down.
            if (this.
                  periodicCallback.
                  getContinuation(
                    ) ==
                  WPSContinuation.
                    WPS_STOP) {
                WpsBase.this.
                  locator.
                  postTilingRequest(
                    );
                this.
                  log.
                  debug(
                    "stopping");
            }
            else
                if (this.
                      periodicCallback.getLastLocation() !=
                      null) {
                    locator.postTilingRequest(
                                         );
                }
        }

        /**
         * Stores a remote answer under the scan it was sent for. Both WPS_OK and
         * WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED are cached, the latter with the blank
         * ExtendedLocation pickBest() created. lookupCache() treats an entry with zero AP and cell
         * counts as no-location. Other errors are not cached.
         */
        private void cacheRemoteResult(WPSReturnCode resultCode, 
                                       ExtendedLocation location, 
                                       ScanData scanResult) {
            if (this.
                  log.
                  isDebugEnabled(
                    )) {
                this.
                  log.
                  debug(
                    ("Trying to add location to cache which scanned " +
                     scanResult.
                       getAPs(
                         ).
                       size(
                         ) +
                     "-AP/" +
                     scanResult.
                       getCells(
                         ).
                       size(
                         ) +
                     "-cell"));
            }
            // Nothing is stored for a scan without beacons, whatever the result code.
            if (!scanResult.
                  hasBeacons(
                    )) {
                this.
                  log.
                  debug(
                    "Not adding location to cache because the set of APs is empty");
            }
            else
                if (resultCode ==
                      WPSReturnCode.
                        WPS_OK) {
                    this.
                      log.
                      debug(
                        "Adding location to cache from remote async successful response");
                    WpsBase.this.
                      cache.
                      add(
                        scanResult,
                        location);
                }
                else
                    if (resultCode ==
                          WPSReturnCode.
                            WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED) {
                        this.
                          log.
                          debug(
                            "Adding no-location to cache from remote async error response");
                        WpsBase.this.
                          cache.
                          add(
                            scanResult,
                            location);
                    }
                    else {
                        if (this.
                              log.
                              isDebugEnabled(
                                )) {
                            this.
                              log.
                              debug(
                                ("Not adding location to cache because of error: " +
                                 resultCode));
                        }
                    }
        }

        /**
         * True when the one-argument cache lookup finds any entry for the scan, including a
         * no-location entry.
         */
        private boolean isCached(ScanData scan) { return WpsBase.this.
                                                                          cache.
                                                                          get(
                                                                            scan) !=
                                                                          null;
        }

        /**
         * Returns null on a miss. For an entry with no APs and no cells it returns
         * WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED with a null location. Otherwise it returns
         * WPS_OK with a clone of the cached location that has this scan set as its scanData.
         */
        private com.fenbetia.Pair<WPSReturnCode,ExtendedLocation> lookupCache(ScanData scan) {
            this.
              log.
              debug(
                "Looking for a previously cached location...");
            ExtendedLocation
              location =
              WpsBase.this.
                cache.
                get(
                  scan);
            if (location ==
                  null) {
                this.
                  log.
                  debug(
                    "Location not found in cache");
                return null;
            }
            else
                if (location.
                      getNAP(
                        ) ==
                      0 &&
                      location.
                      getNCell(
                        ) ==
                      0) {
                    this.
                      log.
                      debug(
                        "No-location found in cache");
                    return com.fenbetia.Pair.create(
                      WPSReturnCode.
                        WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, 
                      null);
                }
                else {
                    if (this.
                          log.
                          isDebugEnabled(
                            )) {
                        this.
                          log.
                          debug(
                            (location.
                               getNAP(
                                 ) +
                             "-AP/" +
                             location.
                               getNCell(
                                 ) +
                             "-cell location found in cache"));
                    }
                    com.fenbetia.Pair<WPSReturnCode,ExtendedLocation>
                      result =
                      com.fenbetia.Pair.create(
                      WPSReturnCode.
                        WPS_OK,
                        location.
                        clone(
                          ));
                    result.
                      second.
                      scanData =
                      scan;
                    return result;
                }
        }

        /**
         * Cache first, remote second. lookupCache() returns only null, WPS_OK or
         * cannot-be-determined, so a request is sent only on a miss. A cached no-location
         * therefore also prevents further remote requests for that scan. The cache result,
         * possibly null, is returned to handleScan().
         */
        private com.fenbetia.Pair<WPSReturnCode,ExtendedLocation> lookupOrRequest(ScanData scan, 
                                                                                                               com.fenbetia.EventQueue queue) {
            com.fenbetia.Pair<WPSReturnCode,ExtendedLocation>
              result =
              this.lookupCache(
                scan);
            if (result ==
                  null ||
                  result.
                  first !=
                  WPSReturnCode.
                    WPS_OK &&
                  result.
                  first !=
                  WPSReturnCode.
                    WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED) {
                this.
                  sendRemoteRequest(
                    scan,
                    queue);
            }
            return result;
        }

        /**
         * Cancels each pending Future, allowing interruption, and then empties the map. done()
         * calls it when the task ends.
         */
        private void cancelPending() {
            for (com.fenbetia.Pair<java.util.concurrent.Future<com.fenbetia.Pair<WPSReturnCode,ExtendedLocation>>,Integer>
                  pending :
                  this.
                    inFlight.
                    values(
                      )) { pending.
                             first.
                             cancel(
                               true);
            }
            this.
              inFlight.
              clear(
                );
        }

        /**
         * Starts an asynchronous remote request for the scan unless one of four guards applies: an
         * unauthorized answer is still inside its retry interval, network mode is off,
         * NUM_PENDING_REMOTE_REQUESTS_IN_PERIODIC_MODE (2) requests are pending, or the same scan
         * is already pending. The Future is stored with the current iteration. Its finished result
         * is later read in pickBest() from the events that ScanTask passes to handleEvents().
         */
        private void sendRemoteRequest(ScanData scan, 
                                       com.fenbetia.EventQueue queue) {
            this.
              log.
              debug(
                "Trying to send a remote request...");
            if (this.
                     unauthorizedTimer !=
                  null) {
                // Example: after an unauthorized answer, every call returns here until the timer
                // reaches UNAUTHORIZED_RETRY_INTERVAL. The first call after that clears the timer
                // and goes on to the other checks.
                if (this.
                      unauthorizedTimer.
                      getElapsed(
                        ) <
                      WpsBase.UNAUTHORIZED_RETRY_INTERVAL) {
                    this.
                      log.
                      debug(
                        "Not starting a new request because we previously received a reponse of unauthorized");
                    return;
                }
                else {
                    this.
                      log.
                      debug(
                        "resetting unauthorized timer");
                    this.
                      unauthorizedTimer =
                      null;
                }
            }
            if (!com.fenbetia.RESTClient.
                  isNetworkModeEnabled(
                    )) {
                this.
                  log.
                  debug(
                    "Can't determine location remotely because network mode is not enabled");
            }
            else
                if (this.
                      inFlight.
                      size(
                        ) >=
                      WpsBase.
                        NUM_PENDING_REMOTE_REQUESTS_IN_PERIODIC_MODE) {
                    this.
                      log.
                      debug(
                        ("Not starting a new request because there are too many pending: " +
                         this.
                           inFlight.
                           size(
                             )));
                }
                else {
                    assert com.fenbetia.ListUtils.isSorted(
                                               scan.
                                                 getAPs(
                                                   ),
                                               com.fenbetia.HasMac.
                                                 COMPARATOR);
                    assert com.fenbetia.ListUtils.isSorted(
                                               scan.
                                                 getCells(
                                                   ),
                                               com.fenbetia.CellEntry.CELL_COMPARATOR);
                    assert com.fenbetia.ListUtils.elementsAreUnique(
                                                        scan.
                                                          getAPs(
                                                            ),
                                                        com.fenbetia.HasMac.
                                                          COMPARATOR);
                    assert com.fenbetia.ListUtils.elementsAreUnique(
                                                        scan.
                                                          getCells(
                                                            ),
                                                        com.fenbetia.CellEntry.CELL_COMPARATOR);
                    // A request is not duplicated while one for an equal scan is still pending.
                    if (this.
                          inFlight.
                          containsKey(
                            scan)) {
                        this.
                          log.
                          debug(
                            "Not starting a new request because there is an outstanding one with the same set of APs/cells");
                    }
                    else {
                        // Tagged with the iteration that produced the scan, not the one in which
                        // the answer arrives. report() compares this tag with the last delivered
                        // iteration.
                        this.inFlight.put(scan, com.fenbetia.Pair.create(PeriodicLocationHandler.this.remote.getLocationAsync(this.authentication, this.lookup, scan, queue), Integer.valueOf(iteration)));
                        if (this.log.isDebugEnabled(
                                                      )) {
                            this.
                              log.
                              debug(
                                ("started async remote location request" +
                                 " for iteration " +
                                 iteration +
                                 ", " +
                                 this.
                                   inFlight.
                                   size(
                                     ) +
                                 " in flight"));
                        }
                    }
                }
        }

        /**
         * Nothing to interrupt here, because remote calls are asynchronous. They are cancelled in
         * done() when ScanTask ends.
         */
        public void abort() {  }

        /**
         * Cleanup at the end of ScanTask. A failure to stop the NETWORK provider is only logged,
         * pending requests are cancelled, and the tracker's done() runs even if cancelling throws.
         */
        public void done() {
            try {
                try {
                    this.
                      googleProvider.
                      stopTracking(
                        );
                }
                catch (java.lang.Throwable t) {
                    this.
                      log.
                      error(
                        "couldn't stop google location provider tracking",
                        t);
                }
                this.
                  cancelPending(
                    );
            }
            finally {
                this.
                  periodicCallback.
                  done(
                    );
            }
            this.
              log.
              debug(
                "stopped");
        }

        /**
         * Every error goes straight to the tracker, and its answer decides whether ScanTask
         * continues.
         */
        public WPSContinuation handleError(WPSReturnCode error) {
            return this.
              periodicCallback.
              handleError(
                error);
        }

        public boolean isWifiNeeded() { return WpsBase.this.locator.
                                          isWifiNeeded(
                                            );
        }

        /**
         * Receives the non-adapter events ScanTask collected, which pickBest() reads as finished
         * remote Futures. Only the answer from the newest iteration is handled. A null from
         * pickBest() means no Future gave an answer, and scanning continues.
         */
        public WPSContinuation handleEvents(java.util.List<com.fenbetia.EventSource> events, 
                                            com.fenbetia.EventQueue queue) {
            com.fenbetia.Pair<com.fenbetia.Pair<WPSReturnCode,ExtendedLocation>,Integer>
              max =
              this.
              pickBest(
                events);
            return max ==
              null ?
              WPSContinuation.
                WPS_CONTINUE :
              this.
              handleRemoteResponse(
                max.
                  first.
                  first,
                max.
                  first.
                  second,
                max.
                  second.
                  intValue(
                    ));
        }

        /**
         * Reads each finished Future without waiting, after removing its inFlight entry. It keeps
         * the answer whose request iteration is highest, and with the >= comparison a tie goes to
         * the later event. Cancelled, interrupted, timed-out or failed Futures are skipped.
         * Returns code, location and iteration, or null when no Future yielded an answer.
         */
        private com.fenbetia.Pair<com.fenbetia.Pair<WPSReturnCode,ExtendedLocation>,Integer> pickBest(java.util.List<com.fenbetia.EventSource> events) {
            // Starting at Integer.MIN_VALUE lets the first readable answer pass the >= test.
            int maxIteration =
              java.lang.Integer.
              MIN_VALUE;
            ExtendedLocation
              maxLocation =
              null;
            WPSReturnCode
              maxCode =
              null;
            for (com.fenbetia.EventSource event :
                  events) {
                java.util.concurrent.Future<com.fenbetia.Pair<WPSReturnCode,ExtendedLocation>>
                  future =
                  (java.util.concurrent.Future<com.fenbetia.Pair<WPSReturnCode,ExtendedLocation>>)
                    event;
                // The entry is removed before the result is read, so even a skipped Future leaves
                // inFlight.
                java.util.Map.Entry<ScanData,com.fenbetia.Pair<java.util.concurrent.Future<com.fenbetia.Pair<WPSReturnCode,ExtendedLocation>>,Integer>>
                  asyncEntry =
                  this.
                  entryFor(
                    future);
                assert asyncEntry !=
                  null;
                assert future.
                  isDone(
                    );
                com.fenbetia.Pair<WPSReturnCode,ExtendedLocation>
                  asyncResult;
                try {
                    // A zero timeout: the Future has signalled the queue, so get() is expected to
                    // return without blocking.
                    asyncResult =
                      future.
                        get(
                          0,
                          java.util.concurrent.TimeUnit.
                            NANOSECONDS);
                }
                catch (java.util.concurrent.CancellationException ce) {
                    continue;
                }
                catch (java.lang.InterruptedException ie) {
                    continue;
                }
                catch (java.util.concurrent.TimeoutException e) {
                    this.
                      log.
                      warn(
                        "timed out getting response");
                    continue;
                }
                catch (java.util.concurrent.ExecutionException e) {
                    this.
                      log.
                      debug(
                        "location request failed with exception",
                        e);
                    assert false;
                    continue;
                }
                // Example: answers tagged 3 and 5 in one batch give the answer for 5. Two answers
                // tagged 5 keep the later one.
                if (asyncEntry.
                      getValue(
                        ).
                      second.
                      intValue(
                        ) >=
                      maxIteration) {
                    maxIteration =
                      asyncEntry.
                        getValue(
                          ).
                        second.
                        intValue(
                          );
                    maxCode =
                      asyncResult.
                        first;
                    if (maxCode ==
                          WPSReturnCode.
                            WPS_OK) {
                        maxLocation =
                          asyncResult.
                            second;
                    }
                    else {
                        // An error answer is given a fresh ExtendedLocation so handleRemoteResponse()
                        // can still read the scan set from scanData.
                        maxLocation =
                          new ExtendedLocation(
                          );
                    }
                    // The key is the scan the request was sent with, which handleRemoteResponse()
                    // uses to cache the answer.
                    maxLocation.
                      scanData =
                      asyncEntry.
                        getKey(
                          );
                }
            }
            return maxCode !=
              null ?
              com.fenbetia.Pair.create(
                com.fenbetia.Pair.create(
                  maxCode,
                  maxLocation),
                Integer.valueOf(
                  maxIteration)) :
              null;
        }

        /**
         * Called once per scan. The iteration advances and the local resolver runs, and a local
         * WPS_OK is reported at once. Otherwise the cache is checked, and on a miss an
         * asynchronous request is started. A cached WPS_OK is reported; failing that, the local
         * error result goes through report(), where the period rule decides whether the user sees
         * it.
         */
        public WPSContinuation handleScan(ScanData scan, 
                                          com.fenbetia.EventQueue queue) {
            com.fenbetia.Pair<WPSReturnCode,ExtendedLocation> asyncResult =
              null;
            // Incremented first, so this scan's report and any request it starts carry the new
            // number.
            this.
              iteration++;
            com.fenbetia.Pair<WPSReturnCode,ExtendedLocation>
              localResult =
              localLookup(
                scan,
                queue);
            // Example: a local error plus a cached WPS_OK reports the cached location. A local
            // error plus a cache miss starts a request and reports the local error. A local WPS_OK
            // never reaches the cache.
            return localResult.
                     first ==
                     WPSReturnCode.
                       WPS_OK ?
                     this.
                     report(
                       localResult,
                       null,
                       this.
                         iteration) :
                     (asyncResult =
                        lookupOrRequest(
                          scan,
                          queue)) !=
                     null &&
                     asyncResult.
                     first ==
                     WPSReturnCode.
                       WPS_OK ?
                     this.
                     report(
                       asyncResult,
                       asyncResult.
                         first,
                       this.
                         iteration) :
                     this.
                     report(
                       localResult,
                       asyncResult !=
                         null ?
                         asyncResult.
                           first :
                         null,
                       this.
                         iteration);
        }

        /**
         * Resolves the scan locally from the tracker's last known location. A result with no APs,
         * cells or satellites counts as extrapolation. A result backed by beacons or satellites
         * restarts localTimer. Once extrapolation has lasted
         * MIN_LOCAL_EXTRAPOLATION_TIME_BEFORE_REMOTE_REQ and the cache has no entry for the scan,
         * a remote request is sent. The resolver's result is returned unchanged.
         */
        private com.fenbetia.Pair<WPSReturnCode,ExtendedLocation> localLookup(ScanData scan, 
                                                                                                           com.fenbetia.EventQueue queue) {
            this.
              log.
              debug(
                "Trying to determine location locally...");
            com.fenbetia.Pair<WPSReturnCode,ExtendedLocation>
              localResult =
              WpsBase.this.
                locator.
                resolve(
                  periodicCallback.
                    getLastKnownLocation(
                      ),
                  scan);
            if (localResult.
                  first !=
                  WPSReturnCode.
                    WPS_OK) {
                if (this.
                      log.
                      isDebugEnabled(
                        )) {
                    this.
                      log.
                      debug(
                        "Couldn't determine location locally: " +
                        localResult.
                          first);
                }
            }
            else {
                // Extrapolation is detected from the counts alone: the location has no AP, cell or
                // satellite behind it.
                boolean extrap =
                  localResult.
                    second.
                    getNAP(
                      ) ==
                  0 &&
                  localResult.
                    second.
                    getNCell(
                      ) ==
                  0 &&
                  localResult.
                    second.
                    getSatellites(
                      ) ==
                  0;
                if (this.
                      log.
                      isDebugEnabled(
                        )) {
                    this.
                      log.
                      debug(
                        "Location request succeeded locally: extrapolating=" +
                        extrap);
                }
                // Example: with the threshold at 5000, an uncached scan after 6000 of
                // extrapolation triggers a remote request, while one after 4000 does not.
                if (!extrap) {
                    this.
                      localTimer =
                      com.fenbetia.Ticks.
                        getInstance(
                          );
                }
                else
                    if (this.
                          localTimer.
                          getElapsed(
                            ) >=
                          MIN_LOCAL_EXTRAPOLATION_TIME_BEFORE_REMOTE_REQ &&
                          (!this.
                                isCached(
                                  scan))) {
                        this.
                          log.
                          debug(
                            "Sending a remote request because local algorithm has been extrapolating for too long");
                        this.
                          sendRemoteRequest(
                            scan,
                            queue);
                    }
            }
            return localResult;
        }
    }

    /**
     * Each task owns its own RemoteLocationFetcher, and abort() is forwarded to it.
     */
    private abstract static class AsyncTask implements Abortable {
        protected final RemoteLocationFetcher remote;

        AsyncTask() {
            super(
              );
            remote =
              new RemoteLocationFetcher(
                );
        }

        public void abort() {
            remote.
              abort(
                );
        }
    }

    /**
     * Runs one IP location request on the worker thread and reports through its callback.
     */
    private static class IpLocationTask extends WpsBase.AsyncTask {
        private final com.fenbetia.SkyhookLogger log = 
                                com.fenbetia.SkyhookLogger.getLogger(IpLocationTask.
                                                       class);

        private final WPSAuthentication authentication;

        private final WPSStreetAddressLookup lookup;

        private final IPLocationCallback callback;

        private IpLocationTask(WPSAuthentication authentication, 
                               WPSStreetAddressLookup lookup, 
                               IPLocationCallback callback) {
            super(
              );
            this.authentication =
              authentication;
            this.
              lookup =
              lookup;
            this.
              callback =
              callback;
        }

        /**
         * The callback receives either the IP location or the error code, and then finish() calls
         * done(). If anything throws, including the user callback, finish() reports WPS_ERROR and
         * then calls done().
         */
        public void run() {
            try {
                com.fenbetia.Pair<WPSReturnCode,IPLocation> wrWithLoc =
                  this.remote.getIPLocation(this.authentication, this.lookup);
                if (wrWithLoc.
                      first ==
                      WPSReturnCode.
                        WPS_OK) {
                    this.
                      callback.
                      handleIPLocation(
                        wrWithLoc.
                          second);
                }
                else {
                    this.
                      callback.
                      handleError(
                        wrWithLoc.
                          first);
                }
            }
            catch (java.lang.Throwable e) {
                this.
                  log.
                  error(
                    "failed with exception",
                    e);
                finish(
                  this.
                    callback,
                  WPSReturnCode.
                    WPS_ERROR);
                // Returning here stops done() from being called a second time by the finish()
                // below.
                return;
            }
            finish(
              this.
                callback);
        }
    }

    /**
     * Registers newAuthentication with the server using the caller's authentication, in one remote
     * call.
     */
    private static class RegistrationTask extends WpsBase.AsyncTask {
        private final com.fenbetia.SkyhookLogger log = 
                                com.fenbetia.SkyhookLogger.getLogger(RegistrationTask.
                                                       class);

        private final WPSAuthentication authentication;

        private final WPSAuthentication newAuthentication;

        private final RegistrationCallback callback;

        private RegistrationTask(WPSAuthentication authentication, 
                                 WPSAuthentication newAuthentication, 
                                 RegistrationCallback callback) {
            super(
              );
            this.authentication =
              authentication;
            this.
              newAuthentication =
              newAuthentication;
            this.
              callback =
              callback;
        }

        /**
         * Same shape as the IP task: handleSuccess() or handleError(rc), then done(). An
         * exception, including one from the callback, reports WPS_ERROR before done().
         */
        public void run() {
            try {
                WPSReturnCode rc =
                  this.remote.registerUser(this.authentication,
                                    this.newAuthentication);
                if (rc ==
                      WPSReturnCode.
                        WPS_OK) {
                    this.
                      callback.
                      handleSuccess(
                        );
                }
                else {
                    this.
                      callback.
                      handleError(
                        rc);
                }
            }
            catch (java.lang.Throwable e) {
                this.
                  log.
                  error(
                    "registration failed with exception",
                    e);
                finish(
                  this.
                    callback,
                  WPSReturnCode.
                    WPS_ERROR);
                // Returning here stops done() from being called a second time by the finish()
                // below.
                return;
            }
            finish(
              this.
                callback);
        }
    }

    /**
     * Sends the caller's location to the server with tuneLocation() in one remote call.
     */
    private static class TuneTask extends WpsBase.AsyncTask {
        private final com.fenbetia.SkyhookLogger log = 
                                com.fenbetia.SkyhookLogger.getLogger(TuneTask.
                                                       class);

        private final WPSAuthentication authentication;

        private final WPSLocation location;

        private final TuneLocationCallback callback;

        private TuneTask(WPSAuthentication authentication, 
                         WPSLocation location, 
                         TuneLocationCallback callback) {
            super(
              );
            this.authentication =
              authentication;
            this.
              location =
              location;
            this.
              callback =
              callback;
        }

        /**
         * Reports handleSuccess() or handleError(rc) and then done(). An exception reports
         * WPS_ERROR and then done(), and the early return prevents a second done().
         */
        public void run() {
            try {
                WPSReturnCode rc =
                  this.remote.tuneLocation(this.authentication,
                                    this.location);
                if (rc ==
                      WPSReturnCode.
                        WPS_OK) {
                    this.
                      callback.
                      handleSuccess(
                        );
                }
                else {
                    this.
                      callback.
                      handleError(
                        rc);
                }
            }
            catch (java.lang.Throwable e) {
                this.
                  log.
                  error(
                    "tuning failed with exception",
                    e);
                finish(
                  this.
                    callback,
                  WPSReturnCode.
                    WPS_ERROR);
                return;
            }
            finish(
              this.
                callback);
        }
    }

    /**
     * Worker loop shared by both location handlers. It opens Wi-Fi, the GSM adapter and the GPS
     * provider, using null objects when they fail, and waits briefly for the first power status.
     * Each iteration then starts scans, waits up to WIFI_TIMEOUT for Wi-Fi results, and hands the
     * sorted scan to the handler before sleeping out the rest of the period. A STOP from the
     * handler, an abort, or running past period times iterations ends the loop. The finally block
     * then releases everything and calls handler.done().
     */
    private static final class ScanTask
            implements Abortable {
        private final com.fenbetia.SkyhookLogger log = 
                                com.fenbetia.SkyhookLogger.getLogger(ScanTask.
                                                       class);

        /**
         * Set by abort() under this object's lock and read through isAborted(). It is checked
         * after each blocking select() and when opening an adapter fails.
         */
        private boolean aborted;

        private final long period;

        /**
         * Zero or less means no time limit. Otherwise the loop ends once elapsed time passes
         * period * iterations.
         */
        private final int iterations;

        /**
         * Signalled only by abort(). It is in both EventQueues, so abort() can end a pending
         * select().
         */
        private final com.fenbetia.SynchronizedEvents wakeup;

        private final com.fenbetia.Environment context;

        private final LocationTask handler;

        ScanTask(com.fenbetia.Environment context, 
                        long period, 
                        int iterations, 
                        LocationTask handler) {
            super(
              );
            this.
              context =
              context;
            this.
              iterations =
              iterations;
            this.
              aborted =
              false;
            this.wakeup =
              new com.fenbetia.SynchronizedEvents(
                );
            this.
              period =
              period;
            this.
              handler =
              handler;
        }

        private synchronized boolean isAborted() { return this.aborted; }

        /**
         * Sets the flag and signals wakeup under the lock so a select() in run() can return, then
         * aborts the handler outside the lock. For the single handler that aborts its remote
         * fetcher. The periodic handler's abort() does nothing.
         */
        public void abort() {
            synchronized (this) {
                this.aborted =
                  true;
                this.wakeup.
                  event(
                    );
            }
            this.handler.abort();
        }

        /**
         * Setup runs in a fixed order. The server connection is opened first, and failures there
         * are only logged. Wi-Fi is opened next: if it fails, the handler is told and may stop the
         * task. A GSM or GPS failure just falls back to its null object.
         */
        public void run() {
            try {
                // A failed pre-connect is logged at debug level and scanning goes on.
                com.fenbetia.RESTClient.
                  connectServer(
                    );
            }
            catch (java.lang.Throwable t) {
                this.
                  log.
                  debug(
                    "error pre-connecting",
                    t);
            }
            // Resources start null so the finally block closes only those that were obtained.
            com.fenbetia.WifiAdapter wifiAdapter =
              null;
            com.fenbetia.CellAdapter gsmAdapter =
              null;
            com.fenbetia.LocationProvider locationProvider =
              null;
            com.fenbetia.PowerStatus powerStatus =
              null;
            try {
                com.fenbetia.Ticks timer =
                  com.fenbetia.Ticks.
                  getInstance(
                    );
                // Timer reading at the end of the last wait. Each select() subtracts elapsed minus
                // this value, which is the time it actually took, from its remaining budget.
                long prevScanDuration =
                  0;
                try {
                    wifiAdapter =
                      com.fenbetia.WifiAdapter.
                        getWifiAdapter(
                          this.
                            context);
                    wifiAdapter.
                      open(
                        );
                }
                catch (java.lang.Throwable t) {
                    // An exception while aborting is taken as the abort itself, and the task ends
                    // without an error report.
                    if (this.
                          isAborted(
                            )) {
                        this.
                          log.
                          info(
                            "aborted");
                        return;
                    }
                    else {
                        this.
                          log.
                          info(
                            "couldn't open Wi-Fi adapter",
                            t);
                        wifiAdapter =
                          com.fenbetia.WifiAdapter.
                            NULL_WIFI_ADAPTER;
                    }
                    // With Wi-Fi unavailable the handler decides. The single handler asks the
                    // user, the periodic one asks its tracker, and a STOP ends the task before
                    // anything else is opened.
                    WPSContinuation contin =
                      this.
                      handler.
                      handleError(
                        WPSReturnCode.
                          WPS_ERROR_WIFI_NOT_AVAILABLE);
                    if (contin ==
                          WPSContinuation.
                            WPS_STOP) {
                        return;
                    }
                }
                try {
                    gsmAdapter =
                      com.fenbetia.CellAdapter.
                        getGSMAdapter(
                          this.
                            context);
                    gsmAdapter.
                      open(
                        );
                }
                catch (java.lang.Throwable t) {
                    if (this.
                          isAborted(
                            )) {
                        this.
                          log.
                          info(
                            "aborted");
                        return;
                    }
                    else {
                        this.
                          log.
                          info(
                            "couldn't open GSM adapter",
                            t);
                        // A missing cell adapter is not reported to the handler, and the null
                        // adapter is used instead.
                        gsmAdapter =
                          com.fenbetia.CellAdapter.
                            NULL_GSM_ADAPTER;
                    }
                }
                try {
                    locationProvider =
                      com.fenbetia.LocationProvider.
                        getInstance(
                          this.
                            context,
                          "GPS");
                }
                catch (com.fenbetia.ProviderException notavailable) {
                    locationProvider =
                      com.fenbetia.LocationProvider.
                        NULL_LOCATION_PROVIDER;
                    this.
                      log.
                      info(
                        "GPS not available");
                }
                // With no Wi-Fi, cell or GPS source there is nothing to scan. The task ends, and
                // only the finally block's cleanup and done() run.
                if (wifiAdapter ==
                      com.fenbetia.WifiAdapter.
                        NULL_WIFI_ADAPTER &&
                      gsmAdapter ==
                      com.fenbetia.CellAdapter.
                        NULL_GSM_ADAPTER &&
                      locationProvider ==
                      com.fenbetia.LocationProvider.
                        NULL_LOCATION_PROVIDER) {
                    this.
                      log.
                      info(
                        "no available location beacons");
                    return;
                }
                else {
                    powerStatus =
                      com.fenbetia.PowerStatus.
                        getPowerStatus(
                          this.
                            context);
                    // A separate queue holding only power status and wakeup, used once to wait for
                    // the first power reading.
                    com.fenbetia.EventQueue powerStatusQueue =
                      new com.fenbetia.EventQueue(powerStatus, this.wakeup);
                    powerStatus.
                      open(
                        );
                    try {
                        // Waits at most FIRST_SCAN_TIME (500) for the first power status. A
                        // timeout or exception is only logged and scanning starts anyway.
                        java.util.List<com.fenbetia.EventSource>
                          events =
                          powerStatusQueue.
                          select(
                            WpsBase.
                              FIRST_SCAN_TIME);
                        if (events.
                              isEmpty(
                                )) {
                            this.
                              log.
                              debug(
                                "timed out while waiting for initial power status");
                        }
                    }
                    catch (java.lang.Throwable t) {
                        this.
                          log.
                          debug(
                            "exception while waiting for initial power status",
                            t);
                    }
                    // Checked after the wait, so an abort during it ends the task before the first
                    // scan.
                    if (this.
                          isAborted(
                            )) {
                        this.
                          log.
                          debug(
                            "aborted");
                        return;
                    }
                    // Main queue for adapter results and wakeup. Events from any other source are
                    // gathered into pendingEvents and passed to the handler.
                    com.fenbetia.EventQueue queue =
                      new com.fenbetia.EventQueue(wifiAdapter, gsmAdapter, this.wakeup);
                    // Example: getLocation() passes period FIRST_SCAN_TIME 500 and 40 iterations,
                    // giving a budget of 20000.
                    long maxScanDuration =
                      this.period *
                      this.
                        iterations;
                    // Reused across waits, and cleared after each handleEvents() call that does
                    // not stop the task.
                    java.util.List<com.fenbetia.EventSource>
                      pendingEvents =
                      new java.util.ArrayList<com.fenbetia.EventSource>(
                      );
                    java.util.ArrayList<com.fenbetia.AccessPoint>
                      aps =
                      new java.util.ArrayList<com.fenbetia.AccessPoint>(
                      );
                    java.util.ArrayList<com.fenbetia.CellMeasurement>
                      cells =
                      new java.util.ArrayList<com.fenbetia.CellMeasurement>(
                      );
                    while (true) {
                        boolean debug =
                          this.
                            log.
                            isDebugEnabled(
                              );
                        // Power source and Wi-Fi state are sampled once per iteration. During the
                        // sleep, wifiIsEnabled is compared with the adapter's current state to
                        // notice Wi-Fi being switched on.
                        com.fenbetia.PowerStatus.Source
                          status =
                          powerStatus.
                          getSource(
                            );
                        boolean wifiIsEnabled =
                          wifiAdapter.
                          isEnabled(
                            );
                        // Results left over from the previous scan or the sleep are collected
                        // before new scans start.
                        gsmAdapter.
                          getScannedCellTowers(
                            cells);
                        wifiAdapter.
                          getScannedAccessPoints(
                            aps);
                        if (debug) {
                            if (!cells.
                                  isEmpty(
                                    )) {
                                this.
                                  log.
                                  debug(
                                    ("cells from previous scan " +
                                     cells.
                                       size(
                                         ) +
                                     ": " +
                                     cells));
                            }
                            if (!aps.
                                  isEmpty(
                                    )) {
                                this.
                                  log.
                                  debug(
                                    ("APs from previous scan " +
                                     aps.
                                       size(
                                         ) +
                                     ": " +
                                     aps));
                            }
                            this.
                              log.
                              debug(
                                wifiIsEnabled
                                  ?
                                  "wifi is enabled"
                                  :
                                  "wifi not enabled");
                            this.
                              log.
                              debug(
                                "power source is " +
                                status.
                                  name(
                                    ));
                        }
                        // Wi-Fi is scanned when the handler asks for it or the device is on
                        // external power. On battery, without a request, it is skipped.
                        boolean wifiNeeded =
                          false;
                        if (this.
                              handler.
                              isWifiNeeded(
                                )) {
                            wifiNeeded =
                              true;
                            this.
                              log.
                              debug(
                                "wifi is needed");
                        }
                        else
                            if (status ==
                                  com.fenbetia.PowerStatus.Source.
                                    EXTERNAL) {
                                wifiNeeded =
                                  true;
                                this.
                                  log.
                                  debug(
                                    "wifi not needed, but external power source is connected");
                            }
                            else {
                                wifiNeeded =
                                  false;
                                this.
                                  log.
                                  debug(
                                    "wifi not needed");
                            }
                        boolean wifiInProgress =
                          false;
                        if (wifiNeeded) {
                            // Wi-Fi is wanted but disabled. The handler is asked and may stop the
                            // task; otherwise this iteration continues with cells only.
                            if (!wifiIsEnabled) {
                                WPSContinuation contin =
                                  this.
                                  handler.
                                  handleError(
                                    WPSReturnCode.
                                      WPS_ERROR_WIFI_NOT_AVAILABLE);
                                if (contin ==
                                      WPSContinuation.
                                        WPS_STOP) {
                                    this.
                                      log.
                                      debug(
                                        "handleError(WPS_ERROR_WIFI_NOT_AVAILABLE) returned WPS_STOP");
                                    return;
                                }
                            }
                            else {
                                if (this.
                                      log.
                                      isInfoEnabled(
                                        )) {
                                    this.
                                      log.
                                      info(
                                        ("start scanning with " +
                                         wifiAdapter.
                                           description(
                                             )));
                                }
                                // wifiInProgress controls the wait below. A failed start means no
                                // waiting for Wi-Fi results in this iteration.
                                wifiInProgress =
                                  wifiAdapter.
                                    startScan(
                                      );
                                if (!wifiInProgress) {
                                    this.
                                      log.
                                      warn(
                                        "couldn't start Wi-Fi scanning");
                                }
                            }
                        }
                        if (this.
                              log.
                              isInfoEnabled(
                                )) {
                            this.
                              log.
                              info(
                                ("start scanning with " +
                                 gsmAdapter.
                                   description(
                                     )));
                        }
                        // Cell scanning is started in each iteration, whether or not Wi-Fi was
                        // scanned.
                        if (!gsmAdapter.
                              startScan(
                                )) {
                            this.
                              log.
                              warn(
                                "couldn't start GSM scanning");
                        }
                        // Starts GPS tracking on external power in each iteration. On battery it
                        // starts tracking when the provider is not tracking and the timer is past
                        // MIN_PASSIVE_GPS_LOCATION_TIME (3000). The scan period is passed as the
                        // tracking interval.
                        if ((status ==
                               com.fenbetia.PowerStatus.Source.
                                 EXTERNAL ||
                               (!locationProvider.
                                  isTracking(
                                    )) &&
                               timer.
                               getElapsed(
                                 ) >
                               WpsBase.
                                 MIN_PASSIVE_GPS_LOCATION_TIME)) {
                            locationProvider.
                              startTracking(
                                this.
                                  period);
                        }
                        // A budget of WIFI_TIMEOUT (5000) is shared by however many select() calls
                        // the Wi-Fi wait takes.
                        long selectTime =
                          WpsBase.
                            WIFI_TIMEOUT;
                        boolean gotWifiEvent =
                          false;
                        // Loops until Wi-Fi reports a finished scan or the budget runs out,
                        // collecting partial AP results along the way.
                        while (wifiInProgress &&
                                 !gotWifiEvent &&
                                 selectTime >
                                 0) {
                            if (debug) {
                                this.
                                  log.
                                  debug(
                                    ("waiting for wifi scan results for up to " +
                                     selectTime));
                            }
                            java.util.List<com.fenbetia.EventSource>
                              events =
                              queue.
                              select(
                                selectTime);
                            if (this.
                                  isAborted(
                                    )) {
                                this.
                                  log.
                                  info(
                                    "aborted");
                                return;
                            }
                            long elapsed =
                              timer.
                              getElapsed(
                                );
                            // Example: a budget of 5000, with prevScanDuration 1000 and the timer
                            // now at 2200, leaves 3800 for the next select().
                            selectTime -=
                              elapsed -
                              prevScanDuration;
                            if (debug) {
                                this.
                                  log.
                                  debug(
                                    ("selectTime remaining = " +
                                     selectTime));
                                this.
                                  log.
                                  debug(
                                    ("elapsed = " +
                                     elapsed));
                            }
                            for (com.fenbetia.EventSource event :
                                  events) {
                                if (debug) {
                                    this.
                                      log.
                                      debug(
                                        ("got event from " +
                                         event));
                                }
                                if (event ==
                                      wifiAdapter) {
                                    wifiAdapter.
                                      getScannedAccessPoints(
                                        aps);
                                    // A Wi-Fi event while the scan is still in progress carries
                                    // partial results, so the wait continues.
                                    if (!wifiAdapter.
                                          isScanInProgress(
                                            )) {
                                        gotWifiEvent =
                                          true;
                                    }
                                }
                                else
                                    if (event ==
                                          gsmAdapter) {
                                        gsmAdapter.
                                          getScannedCellTowers(
                                            cells);
                                    }
                                    else
                                        if (event ==
                                              this.
                                                wakeup) {
                                            assert false;
                                            return;
                                        }
                                        else {
                                            pendingEvents.
                                              add(
                                                event);
                                        }
                            }
                            // Other events go to the handler in one batch, and a STOP ends the
                            // task.
                            if (!pendingEvents.
                                  isEmpty(
                                    )) {
                                WPSContinuation contin =
                                  this.
                                  handler.
                                  handleEvents(
                                    pendingEvents,
                                    queue);
                                if (contin ==
                                      WPSContinuation.
                                        WPS_STOP) {
                                    this.
                                      log.
                                      debug(
                                        "handleEvents() returned WPS_STOP");
                                    return;
                                }
                                pendingEvents.
                                  clear(
                                    );
                            }
                            // Stamped so that the next select() subtracts only its own time.
                            prevScanDuration =
                              elapsed;
                        }
                        // Time spent waiting for Wi-Fi in this iteration. It is 0 when no Wi-Fi
                        // scan started, since selectTime then stays at WIFI_TIMEOUT.
                        long duration =
                          WpsBase.
                            WIFI_TIMEOUT -
                          selectTime;
                        // The GPS location, if any, is added to the scan. One without both
                        // latitude and longitude is dropped.
                        ExtendedLocation locLocation =
                          locationProvider.
                          getLastLocation(
                            );
                        if (locLocation !=
                              null) {
                            assert locLocation.
                              hasLatitude(
                                ) &&
                              locLocation.
                              hasLongitude(
                                );
                            if (!locLocation.
                                  hasLatitude(
                                    ) ||
                                  !locLocation.
                                  hasLongitude(
                                    )) {
                                if (debug) {
                                    this.
                                      log.
                                      debug(
                                        ("ignoring invalid GPS location: " +
                                         locLocation));
                                }
                                locLocation =
                                  null;
                            }
                        }
                        // Sorting comes before ListUtils.unique(). The asserts below then
                        // require both lists to be sorted and free of duplicates by the
                        // comparators before they reach the handler, and the periodic handler
                        // asserts the same rule again before it keys its in-flight map on the scan
                        // set.
                        java.util.Collections.
                          sort(
                            aps);
                        java.util.Collections.
                          sort(
                            cells);
                        if (debug) {
                            this.
                              log.
                              debug(
                                ("APs scanned " +
                                 aps.
                                   size(
                                     ) +
                                 ": " +
                                 aps));
                            this.
                              log.
                              debug(
                                ("cells scanned " +
                                 cells.
                                   size(
                                     ) +
                                 ": " +
                                 cells));
                            this.
                              log.
                              debug(
                                ("gps location: " +
                                 locLocation));
                        }
                        // Duplicates are removed by MAC for APs and by CELL_COMPARATOR for cells.
                        com.fenbetia.ListUtils.
                          unique(
                            aps,
                            com.fenbetia.HasMac.
                              COMPARATOR);
                        com.fenbetia.ListUtils.
                          unique(
                            cells,
                            com.fenbetia.CellMeasurement.
                              CELL_COMPARATOR);
                        if (debug) {
                            this.
                              log.
                              debug(
                                ("unique APs scanned " +
                                 aps.
                                   size(
                                     ) +
                                 ": " +
                                 aps));
                            this.
                              log.
                              debug(
                                ("unique cells scanned " +
                                 cells.
                                   size(
                                     ) +
                                 ": " +
                                 cells));
                        }
                        assert com.fenbetia.ListUtils.
                          isSorted(
                            aps,
                            com.fenbetia.HasMac.
                              COMPARATOR);
                        assert com.fenbetia.ListUtils.
                          isSorted(
                            cells,
                            com.fenbetia.CellEntry.CELL_COMPARATOR);
                        assert com.fenbetia.ListUtils.
                          elementsAreUnique(
                            aps,
                            com.fenbetia.HasMac.
                              COMPARATOR);
                        assert com.fenbetia.ListUtils.
                          elementsAreUnique(
                            cells,
                            com.fenbetia.CellEntry.CELL_COMPARATOR);
                        // A new ScanData is built from this iteration's lists. Any STOP from
                        // the handler ends the task, and the finally block still releases the
                        // adapters and calls done().
                        WPSContinuation contin =
                          this.
                          handler.
                          handleScan(
                            new ScanData(
                              aps,
                              cells,
                              locLocation),
                            queue);
                        if (contin ==
                              WPSContinuation.
                                WPS_STOP) {
                            this.
                              log.
                              debug(
                                "handleScan() returned WPS_STOP");
                            return;
                        }
                        // Records whether this iteration found no APs, so that Wi-Fi events during
                        // the sleep are checked for late results.
                        boolean checkWifiDuringSleep =
                          aps.
                          isEmpty(
                            );
                        aps.
                          clear(
                            );
                        cells.
                          clear(
                            );
                        long elapsed =
                          timer.
                            getElapsed(
                              );
                        // Time since the last stamp. It covers handleScan() plus any part of this
                        // iteration that came after the Wi-Fi wait or the previous sleep.
                        long handleScanTime =
                          elapsed -
                          prevScanDuration;
                        if (debug) {
                            this.
                              log.
                              debug(
                                ("handleScan() took " +
                                 handleScanTime +
                                 "ms"));
                        }
                        // Example: with the 20000 budget from getLocation(), the task ends after
                        // the first handleScan() that finishes past 20000.
                        if (this.
                              iterations >
                              0) {
                            if (debug) {
                                this.
                                  log.
                                  debug(
                                    ("elapsed = " +
                                     elapsed +
                                     ", duration = " +
                                     maxScanDuration));
                            }
                            if (elapsed >
                                  maxScanDuration) {
                                return;
                            }
                        }
                        else
                            if (debug) {
                                this.
                                  log.
                                  debug(
                                    ("elapsed = " +
                                     elapsed +
                                     ", duration = unbounded"));
                            }
                        // The sleep fills out the rest of the period. Example: period 2000, Wi-Fi
                        // wait 1200 and handleScan 300 leave 500 to sleep. A value of zero or less
                        // skips the sleep.
                        selectTime =
                          this.
                            period -
                          duration -
                          handleScanTime;
                        prevScanDuration =
                          elapsed;
                        // The sleep ends early when selectTime is set to 0 because Wi-Fi appeared.
                        // Other events are passed on without ending it.
                        while (selectTime >
                                 0) {
                            if (debug) {
                                this.
                                  log.
                                  debug(
                                    ("sleeping for up to " +
                                     selectTime));
                            }
                            java.util.List<com.fenbetia.EventSource>
                              events =
                              queue.
                              select(
                                selectTime);
                            long elapsed1 =
                              timer.
                              getElapsed(
                                );
                            selectTime -=
                              elapsed1 -
                              prevScanDuration;
                            if (debug) {
                                this.
                                  log.
                                  debug(
                                    ("elapsed = " +
                                     elapsed1));
                            }
                            if (this.
                                  isAborted(
                                    )) {
                                this.
                                  log.
                                  info(
                                    "aborted");
                                return;
                            }
                            for (com.fenbetia.EventSource event :
                                  events) {
                                if (debug) {
                                    this.
                                      log.
                                      debug(
                                        ("got event from " +
                                         event));
                                }
                                // An abort has already been caught by the isAborted() check above,
                                // so the assert only marks this branch as unexpected.
                                if (event ==
                                      this.
                                        wakeup) {
                                    assert false;
                                }
                                else
                                    if (event ==
                                          wifiAdapter) {
                                        // wake up early once Wi-Fi gets enabled or results arrive after an empty scan
                                        if (!wifiIsEnabled &&
                                              wifiAdapter.
                                              isEnabled(
                                                )) {
                                            selectTime =
                                              0;
                                            continue;
                                        }
                                        // After an empty scan, APs that arrive during the sleep
                                        // end it early. They stay in aps and join the next
                                        // iteration's scan.
                                        if (checkWifiDuringSleep) {
                                            wifiAdapter.
                                              getScannedAccessPoints(
                                                aps);
                                            if (!aps.
                                                  isEmpty(
                                                    )) {
                                                selectTime =
                                                  0;
                                            }
                                        }
                                    }
                                    else
                                        if (event !=
                                              gsmAdapter) {
                                            pendingEvents.
                                              add(
                                                event);
                                        }
                            }
                            if (!pendingEvents.
                                  isEmpty(
                                    )) {
                                contin =
                                  this.
                                  handler.
                                  handleEvents(
                                    pendingEvents,
                                    queue);
                                if (contin ==
                                      WPSContinuation.
                                        WPS_STOP) {
                                    this.
                                      log.
                                      debug(
                                        "handleEvents() returned WPS_STOP");
                                    return;
                                }
                                pendingEvents.
                                  clear(
                                    );
                            }
                            prevScanDuration =
                              elapsed1;
                        }
                    }
                }
            }
            catch (java.lang.Throwable t) {
                // Exceptions raised while aborting end the task without an error report.
                if (this.
                      isAborted(
                        )) {
                    this.
                      log.
                      info(
                        "aborted");
                    return;
                }
                this.
                  log.
                  error(
                    "failed with exception",
                    t);
                // The handler hears WPS_ERROR. A throw from it is logged rather than escaping
                // run().
                try {
                    this.
                      handler.
                      handleError(
                        WPSReturnCode.
                          WPS_ERROR);
                }
                catch (java.lang.Throwable meh) {
                    this.
                      log.
                      warn(
                        "handleError() threw exception",
                        meh);
                }
            }
            finally {
                this.
                  log.
                  debug(
                    "stopping");
                // Each resource is released only if it was obtained, in the order Wi-Fi, cells,
                // GPS, power.
                if (wifiAdapter !=
                      null) {
                    wifiAdapter.
                      close(
                        );
                }
                if (gsmAdapter !=
                      null) {
                    gsmAdapter.
                      close(
                        );
                }
                if (locationProvider !=
                      null) {
                    locationProvider.
                      stopTracking(
                        );
                }
                if (powerStatus !=
                      null) {
                    powerStatus.
                      close(
                        );
                }
                // handler.done() runs last, after the hardware is released. Its exceptions are
                // logged so they do not escape the worker.
                try {
                    this.
                      handler.
                      done(
                        );
                }
                catch (java.lang.Throwable t) {
                    this.
                      log.
                      warn(
                        "done() threw exception",
                        t);
                }
            }
        }
    }

    /**
     * Each instance gets its own LocationCache and a LocationResolver built with three null
     * arguments. The version and platform details are logged at debug level.
     */
    protected WpsBase(com.fenbetia.Environment context) {
        super();
        this.
          locator =
          new LocationResolver(
            null,
            null,
            null);
        this.
          log =
          com.fenbetia.SkyhookLogger.
            getLogger(
              WpsBase.class);
        this.
          cache =
          new LocationCache(
            );
        this.
          context =
          context;
        this.
          log.
          debug(
            BuildInfo.
              versionString(
                ));
        this.
          log.
          debug(
            com.fenbetia.PlatformInfo.
              summaryString(
                ));
    }

    /**
     * Formats a location for the logs as latitude, longitude, altitude or '-', HPE, AP and cell
     * counts, speed, bearing and elapsed ms. For example, '(4+1)' in the output means 4 APs and 1
     * cell.
     */
    static java.lang.String describeLocation(WPSLocation loc, 
                                             long elapsed) {
        return loc.
                 getLatitude(
                   ) +
        ", " +
        loc.
          getLongitude(
            ) +
        " " +
        (loc.
           hasAltitude(
             ) ?
           loc.
             getAltitude(
               ) +
           "m " :
           "- ") +
        "+/-" +
        loc.
          getHPE(
            ) +
        "m " +
        "(" +
        loc.
          getNAP(
            ) +
        "+" +
        loc.
          getNCell(
            ) +
        ") " +
        loc.
          getSpeed(
            ) +
        "km/h " +
        loc.
          getBearing(
            ) +
        " " +
        elapsed +
        "ms";
    }

    /**
     * Ends a callback without an error: only done() is called.
     */
    protected static final void finish(WPSCallback callback) {
        finish(
          callback,
          (WPSReturnCode)
            null);
    }

    /**
     * handleError() is called only for a non-null code other than WPS_OK, and done() follows.
     * Whatever either callback throws is ignored, so this can be called from catch and finally
     * blocks.
     */
    protected static final void finish(WPSCallback callback, 
                                       WPSReturnCode rc) {
        if (rc !=
              null &&
              rc !=
              WPSReturnCode.
                WPS_OK) {
            try {
                callback.
                  handleError(
                    rc);
            }
            catch (java.lang.Throwable t) {
                
            }
        }
        try {
            callback.
              done(
                );
        }
        catch (java.lang.Throwable t) {
            
        }
    }

    /**
     * The locator is updated under the same lock that startPeriodic() uses for
     * locator.isTilingEnabled(). Any exception is logged and yields false.
     */
    private boolean applyAuthentication(WPSAuthentication authentication) {
        try {
            synchronized (this) {
                this.
                  locator.setAuthentication(
                    authentication);
                if (!com.fenbetia.RESTClient.
                      isNetworkModeEnabled(
                        ) &&
                      !this.
                      locator.isTilingEnabled(
                        )) {
                    this.
                      log.
                      warn(
                        "tiling and remote location determination are disabled");
                }
            }
        }
        catch (java.lang.Throwable e) {
            this.
              log.
              error(
                "failed with exception",
                e);
            return false;
        }
        return true;
    }

    /**
     * A null authentication, or a null or empty username or realm, finishes the callback with
     * WPS_ERROR_UNAUTHORIZED and returns false. Callers then start no thread.
     */
    protected static final boolean validateAuthentication(WPSAuthentication authentication, 
                                                          WPSCallback callback) {
        if (authentication == null ||
              authentication.
              getUsername(
                ) ==
              null ||
              authentication.
              getUsername(
                ).
              length(
                ) ==
              0 ||
              authentication.
              getRealm(
                ) ==
              null ||
              authentication.
              getRealm(
                ).
              length(
                ) ==
              0) {
            WpsBase.finish(
                      callback,
                      WPSReturnCode.
                        WPS_ERROR_UNAUTHORIZED);
            return false;
        }
        return true;
    }

    /**
     * Under this object's lock, refuses to start while the recorded worker is alive, and otherwise
     * starts a WorkerThread for the task. On refusal or failure, the finally block finishes the
     * callback with WPS_ERROR, so the caller gets an answer either way.
     */
    private boolean startThread(WPSCallback callback, 
                                Abortable runnable) {
        boolean failed =
          false;
        synchronized (this) {
            try {
                // A live worker means another task is still running. This request fails instead of
                // waiting.
                if (this.
                      workerThread !=
                      null &&
                      this.
                      workerThread.
                      isAlive(
                        )) {
                    this.
                      log.
                      warn(
                        "thread already running, won't start new thread");
                    failed =
                      true;
                    return false;
                }
                else {
                    WorkerThread t =
                      new WorkerThread(
                      runnable);
                    t.
                      start(
                        );
                    // Recorded only after start() returned. If start() throws, the old reference
                    // stays.
                    this.
                      workerThread =
                      t;
                    failed =
                      false;
                    return true;
                }
            }
            catch (java.lang.Throwable t) {
                this.
                  log.
                  error(
                    "couldn't start thread for " +
                    runnable,
                    t);
                failed =
                  true;
                return false;
            }
            finally {
                if (failed) {
                    finish(
                      callback,
                      WPSReturnCode.
                        WPS_ERROR);
                }
            }
        }
    }

    /**
     * Takes the worker reference and clears it under the lock. The abort and join then happen
     * outside the lock, so startThread() and the other synchronized blocks are not held up while
     * the worker winds down.
     */
    public void abort() {
        WorkerThread t;
        synchronized (this) {
            t =
              this.
                workerThread;
            this.
              workerThread =
              null;
        }
        // There is nothing to stop when no worker is recorded or it has already ended.
        if (t ==
              null ||
              !t.
               isAlive(
                 )) {
            return;
        }
        try {
            this.
              log.
              debug(
                "aborting WPS");
            if (t.
                  equals(
                    java.lang.Thread.
                      currentThread(
                        ))) {
                this.
                  log.
                  warn(
                    "aborting current thread");
            }
            // abort() tells the worker's task to stop, and join() then waits until the worker has
            // finished. The task's finally block has run by the time join() returns. A worker
            // that aborts itself (from a callback) is not joined: it ends once the callback returns.
            t.
              abort(
                );
            if (!t.
                  equals(
                    java.lang.Thread.
                      currentThread(
                        ))) {
                t.
                  join(
                    );
            }
            this.
              log.
              debug(
                "finished aborting WPS");
        }
        catch (java.lang.Throwable e) {
            this.
              log.
              error(
                "abort() failed with exception",
                e);
        }
    }

    /**
     * A null callback throws at once. The running request is aborted before the credentials are
     * checked, so even a rejected call stops it.
     */
    public void getIPLocation(WPSAuthentication authentication, 
                              WPSStreetAddressLookup lookup, 
                              IPLocationCallback callback) {
        if (callback ==
              null) {
            throw new java.lang.NullPointerException(
              "callback cannot be null");
        }
        this.
          abort(
            );
        if (validateAuthentication(
                         authentication,
                         callback)) {
            startThread(
              callback,
              new IpLocationTask(
                authentication,
                lookup,
                callback));
        }
    }

    /**
     * One-shot location. After the locator gets the credentials, a ScanTask runs with period
     * FIRST_SCAN_TIME and 40 iterations around a SingleLocationHandler, which limits scanning to
     * about 20000.
     */
    public void getLocation(WPSAuthentication authentication, 
                            WPSStreetAddressLookup lookup, 
                            WPSLocationCallback callback) {
        if (callback ==
              null) {
            throw new java.lang.NullPointerException(
              "callback cannot be null");
        }
        this.
          abort(
            );
        if (validateAuthentication(
                         authentication,
                         callback)) {
            applyAuthentication(
              authentication);
            startThread(
              callback,
              new ScanTask(
                this.
                  context,
                FIRST_SCAN_TIME,
                40,
                new SingleLocationHandler(
                  authentication,
                  lookup,
                  callback)));
        }
    }

    /**
     * Package-level entry that does not abort first. If a worker is still alive, startThread()
     * refuses and the callback gets WPS_ERROR.
     */
    void startPeriodic(WPSAuthentication authentication, 
                       WPSStreetAddressLookup lookup, 
                       long period, 
                       int iterations, 
                       WPSPeriodicLocationCallback callback) {
        if (callback ==
              null) {
            throw new java.lang.NullPointerException(
              "callback cannot be null");
        }
        if (validateAuthentication(
                         authentication,
                         callback)) {
            applyAuthentication(
              authentication);
            // Example: a requested period of 200 is raised to PERIOD_MIN 500, with a warning.
            if (period <
                  WpsBase.
                    PERIOD_MIN) {
                this.
                  log.
                  warn(
                    ("requested period " +
                     period +
                     " < " +
                     WpsBase.
                       PERIOD_MIN +
                     "ms, increasing to " +
                     WpsBase.
                       PERIOD_MIN +
                     "ms"));
                period =
                  WpsBase.
                    PERIOD_MIN;
            }
            // Below 15000 ms, only a warning is logged when locator.isTilingEnabled() is false. The
            // period itself is not changed.
            if (period <
                  WpsBase.
                    PERIOD_MIN_WITHOUT_PLUGIN) {
                synchronized (this) {
                    if (!this.
                          locator.
                          isTilingEnabled(
                            )) {
                        this.
                          log.
                          warn(
                            "getPeriodicLocation() may not perform well unless setTiling() or" +
                            " setLocalFilePaths() has been used to enable local location determination.");
                    }
                }
            }
            startThread(
              callback,
              new ScanTask(
                this.
                  context,
                period,
                iterations,
                new PeriodicLocationHandler(
                  this.
                    context,
                  authentication,
                  lookup,
                  period,
                  callback)));
        }
    }

    /**
     * Aborts, validates and then hands off to startPeriodic(). Any exception along the way is
     * logged, and the callback is finished with WPS_ERROR.
     */
    public void getPeriodicLocation(WPSAuthentication authentication, 
                                    WPSStreetAddressLookup lookup, 
                                    long period, 
                                    int iterations, 
                                    WPSPeriodicLocationCallback callback) {
        if (callback ==
              null) {
            throw new java.lang.NullPointerException(
              "callback cannot be null");
        }
        try {
            this.
              abort(
                );
            if (validateAuthentication(
                             authentication,
                             callback)) {
                applyAuthentication(
                  authentication);
                this.
                  startPeriodic(
                    authentication,
                    lookup,
                    period,
                    iterations,
                    callback);
            }
        }
        catch (java.lang.Throwable e) {
            this.
              log.
              error(
                "getPeriodicLocation() failed with exception",
                e);
            finish(
              callback,
              WPSReturnCode.
                WPS_ERROR);
            return;
        }
    }

    /**
     * Registration runs on the worker like the location requests, so it also stops any running
     * request.
     */
    public void registerUser(WPSAuthentication authentication, 
                             WPSAuthentication newAuthentication, 
                             RegistrationCallback callback) {
        if (callback ==
              null) {
            throw new java.lang.NullPointerException(
              "callback cannot be null");
        }
        this.
          abort(
            );
        if (validateAuthentication(
                         authentication,
                         callback)) {
            startThread(
              callback,
              new RegistrationTask(
                authentication,
                newAuthentication,
                callback));
        }
    }

    /**
     * The worker is stopped and joined before the locator's tiling parameters change, so no scan
     * is running while they are replaced. Failures are only logged.
     */
    public void setTiling(java.lang.String tileServerURL, 
                          long maxPeriod, 
                          long maxSize, 
                          TilingListener listener) {
        try {
            this.
              abort(
                );
            this.
              locator.setTilingParameters(
                                       new TilingParams(
                                         tileServerURL,
                                         maxPeriod,
                                         maxSize,
                                         listener));
        }
        catch (java.lang.Throwable e) {
            this.
              log.
              error(
                "failed with exception",
                e);
        }
    }

    /**
     * Like setTiling(): the worker is stopped before the locator's local paths are replaced, and
     * failures are only logged.
     */
    public void setLocalFilePaths(java.util.List<java.lang.String> filePaths) {
        try {
            this.
              abort(
                );
            this.
              locator.setLocalPaths(
                                       filePaths);
        }
        catch (java.lang.Throwable e) {
            this.
              log.
              error(
                "failed with exception",
                e);
        }
    }

    /**
     * Tuning runs on the worker like other requests. A null callback throws, and bad credentials
     * end with WPS_ERROR_UNAUTHORIZED.
     */
    public void tuneLocation(WPSAuthentication authentication, 
                             WPSLocation location, 
                             TuneLocationCallback callback) {
        if (callback ==
              null) {
            throw new java.lang.NullPointerException(
              "callback cannot be null");
        }
        this.
          abort(
            );
        if (validateAuthentication(
                         authentication,
                         callback)) {
            startThread(
              callback,
              new TuneTask(
                authentication,
                location,
                callback));
        }
    }

    public static java.lang.String getVersion() {
        return BuildInfo.
          version(
            );
    }

    /**
     * Static setter on RESTClient that affects every instance. It does not abort a running
     * request.
     */
    public static void setServerUrl(java.lang.String url) {
        com.fenbetia.RESTClient.
          setServerUrl(
            url);
    }

    /**
     * Single handler: the cache branch is used while new APs plus the current location's APs stay
     * below this count.
     */
    private static final int NAPS_TO_REMOTE_WITH_LOCAL = 3;

    /**
     * Single handler: a location from fewer APs is kept, but scanning continues.
     */
    private static final int MIN_NAPS_TO_STOP = 3;

    /**
     * Timer reading a ScanTask must pass before it starts GPS tracking on battery.
     */
    private static final long MIN_PASSIVE_GPS_LOCATION_TIME =
      3000;

    /**
     * Single handler: before this elapsed time, a request with no location yet and few new APs
     * checks the cache instead of the server.
     */
    private static final long MIN_AUTO_APHUNT_LOCATION_TIME =
      3000;

    /**
     * Overlap passed to the cache's two-argument get() by the single handler.
     */
    private static final float GNS_CACHE_OVERLAP = 0.8F;

    /**
     * How long the periodic handler's local resolver may extrapolate before an uncached scan
     * triggers a remote request.
     */
    private static final long MIN_LOCAL_EXTRAPOLATION_TIME_BEFORE_REMOTE_REQ =
      5000;

    /**
     * Elapsed time the single handler must pass before it looks in the cache.
     */
    private static final long MIN_EXTRAPOLATION_BEFORE_GNS_LOOKUP =
      2000;

    /**
     * Limit on in-flight asynchronous remote requests in periodic mode.
     */
    protected static final int NUM_PENDING_REMOTE_REQUESTS_IN_PERIODIC_MODE =
      2;

    /**
     * How long periodic remote requests are held back after an unauthorized answer.
     */
    private static final long UNAUTHORIZED_RETRY_INTERVAL =
      3600000;

    /**
     * Smallest period startPeriodic() accepts. Smaller requested periods are raised to it with a
     * warning.
     */
    private static final long PERIOD_MIN =
      500;

    private static final long PERIOD_MIN_WITHOUT_PLUGIN =
      15000;

    /**
     * Period of the one-shot scan loop, and also the wait for the first power status.
     */
    private static final long FIRST_SCAN_TIME =
      500;

    /**
     * Per-iteration budget for waiting on Wi-Fi scan results.
     */
    private static final long WIFI_TIMEOUT =
      5000;
}
