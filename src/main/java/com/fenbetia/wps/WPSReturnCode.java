package com.fenbetia.wps;

/**
 * this class holds all the codes WPS can return; note that WPS_OK is not an error;
 * it denotes successful location resolution
 */

public enum WPSReturnCode
{
    WPS_OK,
    WPS_ERROR_WIFI_NOT_AVAILABLE,
    WPS_ERROR_NO_WIFI_IN_RANGE,
    WPS_ERROR_UNAUTHORIZED,
    WPS_ERROR_SERVER_UNAVAILABLE,
    WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED,
    WPS_ERROR
}
