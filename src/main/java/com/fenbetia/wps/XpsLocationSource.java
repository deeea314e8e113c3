package com.fenbetia.wps;

/**
 * A Location Source which implements XPS services.
 */
interface XpsLocationSource
{
    /**
     * Named desiredAccuracy levels. Their values rise from EXACT to BLOCK to CITY.
     */
    static final int EXACT_ACCURACY = 50;

    static final int BLOCK_ACCURACY = 250;

    static final int CITY_ACCURACY = 3000;

    /**
     * Gives the location of the device via a callback.
     *
     * @param authentication the <code>WPSAuthentication</code> object
     * @param period the desired update period
     * @param desiredAccuracy the desired location accuracy
     * @param periodicCallback the callback
     */
    void getXPSLocation(final WPSAuthentication authentication, final int period,
                        final int desiredAccuracy, final WPSPeriodicLocationCallback periodicCallback);
}
