// Stand-in for the host's com.android.internal.location.GpsLocationProvider, which android-all
// 15 lacks: the two members the positioning service calls to drive the GPS for its fixes.
package com.android.internal.location;

public class GpsLocationProvider
{
    private long minTimeForXps = Long.MAX_VALUE;
    private boolean navigating = false;

    /**
     * The fix interval the positioning service asks for, in ms; Long.MAX_VALUE asks for none.
     */
    public synchronized void setMinTimeForXps(long minTime)
    {
        minTimeForXps = minTime;
    }

    /**
     * Starts or stops navigating (producing fixes) for the positioning service.
     */
    public synchronized void enableNavigating(boolean enable)
    {
        navigating = enable;
    }
}
