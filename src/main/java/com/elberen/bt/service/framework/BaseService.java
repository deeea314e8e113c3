/*
 * Gives every Bluetooth service a shared start and stop notification. A subclass calls
 * onStateChangeEvent once it has started or stopped; this tells the single registered
 * IServiceStateListener and then broadcasts the new state under the service's getName().
 */
package com.elberen.bt.service.framework;

import android.content.Context;
import android.content.Intent;

import com.elberen.android.bluetooth.server.BluetoothIntentExt;

/**
 * Base of the Bluetooth services: keeps the context and the state listener, and announces each
 * start and stop with the BT_SVC_STATE_CHANGE broadcast the BluetoothServiceManager listens for.
 */
public abstract class BaseService implements IBtService {
    protected Context mContext;

    private IServiceStateListener mStateListener;

    public BaseService(Context context) {
        mContext = context;
    }

    public void init() {
    }

    public void finish() {
    }

    public synchronized void setStateListener(IServiceStateListener listener) {
        mStateListener = listener;
    }

    public synchronized void removeStateListener(IServiceStateListener listener) {
        // Clears only when the same listener is passed, so removing a listener that was already
        // replaced leaves the newer one in place.
        if (mStateListener == listener) {
            mStateListener = null;
        }
    }

    public void onStateChangeEvent(boolean started) {
        IServiceStateListener listener;
        // Copies the listener under the lock and calls it outside, so the monitor is not held
        // while onStart or onStop runs.
        synchronized (this) {
            listener = mStateListener;
        }
        if (listener != null) {
            if (started) {
                listener.onStart();
            } else {
                listener.onStop();
            }
        }
        Intent intent = new Intent(BluetoothIntentExt.BT_SVC_STATE_CHANGE_ACTION);
        intent.putExtra(BluetoothIntentExt.EXTRA_BT_SVC_NAME, getName());
        intent.putExtra(BluetoothIntentExt.EXTRA_BT_SVC_STATE, started
                ? BluetoothIntentExt.SVC_STATE_STARTED : BluetoothIntentExt.SVC_STATE_STOPPED);
        // Only receivers holding BLUETOOTH_PRIVILEGED get this broadcast.
        mContext.sendBroadcast(intent, android.Manifest.permission.BLUETOOTH_PRIVILEGED);
    }
}
