/*
 * Stand-in for the phone's Bluetooth stack, phone-book access server part: answers the natives
 * of com.elberen.bt.service.pbap.BluetoothPBAPService by calling its Java callbacks, and plays
 * the remote PBAP client (connect with authentication, ask for a phone book, disconnect).
 */
package host.bluetooth;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "com.elberen.bt.service.pbap.BluetoothPBAPService", isInAndroidSdk = false)
public class ShadowBluetoothPBAPService {
    @RealObject private Object service;

    private boolean enabled;
    private boolean open;
    private String remoteAddress;
    private String remoteName;
    private String remotePassword;
    /** The server's answers to the remote access requests, as "opcode:granted:object name". */
    public final List<String> answers = new ArrayList<>();

    @Implementation
    protected static void classInitNative() {
    }

    @Implementation
    protected void initPbapNativeDataNative() {
    }

    @Implementation
    protected void cleanupPbapNativeDataNative() {
        enabled = false;
    }

    @Implementation
    protected void enablePbapServerNative() {
        enabled = true;
        call("onPbapServerEnabled");
    }

    @Implementation
    protected void disablePbapServerNative() {
        disconnect();
        enabled = false;
        call("onPbapServerDisabled");
    }

    @Implementation
    protected void pbapServerAuthenRspNative(String password, String userId) {
        if (password != null && password.equals(remotePassword)) {
            open = true;
            call("onPbapServerOpened", ClassParameter.from(String.class, remoteAddress));
        }
    }

    @Implementation
    protected void pbapServerAccessRspNative(byte opCode, boolean access, String fileName) {
        answers.add(opCode + ":" + access + ":" + fileName);
    }

    // --- the remote PBAP client ---

    /** A device connects with OBEX authentication: the server is asked for the password. */
    public void connect(String address, String name, String userId, String password) {
        remoteAddress = address;
        remoteName = name;
        remotePassword = password;
        if (enabled) {
            call("onPbapServerAuthen", ClassParameter.from(String.class, userId),
                    ClassParameter.from(byte.class, (byte) (userId == null ? 0 : userId.length())),
                    ClassParameter.from(boolean.class, userId != null));
        }
    }

    /** The device asks for a phone-book operation on an object (e.g. pull "telecom/pb.vcf"). */
    public void request(byte opCode, String objectName) {
        if (open) {
            call("onPbapServerAccessRequested", ClassParameter.from(String.class, objectName),
                    ClassParameter.from(String.class, remoteName), ClassParameter.from(byte.class, opCode),
                    ClassParameter.from(String.class, remoteAddress));
        }
    }

    /** The device disconnects. */
    public void disconnect() {
        if (open) {
            open = false;
            call("onPbapServerClosed");
        }
    }

    private void call(String method, ClassParameter<?>... args) {
        ReflectionHelpers.callInstanceMethod(service, method, args);
    }
}
