/*
 * Wraps a native FTP server for Bluetooth. Lifecycle calls (init, start, stop, finish) and replies
 * to the remote client go down through synchronized wrappers around native methods, and each
 * wrapper logs an exception rather than passing it on. The native layer calls back into the
 * package-private on* methods. These record the connected peer address, broadcast connection,
 * authentication and access-request intents, answer some access requests directly, and hand
 * finished uploads to the media scanner. mSrvDeviceAddr and mCurState are the shared state that
 * ties the open and close callbacks to getConnectedDevice and to the deduplicated connection
 * broadcasts.
 */
package com.elberen.bt.service.ftp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemProperties;
import android.util.Log;

import com.elberen.android.bluetooth.server.BluetoothIntentExt;
import com.elberen.bt.service.framework.BaseService;
import com.elberen.bt.service.mediascanner.MediaScannerEngine;

import java.util.ArrayList;

/**
 * @hide
 */
public class BluetoothFTPService  extends BaseService {
    private static final boolean DBG = true;
    private static final String TAG = "BluetoothFTPService";

    private static final int FTP_DISABLE_FTPS = 0;
    private static final int FTP_ENABLE_FTPS = 1;

    /**
     * Set by finish so native cleanup runs at most once after each init; init clears it again, and
     * finalize also goes through finish.
     */
    private boolean mIsFinish; 
    private int mFtpNativeData;
    /**
     * Device last built by getConnectedDevice; it is rebuilt on every call while an address is
     * known.
     */
    private BluetoothDevice mDevice;
    /**
     * Address of the peer reported by onFtpServerOpened. It is null when no peer is open, which
     * makes getConnectedDevice return null.
     */
    private String mSrvDeviceAddr;
    /**
     * Last connection state that was broadcast; onConnectStateChanged sends a broadcast only when
     * the new state differs from it.
     */
    private int mCurState;

    /**
     * Used only by onFtpServerPutCompleted to index received files.
     */
    private MediaScannerEngine mMediaScanner;
    /**
     * Context passed to BluetoothFTPVisibility when the browse list is built; broadcasts go
     * through the inherited mContext instead.
     */
    Context ctx;

    private static final String BLUETOOTH_PERM = "android.permission.BLUETOOTH";
    private static final String BLUETOOTH_ADMIN_PERM = "android.permission.BLUETOOTH_ADMIN";

    static {
        // Runs once when the class loads, before any instance can reach the other native methods.
        classInitNative();
    }

    @Override
    public synchronized void init() {
      initFtpNativeDataNative();
      mIsFinish = false;
    }

    @Override
    public synchronized void finish() {
      // A second call, or a call after finalize has already run it, does nothing. A Throwable from
      // native cleanup is logged and the flag is still set, so cleanup is not retried.
      if (!mIsFinish) {
        try {
            cleanupFtpNativeDataNative();
        } catch (Throwable t) {
            Log.e(TAG, "Unable to cleanup ftp service", t);
        }
        mIsFinish = true;
      }
    }

    @Override
    protected void finalize() throws Throwable {
      // The address is cleared first, so the disconnect broadcast below carries a null device; it
      // is sent only if the last recorded state was not already disconnected.
      mSrvDeviceAddr = null;
      onConnectStateChanged(BluetoothIntentExt.BLUETOOTH_SERVICE_DISCONNECTED);
      finish();
      super.finalize();
    }

    public BluetoothFTPService(Context context) {
        super(context);
        ctx = context;
        mCurState = 0;      // notify first connect event
        mMediaScanner = new MediaScannerEngine(context);
    }

    @Override
    public String getName() {
        return "bluetooth_ftp";
    }

    public synchronized void enableFtpServer(int security_mask, String service_name, String root_path,
            boolean enable_authen, byte realm_len, byte[] realm, byte app_id) {
        try {
            // The configuration reaches native code unchanged; a failure is only logged, so the
            // caller gets no sign that it failed.
            enableFtpServerNative(security_mask, service_name, root_path,
                    enable_authen, realm_len, realm, app_id);
        } catch (Exception e) {
            Log.e(TAG, "enableFtpServerNative failed", e);
        }

    }

    public synchronized void disableFtpServer() {
        try {
            disableFtpServerNative();
        } catch (Exception e) {
            Log.e(TAG, "disableFtpServerNative failed", e);
        }
    }

    public synchronized void enableDefaultFtpServer() {
        try {
            enableDefaultFtpServerNative();
        } catch (Exception e) {
            Log.e(TAG, "enableDefaultFtpServerNative failed", e);
        }
    }

