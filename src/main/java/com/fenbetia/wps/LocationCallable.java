/*
 * Wraps one getLocation call on a RemoteLocationFetcher, with all four arguments captured at
 * construction, so it can run as a Callable; getLocationAsync hands it to a FutureTask that runs
 * on a worker thread.
 */
package com.fenbetia.wps;

import com.fenbetia.Pair;

import java.util.concurrent.Callable;

class LocationCallable implements Callable<Pair<WPSReturnCode,ExtendedLocation>>
{
    LocationCallable(RemoteLocationFetcher outer, WPSAuthentication authentication, WPSStreetAddressLookup addressLookup, ScanData scanResult)
    {
        this.outer = outer;
        this.authentication = authentication;
        this.addressLookup = addressLookup;
        this.scanResult = scanResult;
    }

    public Pair<WPSReturnCode,ExtendedLocation> call()
    {
        return outer.getLocation(authentication, addressLookup, scanResult);
    }

    final RemoteLocationFetcher outer;
    final WPSAuthentication authentication;
    final WPSStreetAddressLookup addressLookup;
    final ScanData scanResult;
}
