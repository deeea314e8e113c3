/*
 * Runs the DUN server through native calls: start and stop ask the stack to enable or disable it.
 * The stack's answers come back through the two callbacks, which pass the new state to
 * onStateChangeEvent as true or false.
 */
package com.elberen.bt.service.dun;

import android.content.Context;
import android.util.Log;

import com.elberen.bt.service.framework.BaseService;

/**
 * Dial-up networking (DUN) server: the stack enables and disables it with Bluetooth.
 * @hide
 */
public class BluetoothDUNService extends BaseService {
    private static final String TAG = "BluetoothDUNService";

    public BluetoothDUNService(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return "bluetooth_dun";
    }

    /**
     * start and stop synchronize on the same object, so an enable request and a disable request
     * never run at the same time.
     */
    @Override
    public synchronized void start() {
        enableDunServerNative();
    }

    @Override
    public synchronized void stop() {
        disableDunServerNative();
    }

    private native void enableDunServerNative();
    private native void disableDunServerNative();

    // callback functions for the DUN server
    void onDunServerEnabled() {
        Log.d(TAG, "onDunServerEnabled() called.");
        onStateChangeEvent(true);
    }

    void onDunServerDisabled() {
        Log.d(TAG, "onDunServerDisabled() called.");
        onStateChangeEvent(false);
    }
}