    public synchronized void closeFtpServer() {
        try {
            closeFtpServerNative();
        } catch (Exception e) {
            Log.e(TAG, "closeFtpServerNative failed", e);
        }
    }

    public synchronized void ftpServerAuthenRsp(String password, String userId) {
        try {
            ftpServerAuthenRspNative(password, userId);
        } catch (Exception e) {
            Log.e(TAG, "ftpServerAuthRspNative failed", e);
        }
    }

    public synchronized void ftpServerAccessRsp(byte op_code, boolean access, String filename) {
        try {
            // Called both for client replies that come through the stub and by
            // onFtpServerAccessRequested when it accepts or rejects a request by itself.
            ftpServerAccessRspNative(op_code, access, filename);
        } catch (Exception e) {
            Log.e(TAG, "ftpServerAccessRspNative failed", e);
        }
    }

    private native void cleanupFtpNativeDataNative();
    private native void initFtpNativeDataNative();
    private native void enableFtpServerNative(int security_mask, String service_name, String root_path,
            boolean enable_authen, byte realm_len, byte[] realm, byte app_id);
    private native void disableFtpServerNative();
    private native void enableDefaultFtpServerNative();
    private native void closeFtpServerNative();
    private native void ftpServerAuthenRspNative(String password, String userId);
    private native void ftpServerAccessRspNative(byte op_code, boolean access, String filename);
    private static native void classInitNative();

    // callback functions for FTP server
    void onFtpServerEnabled() {
         // Native callback for the server becoming enabled; it reports a started state through the
         // inherited onStateChangeEvent, and onFtpServerDisabled reports the stopped one.
         Log.d(TAG, "onFtpServerEnabled() called.");
         onStateChangeEvent(true);
    }

    void onFtpServerDisabled() {
        Log.d(TAG, "onFtpServerDisabled() called.");
        onStateChangeEvent(false);
    }

    public BluetoothDevice getConnectedDevice() {
        BluetoothDevice device;
        // Returns null while no peer is open. Otherwise it builds a BluetoothDevice from the
        // stored address through the default adapter on each call.
        if (mSrvDeviceAddr == null) {
            device = null;
        }
        else {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            mDevice = adapter.getRemoteDevice(mSrvDeviceAddr);
            device = mDevice;
        }
        return device;
     }

