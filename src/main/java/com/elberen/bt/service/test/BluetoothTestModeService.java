/*
 * Exposes test-mode operations as a binder service and forwards each one to native methods, while
 * results reach clients through the callback stored in BluetoothTestModeEventLoop. The constructor
 * looks up the "bluetooth_test" service and subscribes to its start/stop notifications, which
 * toggle mIsEventLoopStarted through onStart and onStop. Every public operation checks that flag
 * first and returns -1 when it is false. Otherwise it returns 1 if the native call returned
 * without throwing and -1 if it threw, so 1 does not report the device's result. createTestMode is
 * the only operation that registers the client callback, so it has to be called before results can
 * be delivered.
 */
package com.elberen.bt.service.test;

import android.content.Context;
import android.util.Log;

import com.elberen.bt.service.framework.BluetoothServiceConfig;
import com.elberen.bt.service.framework.BluetoothServiceManager;
import com.elberen.bt.service.framework.IServiceStateListener;

public class BluetoothTestModeService extends IBluetoothTestModeService.Stub implements IServiceStateListener {

	private static final String TAG = "BluetoothTestModeService";

	private static final boolean DBG = true;

	private static final String BLUETOOTH_ADMIN_PERM = "android.permission.BLUETOOTH_ADMIN";

	private static final String BLUETOOTH_PERM = "android.permission.BLUETOOTH";

	public static final int GET_TESTMODE = -1;

	public static final int DISABLE_TESTMODE = 0;

	public static final int ENABLE_TESTMODE = 1;

	public static final int SET_TRACE_LEVEL = 0xffff0000;

	public static final int DISABLE_TX_TEST_MODE = 0;

	public static final int ENABLE_TX_TEST_MODE = 1;

	public static final int DISABLE_RX_TEST_MODE  = 3;

	public static final int ENABLE_RX_TEST_MODE = 2;

	public static final int SET_TX_CARRIER_FREQ = 0x21;

	public static final int SET_TX_TEST = 0x31;

	public static final int SET_DUT = 0x11;

	public static final int SET_RX_TEST = 0x41;


	private final Context mContext;

	private Object mTxRxParams;

	/**
	 * Written by the constructor and by the listener callbacks onStart/onStop, and read by every
	 * operation as its availability gate.
	 */
	private boolean mIsEventLoopStarted = true;

	public BluetoothTestModeService(final Context context) {
		super();
		mContext = context;
		// The initial value comes from configuration rather than from the live state of the loop;
		// later start/stop notifications overwrite it.
		mIsEventLoopStarted = BluetoothServiceConfig.isServiceEnabled("bluetooth_test");
		BluetoothTestModeEventLoop testModeEventloop = (BluetoothTestModeEventLoop) BluetoothServiceManager.getService("bluetooth_test");
		if (testModeEventloop != null) {
			testModeEventloop.setStateListener(this);
		}
	}

	/**
	 * Returns -1 for a null callback or when the loop service cannot be found; otherwise it passes
	 * on the loop's 1 (stored) or 0 (a live callback is already held).
	 */
	private synchronized int registerBluetoothTestModeCallback(IBluetoothTestModeCallback callback) {
        if(callback != null)
        {
        	BluetoothTestModeEventLoop testModeEventloop = (BluetoothTestModeEventLoop) BluetoothServiceManager.getService("bluetooth_test");
    		if (testModeEventloop != null) {
    			return testModeEventloop.registerBluetoothTestModeCallback(callback);
    		}
        }

        return -1;
    }

    /**
     * Clears whatever callback the loop holds, not only one registered through this instance, and
     * unsubscribes this listener.
     */
    protected void finalize() throws Throwable
    {
    	BluetoothTestModeEventLoop testModeEventloop = (BluetoothTestModeEventLoop) BluetoothServiceManager.getService("bluetooth_test");
		if (testModeEventloop != null) {
			testModeEventloop.unregisterBluetoothTestModeCallback();
			testModeEventloop.removeStateListener(this);
		}
    }

	public synchronized int createTestMode(IBluetoothTestModeCallback callback) {

		if(!mIsEventLoopStarted)
		{
			Log.e(TAG, "Bluetooth Test Mode Service Not Available");
			return -1;
		}
		try {
			if (DBG) {
				Log.d(TAG, "createTestMode() calls createTestModeNative()");
			}
			// The result returned is the registration result, but createTestModeNative still runs
			// when registration yields 0 or -1, e.g. a second client gets 0 while native setup is
			// repeated.
			int res = registerBluetoothTestModeCallback(callback);
			createTestModeNative();
			return res;
		} catch (Exception e) {
			Log.e(TAG, "Call createTestModeNative Failed", e);
			return -1;
		}
	}

	public synchronized int enterTestMode() {
		if(!mIsEventLoopStarted)
		{
			Log.e(TAG, "Bluetooth Test Mode Service Not Available");
			return -1;
		}
		try {
			if (DBG) {
				Log.d(TAG, "enterTestMode() call enterTestModeNative()");
			}
			// The returned 1 only means the native call did not throw; the mode outcome is
			// reported asynchronously, not through this return value.
			setTestModeNative(ENABLE_TESTMODE);
			return 1;
		} catch (Exception e) {
			Log.e(TAG, "Call enterTestModeNative Failed", e);
			return -1;
		}
	}

	public synchronized int exitTestMode() {
		if(!mIsEventLoopStarted)
		{
			Log.e(TAG, "Bluetooth Test Mode Service Not Available");
			return -1;
		}
		try {
			if (DBG) {
				Log.d(TAG, "exitTestMode() call exitTestModeNative()");
			}
			setTestModeNative(DISABLE_TESTMODE);
			return 1;
		} catch (Exception e) {
			Log.e(TAG, "Call exitTestModeNative Failed", e);
			return -1;
		}
	}

