package com.fenbetia.wps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.ILocationManager;
import android.location.ILocationProvider;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;

import com.android.internal.location.GpsLocationProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;

/**
 * <p>
 * The XPS service provides the mechanism for the central point of XPS access.
 * It keeps track of all Android apps that have expressed interest of being
 * continuously updated about their location.
 * 
 * When Android apps show interest of being continuously updated about their
 * location, the service keeps a record on each one of them. This is necessary
 * because each app can request to be updated at a different period and/or
 * accuracy, even though the service performs the actual engine tracking. As
 * long as at least one app is interested in tracking, the service runs the
 * engine tracking procedure with the most demanding period and accuracy
 * requested, and sends every location fix to the listeners.
 * </p>
 * <p>
 * To support GPS apps, the XPS service implements a class called GpsProvider,
 * which extends the class LocationProvider. This class implements the same
 * interface as any other provider, so it is handled identically. This class is
 * also given a reference to Android's GpsLocationProvider.
 * </p>
 */

public class XpsService extends IXpsService.Stub {

    /**
     * String identifying the XPS service in the service manager.
     */
    public static final String ID = "b8c1de936712b74c";

    /**
     * Receiver for IP connectivity events.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                log.debug("got connectivity event");

                NetworkInfo networkInfo = null;
                final ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    for (final NetworkInfo info : connectivityManager.getAllNetworkInfo()) {
                        if (info.isConnected()) {
                            networkInfo = info;
                            break;
                        }
                    }
                }

                if (networkInfo != null) {
                    if (log.isDebugEnabled()) {
                        log.debug("found connected network: " + networkInfo.getTypeName() + "("
                                + networkInfo.getSubtypeName() + ")");
                    }

                    synchronized (XpsService.this) {
                        ipConnected = networkConnected = true;
                    }
                    scheduleUpdate(); // this will trigger registration and/or location retrieval
                } else {
                    log.debug("no connected network");

                    synchronized (XpsService.this) {
                        ipConnected = networkConnected = false;
                    }
                }
            }
        }
    };

    /**
     * Callback called at the end of periodic location tracking
     */
    private final WPSPeriodicLocationCallback periodicCallback =
            new WPSPeriodicLocationCallback() {

                /**
                 * Called by RX at the end of a tracking session
                 */
                @Override
                public void done() {
                    log.debug("done()");

                    synchronized (XpsService.this) {
                        if (isTrackingRequested() && !needToRestart) {
                            log.debug("XPS stopped while clients are tracking");
                        }
                        tracking = false;
                    }

                    scheduleUpdate();
                }

                /**
                 * Called by RX when an error has been encountered
                 */
                @Override
                public WPSContinuation handleError(WPSReturnCode error) {
                    log.debug("handleError(" + error + ")");

                    // Send the error to the clients
                    synchronized (XpsService.this) {
                        final Iterator<PeriodicXpsListener> iterator = listeners.values().iterator();
                        while (iterator.hasNext()) {
                            final IXpsListener currListener = iterator.next();
                            try {
                                currListener.onError(error.name());
                            } catch (RemoteException e) {
                                log.debug("listener died");
                                iterator.remove();
                            }
                        }
                    }

                    final WPSContinuation retval;
                    if (needToRestart) {
                        log.debug("stopping due to _needToRestart");
                        retval = WPSContinuation.WPS_STOP;
                    } else {
                        retval = isTrackingRequested() ? WPSContinuation.WPS_CONTINUE
                                : WPSContinuation.WPS_STOP;
                    }

                    return retval;
                }

                /**
                 * Called by RX when a position has been calculated and is available
                 */
                @Override
                public WPSContinuation handleWPSPeriodicLocation(WPSLocation wpsLocation) {
                    if (log.isDebugEnabled()) {
                        log.debug("handleWPSPeriodicLocation(" + wpsLocation + ")");
                    }

                    synchronized (XpsService.this) {
                        try {
                            // Convert the WPSLocation to a HybridLocation and save it
                            lastLocation = (ExtendedLocation) wpsLocation;
                        } catch (ClassCastException e) {
                            log.error("expected HybridLocation", e);
                            return WPSContinuation.WPS_STOP;
                        }

                        lastLocation.scanData = null;

                        // Mark down the hybrid location provider status as available
                        // to keep Android services aware of its status
                        updateStatus(android.location.LocationProvider.AVAILABLE);

                        try {
                            // If the client has asked to be updated using a GPS provider (fine
                            // location) send the location fix to Android's GPS provider
                            if (gpsTracking) {
                                final Location loc = new Location(LocationManager.GPS_PROVIDER);
                                if (fillLocation(lastLocation, loc)) {
                                    locationService.injectLocation(loc);

                                    if (log.isDebugEnabled()) {
                                        log.debug("reported fine location: " + loc);
                                    }
                                }
                            }

                            // If the client has asked to be updated using a
                            // network provider (coarse location) send the location fix
                            // to Android's network provider
                            if (networkTracking) {
                                final Location loc =
                                        new Location(LocationManager.NETWORK_PROVIDER);
                                if (fillLocation(lastLocation, loc)) {
                                    locationService.injectLocation(loc);

                                    if (log.isDebugEnabled()) {
                                        log.debug("reported coarse location: " + loc);
                                    }
                                }
                            }
                        } catch (RemoteException e) {
                            log.error("ILocationManager threw", e);
                        }

                        // Fuzz coarse location fixes

                        // create fine report for fine location listeners
                        final CachedLocationParcel fineReport = new CachedLocationParcel(lastLocation);

                        // create the coarse report for coarse location listeners
                        CachedLocationParcel coarseReport;
                        if (lastLocation.getSatellites() > 0 && lastLocation.hasHPE()) {
                            final ExtendedLocation coarseLocation =
                                    lastLocation.clone();
                            coarseReport = new CachedLocationParcel(coarseLocation);
                            // inflate GPS error to approximate network error
                            coarseLocation.setHPE(Math.round(lastLocation.getHPE() + 55));
                        } else {
                            coarseReport = fineReport;
                        }

                        // Iterate through all clients running a tracking job, and give them the
                        // location fix matching their permission
                        final Iterator<PeriodicXpsListener> iterator = listeners.values().iterator();
                        while (iterator.hasNext()) {
                            final PeriodicXpsListener currListener = iterator.next();
                            try {
                                if (currListener.hasFineLocationPermission()) {
                                    currListener.onLocationChanged(fineReport);
                                } else {
                                    currListener.onLocationChanged(coarseReport);
                                }
                            } catch (RemoteException e) {
                                log.debug("listener died");
                                iterator.remove();
                            }
                        }
                    }

                    final WPSContinuation retval;
                    if (needToRestart) {
                        log.debug("stopping due to _needToRestart");
                        retval = WPSContinuation.WPS_STOP;
                    } else {
                        retval = isTrackingRequested() ? WPSContinuation.WPS_CONTINUE
                                : WPSContinuation.WPS_STOP;
                    }

                    return retval;
                }
            };

