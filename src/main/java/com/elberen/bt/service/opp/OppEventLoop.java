package com.elberen.bt.service.opp;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.elberen.android.bluetooth.server.BluetoothIntentExt;
import com.elberen.bt.service.framework.BaseService;
import com.elberen.bt.service.framework.IBluetoothProxyCallback;

/**
 * This class contains the event loop for the OPP service and
 * implements the callback interface for handling OPP events.
 * Applications register callbacks with this class to receive
 * OPP event notifications.
 */
public class OppEventLoop extends BaseService implements OppConstants {
    private static final String TAG="OppEventLoop";

    static {
        classInitNative();
    }
    private static final String BLUETOOTH_PERM = android.Manifest.permission.BLUETOOTH;

    // Used by the native layer
    private int mObexNativeData;

    private OppService mService;
    private boolean isAccessGranted = false;

    final RemoteCallbackList<IOppCallback> mCallbacks =
        new RemoteCallbackList<IOppCallback>();
    
    
    public OppEventLoop(Context context, OppService service) {
		super(context);
		mService = service;
	}
    
    Context getContext() {
        return mContext;
    }
    
    private native void initObexEventLoopNative();

    private native void ObexEventLoopNative();

    private native boolean setObexEventLoopFilterNative();

    private native void clearObexEventLoopFilterNative();

    private native void clearObexEventLoopNative();
    
    private static native void classInitNative();

    @Override
    public String getName() {
        return "bluetooth_opp_service";
    }

    /**
     * Initializes the OPP event loop
     */
    @Override
    public void init() {
        initObexEventLoopNative();
    }


    /**
     * Registers a callback with this service to receive OPP events
     */
    public void registerCallback(IOppCallback cb) {
        if (cb != null)
            mCallbacks.register(cb);
    }

    /**
     * Unregisters a callback with this service. No further events will be
     * delivered
     */
    public void unregisterCallback(IOppCallback cb) {
        if (cb != null)
            mCallbacks.unregister(cb);
    }

    private Thread mThread;

    private volatile boolean mInterrupted = false;

