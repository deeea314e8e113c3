package com.fenbetia;

import com.fenbetia.wps.ExtendedLocation;

/**
 * A LocationProvider tracks the user's location while tracking is started and provides the most
 * recent location from getLastLocation(). Tracking is stopped with stopTracking().
 */

public abstract class LocationProvider extends EventSourceBase
{
    /** Use the Android network location provider. */
    public static final String NETWORK = "NETWORK";

    /** Use the Android GPS provider. */
    public static final String GPS = "GPS";

    /**
     * No-op provider: it never tracks, always returns a null location, and clone() returns this
     * same instance.
     */
    public static final LocationProvider NULL_LOCATION_PROVIDER = new LocationProvider()
    {
        @Override
        public LocationProvider clone(Environment environment, String providers) throws ProviderException
        {
            return this;
        }

        @Override
        public boolean isTracking()
        {
            return false;
        }

        @Override
        public void startTracking(long timeLimit)
        {
        }

        @Override
        public void stopTracking()
        {
        }

        @Override
        public ExtendedLocation getLastLocation()
        {
            return null;
        }
    };

    /** The prototype {@link LocationProvider} to clone. */
    private static LocationProvider prototype = null;

    /**
     * Whether this {@link LocationProvider} is tracking.
     * 
     * @return <code>true</code> if in the tracking state and <code>false</code> otherwise.
     */
    public abstract boolean isTracking();

    /**
     * Starts this {@link LocationProvider} in the tracking state.
     * 
     * @param timeLimit
     *        the number of msec before this {@link LocationProvider} times out.
     */
    public abstract void startTracking(long timeLimit);

    /**
     * Stops a previously started tracking. After this method is called, the result of
     * {@link #isTracking()} must be <code>false</code>.
     */
    public abstract void stopTracking();

    /**
     * Get the most recent location produced by this {@link LocationProvider}.
     * 
     * @return the most recent location produced by this {@link LocationProvider}.
     */
    public abstract ExtendedLocation getLastLocation();

    /**
     * Returns a cloned {@link LocationProvider} if a prototype was installed with
     * {@link #setPrototype(LocationProvider)}. Otherwise returns the fallback implementation.
     * 
     * @return a new {@link LocationProvider}.
     * @throws ProviderException
     *         if the provider could not be cloned.
     */
    public static LocationProvider getInstance(Environment environment, String providers)
            throws ProviderException
    {
        // Without a prototype, each call creates a new AndroidLocationProvider. With one, the
        // prototype's clone() decides and may throw ProviderException.
        return (prototype == null ? new AndroidLocationProvider(environment, providers)
                : prototype.clone(environment, providers));
    }

    /**
     * Returns a new instance of this {@link LocationProvider}.
     * 
     * @return a clone of this {@link LocationProvider}.
     * @throws ProviderException
     *         if this provider is unable to clone itself.
     */
    protected abstract LocationProvider clone(Environment environment, String providers)
            throws ProviderException;

    /**
     * Sets the prototype of {@link LocationProvider} to use.
     * 
     * @param prototype
     *        the prototype of {@link LocationProvider} that new instances should be cloned from.
     */
    public static void setPrototype(LocationProvider prototype)
    {
        // Static and unsynchronized. It affects only later getInstance() calls, and passing null
        // restores the default provider.
        LocationProvider.prototype = prototype;
    }
}
