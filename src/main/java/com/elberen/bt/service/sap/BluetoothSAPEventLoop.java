/*
 * Server-side event loop for SAP. Native code is set up once per class and once per instance
 * through init, and enable and disable switch it on and off. Connection events arriving at
 * onConnected and onDisconnected record the peer address and broadcast a service-connection
 * Intent, guarded by the Bluetooth permission, when the state actually changes. They then fan out
 * to each callback registered through a RemoteCallbackList. start enables and reports a state
 * change. stop disables, clears the address and reports a disconnect, and finish releases the
 * native side at most once until init runs again.
 */
package com.elberen.bt.service.sap;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.elberen.android.bluetooth.server.BluetoothIntentExt;
import com.elberen.bt.service.framework.BaseService;

public class BluetoothSAPEventLoop extends BaseService {
	private static final String TAG = "BluetoothSAPEventLoop";
    private final String BLUETOOTH_PERM = "android.permission.BLUETOOTH";
    /**
     * RemoteCallbackList holds the client callbacks, and each broadcast walks a snapshot taken
     * between beginBroadcast and finishBroadcast.
     */
    private final RemoteCallbackList<IBluetoothSAPCallback> mCallbacks = new RemoteCallbackList<IBluetoothSAPCallback>();
    private BluetoothDevice mDevice;
    private String deviceAddr;
    private int mCurState;
    private boolean mEnabled;
    private boolean mIsFinish;
    
	private static native void classEventLoopInitNative();

	private native void initEventLoopNative();

	private native void cleanupEventLoopNative();

	public BluetoothSAPEventLoop(Context context, BluetoothSAPService instance) {
        super(context);
        Log.i(TAG, "BluetoothSAPEventLoop");
        mIsFinish = false;
        mEnabled = false;
        mCurState = 0;
	}
	
	protected void finalize() throws Throwable {
		Log.i(TAG, "finalize");
		finish();
		mIsFinish = false;
		super.finalize();
	}
	
    public String getName() {
        Log.i(TAG, "getName");
        return "bluetooth_sap";
    }

    public synchronized void init() {
    	Log.i(TAG, "init");
    	initEventLoopNative();
    	mIsFinish = false;
    }

    public synchronized void start() {
        Log.i(TAG, "start");
        enable();
        onStateChangeEvent(true);
    }

    public synchronized void stop() {
        Log.i(TAG, "stop");
        disable();
        deviceAddr = null;
        onConnectStateChanged(BluetoothIntentExt.BLUETOOTH_SERVICE_DISCONNECTED);
        onStateChangeEvent(false);
    }
	
    public synchronized void finish() {
    	Log.i(TAG, "finish");
    	// mIsFinish keeps native cleanup from running twice. The flag is set even when cleanup
    	// throws, so a failed cleanup is not retried until init clears the flag.
    	if (!mIsFinish) {
    		try {
    			cleanupEventLoopNative();
    		} catch(Throwable tr) {
	            Log.e(TAG, "Unable to cleanup SAP EventLoop service", tr);
    		}
    		mIsFinish = true;
    	}
    }
    
    public synchronized void registerCallback(IBluetoothSAPCallback cb) throws RemoteException {
        if (cb != null) {
            mCallbacks.register(cb);
        }
    }

    public synchronized void unregisterCallback(IBluetoothSAPCallback cb) throws RemoteException {
        if (cb != null) {
            mCallbacks.unregister(cb);
        }
    }

    public synchronized void enable() {
    	Log.i(TAG, "enable: mEnabled = " + mEnabled);
    	// mEnabled is set only after enableNative returns, so a failed enable can be retried.
    	// disable clears the flag before calling disableNative, so a failed disable is not
    	// retried.
    	if (!mEnabled) {
    		try {
    			enableNative();
    			mEnabled = true;
    		} catch (Exception e) {
    			Log.e(TAG, "enableNative failed", e);
    		}
    	}
    }
    
    public synchronized void disable() {
    	Log.i(TAG, "disable: enabled = " + mEnabled);
    	if (mEnabled) {
    		mEnabled = false;
    		try {
    			disableNative();
    		} catch (Exception e) {
    			Log.e(TAG, "disableNative failed", e);
    		}
    	}
    }
    
    public BluetoothDevice getConnectedDevice() {
        BluetoothDevice dev = null;
        // Returns null when no address is stored. Otherwise it looks the device up again from the
        // stored address on every call.
        if (deviceAddr == null) {
        	Log.i(TAG, "getBluetoothDevice: address is null");
        } else {
	        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddr);
	        dev = mDevice;
        }
        return dev;
    }
    
    public void onConnectStateChanged(byte state) {
    	Intent intent = new Intent("broadcom.android.bluetooth.intent.action.BT_SERVICE_CONNECTION");

        Log.i(TAG, "onConnectStateChanged: mCurState/state:"+mCurState+state);
        // A broadcast goes out only when the state differs from mCurState, which starts at 0. For
        // example, two CONNECTED events in a row send a single broadcast.
        if (mCurState != state) {
          mCurState = state;
          intent.putExtra(BluetoothDevice.EXTRA_DEVICE, getConnectedDevice());
          intent.putExtra("broadcom.android.bluetooth.intent.BLUETOOTH_SERVICE_CONNECTED", state);	
          intent.putExtra("broadcom.android.bluetooth.intent.BLUETOOTH_SERVICE_ID", BluetoothIntentExt.BLUETOOTH_SAP_SERVICE_ID);
          mContext.sendBroadcast(intent, BLUETOOTH_PERM);
        }
    }

    public void onConnected(String addr) {
    	Log.i(TAG, "onConnected: address = [" + addr + "]");
 
    	// The address is stored before the broadcast so that getConnectedDevice can put the device
    	// into the Intent.
    	deviceAddr = addr;
    	onConnectStateChanged(BluetoothIntentExt.BLUETOOTH_SERVICE_CONNECTED);
    	int count = mCallbacks.beginBroadcast();
    	Log.i(TAG, "onConnected: callbacks = " + count);
        // A RemoteException from one callback is printed, and the loop goes on to the remaining
        // callbacks.
        for (int i = 0; i < count; i++) {
            try {
            	mCallbacks.getBroadcastItem(i).onConnected(addr);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // finishBroadcast must follow every beginBroadcast, or the next beginBroadcast fails.
        mCallbacks.finishBroadcast();
    }
    
    public void onDisconnected() {
    	Log.i(TAG, "onDisconnected");
    	
    	// The broadcast goes out before the address is cleared, so this Intent still names the
    	// departing device. stop clears the address first, so its Intent carries a null device.
    	onConnectStateChanged(BluetoothIntentExt.BLUETOOTH_SERVICE_DISCONNECTED);
    	deviceAddr = null;
    	int count = mCallbacks.beginBroadcast();
    	Log.i(TAG, "onDisconnected: callbacks = " + count);
        for (int i = 0; i < count; i++) {
            try {
            	mCallbacks.getBroadcastItem(i).onDisconnected();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        mCallbacks.finishBroadcast();
    }

	private native void enableNative();

	private native void disableNative(); 

	static {
		// Class-level native setup runs once when the class loads, before any instance can call
		// initEventLoopNative.
		classEventLoopInitNative();
	}

}
