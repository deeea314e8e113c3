/*
 * Stand-in for the Bluetooth stack's side of BluetoothTestModeEventLoop: setting up the native
 * data succeeds (else the loop does not start).
 */
package host.bluetooth;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.elberen.bt.service.test.BluetoothTestModeEventLoop", isInAndroidSdk = false)
public class TestModeLoopStandIn {
    @Implementation
    protected boolean initializeNativeDataNative() {
        return true;
    }
}