    /**
     * Starts the OPP event loop
     */
    public synchronized void start() {
        if (mThread == null) {
            mThread = new Thread("Obex Event Loop") {

                public void run() {
                    Log.v(TAG, "ENTER ObexEventLoop in Native code");
                    try {
                        if (setObexEventLoopFilterNativeLocked()) {
                            while (!mInterrupted) {
                                ObexEventLoopNative();
                                sleep(500);
                            }
                            clearObexEventLoopFilterNative();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Log.v(TAG, "Event Loop thread finished");
                }

            };
            Log.v(TAG, "Starting Event Loop thread");
            mInterrupted = false;
            mThread.start();
            onStateChangeEvent(true);
        }

    }

    private boolean setObexEventLoopFilterNativeLocked(){
        return setObexEventLoopFilterNative();
    }

    /**
     * Stops the OPP event loop
     */
    public synchronized void stop() {

        isAccessGranted = false;

        if (mThread != null) {
            mInterrupted = true;
            try {
                while (mThread.isAlive()) {
                    wait(100); // frees the lock for the loop thread's event callbacks
                }
                mThread = null;
                onStateChangeEvent(false);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Sets the access permission for OPS session (Server)
     */
    private class AccessInvoker implements IBluetoothProxyCallback {
        int mAccess;
        int mOperation;
        String mFilePathName;

        public void setAccess(int operation, int access, String filePathName) {
            mOperation = operation;
            mAccess = access;
            mFilePathName = filePathName;
        }

        public void onProxyAvailable(Object proxyObject) {
            BluetoothOPP proxy = (BluetoothOPP) proxyObject;
            proxy.grantAccess(mOperation, mAccess, mFilePathName);
            proxy.finish();
        }
    }

    private AccessInvoker mAccessInvoker = new AccessInvoker();

    /**
     * Callback from service indicating the OPP client session
     * has been enabled
     */
    public synchronized void onOpcEnable() {
        Log.v(TAG, "onOpcEnable");
        // Broadcast the event to all registered listeners
        int N = mCallbacks.beginBroadcast();
        for (int i = 0; i < N; ++i) {
            try {
                mCallbacks.getBroadcastItem(i).onOpcEnable();
            } catch (RemoteException e) {
                // This can only happen if the hosted application has
                // terminated unexpectedly
            }
        }
        mCallbacks.finishBroadcast();
    }

    /**
     * Callback from service indicating the OPP client session
     * has been connected to a remote OPS device and is ready for
     * push operations
     */
    public synchronized void onOpcOpen() {
        Log.v(TAG, "onOpcOpen");

        // Broadcast the event to all registered listeners
        int N = mCallbacks.beginBroadcast();
        for (int i = 0; i < N; ++i) {
            try {
                mCallbacks.getBroadcastItem(i).onOpcOpen();
            } catch (RemoteException e) {
                // This can only happen if the hosted application has
                // terminated unexpectedly
            }
        }
        mCallbacks.finishBroadcast();
    }

    /**
     * Callback from service indicating the OPP client session
     * to the remote OPS device has been closed
     */
    public synchronized void onOpcClose(int reason) {
        Log.v(TAG, "onOpcClose (" + reason + ")");

        // Broadcast the event to all registered listeners
        int N = mCallbacks.beginBroadcast();
        for (int i = 0; i < N; ++i) {
            try {
                mCallbacks.getBroadcastItem(i).onOpcClose(reason);
            } catch (RemoteException e) {
                // This can only happen if the hosted application has
                // terminated unexpectedly
            }
        }
        mCallbacks.finishBroadcast();
    }


    /**
     * Callback from service indicating the pushed object has been
     * transferred to the remote OPS device
     */
     public synchronized void onOpcObjectPushed(int status, String filePathName) {
        Log.v(TAG, "onOpcObjectPushed(" + status + ":" + filePathName + ")");

        // Broadcast the event to all registered listeners
        int N = mCallbacks.beginBroadcast();
        for (int i = 0; i < N; ++i) {
            try {
                mCallbacks.getBroadcastItem(i).onOpcObjectPushed(status, filePathName);
            } catch (RemoteException e) {
                // This can only happen if the hosted application has
                // terminated unexpectedly
            }
        }
        mCallbacks.finishBroadcast();
    }

    /**
     * Callback from service indicating a requested object has been
     * received from the remote OPS device
     */
     public synchronized void onOpcObjectReceived(int status, String filePathName) {
        Log.v(TAG, "onOpcObjectReceived(" + status + ":" + filePathName + ")");

        // Broadcast the event to all registered listeners
        int N = mCallbacks.beginBroadcast();
        for (int i = 0; i < N; ++i) {
            try {
                mCallbacks.getBroadcastItem(i).onOpcObjectReceived(status, filePathName);
            } catch (RemoteException e) {
                // This can only happen if the hosted application has
                // terminated unexpectedly
            }
        }
        mCallbacks.finishBroadcast();
    }

    /**
     * Callback from service indicating the progress of an ongoing
     * object transfer operation
     */
    public synchronized void onOpcProgress(int bytesTransferred, int totalBytes) {
        Log.v(TAG, "onOpcProgress(" + bytesTransferred + ":" + totalBytes + ")");

        // Broadcast the event to all registered listeners
        int N = mCallbacks.beginBroadcast();
        for (int i = 0; i < N; ++i) {
            try {
                mCallbacks.getBroadcastItem(i).onOpcProgress(bytesTransferred, totalBytes);
            } catch (RemoteException e) {
                // This can only happen if the hosted application has
                // terminated unexpectedly
            }
        }
        mCallbacks.finishBroadcast();
    }

    /**
     * Callback from service indicating the OPP server session
     * has been connected to a remote OPC device
     */
    public synchronized void onOpsOpen() {
        Log.v(TAG, "onOpsOpen()");

        // Broadcast the event to all registered listeners
        int N = mCallbacks.beginBroadcast();
        for (int i = 0; i < N; ++i) {
            try {
                mCallbacks.getBroadcastItem(i).onOpsOpen();
            } catch (RemoteException e) {
                // This can only happen if the hosted application has
                // terminated unexpectedly
            }
        }
        mCallbacks.finishBroadcast();
    }

    /**
     * Callback from service requesting access authorization for
     * an OPP push / pull operation from the remote OPC device
     */
    public synchronized void onOpsAccessRequest(String remoteDeviceName,
            String remoteDeviceAddr, int operation, int type, String filePathName, int itemSize) {
        Log.v(TAG,"onOpsAccessRequest(" + remoteDeviceName + ":" + remoteDeviceAddr + ":"
                + operation + ":" + type + ":" + filePathName +":" + itemSize +")");

        if (!isAccessGranted) {
            isAccessGranted = true;
            // The first request is handed to the platform as an ordered broadcast
            Intent i = new Intent("broadcom.android.bluetooth.intent.action.BT_SERVICE_ACCESS");
            i.putExtra("broadcom.android.bluetooth.intent.FILE_NAME", filePathName);
            i.putExtra("broadcom.android.bluetooth.intent.RMT_DEV_ADDR", remoteDeviceAddr);
            i.putExtra("broadcom.android.bluetooth.intent.SERVICE_OPER_CODE", (byte) operation);
            i.putExtra("broadcom.android.bluetooth.intent.BLUETOOTH_SERVICE_ID", BluetoothIntentExt.BLUETOOTH_OPP_SERVICE_ID);
            i.putExtra("broadcom.android.bluetooth.intent.FILE_SIZE", itemSize);
            i.putExtra("broadcom.android.bluetooth.intent.FILE_FORMAT", type);
            i.putExtra("broadcom.android.bluetooth.intent.RMT_DEV_NAME", remoteDeviceName);
            mContext.sendOrderedBroadcast(i, BLUETOOTH_PERM);
        } else {
            // Broadcast the event to all registered listeners
            int N = mCallbacks.beginBroadcast();
            for (int i = 0; i < N; ++i) {
                try {
                    mCallbacks.getBroadcastItem(i).onOpsAccessRequest(remoteDeviceName,
                            remoteDeviceAddr, operation, type, filePathName, itemSize);
                } catch (RemoteException e) {
                    // This can only happen if the hosted application has
                    // terminated unexpectedly
                }
            }
            mCallbacks.finishBroadcast();
        }
    }

    /**
     * Callback from service indicating the OPP server session
     * to the remote OPC device has been closed
     */
    public synchronized void onOpsClose() {
        Log.v(TAG, "onOpsClose()");

        isAccessGranted = false;

        // Broadcast the event to all registered listeners
        int N = mCallbacks.beginBroadcast();
        for (int i = 0; i < N; ++i) {
            try {
                mCallbacks.getBroadcastItem(i).onOpsClose();
            } catch (RemoteException e) {
                // This can only happen if the hosted application has
                // terminated unexpectedly
            }
        }
        mCallbacks.finishBroadcast();
    }

    /**
     * Callback from service indicating an object has been
     * transferred from the remote OPC device
     */
    public synchronized void onOpsObjectReceived(int format, String filePathName) {
        Log.v(TAG, "onOpsObjectReceived(" + format + ":" + filePathName + ")");

        // Broadcast the event to all registered listeners
        int N = mCallbacks.beginBroadcast();
        for (int i = 0; i < N; ++i) {
            try {
                mCallbacks.getBroadcastItem(i).onOpsObjectReceived(format, filePathName);
            } catch (RemoteException e) {
                // This can only happen if the hosted application has
                // terminated unexpectedly
            }
        }
        mCallbacks.finishBroadcast();
    }

    /**
     * Callback from service indicating the progress of an ongoing
     * object transfer operation
     */
    public synchronized void onOpsProgress(int bytesTransferred, int totalBytes) {
        Log.v(TAG, "onOpsProgress(" + bytesTransferred + ":" + totalBytes + ")");

        // Broadcast the event to all registered listeners
        int N = mCallbacks.beginBroadcast();
        for (int i = 0; i < N; ++i) {
            try {
                mCallbacks.getBroadcastItem(i).onOpsProgress(bytesTransferred, totalBytes);
            } catch (RemoteException e) {
                // This can only happen if the hosted application has
                // terminated unexpectedly
            }
        }
        mCallbacks.finishBroadcast();
    }


    /**
     * Callback from service indicating the status of
     * the Create vCard operation
     */
    public synchronized void onOpCreateVcard(int status, String filePathName) {
        Log.d(TAG, "onOpCreateVcard (" + status + ":" + filePathName + ")");

        // Broadcast the event to all registered listeners
        int N = mCallbacks.beginBroadcast();
        for (int i = 0; i < N; ++i) {
            try {
                mCallbacks.getBroadcastItem(i).onOpCreateVcard(status, filePathName);
            } catch (RemoteException e) {
                // This can only happen if the hosted application has
                // terminated unexpectedly
            }
        }
        mCallbacks.finishBroadcast();
    }

    /**
     * Callback from the service indicating the
     * owner vCard has not been set
     */
    public synchronized void onOpOwnerVcardNotSet(String filePathName) {
        Log.d(TAG, "onOpOwnerVcardNotSet (" + filePathName + ")");

        // Broadcast the event to all registered listeners
        int N = mCallbacks.beginBroadcast();
        for (int i = 0; i < N; ++i) {
            try {
                mCallbacks.getBroadcastItem(i).onOpOwnerVcardNotSet(filePathName);
            } catch (RemoteException e) {
                // This can only happen if the hosted application has
                // terminated unexpectedly
            }
        }
        mCallbacks.finishBroadcast();
    }

    /**
     * Callback from the service indicating the status
     * of the Store vCard operation
     */
    public synchronized void onOpStoreVcard(int status, String filePathName,
            String contactName, int storeId) {
        Log.d(TAG, "onOpStoreVcard (" + status +
                ":" + filePathName +
                ":" + contactName +
                ":" + storeId +")");

        // Broadcast the event to all registered listeners
        int N = mCallbacks.beginBroadcast();
        for (int i = 0; i < N; ++i) {
            try {
                mCallbacks.getBroadcastItem(i).onOpStoreVcard(status, filePathName,
                        contactName, storeId);
            } catch (RemoteException e) {
                // This can only happen if the hosted application has
                // terminated unexpectedly
            }
        }
        mCallbacks.finishBroadcast();
    }
}
