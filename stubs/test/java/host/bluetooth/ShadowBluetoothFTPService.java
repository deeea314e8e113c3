/*
 * Stand-in for the phone's Bluetooth stack, FTP server part: answers the natives of
 * com.elberen.bt.service.ftp.BluetoothFTPService by calling its Java callbacks, and plays the
 * remote FTP client (connect, authenticate, ask for a listing / put / delete, disconnect).
 */
package host.bluetooth;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "com.elberen.bt.service.ftp.BluetoothFTPService", isInAndroidSdk = false)
public class ShadowBluetoothFTPService {
    private static final byte OPER_PUT = 1;

    @RealObject private Object service;

    private boolean enabled;
    private String remoteAddress;
    private String remoteName;
    private String remotePassword;
    private boolean open;
    private final Map<String, byte[]> outgoing = new HashMap<>();
    /** The server's answers to the remote requests, as "opcode:granted:file name". */
    public final List<String> answers = new ArrayList<>();

    @Implementation
    protected static void classInitNative() {
    }

    @Implementation
    protected void initFtpNativeDataNative() {
        // the stack keeps its browse list in /data/misc/bluetooth
        new File(Environment.getDataDirectory(), "misc/bluetooth").mkdirs();
    }

    @Implementation
    protected void cleanupFtpNativeDataNative() {
        enabled = false;
    }

    @Implementation
    protected void enableDefaultFtpServerNative() {
        enabled = true;
        call("onFtpServerEnabled");
    }

    @Implementation
    protected void enableFtpServerNative(int securityMask, String serviceName, String rootPath,
            boolean enableAuthen, byte realmLen, byte[] realm, byte appId) {
        enableDefaultFtpServerNative();
    }

    @Implementation
    protected void disableFtpServerNative() {
        closeFtpServerNative();
        enabled = false;
        call("onFtpServerDisabled");
    }

    @Implementation
    protected void closeFtpServerNative() {
        if (open) {
            open = false;
            call("onFtpServerClosed");
        }
    }

    @Implementation
    protected void ftpServerAuthenRspNative(String password, String userId) {
        if (password != null && password.equals(remotePassword)) {
            open();
        }
    }

    @Implementation
    protected void ftpServerAccessRspNative(byte opCode, boolean access, String fileName) {
        answers.add(opCode + ":" + access + ":" + fileName);
        byte[] content = outgoing.remove(fileName);
        if (access && opCode == OPER_PUT && content != null) {
            byte status = 0;
            // a bare name lands in the server's root folder, the external storage
            File file = new File(fileName).isAbsolute() ? new File(fileName)
                    : new File(Environment.getExternalStorageDirectory(), fileName);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(content);
                call("onFtpServerFileTransferInProgress", ClassParameter.from(int.class, content.length),
                        ClassParameter.from(int.class, content.length));
            } catch (IOException e) {
                status = 1;
            }
            call("onFtpServerPutCompleted", ClassParameter.from(String.class, file.getPath()),
                    ClassParameter.from(byte.class, status));
        }
    }

    // --- the remote FTP client ---

    /** A device connects to the server (no authentication). */
    public void connect(String address, String name) {
        remoteAddress = address;
        remoteName = name;
        if (enabled) {
            open();
        }
    }

    /** A device connects with OBEX authentication: the server is asked for the password. */
    public void connectWithPassword(String address, String name, String userId, String password) {
        remoteAddress = address;
        remoteName = name;
        remotePassword = password;
        if (enabled) {
            call("onFtpServerAuthen", ClassParameter.from(String.class, userId),
                    ClassParameter.from(byte.class, (byte) (userId == null ? 0 : userId.length())),
                    ClassParameter.from(boolean.class, userId != null));
        }
    }

    /** The device asks for an operation on a file or folder (a put sends the content). */
    public void request(byte opCode, String fileName, byte[] content) {
        if (!open) {
            return;
        }
        if (content != null) {
            outgoing.put(fileName, content);
        }
        call("onFtpServerAccessRequested", ClassParameter.from(String.class, fileName),
                ClassParameter.from(int.class, content == null ? 0 : content.length),
                ClassParameter.from(String.class, remoteName), ClassParameter.from(byte.class, opCode),
                ClassParameter.from(String.class, remoteAddress));
    }

    /** The device disconnects. */
    public void disconnect() {
        closeFtpServerNative();
    }

    private void open() {
        open = true;
        call("onFtpServerOpened", ClassParameter.from(String.class, remoteAddress));
    }

    private void call(String method, ClassParameter<?>... args) {
        ReflectionHelpers.callInstanceMethod(service, method, args);
    }
}
