package com.fenbetia.wps;

import com.fenbetia._firmwarewb;

import java.util.concurrent.Callable;

/**
 * Carries the arguments over to the worker thread.
 */
class LocationCallable implements Callable<_firmwarewb<WPSReturnCode,_firmwarew>>
{
    LocationCallable(RemoteLocationFetcher outer, WPSAuthentication authentication, WPSStreetAddressLookup addressLookup, _firmwaregb scanResult)
    {
        this.outer = outer;
        this.authentication = authentication;
        this.addressLookup = addressLookup;
        this.scanResult = scanResult;
    }

    public _firmwarewb<WPSReturnCode,_firmwarew> call()
    {
        // The beacons are read here, when the task runs, not when the callable is built.
        return outer.getLocation(authentication, addressLookup, scanResult);
    }

    final RemoteLocationFetcher outer;
    final WPSAuthentication authentication;
    final WPSStreetAddressLookup addressLookup;
    final _firmwaregb scanResult;
}
