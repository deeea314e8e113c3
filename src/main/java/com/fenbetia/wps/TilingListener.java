package com.fenbetia.wps;

/**
 * Told of the tiling progress: completed tiles out of total; WPS_STOP ends the tiling session.
 */
public interface TilingListener
{
    public WPSContinuation tilingCallback(int completed, int total);
}
