package com.elberen.bt.service.framework;

/**
 * Told when a Bluetooth service has started or stopped.
 */
public interface IServiceStateListener {
    void onStart();

    void onStop();
}
