package com.fenbetia.wps;

/**
 * this interface is implemented by client code to receive a series of locations; the returned
 * WPSContinuation tells whether more locations are wanted
 */

public interface WPSPeriodicLocationCallback
    extends WPSCallback
{
    public WPSContinuation handleWPSPeriodicLocation(WPSLocation location);
}