	public synchronized int getTestMode() {
		if(!mIsEventLoopStarted)
		{
			Log.e(TAG, "Bluetooth Test Mode Service Not Available");
			return -1;
		}
		try {
			if (DBG) {
				Log.d(TAG, "getTestMode() call setTestModeNative()");
			}
			setTestModeNative(GET_TESTMODE);
			return 1;
		} catch (Exception e) {
			Log.e(TAG, "Call setTestModeNative Failed", e);
			return -1;
		}
	}

	public synchronized int setTraceLevel(byte byLayerID, byte byTraceLevel) {
		if(!mIsEventLoopStarted)
		{
			Log.e(TAG, "Bluetooth Test Mode Service Not Available");
			return -1;
		}
		// Packs the marker 0xffff0000, the layer in bits 8-15 and the level in bits 0-7; e.g.
		// layer 0x03, level 0x05 gives 0xffff0305. The masks strip sign extension from the bytes:
		// a layer of (byte)0x80 shifts to 0xffff8000, and & 0xFF00 keeps only 0x8000.
		int set_level = SET_TRACE_LEVEL | (byLayerID << 8 & 0xFF00)
				| byTraceLevel & 0xFF;

		try {
			if (DBG) {
				Log.d(TAG, "setTraceLevel( set_level"
						+ Integer.toHexString(set_level) + " ) call setTestModeNative()");
			}
			setTestModeNative(set_level);
			return 1;
		} catch (Exception e) {
			Log.e(TAG, "Call setTestModeNative Failed", e);
			return -1;
		}
	}

	public synchronized int exitCurrentTestMode() {
		if(!mIsEventLoopStarted)
		{
			Log.e(TAG, "Bluetooth Test Mode Service Not Available");
			return -1;
		}
		try {
			if (DBG) {
				Log.d(TAG, "exitCurrentTestMode()");
			}
			setTestModeNative(ENABLE_TESTMODE);
			return 1;
		} catch (Exception e) {
			Log.e(TAG, "Call exitCurrentTestMode() Failed", e);
			return -1;
		}
	}

	public int enterDUTMode(){
		if(!mIsEventLoopStarted)
		{
			Log.e(TAG, "Bluetooth Test Mode Service Not Available");
			return -1;
		}
		try{
			if(DBG)
				Log.d(TAG,"enterDUTMode() call enterDUTModeNative()");
			enterDUTModeNative();
			return 1;
		} catch (Exception e) {
			Log.e(TAG, "Call enterDUTModeNative Failed", e);
			return -1;
		}
	}

	public int exitDUTMode() {
		if(!mIsEventLoopStarted)
		{
			Log.e(TAG, "Bluetooth Test Mode Service Not Available");
			return -1;
		}
		try{
			if(DBG)
				Log.d(TAG,"exitDUTMode() call exitDUTModeNative()");
			exitDUTModeNative();
			return 1;
		} catch (Exception e) {
			Log.e(TAG, "Call exitDUTModeNative Failed", e);
			return -1;
		}
	}

	public int Set_Tx_Rx_Test(TxRxTestParams txRxTestParam){
		if(!mIsEventLoopStarted)
		{
			Log.e(TAG, "Bluetooth Test Mode Service Not Available");
			return -1;
		}
		try{
			if(DBG)
				Log.d(TAG,"Set_TX_Test() call Set_TX_TestNative()");
			// The last parameters are kept in mTxRxParams and are passed to native as a plain
			// Object.
			mTxRxParams = txRxTestParam;
			Set_TestNative(mTxRxParams);
			return 1;
		} catch (Exception e) {
			Log.e(TAG, "Call Set_TX_TestNative Failed", e);
			return -1;
		}
	}

	public int SendBtldApiCmd(int cmd_code, int length, byte[] data){
		if(!mIsEventLoopStarted)
		{
			Log.e(TAG, "Bluetooth Test Mode Service Not Available");
			return -1;
		}
		// Accepts lengths 0 through data.length; with null data only 0 passes, so native never
		// gets a length that is negative or longer than the array.
		if (length < 0 || length > (data == null ? 0 : data.length)) {
			Log.e(TAG, "SendBtldApiCmd() invalid length: " + length);
			return -1;
		}
		try{
			if(DBG) {
				Log.d(TAG, "SendBtldApiCmd(cmd:" + Integer.toHexString(cmd_code) + ",len:" + length + ")");
				Log.d(TAG,"SendBtldApiCmd() call SendBtldApiCmd()");
			}
		    // Unlike the other operations, this one returns the native result unchanged instead of
		    // a fixed 1.
		    return  SendBtldApiCmdNative(cmd_code,length,data);
		} catch (Exception e) {
			Log.e(TAG, "Call SendBtldApiCmdNative Failed", e);
			return -1;
		}
	}

	/**
	 * Called as an IServiceStateListener when the loop starts; onStop clears the flag again, so
	 * operations return -1 while it is stopped.
	 */
	public void onStart() {
		mIsEventLoopStarted = true;
    }

    public void onStop() {

    	mIsEventLoopStarted = false;
    }

	// Native calls
    private native void createTestModeNative();

    private native void enterDUTModeNative();

    private native void setTestModeNative(int mode);

	private native void exitDUTModeNative();

	private native void Set_TestNative(Object txRxTestParams);

	private native int SendBtldApiCmdNative(int cmd,int length, byte[]data);

}
