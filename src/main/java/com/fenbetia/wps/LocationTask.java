/*
 * Task driven by event batches and scan results; each handler returns a WPSContinuation telling
 * the caller whether to go on.
 */
package com.fenbetia.wps;

import com.fenbetia.EventQueue;
import com.fenbetia.EventSource;

import java.util.List;

interface LocationTask extends TaskCallback {
    boolean isWifiNeeded();

    WPSContinuation handleEvents(List<EventSource> list, EventQueue queue);

    WPSContinuation handleScan(ScanData scan, EventQueue queue);

    void abort();
}
