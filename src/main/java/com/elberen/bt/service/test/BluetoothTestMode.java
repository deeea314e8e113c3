/*
 * Wraps an IBluetoothTestModeService binder for the app. Every method forwards its arguments
 * unchanged and returns the service's int result. A RemoteException is logged and turned into -1,
 * so a caller cannot tell a failed transaction from a service that itself answered -1.
 */
package com.elberen.bt.service.test;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.RemoteException;
import android.util.Log;

import com.elberen.bt.service.framework.BaseProxy;

/**
 * Proxy of the Bluetooth test and DUT mode service. The stack's answers reach the callback given
 * to createTestMode. Each call answers as the service does, or -1 when the service cannot be
 * reached.
 */
public class BluetoothTestMode extends BaseProxy {
    private static final String TAG = "BluetoothTestMode";

    /**
     * Set once by the constructor, and every call goes through it.
     */
    private IBluetoothTestModeService mService;

    public BluetoothTestMode(Context ctx, IBluetoothTestModeService service, ServiceConnection appServiceConn) {
        super(ctx, appServiceConn);
        mService = service;
    }

    /**
     * Hands the callback to the service. The returned int is the service's own answer, or -1 if
     * the transaction fails.
     */
    public int createTestMode(IBluetoothTestModeCallback callback) {
        try {
            return mService.createTestMode(callback);
        } catch (RemoteException e) {
            Log.e(TAG, "createTestMode() failed", e);
            return -1;
        }
    }

    public int enterTestMode() {
        try {
            return mService.enterTestMode();
        } catch (RemoteException e) {
            Log.e(TAG, "enterTestMode() failed", e);
            return -1;
        }
    }

    public int exitTestMode() {
        try {
            return mService.exitTestMode();
        } catch (RemoteException e) {
            Log.e(TAG, "exitTestMode() failed", e);
            return -1;
        }
    }

    public int getTestMode() {
        try {
            return mService.getTestMode();
        } catch (RemoteException e) {
            Log.e(TAG, "getTestMode() failed", e);
            return -1;
        }
    }

    /**
     * Layer id and trace level are passed to the service as bytes, unchanged.
     */
    public int setTraceLevel(byte byLayerID, byte byTraceLevel) {
        try {
            return mService.setTraceLevel(byLayerID, byTraceLevel);
        } catch (RemoteException e) {
            Log.e(TAG, "setTraceLevel() failed", e);
            return -1;
        }
    }

    public int exitCurrentTestMode() {
        try {
            return mService.exitCurrentTestMode();
        } catch (RemoteException e) {
            Log.e(TAG, "exitCurrentTestMode() failed", e);
            return -1;
        }
    }

    public int enterDUTMode() {
        try {
            return mService.enterDUTMode();
        } catch (RemoteException e) {
            Log.e(TAG, "enterDUTMode() failed", e);
            return -1;
        }
    }

    public int exitDUTMode() {
        try {
            return mService.exitDUTMode();
        } catch (RemoteException e) {
            Log.e(TAG, "exitDUTMode() failed", e);
            return -1;
        }
    }

    /**
     * The parameter object is sent to the service as is. A RemoteException yields -1, as in the
     * other methods.
     */
    public int Set_Tx_Rx_Test(TxRxTestParams txRxTestParam) {
        try {
            return mService.Set_Tx_Rx_Test(txRxTestParam);
        } catch (RemoteException e) {
            Log.e(TAG, "Set_Tx_Rx_Test() failed", e);
            return -1;
        }
    }

    /**
     * length is sent separately from data, and this method does not check it against data.length.
     */
    public int SendBtldApiCmd(int cmd_code, int length, byte[] data) {
        try {
            return mService.SendBtldApiCmd(cmd_code, length, data);
        } catch (RemoteException e) {
            Log.e(TAG, "SendBtldApiCmd() failed", e);
            return -1;
        }
    }
}