    /**
     * Logger of the service
     */
    final com.fenbetia.SkyhookLogger log =
            com.fenbetia.SkyhookLogger.getLogger(XpsService.class);

    /**
     * Service provider responsible for interfacing with the android GpsLocationProvider
     */
    private final GpsProvider gpsProvider;

    /**
     * Service provider responsible for managing the android google location provider
     * (GoogleLocationProvider)
     */
    private final NetworkProvider networkProvider;

    /**
     * The WpsContextClient object that is used to get the location positions from hybrid source
     */
    private final WpsContextClient engine;

    /**
     * Context of the hosting process.
     */
    private final Context context;

    /**
     * LocationManager instance, used by the GPS provider to listen for satellite status
     */
    private final LocationManager locationManager;

    /**
     * LocationManager proxy, used to report locations to Android's providers
     */
    private final ILocationManager locationService;

    /**
     * Map of the clients currently running network requests. Key is the binder/remote object that
     * implements the {@link IXpsListener} interface.
     */
    private HashMap<IBinder, PeriodicXpsListener> listeners;

    /**
     * Last location provided by the hybrid source
     */
    private ExtendedLocation lastLocation = null;

    /**
     * Authentication credentials for this instance of the service. Notice that this is different
     * than the authentication associated with the HybridLocation source, which handles the actual
     * location request. This authentication is used to register the user so that we know from which
     * device we're getting requests from.
     */
    private WPSAuthentication authentication = null;

    /**
     * Is the engine already tracking?
     */
    private boolean tracking = false;

    /**
     * Is a registration thread already running?
     */
    boolean registering = false;

    /**
     * If true, tracking must restart when the current tracking session ends.
     */
    private boolean needToRestart = false;

    /**
     * If true, we have an IP connection
     */
    private boolean ipConnected = false;

    /**
     * If true, we can try to register
     */
    boolean networkConnected = false;

    /**
     * If true, the GPS provider is tracking, regardless of whether other Android apps are interested
     * in the same.
     */
    private boolean gpsTracking = false;

    /**
     * If true, the coarse location provider is tracking, regardless of whether other Android apps
     * are interested in the same.
     */
    private boolean networkTracking = false;

    /**
     * The tracking period of the engine, as configure by updateLocationTracking
     * 
     * @see updateLocationTracking()
     */
    private long trackingPeriod = -1;

    /**
     * The desired tracking period for GPS tracking, as configured by external software
     */
    private long gpsMinTime = -1;

    /**
     * The desired tracking period for coarse location tracking, as configured by external software
     */
    private long networkMinTime = -1;

    /**
     * Elapsed realtime before which registration attempts are throttled
     */
    private long retryTime = -1;

    /**
     * The tracking accuracy of the engine, as configured by updateLocationTracking
     */
    private int trackingAccuracy = -1;

    /**
     * This value is provided to Android clients upon request
     */
    private int status = android.location.LocationProvider.TEMPORARILY_UNAVAILABLE;

    /**
     * Last time at which the status attribute of this class was updated
     */
    private long statusUpdateTime = SystemClock.elapsedRealtime();

    /**
     * Android location manager service is run in the same process space. We use this object to
     * obtain access to the GPS location provider and report locations from the GPS.
     */
    private GpsLocationProvider gpsLocationProvider;

    /**
     * Creates the XpsService.
     * 
     * @param context The context of the hosting process, used to create subservices
     * @param locationService The location manager service proxy
     */
    public XpsService(Context context, ILocationManager locationService) {
        this.context = context;
        this.locationService = locationService;

        locationManager = createLocationManager();

        // Initialize the gps provider
        gpsProvider = new GpsProvider();

        // Initialize the network provider
        networkProvider = new NetworkProvider();

        // Install the prototype provider used to create the GPS and network providers
        com.fenbetia.LocationProvider.setPrototype(new FallbackProvider());

        // Create the location engine
        engine = new WpsContextClient(this.context);

        // Enable the tiling for the RX
        final File tileDirectory = new File("/data/system/location/xps/" + "/tiles/");
        if (!tileDirectory.exists() && !tileDirectory.mkdirs()) {
            log.error("couldn't enable tiling because directory creation failed");
        } else {
            engine.setTiling(tileDirectory.getAbsolutePath(), 1L, 524288L, null);
        }

        // Create the list of listeners
        listeners = new HashMap<IBinder, PeriodicXpsListener>();

        // Register for IP connectivity event notifications
        final IntentFilter connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(connectivityReceiver, connectivityFilter);

        // Register as a system service so clients can find it
        ServiceManager.addService(ID, this);

        // Start the XPS service
        scheduleUpdate();
    }

