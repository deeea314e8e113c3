/*
 * Stand-in for the Bluetooth stack behind BluetoothSAPService's disconnectNative: the stack ends
 * the SIM access connection (gracefully or at once, the same here) and reports it to the event
 * loop through SapServerStandIn.
 */
package host.bluetooth;

import com.elberen.bt.service.sap.BluetoothSAPEventLoop;
import com.elberen.bt.service.sap.BluetoothSAPService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "com.elberen.bt.service.sap.BluetoothSAPService", isInAndroidSdk = false)
public class SapDisconnectStandIn {
    @Implementation
    protected void disconnectNative(byte type) {
        BluetoothSAPEventLoop loop = ReflectionHelpers.getStaticField(BluetoothSAPService.class, "mEventLoop");
        if (loop != null) {
            ((SapServerStandIn) Shadow.extract(loop)).remoteClientDisconnects();
        }
    }
}
