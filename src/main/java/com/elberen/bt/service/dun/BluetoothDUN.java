/*
 * Wraps the DUN service's binder interface for an application and passes the context and
 * connection to BaseProxy. It stores the service but calls nothing on it.
 */
package com.elberen.bt.service.dun;

import android.content.Context;
import android.content.ServiceConnection;

import com.elberen.bt.service.framework.BaseProxy;

/**
 * Application-side proxy of the dial-up networking service.
 */
public class BluetoothDUN extends BaseProxy {
    private IBluetoothDUN mService;

    public BluetoothDUN(Context ctx, IBluetoothDUN service, ServiceConnection connection) {
        super(ctx, connection);
        mService = service;
    }
}
