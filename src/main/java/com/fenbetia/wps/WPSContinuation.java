package com.fenbetia.wps;

/**
 * What a callback tells the library after an error or a periodic location: go on or stop.
 */
public enum WPSContinuation
{
    WPS_CONTINUE,
    WPS_STOP
}
