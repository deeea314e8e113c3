package com.fenbetia.wps;

/**
 * The members every WPS callback has: errors are reported to handleError, whose answer says
 * whether to keep trying, and done() is called once at the end of each request.
 */
public interface WPSCallback
{
    public WPSContinuation handleError(WPSReturnCode error);

    public void done();
}
