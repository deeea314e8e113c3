package com.elberen.bt.service.fm;

import android.content.Context;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.elberen.bt.service.framework.BluetoothServiceManager;

/**
 * FM receiver service: hands the radio requests to the chip and leaves the answers to the
 * FmReceiverEventLoop the BluetoothServiceManager runs. Each request marks the pending state in
 * FmReceiverServiceState and arms the loop's timeout (operationHandler message 1, arg1 = the
 * operation), which the chip's answer cancels.
 */
public class FmReceiverService extends IFmReceiverService.Stub {
    private static final String TAG = "FmReceiverService";

    /** Operations as the loop's timeout handler reads them from arg1: a turn-off resets all. */
    private static final int OPERATION_TURN_ON = 4;
    private static final int OPERATION_TURN_OFF = 5;

    private static final int OPERATION_TIMEOUT = 5000;

    private final Context mContext;
    private FmReceiverEventLoop mEventLoop;

    public FmReceiverService(Context context) {
        Log.v(TAG, "FmReceiverService");
        mContext = context;
        mEventLoop = BluetoothServiceManager.getFmReceiverEventLoop();
        if (mEventLoop != null) {
            mEventLoop.setFMService(this);
        }
    }

    public void registerCallback(IFmReceiverCallback cb) throws RemoteException {
        if (mEventLoop != null) {
            mEventLoop.registerCallback(cb);
        }
    }

    public void unregisterCallback(IFmReceiverCallback cb) throws RemoteException {
        if (mEventLoop != null) {
            mEventLoop.unregisterCallback(cb);
        }
    }

    public synchronized void turnOnRadio(int functionalityMask) {
        Log.v(TAG, "turnOnRadio(" + functionalityMask + ")");
        FmReceiverServiceState.mFuncMask = functionalityMask;
        FmReceiverServiceState.radio_state = 1;
        startOperationTimeout(OPERATION_TURN_ON);
        enableNative(functionalityMask);
    }

    public synchronized void turnOffRadio() {
        Log.v(TAG, "turnOffRadio");
        FmReceiverServiceState.radio_state = 3;
        startOperationTimeout(OPERATION_TURN_OFF);
        disableNative(false);
    }

    private void startOperationTimeout(int operation) {
        if (mEventLoop != null) {
            Handler handler = mEventLoop.operationHandler;
            handler.removeMessages(1);
            handler.sendMessageDelayed(handler.obtainMessage(1, operation, 0), OPERATION_TIMEOUT);
        }
    }

    /*
     * Turns the radio on with the given functionality mask; the chip answers onRadioOnEvent
     */
    private native boolean enableNative(int functionalityMask);

    /*
     * Turns the radio off; the chip answers onRadioOffEvent
     */
    private native boolean disableNative(boolean bForcing);
}
