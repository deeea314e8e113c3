/*
 * Wraps one Android location provider, GPS or network, behind the LocationProvider interface, with
 * the kind chosen at construction. The constructor looks up the LocationManager through Dispatcher
 * and checks that the provider appears in getProviders(false). startTracking registers the inner
 * listener. Each fix the listener accepts is converted and stored as lastLocation under this
 * object's lock before event() is called. getLastLocation returns a clone of that fix, with the
 * satellite count added when the GPS satellite listener reports one. stopTracking unregisters the
 * listener, clears the stored fix and resets the period to -1, which marks the provider as not
 * tracking.
 */
package com.fenbetia;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.fenbetia.wps.ExtendedLocation;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * A location provider based on Android LocationProvider
 */
final class AndroidLocationProvider extends LocationProvider {
    private final SkyhookLogger log = SkyhookLogger.getLogger(AndroidLocationProvider.class);

    private final Context context;
    private final String providerName;
    private final LocationManager locationManager;
    private final LocationListenerImpl listener;
    private final GpsSatelliteListener gpsStatus;
    /**
     * Most recent accepted fix, set by the listener under this object's monitor and cleared to
     * null by stopTracking.
     */
    private ExtendedLocation lastLocation;
    /**
     * Minimum time between updates passed to requestLocationUpdates, or -1 when not tracking;
     * isTracking compares it against -1.
     */
    private long trackingPeriod;

    private final class LocationListenerImpl implements LocationListener {
        public void onLocationChanged(Location location) {
            if (log.isDebugEnabled())
                log.debug("onLocationChanged(" + providerName + "," + location + ")");

            // A fix at exactly 0,0 is dropped as invalid. A fix with only one coordinate equal to
            // zero is kept.
            if (location == null || location.getLatitude() == 0 && location.getLongitude() == 0)
                log.debug("ignoring invalid location");
            else {
                synchronized (AndroidLocationProvider.this) {
                    lastLocation = convert(location);
                    // The age comes from the tick value at receipt, not from the fix's own time,
                    // which convert copies separately.
                    lastLocation.setAge(Ticks.getInstance());

                    // signal everyone there's a new location
                    event();
                }
            }
        }

        public void onProviderDisabled(String provider) {
            if (log.isDebugEnabled())
                log.debug("onProviderDisabled(" + providerName + ")");
        }

        public void onProviderEnabled(String provider) {
            if (log.isDebugEnabled())
                log.debug("onProviderEnabled(" + providerName + ")");
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (log.isDebugEnabled()) {
                log.debug("onStatusChanged(" + providerName + "," + status + "," + extras + ")");
            }
        }
    }

