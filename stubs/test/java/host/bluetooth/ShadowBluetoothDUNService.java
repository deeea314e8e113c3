/*
 * Stand-in for the phone's Bluetooth stack, dial-up networking part: answers the natives of
 * com.elberen.bt.service.dun.BluetoothDUNService by calling its Java callbacks.
 */
package host.bluetooth;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "com.elberen.bt.service.dun.BluetoothDUNService", isInAndroidSdk = false)
public class ShadowBluetoothDUNService {
    @RealObject private Object service;

    @Implementation
    protected void enableDunServerNative() {
        ReflectionHelpers.callInstanceMethod(service, "onDunServerEnabled");
    }

    @Implementation
    protected void disableDunServerNative() {
        ReflectionHelpers.callInstanceMethod(service, "onDunServerDisabled");
    }
}
