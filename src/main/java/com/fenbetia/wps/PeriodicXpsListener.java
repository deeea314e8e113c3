package com.fenbetia.wps;

import android.os.RemoteException;

/**
 * Wraps an IXpsListener and records the request's period, desired accuracy and FINE_LOCATION
 * permission. Both callbacks are passed on unchanged to the wrapped listener held in service.
 */
class PeriodicXpsListener<T> extends BinderClient<IXpsListener>
                              implements IXpsListener
{
    /**
     * The desired location accuracy.
     */
    private int desiredAccuracy;

    /**
     * The period.
     */
    private int period;

    /**
     * Does this XpsListener have FINE_LOCATION permission?
     */
    private final boolean fineLocationPermission;

    /**
     * Creates a new <code>PeriodicXpsListener</code>.
     *
     * @param l the listener to forward to
     * @param period the desired update period
     * @param desiredAccuracy the desired location accuracy
     * @param fineLocationPermission does the client have FINE_LOCATION permission?
     */
    protected PeriodicXpsListener(final IXpsListener l, final int period,
                                  final int desiredAccuracy,
                                  final boolean fineLocationPermission)
    {
        super(l);

        this.period = period;
        this.desiredAccuracy = desiredAccuracy;
        this.fineLocationPermission = fineLocationPermission;
    }

    public int getDesiredAccuracy()
    {
        return desiredAccuracy;
    }

    public int getPeriod()
    {
        return period;
    }

    public boolean hasFineLocationPermission()
    {
        return fineLocationPermission;
    }

    /**
     * A RemoteException thrown by the wrapped listener is not caught here and reaches the caller.
     */
    @Override
    public void onError(final String error)
        throws RemoteException
    {
	service.onError(error);
    }

    @Override
    public void onLocationChanged(final CachedLocationParcel l)
        throws RemoteException
    {
	service.onLocationChanged(l);
    }
}
