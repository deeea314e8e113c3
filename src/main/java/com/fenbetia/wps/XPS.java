package com.fenbetia.wps;

import android.content.Context;

/**
 * this class is used to resolve the device's location in terms of latitude and longitude
 */

public final class XPS
    extends WPS
    implements XpsLocationSource
{
    /**
     * creates an instance of the XPS class; this class is used to determine a device's
     * location
     */

    public XPS(Context context)
    {
        super(context);
    }
    
    /**
     * has no effect
     * @param serverUrl ignored
     */
    public static void setServerUrl(String serverUrl){
    }

    /**
     * Gets the current XPS location
     *
     * @param auth not used
     * @param gpsTimeout the GPS timeout
     * @param surePositionTimeout the SurePosition timeout
     * @param callback the user-defined callback used to resolve the location or to
     * report errors
     */
    public void getXPSLocation(
        WPSAuthentication auth, int gpsTimeout, int surePositionTimeout,
        WPSPeriodicLocationCallback callback)
    {
    	start(surePositionTimeout, gpsTimeout, callback);
    }
}
