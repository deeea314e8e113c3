/*
 * Gives binder clients access to the FTP service by looking up the registered "bluetooth_ftp"
 * service and passing authentication replies, access replies, connected-device queries and close
 * requests on to it. It registers itself as that service's state listener. mSvcStarted is set at
 * construction when the service exists and is changed by onStart and onStop; it gates every
 * forwarded call. finish unregisters the listener and drops the service reference.
 */
package com.elberen.bt.service.ftp;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.elberen.bt.service.framework.BluetoothServiceManager;
import com.elberen.bt.service.framework.IServiceStateListener;

/**
 * @hide
 */
public class BluetoothFTPServiceStub extends IBluetoothFTP.Stub implements
        IServiceStateListener {

	private static final String TAG = "BluetoothFTPServiceStub";
    private boolean mSvcStarted = false;
    BluetoothFTPService mSvc = null;

    private final Context mContext;
    
	public BluetoothFTPServiceStub(Context context) {
        mContext = context;
        mSvc = (BluetoothFTPService) BluetoothServiceManager.getService("bluetooth_ftp");
        if(mSvc!=null) {
            mSvc.setStateListener(this);
            mSvcStarted = true;
        }
        
	}

	@Override
   	public void onStart() {
		mSvcStarted = true; 
	}

	@Override
	public void onStop() {
        mSvcStarted = false;
	}

    public synchronized void finish() {
        if (mSvc != null) {
            mSvc.removeStateListener(this);
            mSvc = null;
            mSvcStarted = false;
        }
    }

    protected void finalize() {
        finish();
    }

	public synchronized void ftpServerAuthenRsp(String password, String userId) {
        if (mSvcStarted) {
            mSvc.ftpServerAuthenRsp(password, userId);
        }
	}
    public synchronized void ftpServerAccessRsp(byte op_code, boolean access, String fileName) {
        if (mSvcStarted) {
            mSvc.ftpServerAccessRsp( op_code, access, fileName);
        }
    }
    public BluetoothDevice getConnectedDevice() {
        // Returns null while the service is stopped or after finish has run.
        return (mSvcStarted) ? mSvc.getConnectedDevice() : null;
    }
    public void closeFtpServer() {
        if (mSvcStarted) {
            mSvc.closeFtpServer();
        }
    }
}
