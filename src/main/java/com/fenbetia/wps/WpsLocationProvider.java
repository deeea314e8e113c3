/*
 * Adapts the Android ILocationProvider binder interface to an XpsService. Listener, enable,
 * tracking, minimum-time, status and network-state calls are forwarded to the service, while
 * capability queries return fixed values. The enabled flag is kept here rather than read from the
 * service, so isEnabled reflects only the enable and disable calls made through this object.
 */
package com.fenbetia.wps;

import android.location.Criteria;
import android.location.ILocationProvider;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.RemoteException;

import com.fenbetia.SkyhookLogger;

public class WpsLocationProvider
    extends ILocationProvider.Stub
{
    private final SkyhookLogger log = SkyhookLogger.getLogger(WpsLocationProvider.class);
    private final XpsService service;
    /**
     * Starts false and is changed only by enable and disable.
     */
    private boolean enabled;
    
    public WpsLocationProvider(XpsService service)
    {
        this.service = service;
        enabled = false;
    }

    public void addListener(int pid)
    {
        service.addListener(pid);
    }
    
    public void disable()
    {
        log.debug("disable()");
        // Tracking is switched off before the provider itself. As a result, disable clears both
        // settings, while enable restores only the enabled setting and leaves tracking to
        // enableLocationTracking.
        service.setNetworkTracking(false);
        service.setNetworkEnabled(false);
        enabled = false;
    }
    
    public void enable()
    {
        log.debug("enable()");
        service.setNetworkEnabled(true);
        enabled = true;
    }
    
    public void enableLocationTracking(boolean enable)
    {
        log.debug("enableLocationTracking()");
        service.setNetworkTracking(enable);
    }
    
    public int getAccuracy()
    {
        return Criteria.ACCURACY_COARSE;
    }
    
    public int getPowerRequirement()
    {
        return Criteria.POWER_LOW;
    }
    
    /**
     * Synchronized on this provider, so concurrent status queries made through it reach the
     * service one at a time.
     */
    public synchronized int getStatus(Bundle extras)
    {
        log.debug("getStatus()");
        return service.getNetworkStatus(extras);
    }
    
    public synchronized long getStatusUpdateTime()
    {
        log.debug("getStatusUpdateTime()");
        return service.getStatusUpdateTime();
    }
    
    public boolean hasMonetaryCost()
    {
        return false;
    }
    
    public boolean isEnabled()
    {
        return enabled;
    }
    
    public void removeListener(int pid)
    {
        service.removeListener(pid);
    }
    
    public boolean requiresCell()
    {
        return false;
    }
    
    public boolean requiresNetwork()
    {
        return true;
    }
    
    public boolean requiresSatellite()
    {
        return false;
    }
    
    public boolean sendExtraCommand(String command, Bundle extras)
    {
        return false;
    }
    
    public void setMinTime(long minTime)
    {
        // The guard avoids building the message string when debug logging is off.
        if (log.isDebugEnabled()) log.debug("setMinTime(" + minTime + ")");
        service.setNetworkMinTime(minTime);
    }
    
    public boolean supportsAltitude()
    {
        return false;    
    }
    
    public boolean supportsBearing()
    {
        return true;    
    }
    
    public boolean supportsSpeed()
    {
        return true;
    }
    
    /**
     * Locations passed in here are ignored.
     */
    public void updateLocation(android.location.Location location)
    {
    }

    public void updateNetworkState(int state)
    {
        service.updateNetworkState(state);
    }
    
    
	public void updateNetworkState(int state, NetworkInfo info) throws RemoteException 
    {
    	this.service.updateNetworkState(state, info);
    }

}
