package com.fenbetia.wps;

/**
 * The Periodic Location API provides a method to receive location updates on a
 * regular interval.
 * 
 */
abstract class AbstractPeriodicLocationApi extends WpsBase implements XpsLocationSource
{
    /**
     * Constructor
     * 
     * @param wpsContext
     *            provides context information to this instance of the XPS API
     */
    protected AbstractPeriodicLocationApi(com.fenbetia.Environment wpsContext)
    {
        super(wpsContext);
    }

    /**
     * Start a new series of location measurements and extract location.
     * 
     * @param auth
     *            user authentication
     * @param period
     *            duration between measurements in units of seconds
     * @param desiredAccuracy
     *            desired location accuracy (not used)
     * @param callback
     *            interface for returning WPSReturnCodes and WPSLocations
     */
    @Override
    public void getXPSLocation(WPSAuthentication auth, int period, int desiredAccuracy,
        WPSPeriodicLocationCallback callback)
    {
        // The period arrives in seconds and is passed on in milliseconds, so 30 becomes 30000. The
        // multiplication uses int arithmetic, so periods above 2,147,483 seconds wrap. The desired
        // accuracy is ignored (0 is passed) and no street-address lookup is requested.
        getPeriodicLocation( auth, WPSStreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP, period * 1000, 0, callback );
    }
}
