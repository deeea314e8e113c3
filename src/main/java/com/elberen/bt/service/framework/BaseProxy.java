package com.elberen.bt.service.framework;

import android.content.Context;
import android.content.ServiceConnection;

/**
 * Base of the application-side proxies of the Bluetooth services: holds the binding that
 * BluetoothProxyManager made and releases it on finish().
 */
public class BaseProxy {
    protected Context mContext;

    private ServiceConnection mServiceConnection;

    public BaseProxy() {
    }

    public BaseProxy(Context context, ServiceConnection serviceConnection) {
        mContext = context;
        mServiceConnection = serviceConnection;
    }

    public synchronized void finish() {
        if (mContext != null && mServiceConnection != null) {
            mContext.unbindService(mServiceConnection);
        }
        mServiceConnection = null;
    }

    protected void finalize() {
        finish();
    }

    /**
     * True for proxies whose service asks the user for access (see setAccess).
     */
    public boolean requiresAccessProcessing() {
        return false;
    }

    /**
     * Answers an access request of the service; proxies that take such requests override it.
     */
    public void setAccess(int operation, boolean access, Object objectName) {
    }
}
