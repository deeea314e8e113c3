package com.fenbetia.wps;

/**
 * this interface is implemented by client code to receive a location
 */

public interface WPSLocationCallback
    extends WPSCallback
{
    public void handleWPSLocation(WPSLocation location);
}
