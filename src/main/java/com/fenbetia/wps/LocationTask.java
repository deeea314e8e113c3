package com.fenbetia.wps;

import com.fenbetia._firmwarerb;
import com.fenbetia._firmwaretb;

import java.util.List;

interface LocationTask extends TaskCallback {
    boolean isWifiNeeded();

    WPSContinuation handleEvents(List<_firmwaretb> list, _firmwarerb cfg);

    WPSContinuation handleScan(_firmwaregb scan, _firmwarerb cfg);

    void abort();
}