    /**
     * Class used to get the LocationManager instance
     * 
     * @return A valid android's LocationManager instance
     */
    private LocationManager createLocationManager() {

        LocationManager retval = null;

        // invoke android.location.LocationManager(Context, ILocationManager) constructor
        try {
            retval =
                    LocationManager.class.getConstructor(Context.class,
                            ILocationManager.class).newInstance(context, locationService);
            log.debug("got LocationManager instance");
        } catch (Throwable ex) {
            log.error("couldn't get LocationManager instance", ex);
        }

        return retval;
    }

    /**
     * Translates a android.location.Location object to a {@link HybridLocation} object
     * 
     * @param wpsLocation The Android location to convert
     * @return A valid HybridLocation object or null if there was an error
     */
    private static ExtendedLocation toHybridLocation(Location wpsLocation) {
        if (wpsLocation == null) {
            return null;
        }

        final ExtendedLocation retval = new ExtendedLocation();

        if (wpsLocation.getLatitude() != 0 || wpsLocation.getLongitude() != 0) {
            retval.setLatitude(wpsLocation.getLatitude());
            retval.setLongitude(wpsLocation.getLongitude());
        }

        if (wpsLocation.getTime() != 0) {
            retval.setTime(wpsLocation.getTime());
        }

        if (wpsLocation.hasAccuracy()) {
            retval.setHPE(Math.round(wpsLocation.getAccuracy()));
        }

        if (wpsLocation.hasAltitude()) {
            retval.setAltitude(wpsLocation.getAltitude());
        }

        if (wpsLocation.hasBearing()) {
            retval.setBearing(wpsLocation.getBearing());
        }

        if (wpsLocation.hasSpeed()) {
            retval.setSpeed(wpsLocation.getSpeed());
        }

        return retval;
    }

    /**
     * Update the status to the given value, and update the timestamp.
     */
    private synchronized void updateStatus(int newStatus) {
        if (status != newStatus) {
            log.debug("updateStatus()");
            statusUpdateTime = SystemClock.elapsedRealtime();
            status = newStatus;
        }
    }

    /**
     * Schedule an update after the given delay.
     * 
     * @see updateLocationTracking
     */
    private void scheduleLocationUpdate(long delay) {
        com.fenbetia.Dispatcher.submitDelayed(new Runnable() {
            @Override
            public void run() {
                updateLocationTracking();
            }
        }, delay);
    }

    /**
     * Sets the authentication credentials for the location engine. This is done when the XPS has
     * registered. Saves them to file for use in future runs.
     */
    private synchronized void setAuthentication(WPSAuthentication authentication) {
        if (this.authentication != authentication) {
            this.authentication = authentication;
            saveAuthentication(authentication);
        }

        // We no longer need to listen for connection events
        context.unregisterReceiver(connectivityReceiver);
    }

    /**
     * Registers the user.
     * 
     * @param throttle Should we throttle the requests so as to not trash servers?
     */
    private void register(boolean throttle) {
        WPSAuthentication userAuth;
        WPSAuthentication appAuth;

        synchronized (this) {
            // already in registration or credentials already validated
            if (registering || authentication != null) {
                return;
            }

            // throttle registration requests
            if (throttle) {
                final long now = SystemClock.elapsedRealtime();
                final long dt = retryTime - now;
                if (dt > DateUtils.SECOND_IN_MILLIS) {
                    if (log.isDebugEnabled()) {
                        log.debug("throttling registration for " + dt + " ms");
                    }

                    scheduleLocationUpdate(dt);
                    return;
                }
            }

            authentication = loadAuthentication();
            userAuth = createAuthentication();

            // if there saved authentication credentials
            if (authentication != null) {
                if (userAuth != null) {
                    // authentication corrupted
                    if (!authentication.equals(userAuth)) {
                        log.debug("serialized authentication corrupted");
                        authentication = null;
                    }

                    // authentication validated
                    else {
                        log.debug("serialized authentication validated");
                    }
                }

                // can't validate authentication yet
                else {
                    log.debug("can't validate serialized authentication");
                    authentication = null;
                }
            }

            if (authentication != null) {
                // we don't need to do anything else now
                setAuthentication(authentication);
                return;
            }

            // no authentication credentials and can't create none
            else if (userAuth == null) {
                log.error("can't register yet");
                scheduleRegistrationRetry();
                return;
            }

            // no IP connection
            else if (!ipConnected) {
                log.info("no IP connection, can't register yet");

                // wait until there is IP connectivity
                return;
            }

            appAuth = defaultAuthentication();
            registering = true;
        }

        // add the authentication information to the service
        final WPSAuthentication authentication = userAuth;
        final RegistrationCallback callback = new RegistrationCallback() {
            private boolean success;

            @Override
            public void done() {
                log.debug("registration done");

                synchronized (XpsService.this) {
                    if (success) {
                        setAuthentication(authentication);
                    } else {
                        scheduleRegistrationRetry();
                    }

                    registering = false;
                    networkConnected = false;
                }
            }

            @Override
            public WPSContinuation handleError(WPSReturnCode error) {
                log.error("registration failed: " + error);
                synchronized (XpsService.this) {
                    success = false;
                    return WPSContinuation.WPS_STOP;
                }
            }

            @Override
            public void handleSuccess() {
                log.debug("registration successful");
                success = true;
            }
        };

        log.debug("beginning registration");
        engine.registerUser(appAuth, authentication, callback);
    }

