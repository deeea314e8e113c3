/*
 * Wraps an IBluetoothPBAP binder so the app can answer the PBAP server. Each call forwards to the
 * binder; a RemoteException is logged and dropped, so the caller gets no sign that the answer was
 * lost.
 */
package com.elberen.bt.service.pbap;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.RemoteException;
import android.util.Log;

import com.elberen.bt.service.framework.BaseProxy;

/**
 * Application-side proxy of the PBAP server: the app answers the server's access and
 * authentication requests through it.
 */
public class BluetoothPBAP extends BaseProxy {
    private static final String TAG = "BluetoothPBAP";

    private IBluetoothPBAP mService;

    public BluetoothPBAP(Context ctx, IBluetoothPBAP service, ServiceConnection connection) {
        super(ctx, connection);
        mService = service;
    }

    /**
     * Uses BaseProxy's no-argument constructor, so no context or service connection is handed to
     * the base class.
     */
    public BluetoothPBAP(IBluetoothPBAP service) {
        mService = service;
    }

    @Override
    public boolean requiresAccessProcessing() {
        return true;
    }

    @Override
    public void setAccess(int operation, boolean access, Object objectName) {
        // The int operation is narrowed to a byte, so only its low 8 bits survive (257 becomes 1).
        // objectName must be a String or null, or the cast throws ClassCastException.
        pbapServerAccessRsp((byte) operation, access, (String) objectName);
    }

    public void pbapServerAccessRsp(byte op_code, boolean access, String filename) {
        try {
            mService.pbapServerAccessRsp(op_code, access, filename);
        } catch (RemoteException e) {
            Log.e(TAG, "pbapServerAccessRsp failed", e);
        }
    }

    public void pbapServerAuthenRsp(String password, String userId) {
        try {
            mService.pbapServerAuthenRsp(password, userId);
        } catch (RemoteException e) {
            Log.e(TAG, "pbapServerAuthenRsp failed", e);
        }
    }
}
