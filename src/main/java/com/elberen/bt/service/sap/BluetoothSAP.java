/*
 * Client-side wrapper for the SAP service that forwards enable, disable and disconnect requests to
 * an IBluetoothSAPService. It relays that service's connect and disconnect callbacks to a single
 * registered event handler. The constructor registers an internal callback stub with the service,
 * so events can arrive as soon as the object exists. Until registerEventHandler is called, those
 * events are only logged. A RemoteException from any service call is caught and logged rather than
 * thrown to the caller.
 */
package com.elberen.bt.service.sap;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.RemoteException;
import android.util.Log;

import com.elberen.bt.service.framework.BaseProxy;

public class BluetoothSAP extends BaseProxy  {
    private static final String TAG = "BluetoothSAP";

    private IBluetoothSAPService mService;
    private IBluetoothSAPEventHandler mEventHandler = null;
    /**
     * Both callback methods check mEventHandler for null, so events that arrive with no handler
     * registered are dropped after logging.
     */
    private IBluetoothSAPCallback mCallback = new IBluetoothSAPCallback.Stub() {
		@Override
        public synchronized void onConnected(String deviceAddr) throws RemoteException {
			Log.i(TAG, "onConnected: address = [" + deviceAddr + "]");
        	if (mEventHandler != null) {
	            mEventHandler.onConnected(deviceAddr);
        	}
        }

        @Override
        public synchronized void onDisconnected() throws RemoteException {
        	Log.i(TAG, "onDisconnected");
        	if (mEventHandler != null) {
	          mEventHandler.onDisconnected();
        	}
        }
    };
    
    public static final int SAPS_DISCONNECT_TYPE_GRACEFUL = 0;
    public static final int SAPS_DISCONNECT_TYPE_IMMEDIATE = 1;

    public BluetoothSAP(Context ctx, IBluetoothSAPService service, ServiceConnection appServiceConn) {
        super(ctx, appServiceConn);
        Log.i(TAG, "BluetoothSAP");
        mService = service;
        try {
            mService.registerCallback(mCallback);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to initialize/register callbacks with server.", e);
        }
    }

    protected void finalize() {
        Log.i(TAG, "finalize");
        super.finalize();
    }

    /**
     * Replaces any earlier handler; only one handler receives events at a time.
     */
    public void registerEventHandler(IBluetoothSAPEventHandler handler) {
    	Log.i(TAG, "registerEventHandler: handler = " + handler);
        mEventHandler = handler;
    }

    /**
     * Clears the handler only when the exact same instance is passed. Passing a different handler
     * logs an error and leaves the current one in place.
     */
    public void unregisterEventHandler(IBluetoothSAPEventHandler handler) {
    	Log.i(TAG, "unregisterEventHandler: handler = " + handler);
        if (mEventHandler == handler) {
        	mEventHandler = null;
        } else {
        	 Log.e(TAG, "Failed to unregisterEventHandler - handler mismatch.");
        }
    }
    
    public void enable() {
    	Log.i(TAG, "enable...");
    	try {
    		mService.enable();
    	} catch (RemoteException e) {
    		Log.e(TAG, "enable() failed", e);
    	}
    }
    
    public void disable() {
    	Log.i(TAG, "disable...");
    	try {
    		mService.disable();
    	} catch (RemoteException e) {
	       Log.e(TAG, "disable() failed", e);
    	}
    }
    
    /**
     * The type is passed through without checks; the constants above give 0 for a graceful
     * disconnect and 1 for an immediate one.
     */
    public void disconnect(byte type) {
    	Log.i(TAG, "disconnect...");
    	try {
    		mService.disconnect(type);
    	} catch (RemoteException e) {
	       Log.e(TAG, "disconnect() failed", e);
    	}

    }

}
