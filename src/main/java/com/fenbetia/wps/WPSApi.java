/*
 * Declares the positioning requests: IP-based location, single and periodic location, user
 * registration and location tuning, along with abort() and settings for tiling and local file
 * paths.
 */
package com.fenbetia.wps;

import java.util.List;

/**
 * The requests of the positioning API. Each request reports to its callback and ends with the
 * callback's done().
 */
public interface WPSApi
{
    public void abort();

    public void getIPLocation(WPSAuthentication authentication, WPSStreetAddressLookup lookup,
                              IPLocationCallback callback);

    public void getLocation(WPSAuthentication authentication, WPSStreetAddressLookup lookup,
                            WPSLocationCallback callback);

    /**
     * The callback's answer to each periodic location decides whether the request goes on.
     */
    public void getPeriodicLocation(WPSAuthentication authentication, WPSStreetAddressLookup lookup,
                                    long period, int iterations, WPSPeriodicLocationCallback callback);

    public void registerUser(WPSAuthentication authentication, WPSAuthentication newAuthentication,
                             RegistrationCallback callback);

    /**
     * The listener is told completed and total tiles, and WPS_STOP from it ends the tiling
     * session.
     */
    public void setTiling(String tileServerURL, long maxPeriod, long maxSize, TilingListener listener);

    public void setLocalFilePaths(List<String> filePaths);

    public void tuneLocation(WPSAuthentication authentication, WPSLocation location,
                             TuneLocationCallback callback);
}