    /**
     * Fill the location object with the position data from the hybrid location object
     * 
     * @return True if the hybrid location provided has fixed position data
     */
    private static synchronized boolean fillLocation(ExtendedLocation location, Location retval) {
        boolean isGPS = retval.getProvider().equals(LocationManager.GPS_PROVIDER);
        if (location == null) {
            return false;
        }

        retval.setLatitude(location.getLatitude());
        retval.setLongitude(location.getLongitude());

        if (location.hasAltitude()) {
            retval.setAltitude((float) location.getAltitude());
        }

        if (location.hasBearing()) {
            retval.setBearing((float) location.getBearing());
        }

        if (location.hasHPE()) {
            retval.setAccuracy(location.getHPE());
        }

        if (location.hasSpeed()) {
            retval.setSpeed((float) (location.getSpeed() * 1000.0 / 3600.0));
        }

        if (location.hasTime()) {
            retval.setTime(location.getTime());
        }

        if (isGPS && (location.getNAP() > 0 || location.getNCell() > 0 || location.getSatellites() > 0)) {
            final Bundle bundle = new Bundle();
            if (location.getNAP() > 0) {
                bundle.putInt("aps", location.getNAP());
            }
            if (location.getNCell() > 0) {
                bundle.putInt("cells", location.getNCell());
            }
            if (isGPS && location.getSatellites() > 0) {
                bundle.putInt("satellites", location.getSatellites());
            }
            retval.setExtras(bundle);
        }

        if (!isGPS && retval.hasAccuracy() && location.getSatellites() > 0) {
            // inflate the accuracy of satellite fixes reported as coarse locations
            retval.setAccuracy(retval.getAccuracy() + 55);
        }

        return true;
    }

    /**
     * @return The Android GPS location provider
     */
    private synchronized GpsLocationProvider getGpsLocationProvider() {
        return gpsLocationProvider;
    }

    /**
     * Returns the names of the packages belonging to this Android uid
     */
    private String getPackageNames(int uid) {
        final PackageManager pm = context.getPackageManager();
        final String[] names = pm.getPackagesForUid(uid);
        if (names == null) {
            return String.valueOf(uid);
        }
        final StringBuilder rval = new StringBuilder();
        for (String name : names) {
            if (rval.length() > 0) {
                rval.append(", ");
            }
            rval.append(name);
        }
        return rval.toString();
    }

    /**
     * Saves the authentication credentials to file.
     */
    private void saveAuthentication(WPSAuthentication authentication) {
        final File file = new File("/data/system/location/xps/" + "/authentication");
        FileOutputStream fileStream = null;
        ObjectOutputStream objectStream = null;

        try {
            fileStream = new FileOutputStream(file, false);
            objectStream = new ObjectOutputStream(fileStream);
            objectStream.writeObject(authentication);
            log.debug("wrote authentication to file");
        } catch (Throwable ex) {
            log.error("couldn't serialize authentication", ex);
        }

        try {
            if (objectStream != null) {
                objectStream.close();
            }

            if (fileStream != null) {
                fileStream.close();
            }
        } catch (Throwable ex) {
            log.debug("couldn't close authentication file streams", ex);
        }
    }

    /**
     * Creates location credentials for this device.
     */
    private WPSAuthentication createAuthentication() {

        // get device IMEI to use as username
        String imei;
        try {
            final TelephonyManager manager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = manager.getDeviceId();
            if (imei == null || imei.length() < 8) {
                log.error("can't calculate username, invalid IMEI: " + imei);
                return null;
            }
        } catch (Throwable ex) {
            log.debug("couldn't get device ID");
            return null;
        }

        // try to anonymize IMEI
        try {
            // use the MD5 checksum of the IMEI for privacy
            final MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(imei.getBytes("UTF-8"));
            final byte[] bytes = md5.digest();

            // use only the first 8 characters of the IMEI
            final StringBuilder builder = new StringBuilder(25);
            builder.append(imei.substring(0, 8));
            builder.append('-');
            for (int i = 0; i < bytes.length; i++) {
                builder.append(Integer.toHexString(bytes[i] & 0xff));
            }

            // get the authentication credentials
            final WPSAuthentication authentication = defaultAuthentication();
            return new WPSAuthentication(builder.toString(), authentication.getRealm());
        } catch (Throwable ex) {
            log.error("can't calculate username", ex);
            return null;
        }
    }

    /**
     * @return The default server authentication
     */
    private WPSAuthentication defaultAuthentication() {

        // use the product and manufacturer as auto-registration credentials
        final String product = SystemProperties.get("ro.product.name");
        if (product != null) {
            log.debug("product name: " + product);
        }

        final String manufacturer = SystemProperties.get("ro.product.manufacturer");
        if (manufacturer != null) {
            log.debug("manufacturer name: " + manufacturer);
        }

        if (product == null || manufacturer == null || manufacturer.equals("unknown")) {
            log.debug("couldn't get both product name and manufacturer,"
                    + " using default autoregistration user/realm");
            return new WPSAuthentication("AUTOREGISTRATION_USER", "AUTOREGISTRATION_REALM");
        }

        return new WPSAuthentication(product, manufacturer);
    }

    /**
     * At the next update, retry registration.
     */
    final synchronized void scheduleRegistrationRetry() {
        final long delay = 60 * DateUtils.SECOND_IN_MILLIS
                + (long) (Math.random() * 60.0 * DateUtils.SECOND_IN_MILLIS);
        retryTime = SystemClock.elapsedRealtime() + delay;
        scheduleLocationUpdate(delay);
    }

