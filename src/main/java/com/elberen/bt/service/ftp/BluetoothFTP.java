/*
 * Wraps an IBluetoothFTP handle so callers can answer the FTP server's access and authentication
 * prompts, ask for the connected peer and close the server without handling RemoteException
 * themselves. Each public method forwards one call to mService. A RemoteException is logged under
 * TAG and dropped, and getConnectedDevice then returns null.
 */
package com.elberen.bt.service.ftp;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.RemoteException;
import android.util.Log;

import com.elberen.bt.service.framework.BaseProxy;

/**
 * Application-side proxy of the FTP server: the app answers the server's access and
 * authentication requests through it.
 */
public class BluetoothFTP extends BaseProxy {
    private static final String TAG = "BluetoothFTP";

    private IBluetoothFTP mService;

    public BluetoothFTP(Context ctx, IBluetoothFTP service, ServiceConnection connection) {
        super(ctx, connection);
        mService = service;
    }

    public BluetoothFTP(IBluetoothFTP service) {
        mService = service;
    }

    @Override
    public boolean requiresAccessProcessing() {
        return true;
    }

    @Override
    public void setAccess(int operation, boolean access, Object objectName) {
        ftpServerAccessRsp((byte) operation, access, (String) objectName);
    }

    public void ftpServerAccessRsp(byte op_code, boolean access, String fileName) {
        try {
            mService.ftpServerAccessRsp(op_code, access, fileName);
        } catch (RemoteException e) {
            Log.e(TAG, "ftpServerAccessRsp failed", e);
        }
    }

    public void ftpServerAuthenRsp(String password, String userId) {
        try {
            mService.ftpServerAuthenRsp(password, userId);
        } catch (RemoteException e) {
            Log.e(TAG, "ftpServerAuthenRsp failed", e);
        }
    }

    public BluetoothDevice getConnectedDevice() {
        try {
            return mService.getConnectedDevice();
        } catch (RemoteException e) {
            Log.e(TAG, "getConnectedDevice failed", e);
            return null;
        }
    }

    public void closeFtpServer() {
        try {
            mService.closeFtpServer();
        } catch (RemoteException e) {
            Log.e(TAG, "closeFtpServer failed", e);
        }
    }
}
