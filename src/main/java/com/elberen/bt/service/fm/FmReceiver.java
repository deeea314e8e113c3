/*
 * Forwards each call to the FM receiver service binder and turns a RemoteException into a log
 * entry. Callers of these methods get neither a result nor an error, so a failed binder call looks
 * the same to them as a successful one.
 */
package com.elberen.bt.service.fm;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.RemoteException;
import android.util.Log;

import com.elberen.bt.service.framework.BaseProxy;

/**
 * Proxy of the FM receiver service. The radio's events reach the callbacks registered here.
 */
public class FmReceiver extends BaseProxy {
    private static final String TAG = "FmReceiver";

    private IFmReceiverService mService;

    public FmReceiver(Context ctx, IFmReceiverService service, ServiceConnection appServiceConn) {
        super(ctx, appServiceConn);
        mService = service;
    }

    public void registerCallback(IFmReceiverCallback cb) {
        try {
            mService.registerCallback(cb);
        } catch (RemoteException e) {
            Log.e(TAG, "registerCallback() failed", e);
        }
    }

    public void unregisterCallback(IFmReceiverCallback cb) {
        try {
            mService.unregisterCallback(cb);
        } catch (RemoteException e) {
            Log.e(TAG, "unregisterCallback() failed", e);
        }
    }

    /**
     * The functionality mask passes through unchanged, and this proxy does not check its bits.
     */
    public void turnOnRadio(int functionalityMask) {
        try {
            mService.turnOnRadio(functionalityMask);
        } catch (RemoteException e) {
            Log.e(TAG, "turnOnRadio() failed", e);
        }
    }

    public void turnOffRadio() {
        try {
            mService.turnOffRadio();
        } catch (RemoteException e) {
            Log.e(TAG, "turnOffRadio() failed", e);
        }
    }
}