    /**
     * Loads the authentication credentials from file. Returns null if has never been serialized.
     */
    private WPSAuthentication loadAuthentication() {

        final File file = new File("/data/system/location/xps/" + "/authentication");
        if (!file.canRead()) {
            log.debug("can't read authentication file");
            return null;
        }

        FileInputStream fileStream = null;
        ObjectInputStream objectStream = null;
        try {
            fileStream = new FileInputStream(file);
            objectStream = new ObjectInputStream(fileStream);
            return (WPSAuthentication) objectStream.readObject();
        } catch (Throwable ex) {
            log.error("authentication file corrupt", ex);
            return null;
        } finally {
            if (objectStream != null) {
                try {
                    objectStream.close();
                } catch (Throwable ex) {
                    log.error("couldn't close authentication ObjectInputStream", ex);
                }
            }

            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (Throwable ex) {
                    log.error("couldn't close authentication FileInputStream", ex);
                }
            }
        }
    }

    /**
     * @return The period at which to run the tracking job
     */
    private synchronized long getTrackingPeriod() {
        assert (gpsTracking || networkTracking || !listeners.isEmpty());

        // Find minimum update time
        long minTime = Long.MAX_VALUE;

        // Use the current time set by the GPS and the networks provider
        if (gpsTracking) {
            minTime =
                    Math.min(minTime, Math
                            .max(DateUtils.SECOND_IN_MILLIS, gpsMinTime));
        }
        if (networkTracking) {
            minTime =
                    Math.min(minTime, Math.max(DateUtils.SECOND_IN_MILLIS,
                            networkMinTime));
        }

        // Also use the time set by Android clients
        if (!listeners.isEmpty()) {
            final Iterator<PeriodicXpsListener> iterator = listeners.values().iterator();
            while (iterator.hasNext()) {
                final PeriodicXpsListener record = iterator.next();
                minTime = Math.min(minTime, Math.max(1000, record.getPeriod() * 1000));
            }
        }

        return minTime;
    }

    /**
     * @return Returns desired accuracy. The smallest number is the most demanding.
     */
    private synchronized int getDesiredAccuracy() {
        assert (gpsTracking || networkTracking || !listeners.isEmpty());

        // Find most demanding accuracy
        int minAccuracy = Integer.MAX_VALUE;

        // Use the accuracy set by the GPS and the network provider
        if (gpsTracking) {
            // get as accurate a fix as possible
            minAccuracy = Math.min(minAccuracy, 10);
        }
        if (networkTracking) {
            // accuracy is less important
            minAccuracy = Math.min(minAccuracy, 100);
        }

        // Also use the accuracy set by Android clients
        if (!listeners.isEmpty()) {
            final Iterator<PeriodicXpsListener> iterator = listeners.values().iterator();
            while (iterator.hasNext()) {
                final PeriodicXpsListener record = iterator.next();
                minAccuracy = Math.min(minAccuracy, Math.max(0, record.getDesiredAccuracy()));
            }
        }

        return minAccuracy;
    }

    /**
     * @return True if at least one of the clients has fine location permission
     */
    private synchronized boolean hasFinePermissionClient() {
        boolean hasFineLocation = gpsTracking;

        if (!hasFineLocation) {
            final Iterator<PeriodicXpsListener> iterator = listeners.values().iterator();
            while (iterator.hasNext()) {
                final PeriodicXpsListener record = iterator.next();
                if (record.hasFineLocationPermission()) {
                    hasFineLocation = true;
                    break;
                }
            }
        }

        return hasFineLocation;
    }

    /**
     * Request an update of the location tracking procedure to be scheduled as soon as possible.
     * 
     * @see updateLocationTracking
     */
    private void scheduleUpdate() {
        com.fenbetia.Dispatcher.submit(new Runnable() {
            @Override
            public void run() {
                updateLocationTracking();
            }
        });
    }

    /**
     * Updates the state of the service based on tracking state of clients: registers the user,
     * starts tracking, restarts it or aborts it.
     */
    final void updateLocationTracking() {

        final boolean debug = log.isDebugEnabled();
        boolean register = false;
        boolean abort = false;
        boolean start = false;
        boolean throttle = false;
        WPSAuthentication trackingAuthentication = null;

        // Tracking period requested by the clients
        long period = -1;

        // Desired accuracy requested by the clients or default
        int desiredAccuracy = -1;

        // Should we disable the GPS?
        boolean shouldControlGPSStatus = false;

        synchronized (this) {
            // should track
            final boolean should = isTrackingRequested();
            shouldControlGPSStatus = (!hasFinePermissionClient());

            // status: no tracking requested, not tracking and not registered
            if (!should && !tracking && authentication == null) {
                // register
                needToRestart = false;
                throttle = !networkConnected;
                register = true;
                log.debug("will attempt to register");
            }

            // status: tracking requested but not tracking yet
            else if (should && !tracking) {
                // need tracking authentication
                if (authentication == null) {
                    log.debug("will run prior to registering");
                    trackingAuthentication = createAuthentication();
                    if (trackingAuthentication == null) {
                        log.warn("couldn't generate location auth");
                    }
                } else {
                    trackingAuthentication = authentication;
                }

                // restart
                if (needToRestart) {
                    log.debug("restarting tracking");
                }

                // start
                else {
                    log.debug("will start tracking");
                }
                tracking = start = true;
                needToRestart = false;

                // get period and store it
                period = getTrackingPeriod();
                trackingPeriod = period;

                // get desired accuracy
                desiredAccuracy = getDesiredAccuracy();
                trackingAccuracy = desiredAccuracy;
                if (debug) {
                    log.debug("tracking period is " + period + ", desired accuracy is "
                            + desiredAccuracy);
                }
            }

            // status: currently tracking
            else if (tracking) {
                // stop
                if (!should) {
                    needToRestart = false;
                    log.debug("will stop tracking");
                    updateStatus(android.location.LocationProvider.TEMPORARILY_UNAVAILABLE);
                    abort = true;
                }

                // check if tracking parameters are still as they were when first set
                else if (getTrackingPeriod() == trackingPeriod) {
                    // do nothing
                }

                // major change: abort and restart
                else if ((trackingPeriod - getTrackingPeriod()) > DateUtils.SECOND_IN_MILLIS * 5) {
                    needToRestart = true;
                    if (debug) {
                        log.debug("will abort and restart tracking due to tracking period"
                                + " change(" + trackingPeriod + "!=" + getTrackingPeriod() + ")");
                    }
                    abort = true;
                }

                // minor change: restart gracefully
                else {
                    needToRestart = true;
                    if (debug) {
                        log.debug("will gracefully restart tracking due to tracking period"
                                + " change(" + trackingPeriod + "!=" + getTrackingPeriod() + ")");
                    }
                }
            }

            // status: not tracking and already registered
            else {
                // nothing to do
            }
        }

        // log state
        if (debug) {
            log.debug("updateLocationTracking(): start=" + start + " register=" + register
                    + " abort=" + abort);
        }

        // stop the GPS if no client has fine location permission
        if (shouldControlGPSStatus) {
            gpsProvider.stopTracking();
        }

        // abort current run
        if (abort) {
            engine.abort();
        }

        // register the user
        else if (register) {
            register(throttle);
        }

        // start tracking location
        else if (start) {
            engine.getXPSLocation(trackingAuthentication, (int) (period / DateUtils.SECOND_IN_MILLIS),
                    desiredAccuracy, periodicCallback);
        }
    }

    /**
     * @return True if the XPS service needs to be tracking as current device state dictates
     */
    private synchronized boolean isTrackingRequested() {
        return (gpsTracking || networkTracking || !listeners.isEmpty());
    }

    /**
     * @return True if the Android network provider is currently tracking
     */
    private synchronized boolean isNetworkTracking() {
        return networkTracking;
    }

    public void addListener(int pid) {

        if (log.isDebugEnabled()) {
            log.debug("addListener(" + getPackageNames(pid) + ")");
        }

        if (networkProvider != null) {
            networkProvider.onAddListener(pid);
        }
    }

    @Override
    public synchronized void getLocation(int minimumUpdateTimeMsec, int desiredAccuracy,
            IXpsListener listener) throws RemoteException {

        // create the client record object to keep track of the client's needs
        final boolean hasCoarseLocationPermission =
                context.checkCallingPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
        final boolean hasFineLocationPermission =
                context.checkCallingPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
        if (!hasCoarseLocationPermission && !hasFineLocationPermission) {
            throw new SecurityException("XPS Service requires "
                    + android.Manifest.permission.ACCESS_COARSE_LOCATION + " or "
                    + android.Manifest.permission.ACCESS_FINE_LOCATION);
        }

        final PeriodicXpsListener record =
                new PeriodicXpsListener(listener, minimumUpdateTimeMsec, desiredAccuracy,
                        hasFineLocationPermission) {
                    @Override
                    public void binderDied() {
                        log.debug("binderDied()");

                        boolean didRemove;
                        synchronized (XpsService.this) {
                            final PeriodicXpsListener record = listeners.remove(asBinder());
                            didRemove = (record != null);
                        }

                        if (didRemove) {
                            log.debug("removed listener");
                            scheduleUpdate();
                        } else {
                            log.error("couldn't find listener to remove");
                        }
                    }
                };

        // save the client's record and update the service tracking state
        listeners.put(listener.asBinder(), record);
        try {
            record.linkToDeath();
        } catch (RemoteException re) {
            listeners.remove(listener.asBinder());
            throw re;
        }

        scheduleUpdate();
    }

    public synchronized int getNetworkStatus(Bundle extras) {

        log.debug("getNetworkStatus()");

        return status;
    }

    public synchronized int getStatus(Bundle extras) {

        log.debug("getStatus()");

        // Add the number of satellites in view
        if (status == android.location.LocationProvider.AVAILABLE && extras != null
                && lastLocation != null) {
            if (lastLocation.getSatellites() > 0) {
                extras.putInt("satellites", lastLocation.getSatellites());
            }
            if (lastLocation.getNAP() > 0) {
                extras.putInt("aps", lastLocation.getNAP());
            }
            if (lastLocation.getNCell() > 0) {
                extras.putInt("cells", lastLocation.getNCell());
            }
        }

        return status;
    }

    public synchronized long getStatusUpdateTime() {
        return statusUpdateTime;
    }

    public synchronized void installLocationProvider(String name, ILocationProvider provider) {

        if (provider != null && LocationManager.NETWORK_PROVIDER.equals(name)) {
            log.debug("not installing Google Network Location fallback");
        }
    }

    public void newGpsLocation(Location location) {
        if (log.isDebugEnabled()) {
            log.debug("newGpsLocation()" + " location: " + location);
        }
        gpsProvider.onGpsLocation(location);
    }

    public void removeListener(int pid) {

        if (log.isDebugEnabled()) {
            log.debug("removeListener(" + getPackageNames(pid) + ")");
        }

        if (networkProvider != null) {
            networkProvider.onRemoveListener(pid);
        }
    }

    public synchronized void setGpsMinTime(long minTime) {
        if (gpsMinTime != minTime) {
            gpsMinTime = minTime;
            scheduleUpdate();
        }
    }

    public synchronized void setGpsProvider(GpsLocationProvider gpsLocationProvider) {
        this.gpsLocationProvider = gpsLocationProvider;
    }

    public synchronized void setGpsTracking(boolean tracking) {
        if (log.isDebugEnabled()) {
            log.debug("setGpsTracking(" + tracking + ")");
        }

        if (gpsTracking != tracking) {
            gpsTracking = tracking;
            scheduleUpdate();
        }
    }

    public void setNetworkEnabled(boolean enabled) {
        networkProvider.setEnabled(enabled);
    }

    public synchronized void setNetworkMinTime(long minTime) {
        if (networkMinTime != minTime) {
            networkMinTime = minTime;
            scheduleUpdate();
        }
    }

    public synchronized void setNetworkTracking(boolean tracking) {
        if (log.isDebugEnabled()) {
            log.debug("setNetworkTracking(" + tracking + ")");
        }

        if (networkTracking != tracking) {
            networkTracking = tracking;
            scheduleUpdate();
        }
    }

    /**
     * Request the service to stop sending updates to the specified client.
     * 
     * @param listener The client which wishes to stop receiving updates
     */
    @Override
    public synchronized void stop(IXpsListener listener) {
        log.debug("stop(listener pid=" + Binder.getCallingPid() + ")");

        final PeriodicXpsListener record = listeners.remove(listener.asBinder());
        if (record != null) {
            log.debug("removed listener");
            record.unlinkToDeath();
            scheduleUpdate();
        } else {
            log.error("couldn't find listener to remove");
        }
    }

    /**
     * Provide a current view of the device network state to the
     * {@link NetworkProvider}.
     * 
     * @param state The current network state of the device
     */
    public void updateNetworkState(int state) {
        networkProvider.updateNetworkState(state);
    }

    /**
     * Provide a current view of the device network state to the
     * {@link NetworkProvider}.
     * 
     * @param state The current network state of the device
     * @param info The current state of the network the device is connected to
     */
    public void updateNetworkState(int state, NetworkInfo info) throws RemoteException {
        networkProvider.updateNetworkState(state, info);
    }

    /**
     * Private class for exposing inherited protected functionality from the LocationProvider class.
     * Used to provide a local source of location fixes for Android clients.
     */
    private class GpsProvider extends com.fenbetia.LocationProvider {

        /**
         * The last calculated position fix from the GPS provider
         */
        private ExtendedLocation lastFix = null;

        /**
         * Is the provider already tracking
         */
        private boolean tracking = false;

        /**
         * Listener used to get the number of satellites in use
         */
        private com.fenbetia.GpsSatelliteListener satelliteListener;

        /**
         * Age of the last position fix
         */
        private com.fenbetia.Ticks age;

        /**
         * GPS location provider object
         */
        private GpsLocationProvider provider;

        /**
         * Copy of the last GPS position received from Android, used to detect cached fixes.
         */
        private Location gpsLocation;

        private GpsProvider() {
            super();
        }

        /**
         * Notifies that a location has changed. Updates all location listeners.
         */
        private synchronized void onGpsLocation(Location location) {

            if (location == null) {
                lastFix = null;
                return;
            }

            if (gpsLocation == null) {
                gpsLocation = new Location(LocationManager.GPS_PROVIDER);
            }

            // Android caches it's GPS locations. Compare timestamps and ignore cached position
            // fixes
            else if (gpsLocation.getTime() == location.getTime()) {
                log.debug("got cached GPS location, ignoring");
                return;
            }

            gpsLocation.set(location);

            if (tracking) {

                // ignore invalid 0,0 GPS fixes
                if (location.getLatitude() != 0 || location.getLongitude() != 0) {

                    age = com.fenbetia.Ticks.getInstance();

                    lastFix = toHybridLocation(location);

                    // check if fix has satellites in it
                    if (satelliteListener != null) {

                        final int satsInUse = satelliteListener.getSatsInUse();
                        if (satsInUse > 0) {
                            lastFix.setSatellites(satsInUse);
                        }
                    }
                    lastFix.setAge(age);
                    com.fenbetia.LocationSource.addLocation(lastFix.clone());

                    event();
                } else {
                    log.debug("ignoring invalid location");
                }
            }

            // no GPS locations when we shouldn't be turned on
            else {
                log.debug("got GPS location while not tracking");
                lastFix = null;
            }
        }

        @Override
        protected com.fenbetia.LocationProvider clone(
                com.fenbetia.Environment options, String type)
                throws com.fenbetia.ProviderException {

            if (!"GPS".equals(type)) {
                throw new com.fenbetia.ProviderException("provider " + type + " not supported.");
            }

            if (provider == null) {
                provider = getGpsLocationProvider();

                // try to get GPS satellite count for advanced users
                if (locationManager != null) {
                    satelliteListener = new com.fenbetia.GpsSatelliteListener(locationManager);
                } else {
                    log.warn("GPS status listener not available, satellite count may" + " be inaccurate");
                }
            }

            if (provider == null) {
                throw new com.fenbetia.ProviderException("couldn't get GpsLocationProvider");
            }

            return this;
        }

        @Override
        public synchronized ExtendedLocation getLastLocation() {
            return (lastFix == null) ? null : lastFix.clone();
        }

        @Override
        public synchronized boolean isTracking() {
            return tracking;
        }

        @Override
        public synchronized void startTracking(long period) {
            if (provider != null) {
                final boolean hasFinePermission = hasFinePermissionClient();
                if (hasFinePermission) {
                    // try to get GPS satellite count for advanced users
                    if (satelliteListener != null) {
                        satelliteListener.startListening();
                    }

                    // set period and enable GPS
                    provider.setMinTimeForXps(period);
                    provider.enableNavigating(true);
                    tracking = true;
                } else {
                    log.debug("no client has permission to enable the GPS");
                }
            }
        }

        @Override
        public synchronized void stopTracking() {
            if (provider != null) {

                // disable GPS
                provider.enableNavigating(false);
                provider.setMinTimeForXps(Long.MAX_VALUE);

                // stop listening for satellite status
                if (satelliteListener != null) {
                    satelliteListener.stopListening();
                }
                tracking = false;
                lastFix = null;
            }
        }

        @Override
        public String toString() {
            return "androidFirmware:GPS";
        }
    }

    private class NetworkProvider extends com.fenbetia.LocationProvider {

        /**
         * Android's Google Network Location Provider.
         */
        private ILocationProvider googleProvider;

        /**
         * Last minimum tracking period the Google provider used. 'Cached' to avoid a remote call.
         */
        private long lastPeriod;

        /**
         * Is the provider already tracking?
         */
        private boolean tracking;

        /**
         * Has the provider been enabled by clients?
         */
        private boolean enabled;

        /**
         * Network state last reported to the service
         */
        private int networkState;

        /**
         * Network information object representing the state of the device's current network
         * connection
         */
        private NetworkInfo networkInfo;

        private NetworkProvider() {
            super();
            tracking = false;
        }

        private void onAddListener(int pid) {
        }

        private synchronized void setNetworkState(int networkState, NetworkInfo networkInfo) {
            if (googleProvider == null) {
                log.debug("setNetworkState(): Google Network Location Provider not installed");
                return;
            }
            try {
                final Method method = googleProvider.getClass().getDeclaredMethod(
                        "updateNetworkState", int.class, NetworkInfo.class);
                method.invoke(googleProvider, networkState, networkInfo);
                log.debug("setNetworkState(): updated Google Network Location Provider network"
                        + " state using method 1");
            } catch (Throwable ex1) {
                try {
                    final Method method2 = googleProvider.getClass().getDeclaredMethod(
                            "updateNetworkState", int.class);
                    method2.invoke(googleProvider, networkState);
                    log.debug("setNetworkState(): updated Google Network Location Provider network"
                            + " state using method 2");
                } catch (Throwable ex2) {
                    log.error("setNetworkState(): couldn't update Google Network Location"
                            + " Provider network state", ex2);
                }
            }
        }

        private synchronized void setEnabled(boolean enabled) {
            this.enabled = enabled;

            if (googleProvider != null) {
                try {
                    if (enabled) {
                        googleProvider.enable();
                    } else {
                        tracking = false;
                        googleProvider.disable();
                    }
                } catch (Throwable ex) {
                    log.error("exception calling Google provider", ex);
                    tracking = false;
                    lastPeriod = -1;
                    googleProvider = null;
                }
            }

        }

        private void onRemoveListener(int pid) {
        }

        @Override
        protected com.fenbetia.LocationProvider clone(
                com.fenbetia.Environment options, String type)
                throws com.fenbetia.ProviderException {
            if (!"NETWORK".equals(type)) {
                throw new com.fenbetia.ProviderException("provider " + type + " not available");
            }
            return this;
        }

        @Override
        public ExtendedLocation getLastLocation() {
            return null;
        }

        @Override
        public synchronized boolean isTracking() {
            return (googleProvider == null) ? false : tracking;
        }

        /**
         * Sets the google network location fallback
         */
        public synchronized void setGoogleProvider(ILocationProvider provider) {
            googleProvider = provider;
            setEnabled(enabled);
        }

        @Override
        public synchronized void startTracking(long minTime) {

            // Can't do anything if we don't have a provider to call
            if (googleProvider == null) {
                log.debug("startTracking(): Google Network Location Provider not installed");
                return;
            }

            // Is there anyone who needs the coarse location?
            else if (!isNetworkTracking()) {
                log.debug("startTracking(): no network location clients connected,"
                        + " won't use Google Network Location provider");
                return;
            }

            try {
                if (googleProvider.isEnabled()) {
                    if (!tracking) {
                        log.debug("Google Network Location Provider is enabled,"
                                + " enabling tracking");
                        googleProvider.enableLocationTracking(true);
                        setNetworkState(networkState, networkInfo);
                        tracking = true;
                    } else {
                        log.debug("Google Network Location Provider already tracking");
                    }

                    // set new minimum tracking period, if necessary
                    if (minTime != lastPeriod) {
                        if (log.isDebugEnabled()) {
                            log.debug("Setting Google Network Location Provider"
                                    + " tracking period to " + minTime);
                        }
                        googleProvider.setMinTime(minTime);
                        lastPeriod = minTime;
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug("Google Network Location Provider tracking"
                                    + " period is already" + minTime);
                        }
                    }
                }
                else {
                    log.debug("Google Network Location Provider is not enabled,"
                            + " unable to enable tracking.");
                }
            } catch (Throwable ex) {
                log.error("exception calling Google Provider", ex);
                tracking = false;
                lastPeriod = -1;
                googleProvider = null;
            }
        }

        @Override
        public synchronized void stopTracking() {
            try {
                if (googleProvider == null) {
                    log.debug("stopTracking(): Google Network Location Provider not installed");
                    return;
                }

                if (googleProvider.isEnabled()) {
                    googleProvider.enableLocationTracking(false);
                    setNetworkState(1, null);
                }
            } catch (Throwable ex) {
                log.error("exception calling Google Provider", ex);
                googleProvider = null;
            } finally {
                tracking = false;
                lastPeriod = -1;
            }
        }

        @Override
        public String toString() {
            return "androidFirmware:GoogleFallback";
        }

        public synchronized void updateNetworkState(int networkState) {
            this.networkState = networkState;
        }

        public synchronized void updateNetworkState(int networkState, NetworkInfo networkInfo)
                throws RemoteException {
            this.networkState = networkState;
            this.networkInfo = networkInfo;
        }
    }

    /**
     * Empty android provider that indicates that no provider was found. The clone method will point
     * to one of the two providers supported by the service
     */
    private class FallbackProvider extends com.fenbetia.LocationProvider {

        @Override
        protected com.fenbetia.LocationProvider clone(
                com.fenbetia.Environment options, String type)
                throws com.fenbetia.ProviderException {
            if ("GPS".equals(type)) {
                return gpsProvider.clone(options, type);
            } else if ("NETWORK".equals(type)) {
                return networkProvider.clone(options, type);
            }
            throw new com.fenbetia.ProviderException("provider " + type + " not available");
        }

        @Override
        public ExtendedLocation getLastLocation() {
            return null;
        }

        @Override
        public boolean isTracking() {
            return false;
        }

        @Override
        public void startTracking(long minTime) {
        }

        @Override
        public void stopTracking() {
        }
    }
}
