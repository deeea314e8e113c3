/*
 * Bridges a native test-mode layer to one remote callback held in mCallbacks: the package-private
 * on* methods log their arguments in hex and forward them to that callback. Registration and
 * unregistration are synchronized and keep at most one live callback at a time. The service
 * lifecycle sets up native data in start(), then tears it down in stop() by cleaning up native
 * data and dropping the callback. Each relay swallows and logs any failure, so a missing or dead
 * callback never propagates an exception to the caller.
 */
package com.elberen.bt.service.test;

import android.content.Context;
import android.util.Log;

import com.elberen.bt.service.framework.BaseService;

public class BluetoothTestModeEventLoop extends BaseService {
    public static final String TAG = "BluetoothTestModeEventLoop";

    private IBluetoothTestModeCallback mCallbacks;

	private int mNativeData;

	static {
		classInitNative();
	}
	private static native boolean classInitNative();
	private native boolean initializeNativeDataNative();
	private native void cleanupNativeDataNative();

	public BluetoothTestModeEventLoop(Context context) {
		super(context);
	}

	public String getName() {
		return "bluetooth_test";
	}

	/**
	 * Returns 1 when the callback is stored, 0 when a callback is already held and its binder is
	 * still alive, and -1 for a null argument. A held callback whose binder has died is replaced
	 * silently, so a client that crashed does not block a new one from registering.
	 */
	synchronized int registerBluetoothTestModeCallback(IBluetoothTestModeCallback callback)
	{
		if(callback != null)
		{
			if (mCallbacks != null && mCallbacks.asBinder().isBinderAlive()) {
				Log.w(TAG, "Call back is already registered");
				return 0; //Returned 0 since already a callback is registered
			}
			else
			{
				mCallbacks = callback;
				Log.v(TAG, "#### Registered callback ####");
				return 1; //Successfully registered
			}
		}
		else
		{
			Log.w(TAG, "#### Call Back is NULL ####");
			return -1; //New Call Back is NULL
		}
	}

	/**
	 * After this runs, every on* relay dereferences a null mCallbacks; the resulting
	 * NullPointerException is caught and logged there.
	 */
	synchronized void unregisterBluetoothTestModeCallback()
	{
		mCallbacks = null;
	}



	/**
	 * Each relay follows the same pattern: log, forward, catch. The broad catch covers both a
	 * remote failure of the callback and the NullPointerException raised when no callback is
	 * registered.
	 */
	void onSetTestMode(int mode) {
		Log.d(TAG, "onSetTestMode(mode: " + Integer.toHexString(mode) + ") ");
        try {
       		mCallbacks.onSetTestMode(mode);
        } catch (Exception e) {
        	Log.e(TAG, "onSetTestMode failed", e);
        }
	}

	void onGetTestMode(int mode) {
		Log.d(TAG, "onGetTestMode(mode: " + Integer.toHexString(mode) + ") ");
        try {
        	mCallbacks.onGetTestMode(mode);
        } catch (Exception e) {
        	Log.e(TAG, "onGetTestMode failed", e);
        }
	}

	void onEnterTestMode(int mode) {
		Log.d(TAG, "onEnterTestMode(mode: " + Integer.toHexString(mode) + ") ");
        try {
       		mCallbacks.onEnterTestMode(mode);
        } catch (Exception e) {
        	Log.e(TAG, "onEnterTestMode failed", e);
        }
	}

	void onExitTestMode(int mode) {
		Log.d(TAG, "onExitTestMode(mode: " + Integer.toHexString(mode) + ") ");
        try {
        	mCallbacks.onExitTestMode(mode);
        } catch (Exception e) {
        	Log.e(TAG, "onExitTestMode failed", e);
        }
	}

	void onEnterDUTMode(int status) {
		Log.d(TAG, "onEnterDUTMode(status: " + Integer.toHexString(status) + ") ");
        try {
        	mCallbacks.onEnterDUTMode(status);
        } catch (Exception e) {
        	Log.e(TAG, "onEnterDUTMode() failed", e);
        }
	}

	void onExitDUTMode(int status) {
		Log.d(TAG, "onExitDUTMode(status: " + Integer.toHexString(status) + ") ");
        try {
        	mCallbacks.onExitDUTMode(status);
        } catch (Exception e) {
        	Log.e(TAG, "onExitDUTMode() failed", e);
        }
	}

	void onTx_Rx_Test(int status_tx,int status_rx)
	{
		Log.d(TAG, "onTX_Test(mode: " + Integer.toHexString(status_tx) + ", status: " +Integer.toHexString(status_rx) + ") ");
        try {
        	mCallbacks.onTx_Rx_Test(status_tx,status_rx);
        } catch (Exception e) {
        	Log.e(TAG, "onTX_Test() failed", e);
        }
	}

	void onBtldApiCmdInd(int cmdResponse, int status, byte[] response)
	{
		Log.d(TAG, "onBtldApiCmdInd(cmd: " + Integer.toHexString(cmdResponse) + ", len: " +Integer.toHexString(status) + ") ");
        try {
        	mCallbacks.onBtldApiCmdInd(cmdResponse,status,response);
        } catch (Exception e) {
        	Log.e(TAG, "onTX_Test() failed", e);
        }
	}
	public synchronized void init() {
	}

    /**
     * onStateChangeEvent(true) is reached only if native initialization reports success; on
     * failure only a warning is logged.
     */
    public void start() {
        if (!initializeNativeDataNative())
        	Log.w(TAG, "initializeNativeDataNative() failed");
        else onStateChangeEvent(true);
    }

    /**
     * Native cleanup comes first, then the callback is cleared, so no relay forwards to the old
     * client after the state change is announced.
     */
    public void stop() {
        cleanupNativeDataNative();
    	unregisterBluetoothTestModeCallback();
        onStateChangeEvent(false);
    }

    public void finish() {
    }
}