    /** fetches the LocationManager from the framework */
    private final Callable<LocationManager> locationManagerCallable = new Callable<LocationManager>() {
        public LocationManager call() {
            return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
    };

    /**
     * Constructor
     *
     * @param activity the activity whose context we are using
     * @param providerKind the provider to use
     * @throws ProviderException
     */
    AndroidLocationProvider(Environment activity, String providerKind) throws ProviderException {
        context = ((AndroidEnvironment)activity).getContext();

        // -1 keeps the new provider in the not-tracking state until startTracking succeeds.
        trackingPeriod = -1;

        if (GPS.equals(providerKind))
            providerName = LocationManager.GPS_PROVIDER;
        else if (NETWORK.equals(providerKind))
            providerName = LocationManager.NETWORK_PROVIDER;
        else
            throw new ProviderException("no " + providerKind + " provider available");

        // fetch the location manager from the framework
        try {
            // Waits at most 2000 ms for the lookup run through Dispatcher. A timeout, an
            // interruption or any other failure is rethrown as ProviderException by the catch below.
            locationManager = Dispatcher.submit(locationManagerCallable).get(2000, TimeUnit.MILLISECONDS);
            // This exception is thrown inside the try, so the catch below rewraps it with this one
            // as the cause.
            if (locationManager == null)
                throw new ProviderException("could not get LocationManager");
            // Only a GPS provider gets a satellite listener and gpsStatus stays null otherwise;
            // startTracking and stopTracking check providerName before touching it.
            if (LocationManager.GPS_PROVIDER.equals(providerName))
                gpsStatus = new GpsSatelliteListener(locationManager);
            else
                gpsStatus = null;
            listener = new LocationListenerImpl();
        } catch (Throwable e) {
            throw new ProviderException("could not get LocationManager", e);
        }

        // make sure the provider exists and may be used
        if (!locationManager.getProviders(false).contains(providerName)) {
            // A provider missing from the accessible list but present among all providers exists
            // yet is unavailable here, so it is reported as a permission problem; a provider
            // absent from both is reported as not available.
            if (locationManager.getAllProviders().contains(providerName))
                throw new ProviderException("activity doesn't have permission to use provider " +
                                          providerName);
            else
                throw new ProviderException("no " + providerName + " provider available");
        }
    }

    /**
     * Converts an Android Location to a Skyhook location
     *
     * @param location the location to convert
     * @return the converted location
     */
    static ExtendedLocation convert(Location location) {
        // Zero coordinates and a zero time are left unset on the result rather than copied.
        if (location == null)
            return null;

        ExtendedLocation result = new ExtendedLocation();

        if (location.getLatitude() != 0 || location.getLongitude() != 0) {
            result.setLatitude(location.getLatitude());
            result.setLongitude(location.getLongitude());
        }

        if (location.getTime() != 0)
            result.setTime(location.getTime());

        // Accuracy is rounded to the nearest whole number, so 12.5 becomes 13 and 12.4 becomes 12.
        if (location.hasAccuracy())
            result.setHPE(Math.round(location.getAccuracy()));

        if (location.hasAltitude())
            result.setAltitude(location.getAltitude());
        if (location.hasBearing())
            result.setBearing(location.getBearing());
        if (location.hasSpeed())
            result.setSpeed(location.getSpeed());

        return result;
    }

    @Override
    public LocationProvider clone(Environment activity, String provider) throws ProviderException {
        // Builds a new provider from the given environment and kind; no state of this instance
        // carries over.
        return new AndroidLocationProvider(activity, provider);
    }

    @Override
    public synchronized ExtendedLocation getLastLocation() {
        if (lastLocation == null)
            return null;

        // The count is set on the stored fix itself, so later calls still see it until the
        // listener replaces lastLocation. A count of zero or less changes nothing and records
        // nothing.
        if (gpsStatus != null) {
            int satellites = gpsStatus.getSatsInUse();
            if (satellites > 0) {
                lastLocation.setSatellites(satellites);
                // also record a copy that carries the satellite count
                LocationSource.addLocation(lastLocation.clone());
            }
        }

        return lastLocation.clone();
    }

    @Override
    public boolean isTracking() {
        return trackingPeriod > -1;
    }

    @Override
    public void startTracking(long period) {
        // Zero is accepted, since only negative periods are rejected; -1 could never be used
        // because it marks the not-tracking state.
        if (period < 0)
            throw new IllegalArgumentException("invalid period: " + period);

        // don't start tracking again with the same period
        if (period == trackingPeriod)
            return;

        // Removing the earlier registration first means a new period replaces the listener's
        // registration instead of adding a second one; it also clears the stored fix.
        stopTracking();

        try {
            // A minimum distance of 0 means updates are paced by the period alone. Callbacks
            // arrive on Dispatcher's looper.
            locationManager.requestLocationUpdates(providerName, period, 0, listener,
                                                   Dispatcher.getLooper());
        } catch (Throwable e) {
            // On failure the provider stays stopped: trackingPeriod is still -1 from stopTracking,
            // and the satellite listener is not started.
            log.info("couldn't get location updates for provider " + providerName, e);
            return;
        }

        if (providerName.equals(LocationManager.GPS_PROVIDER))
            gpsStatus.startListening();

        // Set only after registration succeeds, so isTracking turns true only once updates were
        // requested without error.
        trackingPeriod = period;

        if (log.isDebugEnabled())
            log.debug("started tracking " + providerName + " with period " + trackingPeriod);
    }

    @Override
    public void stopTracking() {
        // Nothing happens when not tracking. If removeUpdates throws, the state below is still
        // reset, so the provider counts as stopped.
        if (isTracking()) {
            try {
                locationManager.removeUpdates(listener);

                if (log.isDebugEnabled())
                    log.debug("stopped tracking " + providerName + " with period " + trackingPeriod);
            } catch (Throwable e) {
                log.warn("couldn't remove updates", e);
            }

            lastLocation = null;
            trackingPeriod = -1;

            if (providerName.equals(LocationManager.GPS_PROVIDER))
                gpsStatus.stopListening();
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[Android LocationProviderImpl(");
        sb.append(providerName);
        sb.append(")]");

        return sb.toString();
    }
}