    /**
     * Used internally for broadcasting service connection state changed events.
     * @param connected The connection state.
     */
    public void onConnectStateChanged(byte connected) {
        Intent intent = new Intent("broadcom.android.bluetooth.intent.action.BT_SERVICE_CONNECTION");

        Log.i(TAG,"onConnectStateChanged: mCurState/state:"+mCurState+connected);

        // Broadcasts only on a real change: two disconnect events in a row give one broadcast. The
        // device extra comes from getConnectedDevice, so it is null once mSrvDeviceAddr has been
        // cleared.
        if(mCurState != connected) {
            mCurState = connected;
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, getConnectedDevice());
            intent.putExtra("broadcom.android.bluetooth.intent.BLUETOOTH_SERVICE_CONNECTED", connected);
            intent.putExtra("broadcom.android.bluetooth.intent.BLUETOOTH_SERVICE_ID", BluetoothIntentExt.BLUETOOTH_FTP_SERVICE_ID);
            mContext.sendBroadcast(intent, android.Manifest.permission.BLUETOOTH);
        }
    }

    void onFtpServerOpened(String remoteAddress) {
        Log.i(TAG, "onFtpServerOpened: remoteAddress = ["+ remoteAddress +"]");
        // The address is stored before the broadcast so that the connected intent names the
        // device.
        mSrvDeviceAddr = remoteAddress;
        onConnectStateChanged(BluetoothIntentExt.BLUETOOTH_SERVICE_CONNECTED);
    }
    void onFtpServerClosed() {
        Log.d(TAG, "onFtpServerClosed() called.");
        // The broadcast goes out before the address is cleared, so the disconnect intent still
        // names the peer that left.
        onConnectStateChanged(BluetoothIntentExt.BLUETOOTH_SERVICE_DISCONNECTED);
        mSrvDeviceAddr = null;
    }


    void onFtpServerAuthen(String user_id, byte userid_length, boolean userid_required) {
        Log.d(TAG, "onFtpServerAuthen: user_id = [" + user_id + "], userid_required = " + userid_required);
        // The request is broadcast only to receivers holding the BLUETOOTH permission;
        // userid_length is not used here.
        Intent authenIntent = new Intent(BluetoothIntentExt.BT_SERVICE_AUTHEN_ACTION);
        authenIntent.putExtra(BluetoothIntentExt.USER_NAME, user_id);
        authenIntent.putExtra(BluetoothIntentExt.USER_ID_REQ, userid_required);
        authenIntent.putExtra(BluetoothIntentExt.BLUETOOTH_SERVICE_ID, BluetoothIntentExt.BLUETOOTH_FTP_SERVICE_ID);
        mContext.sendBroadcast(authenIntent, android.Manifest.permission.BLUETOOTH);
    }


    /**
     * Handles a file access request from the remote FTP client.
     * @param fileName Requested file path
     * @param fileSize Size of the file
     * @param remoteDeviceName Name of the remote device
     * @param opCode Requested operation
     * @param remoteAddress Address of the remote device
     */
    void onFtpServerAccessRequested(String fileName, int fileSize, String remoteDeviceName, byte opCode,
                            String remoteAddress) {
        String secureModeProperty;

        // Do not support Create and Delete operation
        if(opCode == BluetoothIntentExt.BLUETOOTH_FTP_OPER_DEL_FILE || opCode == BluetoothIntentExt.BLUETOOTH_FTP_OPER_DEL_DIR
                || opCode == BluetoothIntentExt.BLUETOOTH_FTP_OPER_MK_DIR) {
            // Refused at once with no broadcast, whatever the secure-mode setting.
            Log.d(TAG, "onFtpServerAccessRequested: Aries does not support create and delete operation.");
            ftpServerAccessRsp(opCode, false, fileName);
        } else if(opCode == BluetoothIntentExt.BLUETOOTH_FTP_OPER_DEFAULT) {
            Log.d(TAG, "onFtpServerAccessRequested: DEFAULT means visible list needs to be updated.");
            // Rebuilds the browse list for the folder in fileName before accepting. The native
            // response is called directly here, so if building the list or that call throws, the
            // request is rejected through the wrapper instead.
            try {
                BluetoothFTPVisibility bluetoothFtpVisibility = new BluetoothFTPVisibility(ctx);
                bluetoothFtpVisibility.CreateVisibleFileList(fileName);
                ftpServerAccessRspNative(opCode, true, fileName);
            } catch (Exception e) {
                Log.e(TAG, "ftpServerAccessRspNative failed", e);
                ftpServerAccessRsp(opCode, false, fileName);
            }
        } else if (opCode == BluetoothIntentExt.BLUETOOTH_FTP_OPER_PUT) {
            Log.d(TAG, "onFtpServerAccessRequested: BLUETOOTH_FTP_OPER_PUT");
            Log.d(TAG, "onFtpServerAccessRequested: fileName:: "+fileName);
            Log.d(TAG, "onFtpServerAccessRequested: fileSize:: "+fileSize);
            String path = null;
            int index;

            // Splits off the parent directory for the free-space check. "/sdcard/a.jpg" gives
            // index 7 and path "/sdcard"; "/a.jpg" gives index 0 and path "/"; a bare "a.jpg"
            // gives -1 and falls back to external storage.
            index = fileName.lastIndexOf("/");
            if(index<=0) {
                path = (index == 0) ? "/" : Environment.getExternalStorageDirectory().getPath();
            } else {
                path = fileName.substring(0, index);
                Log.d(TAG, "onFtpServerAccessRequested: path:: "+path);
            }
            StatFs stfs = new StatFs(path);
            // Space is checked only when the file is larger than one block; it then needs
            // fileSize/blockSize + 1 free blocks. For example, 10000 bytes with 4096-byte blocks
            // needs 2 + 1 = 3 blocks.
            if (stfs.getBlockSize() < fileSize) {
                long numBlocks = 1 + fileSize / stfs.getBlockSize();
                if (stfs.getAvailableBlocks() < numBlocks) {
                    Log.v(TAG, "STATUS_ERROR_SDCARD_FULL"); /*Send the Reject*/
                    // On a shortage the request is rejected first, then a separate dialog
                    // broadcast carries the file details, and the method returns so no access
                    // intent follows.
                    ftpServerAccessRsp(opCode, false, fileName);
                    Intent ftsDialogIntent = new Intent("com.elberen.bt.service.ftp.action.FTP_DIALOG");
                    ftsDialogIntent.putExtra("fileName", fileName);
                    ftsDialogIntent.putExtra("fileSize", fileSize);
                    ftsDialogIntent.putExtra("opcode", opCode);
                    ftsDialogIntent.putExtra("remoteDeviceName", remoteDeviceName);
                    mContext.sendBroadcast(ftsDialogIntent);
                    return;
                }
            }
            // When the property is exactly "true", the decision is left to a BLUETOOTH-permission
            // receiver through an access intent. Any other value, including the default returned
            // when the property is unset, accepts the upload at once.
            secureModeProperty = SystemProperties.get("service.brcm.bt.secure_mode", "property not found");
            if(secureModeProperty != null && "true".equals(secureModeProperty) ) {
                Intent accessReqIntent = new Intent("broadcom.android.bluetooth.intent.action.BT_SERVICE_ACCESS");
                accessReqIntent.putExtra("broadcom.android.bluetooth.intent.FILE_NAME", fileName);
                accessReqIntent.putExtra("broadcom.android.bluetooth.intent.RMT_DEV_NAME", remoteDeviceName);
                accessReqIntent.putExtra("broadcom.android.bluetooth.intent.RMT_DEV_ADDR", remoteAddress);
                accessReqIntent.putExtra("broadcom.android.bluetooth.intent.FILE_SIZE", fileSize);
                accessReqIntent.putExtra("broadcom.android.bluetooth.intent.SERVICE_OPER_CODE", opCode);
                accessReqIntent.putExtra("broadcom.android.bluetooth.intent.BLUETOOTH_SERVICE_ID", BluetoothIntentExt.BLUETOOTH_FTP_SERVICE_ID);
                mContext.sendBroadcast(accessReqIntent, android.Manifest.permission.BLUETOOTH);
            } else {
                Log.d(TAG, "#######Access request disabled...Allowing all FTP requests....");
                ftpServerAccessRsp(opCode, true, fileName);
            }
        } else {
            // Any other opcode follows the same secure-mode rule but skips the free-space check.
            secureModeProperty = SystemProperties.get("service.brcm.bt.secure_mode", "property not found");
            if (secureModeProperty != null && "true".equals(secureModeProperty)) {
                    Intent accessReqIntent = new Intent("broadcom.android.bluetooth.intent.action.BT_SERVICE_ACCESS");
                    accessReqIntent.putExtra("broadcom.android.bluetooth.intent.FILE_NAME", fileName);
                    accessReqIntent.putExtra("broadcom.android.bluetooth.intent.RMT_DEV_NAME", remoteDeviceName);
                    accessReqIntent.putExtra("broadcom.android.bluetooth.intent.RMT_DEV_ADDR", remoteAddress);
                    accessReqIntent.putExtra("broadcom.android.bluetooth.intent.FILE_SIZE", fileSize);
                    accessReqIntent.putExtra("broadcom.android.bluetooth.intent.SERVICE_OPER_CODE", opCode);
                    accessReqIntent.putExtra("broadcom.android.bluetooth.intent.BLUETOOTH_SERVICE_ID", BluetoothIntentExt.BLUETOOTH_FTP_SERVICE_ID);
                    mContext.sendBroadcast(accessReqIntent, android.Manifest.permission.BLUETOOTH);
            } else {
                    Log.d(TAG, "#######Access request disabled...Allowing all FTP requests....");
                    ftpServerAccessRsp(opCode, true, fileName);
            }
        }
    }

    void onFtpServerFileTransferInProgress(int file_size, int num_of_byte_since_last_reported) {
         // Progress is only logged, and only when INFO logging is enabled for the tag.
         if (Log.isLoggable(TAG, Log.INFO)) {
             Log.d(TAG, "Transferring file via FTP " + num_of_byte_since_last_reported + " bytes of " + file_size);
         }
    }

    void onFtpServerPutCompleted(String file_name, byte status) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.d(TAG, "onFtpServerPutCompleted(): " + file_name + " : state = " + status);
        }
        // Run the media scanner on the received file
        try {
            // Each finished upload goes to the media scanner as a one-element list whatever its
            // status; scanner errors are caught and logged here, so they never reach the native
            // callback.
            ArrayList<String> files = new ArrayList<String>(1);
            files.add(file_name);
            mMediaScanner.scanFiles(files,null);
        } catch (Throwable t) {
            Log.e(TAG, "Unable to run media scanner", t);
        }
    }

    void onFtpServerGetCompleted(String file_name, byte status) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.d(TAG, "onFtpServerGetCompleted(): " + file_name + " : state = " + status);
       }
    }

    void onFtpServerDelCompleted(String file_name, byte status) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.d(TAG, "onFtpServerDelCompleted(): " + file_name + " : state = " + status);
       }
    }

    @Override
    public void start() {
        // Start uses the default-configuration enable and stop uses the plain disable; both only
        // log native failures.
        enableDefaultFtpServer();
    }

    @Override
    public void stop() {
        disableFtpServer();
    }

}
