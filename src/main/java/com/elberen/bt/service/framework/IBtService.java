package com.elberen.bt.service.framework;

/**
 * A Bluetooth service the BluetoothServiceManager registers, starts and stops.
 */
public interface IBtService {
    String getName();

    void init();

    void start();

    void stop();

    void finish();

    void setStateListener(IServiceStateListener listener);

    void removeStateListener(IServiceStateListener listener);

    /**
     * Called by the service when it has started (true) or stopped (false).
     */
    void onStateChangeEvent(boolean started);
}
