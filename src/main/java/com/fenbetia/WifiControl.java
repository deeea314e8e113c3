package com.fenbetia;

import android.net.wifi.WifiManager;

/**
 * Switches Wi-Fi on for the scans when it is off, and off again afterwards only if it was
 * switched on here.
 */
public class WifiControl
{
    private final SkyhookLogger log = SkyhookLogger.getLogger(WifiControl.class);

    private boolean enabledHere = false;

    public WifiControl()
    {
    }

    public synchronized void enable(final WifiManager wifiManager)
    {
        final int state = wifiManager.getWifiState();

        if (state == WifiManager.WIFI_STATE_ENABLED || state == WifiManager.WIFI_STATE_ENABLING)
            return;

        if (wifiManager.setWifiEnabled(true))
        {
            log.debug("enabled wifi");

            enabledHere = true;
        }
        else
        {
            log.debug("couldn't enable wifi");
        }
    }

    public synchronized void disable(final WifiManager wifiManager)
    {
        if (!enabledHere)
            return;

        enabledHere = false;

        if (wifiManager.setWifiEnabled(false))
            log.debug("disabled wifi");
    }
}
