/*
 * Stand-in for the Bluetooth stack's SIM access server behind BluetoothSAPEventLoop's natives: the
 * event loop runs between initEventLoopNative and cleanupEventLoopNative, and while the server is
 * enabled a remote SAP client may connect (remoteClientConnects), which the stack reports with
 * onConnected. BluetoothSAPService's disconnect is answered in SapDisconnectStandIn.
 */
package host.bluetooth;

import com.elberen.bt.service.sap.BluetoothSAPEventLoop;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "com.elberen.bt.service.sap.BluetoothSAPEventLoop", isInAndroidSdk = false)
public class SapServerStandIn {
    @RealObject
    private BluetoothSAPEventLoop mEventLoop;

    private boolean mLoopRunning;
    private boolean mServerEnabled;
    private String mClient;

    public boolean isLoopRunning() {
        return mLoopRunning;
    }

    /** A remote SAP client connects; refused unless the server is enabled. */
    public boolean remoteClientConnects(String address) {
        if (!mServerEnabled || mClient != null) {
            return false;
        }
        mClient = address;
        mEventLoop.onConnected(address);
        return true;
    }

    /** The connected client goes away (or is sent away). */
    public void remoteClientDisconnects() {
        if (mClient != null) {
            mClient = null;
            mEventLoop.onDisconnected();
        }
    }

    @Implementation
    protected void initEventLoopNative() {
        mLoopRunning = true;
    }

    @Implementation
    protected void cleanupEventLoopNative() {
        mLoopRunning = false;
    }

    @Implementation
    protected void enableNative() {
        mServerEnabled = true;
    }

    @Implementation
    protected void disableNative() {
        mServerEnabled = false;
        remoteClientDisconnects();
    }
}
