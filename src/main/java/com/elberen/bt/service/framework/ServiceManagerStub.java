/*
 * Exposes service-state queries and enable or disable requests over a binder interface by passing
 * each name straight to the static BluetoothServiceManager methods. The stored context is kept,
 * but these calls never read it.
 */
package com.elberen.bt.service.framework;

import android.content.Context;
import android.os.RemoteException;

/**
 * Binder stub that forwards service state requests to BluetoothServiceManager.
 */
public class ServiceManagerStub extends IServiceManager.Stub {
    private final Context mContext;
    public ServiceManagerStub(Context ctx) {
        mContext = ctx;
    }
    
    @Override
    public int getServiceState(String name) throws RemoteException {
        return BluetoothServiceManager.getServiceState(name);
    }
    @Override
    public void enableService(String name) throws RemoteException {
        BluetoothServiceManager.enableService(name);
    }
    @Override
    public void disableService(String name) throws RemoteException {
        BluetoothServiceManager.disableService(name);
    }

}
