/*
 * Runs the PBAP server over native code. init and finish create and free the native data, and
 * start and stop enable and disable the server. The native layer calls back into the
 * package-private on* methods, which turn stack events into broadcasts limited to holders of the
 * BLUETOOTH permission. The app's answers come back through mBinder into the synchronized response
 * methods and then into native calls. mSrvDeviceAddr and mCurState hold the open connection's
 * address and the last connection state broadcast, so a repeated open or close event sends only
 * one broadcast.
 */
package com.elberen.bt.service.pbap;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.elberen.android.bluetooth.server.BluetoothIntentExt;
import com.elberen.bt.service.framework.BaseService;

/**
 * Phone-book access (PBAP) server. The stack reports a device's access and authentication
 * requests; they go to the app as broadcasts, and the app answers through IBluetoothPBAP.
 * @hide
 */
public class BluetoothPBAPService extends BaseService {
    private static final String TAG = "BluetoothPBAPService";

    /**
     * Set by finish so a second finish does not free the native data again. init clears it.
     */
    private boolean mIsFinish;
    // Used by the native layer
    private int mPbapNativeData;
    /**
     * Address of the connected remote device. It is set on open and cleared on close, and is null
     * while no device is connected.
     */
    private String mSrvDeviceAddr;
    /**
     * Last connection state broadcast. onConnectStateChanged compares each new state against it to
     * suppress repeats.
     */
    private int mCurState;

    /**
     * Each binder call goes through the service's synchronized methods, so the app's answers are
     * serialised with init, finish, start and stop.
     */
    private final IBluetoothPBAP.Stub mBinder = new IBluetoothPBAP.Stub() {
        public void pbapServerAccessRsp(byte op_code, boolean access, String filename) {
            BluetoothPBAPService.this.pbapServerAccessRsp(op_code, access, filename);
        }

        public void pbapServerAuthenRsp(String password, String userId) {
            BluetoothPBAPService.this.pbapServerAuthenRsp(password, userId);
        }
    };

    static {
        // Runs once when the class is loaded, before any constructor or instance native call.
        classInitNative();
    }

    public BluetoothPBAPService(Context context) {
        super(context);
        // Serves as the starting state. An event is broadcast only if its state differs from this
        // value.
        mCurState = 0;      // notify first connect event
    }

    @Override
    public String getName() {
        return "bluetooth_pbs";
    }

    /**
     * The binder the app's PBAP proxy (BluetoothPBAP) talks to.
     */
    public IBinder getBinder() {
        return mBinder;
    }

    @Override
    public synchronized void init() {
        initPbapNativeDataNative();
        mIsFinish = false;
    }

    @Override
    public synchronized void finish() {
        if (!mIsFinish) {
            try {
                // If cleanup throws, the error is only logged and mIsFinish is still set, so a
                // failed cleanup is not retried by a later finish.
                cleanupPbapNativeDataNative();
            } catch (Throwable t) {
                Log.e(TAG, "Unable to cleanup pbap service", t);
            }
            mIsFinish = true;
        }
    }

    @Override
    public synchronized void start() {
        enablePbapServerNative();
    }

    @Override
    public synchronized void stop() {
        disablePbapServerNative();
    }

    public synchronized void pbapServerAccessRsp(byte op_code, boolean access, String filename) {
        pbapServerAccessRspNative(op_code, access, filename);
    }

    public synchronized void pbapServerAuthenRsp(String password, String userId) {
        pbapServerAuthenRspNative(password, userId);
    }

    private static native void classInitNative();
    private native void initPbapNativeDataNative();
    private native void cleanupPbapNativeDataNative();
    private native void enablePbapServerNative();
    private native void disablePbapServerNative();
    private native void pbapServerAccessRspNative(byte op_code, boolean access, String filename);
    private native void pbapServerAuthenRspNative(String password, String userId);

    // callback functions for the PBAP server
    void onPbapServerEnabled() {
        Log.d(TAG, "onPbapServerEnabled() called.");
        onStateChangeEvent(true);
    }

