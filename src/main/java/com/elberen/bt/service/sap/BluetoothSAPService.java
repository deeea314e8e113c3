/*
 * Binder service object for SAP that forwards callback registration, enable and disable to the
 * shared BluetoothSAPEventLoop obtained from BluetoothServiceManager. It calls native code itself
 * to disconnect. Each forwarded call does nothing when no event loop was obtained.
 */
package com.elberen.bt.service.sap;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.elberen.bt.service.framework.BluetoothServiceManager;

public class BluetoothSAPService extends IBluetoothSAPService.Stub {

    private static final String TAG = "BluetoothSAPService";
    /**
     * The field is static, so every new service instance replaces the event loop that all
     * instances use.
     */
    private static BluetoothSAPEventLoop mEventLoop;
    private final Context mContext;

    public BluetoothSAPService(Context context) {
    	Log.i(TAG, "BluetoothSAPService");

    	mContext = context;
    	
    	mEventLoop = BluetoothServiceManager.getBluetoothSAPEventLoop();
    }

    public synchronized void init() {
        Log.i(TAG, "init");
    }

    protected void finalize() throws Throwable {
        Log.i(TAG, "finalize");
 
        super.finalize();
    }

    public synchronized void registerCallback(IBluetoothSAPCallback cb) throws RemoteException {
    	if (mEventLoop != null) {
    		mEventLoop.registerCallback(cb);
    	}
    }

    public synchronized void unregisterCallback(IBluetoothSAPCallback cb) throws RemoteException {
    	if (mEventLoop != null) {
    		mEventLoop.unregisterCallback(cb);
    	}
    }
    
    public synchronized void enable() {
    	Log.i(TAG, "enable");
    	if (mEventLoop != null) {
    		mEventLoop.enable();
    	}
    }
    
    public synchronized void disable() {
    	Log.i(TAG, "disable");
    	if (mEventLoop != null) {
    		mEventLoop.disable();
    	}
    }
    
    public synchronized void disconnect(byte type) {
    	Log.i(TAG, "disconnect...");
       	try {
            // Native failures are logged instead of being passed back to the Binder caller.
            disconnectNative(type);
        } catch (Exception e) {
            Log.e(TAG, "disconnectNative failed", e);
        }
    }
    
    private native void disconnectNative(byte type); 

}
