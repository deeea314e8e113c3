/*
 * Wraps an IBluetoothDataGateway and forwards each call to it unchanged, turning a RemoteException
 * into a log entry under TAG plus a fixed return value, so callers never see a checked exception.
 * Both constructors only hand their context arguments to BaseProxy and keep the service; no call
 * here depends on an earlier one.
 */
package com.elberen.android.bluetooth;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.RemoteException;
import android.util.Log;

import com.elberen.bt.service.framework.BaseProxy;

/**
 * Proxy of the Bluetooth stack's data gateway service: the serial ports BluetoothSPP runs on.
 * A failed call to the service is logged and answers -1 (port ids, status, write) or null (read).
 */
public class BluetoothDataGateway extends BaseProxy {
    private static final String TAG = "BluetoothDataGateway";

    /**
     * Set only by the constructors and never checked. A null service makes the first call throw
     * NullPointerException, which the catch blocks here do not catch.
     */
    private IBluetoothDataGateway mService;

    /**
     * Uses BaseProxy's no-argument constructor, so no Context or ServiceConnection reaches it.
     */
    public BluetoothDataGateway(IBluetoothDataGateway service) {
        super();
        mService = service;
    }

    /**
     * Passes ctx and appServiceConn to BaseProxy as they are.
     */
    public BluetoothDataGateway(Context ctx, IBluetoothDataGateway service, ServiceConnection appServiceConn) {
        super(ctx, appServiceConn);
        mService = service;
    }

    public byte getFirstAvailableSerialPort() {
        try {
            return mService.getFirstAvailableSerialPort();
        } catch (RemoteException e) {
            Log.e(TAG, "getFirstAvailableSerialPort() failed", e);
            // The literal -1 as a byte is 0xFF when read unsigned, so a failure reads the same as
            // a port id 0xFF.
            return -1;
        }
    }

    public int getSerialPortStatus(byte id) {
        try {
            return mService.getSerialPortStatus(id);
        } catch (RemoteException e) {
            Log.e(TAG, "getSerialPortStatus() failed", e);
            return -1;
        }
    }

    /**
     * Failures of this and the other void calls are only logged; the method returns normally
     * either way.
     */
    public void setSerialPortStatus(byte id, int status) {
        try {
            mService.setSerialPortStatus(id, status);
        } catch (RemoteException e) {
            Log.e(TAG, "setSerialPortStatus() failed", e);
        }
    }

    public void registerSppCallback(byte appId, IBluetoothSPPCallback callback) {
        try {
            mService.registerSppCallback(appId, callback);
        } catch (RemoteException e) {
            Log.e(TAG, "registerSppCallback() failed", e);
        }
    }

    public void unregisterSppCallback(byte appId) {
        try {
            mService.unregisterSppCallback(appId);
        } catch (RemoteException e) {
            Log.e(TAG, "unregisterSppCallback() failed", e);
        }
    }

    public void dataGatewayListen(byte serviceType, byte secMask, String serviceName, byte appId) {
        try {
            mService.dataGatewayListen(serviceType, secMask, serviceName, appId);
        } catch (RemoteException e) {
            Log.e(TAG, "dataGatewayListen() failed", e);
        }
    }

    public void dataGatewayShutdown(byte serviceType, byte appId) {
        try {
            mService.dataGatewayShutdown(serviceType, appId);
        } catch (RemoteException e) {
            Log.e(TAG, "dataGatewayShutdown() failed", e);
        }
    }

    public void dataGatewayOpen(String address, byte serviceType, byte secMask, String serviceName, byte appId) {
        try {
            mService.dataGatewayOpen(address, serviceType, secMask, serviceName, appId);
        } catch (RemoteException e) {
            Log.e(TAG, "dataGatewayOpen() failed", e);
        }
    }

    public void dataGatewayClose(byte serviceType, byte appId) {
        try {
            mService.dataGatewayClose(serviceType, appId);
        } catch (RemoteException e) {
            Log.e(TAG, "dataGatewayClose() failed", e);
        }
    }

    /**
     * Returns whatever int the service gives; -1 only stands for a failed call when the service
     * itself never returns -1.
     */
    public int sppWrite(byte appId, int length, byte[] data) {
        try {
            return mService.sppWrite(appId, length, data);
        } catch (RemoteException e) {
            Log.e(TAG, "sppWrite() failed", e);
            return -1;
        }
    }

    public byte[] sppRead(byte appId) {
        try {
            return mService.sppRead(appId);
        } catch (RemoteException e) {
            Log.e(TAG, "sppRead() failed", e);
            // A null can also come from the service, since the proxy reads an array sent as null
            // back as null.
            return null;
        }
    }

    /**
     * Blocks until data arrives on the port or the port is disconnected.
     */
    public void waitForDataOnPort(byte appId) {
        // Blocks the calling thread for as long as the binder call lasts. A RemoteException
        // returns at once after logging, just as when data arrives.
        try {
            mService.waitForDataOnPort(appId);
        } catch (RemoteException e) {
            Log.e(TAG, "waitForDataOnPort() failed", e);
        }
    }
}