    void onPbapServerDisabled() {
        Log.d(TAG, "onPbapServerDisabled() called.");
        onStateChangeEvent(false);
    }

    void onPbapServerOpened(String remoteAddress) {
        Log.i(TAG, "onPbapServerOpened: remoteAddress = [" + remoteAddress + "]");
        // The address is stored before the state change, so the connect broadcast can carry the
        // device.
        mSrvDeviceAddr = remoteAddress;
        onConnectStateChanged(BluetoothIntentExt.BLUETOOTH_SERVICE_CONNECTED);
    }

    void onPbapServerClosed() {
        Log.d(TAG, "onPbapServerClosed() called.");
        // The state is broadcast before the address is cleared, so the disconnect broadcast still
        // names the device.
        onConnectStateChanged(BluetoothIntentExt.BLUETOOTH_SERVICE_DISCONNECTED);
        mSrvDeviceAddr = null;
    }

    /**
     * userid_length is received but not used. The broadcast carries only the user id and whether
     * one is required.
     */
    void onPbapServerAuthen(String user_id, byte userid_length, boolean userid_required) {
        Log.d(TAG, "onPbapServerAuthen: user_id = [" + user_id + "], userid_required = " + userid_required);
        Intent authenIntent = new Intent(BluetoothIntentExt.BT_SERVICE_AUTHEN_ACTION);
        authenIntent.putExtra(BluetoothIntentExt.USER_NAME, user_id);
        authenIntent.putExtra(BluetoothIntentExt.USER_ID_REQ, userid_required);
        authenIntent.putExtra(BluetoothIntentExt.BLUETOOTH_SERVICE_ID, BluetoothIntentExt.BLUETOOTH_PBAP_SERVICE_ID);
        // The app answers this broadcast with pbapServerAuthenRsp through the binder.
        mContext.sendBroadcast(authenIntent, android.Manifest.permission.BLUETOOTH);
    }

    void onPbapServerAccessRequested(String fileName, String remoteDeviceName, byte opCode,
            String remoteAddress) {
        Log.d(TAG, "onPbapServerAccessRequested: " + fileName + " op " + opCode);
        Intent accessReqIntent = new Intent(BluetoothIntentExt.BT_SERVICE_ACCESS_ACTION);
        accessReqIntent.putExtra(BluetoothIntentExt.FILE_NAME, fileName);
        accessReqIntent.putExtra(BluetoothIntentExt.RMT_DEV_NAME, remoteDeviceName);
        accessReqIntent.putExtra(BluetoothIntentExt.RMT_DEV_ADDR, remoteAddress);
        accessReqIntent.putExtra(BluetoothIntentExt.SERVICE_OPER_CODE, opCode);
        accessReqIntent.putExtra(BluetoothIntentExt.BLUETOOTH_SERVICE_ID, BluetoothIntentExt.BLUETOOTH_PBAP_SERVICE_ID);
        mContext.sendBroadcast(accessReqIntent, android.Manifest.permission.BLUETOOTH);
    }

    /**
     * Broadcasts only when the state differs from mCurState. For example, two opens in a row send
     * one connected broadcast. The device extra is null when no address is stored.
     */
    private void onConnectStateChanged(byte connected) {
        if (mCurState != connected) {
            mCurState = connected;
            Intent intent = new Intent(BluetoothIntentExt.BT_SERVICE_CONNECTION_ACTION);
            // getRemoteDevice is only reached with a non-null address.
            BluetoothDevice device = (mSrvDeviceAddr == null) ? null
                    : BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mSrvDeviceAddr);
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            intent.putExtra(BluetoothIntentExt.SERVICE_CONNECTED, connected);
            intent.putExtra(BluetoothIntentExt.BLUETOOTH_SERVICE_ID, BluetoothIntentExt.BLUETOOTH_PBAP_SERVICE_ID);
            mContext.sendBroadcast(intent, android.Manifest.permission.BLUETOOTH);
        }
    }
}
