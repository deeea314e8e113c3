/*
 * Stand-in for the Bluetooth stack's OPP client and server (OppService's natives) and for the
 * remote OPP devices it talks to. Each native call reports its events to the OBEX event loop
 * (see ShadowOppEventLoop) from the calling thread, as the stack's callbacks would: a push
 * opens a session, reports progress in OBEX packets over the real file size, reports the pushed
 * object and closes. A remote device is a directory holding what was pushed to it and,
 * optionally, its owner vCard; a remote client's pushes are played by receiveFromRemote.
 * OppService is a Binder, so its shadow extends ShadowBinder.
 */
package host.bluetooth;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import com.elberen.bt.service.opp.OppConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "com.elberen.bt.service.opp.OppService", isInAndroidSdk = false)
public class ShadowOppService extends ShadowBinder {
    public static final int STATUS_OK = 0;
    public static final int STATUS_FAIL = 1;
    /** OBEX packet size: one progress event per packet. */
    static final int PACKET_SIZE = 4096;

    static final int OPER_PUSH = 0x01;

    @RealObject
    private Object mRealObject;

    private String mExchangeFolder;
    private String mOwnerVcard;
    private final Map<String, File> mRemoteDevices = new HashMap<String, File>();
    private final Map<String, File> mRemoteOwnerVcards = new HashMap<String, File>();

    /** The objects the remote OPP client still pushes in the open server session. */
    private final Deque<File> mIncoming = new ArrayDeque<File>();
    private String mRemoteName;
    private String mRemoteAddr;
    private boolean mOpsOpen;

    /** Calls the OBEX event loop's callback method with args (ints and Strings). */
    private static void event(String method, Object... args) {
        Object loop = ShadowOppEventLoop.eventLoop();
        if (loop == null) {
            throw new IllegalStateException("OBEX event loop not initialised");
        }
        ClassParameter<?>[] params = new ClassParameter<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            params[i] = args[i] instanceof Integer
                    ? ClassParameter.from(int.class, args[i])
                    : ClassParameter.from(String.class, args[i]);
        }
        ReflectionHelpers.callInstanceMethod(loop, method, params);
    }

    /** @return the directory of the remote device addr, holding what was pushed to it */
    public File remoteDevice(String addr) {
        File dir = mRemoteDevices.get(addr);
        if (dir == null) {
            try {
                dir = Files.createTempDirectory("bt-remote-" + addr.replace(":", "")).toFile();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            mRemoteDevices.put(addr, dir);
        }
        return dir;
    }

    /** Gives the remote device addr the business card it answers pulls with. */
    public void setRemoteOwnerVcard(String addr, File vcard) {
        mRemoteOwnerVcards.put(addr, vcard);
    }

    /**
     * A remote OPP client connects and pushes files, one access request each; the session
     * ends when the last one is answered.
     */
    public void receiveFromRemote(String name, String addr, File... files) {
        if (!mOpsOpen) {
            mOpsOpen = true;
            mRemoteName = name;
            mRemoteAddr = addr;
            event("onOpsOpen");
        }
        for (File file : files) {
            mIncoming.add(file);
        }
        requestNextAccess();
    }

    private void requestNextAccess() {
        File next = mIncoming.peek();
        if (next == null) {
            closeOps();
            return;
        }
        event("onOpsAccessRequest", mRemoteName, mRemoteAddr, OPER_PUSH, format(next.getName()),
                new File(exchangeFolder(), next.getName()).getPath(), (int) next.length());
    }

    private void closeOps() {
        if (mOpsOpen) {
            mOpsOpen = false;
            mIncoming.clear();
            event("onOpsClose");
        }
    }

    private String exchangeFolder() {
        return mExchangeFolder != null ? mExchangeFolder : System.getProperty("java.io.tmpdir");
    }

    static int format(String name) {
        String lower = name.toLowerCase(Locale.US);
        String ext = lower.substring(lower.lastIndexOf('.') + 1);
        switch (ext) {
            case "vcf": return OppConstants.OBJ_TYPE_VCARD;
            case "mp3": case "aac": case "amr": case "wav": return OppConstants.OBJ_TYPE_MUSIC;
            case "jpg": case "jpeg": case "png": case "gif": case "bmp":
                return OppConstants.OBJ_TYPE_IMAGE;
            case "mp4": case "3gp": return OppConstants.OBJ_TYPE_VIDEO;
            case "vcs": return OppConstants.OBJ_TYPE_VCALENDAR;
            case "vnt": return OppConstants.OBJ_TYPE_VNOTE;
            case "vmg": return OppConstants.OBJ_TYPE_VMESSAGE;
            default: return OppConstants.OBJ_TYPE_UNKNOWN;
        }
    }

    /**
     * Copies from to to packet by packet, reporting each packet to progress.
     * @return false when from cannot be read or to cannot be written
     */
    private static boolean transfer(File from, File to, boolean client) {
        byte[] data;
        try {
            data = Files.readAllBytes(from.toPath());
        } catch (IOException e) {
            return false;
        }
        int total = data.length;
        try (FileOutputStream out = new FileOutputStream(to)) {
            int sent = 0;
            do {
                int n = Math.min(PACKET_SIZE, total - sent);
                out.write(data, sent, n);
                sent += n;
                if (client) {
                    event("onOpcProgress", sent, total);
                } else {
                    event("onOpsProgress", sent, total);
                }
            } while (sent < total);
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    @Implementation
    protected void enableOpcSessionNative() {
        event("onOpcEnable");
    }

    @Implementation
    protected void pushObjectNative(String destAddr, String fileName) {
        event("onOpcOpen");
        int status = push(destAddr, fileName);
        event("onOpcObjectPushed", status, fileName);
        event("onOpcClose", status);
    }

    private int push(String destAddr, String fileName) {
        File file = fileName == null ? null : new File(fileName);
        if (file == null || !file.isFile()) {
            return STATUS_FAIL;
        }
        return transfer(file, new File(remoteDevice(destAddr), file.getName()), true)
                ? STATUS_OK : STATUS_FAIL;
    }

    @Implementation
    protected void pullVcardNative(String destAddr) {
        event("onOpcOpen");
        pull(destAddr);
        event("onOpcClose", STATUS_OK);
    }

    private void pull(String destAddr) {
        File card = mRemoteOwnerVcards.get(destAddr);
        if (card == null || !card.isFile()) {
            event("onOpcObjectReceived", STATUS_FAIL, null);
            return;
        }
        File received = new File(exchangeFolder(), card.getName());
        boolean ok = transfer(card, received, true);
        event("onOpcObjectReceived", ok ? STATUS_OK : STATUS_FAIL, ok ? received.getPath() : null);
    }

    @Implementation
    protected void exchangeVcardNative(String destAddr) {
        if (mOwnerVcard == null || !new File(mOwnerVcard).isFile()) {
            event("onOpOwnerVcardNotSet", mOwnerVcard);
            return;
        }
        event("onOpcOpen");
        event("onOpcObjectPushed", push(destAddr, mOwnerVcard), mOwnerVcard);
        pull(destAddr);
        event("onOpcClose", STATUS_OK);
    }

    @Implementation
    protected void closeOpcSessionNative() {
        event("onOpcClose", STATUS_OK);
    }

    /** @param access 0 to accept the pending object into destPath, otherwise to reject it */
    @Implementation
    protected void grantAccessNative(int operation, int access, String destPath) {
        File object = mIncoming.poll();
        if (object == null) {
            return;
        }
        if (access == 0) {
            File to = new File(destPath != null ? destPath
                    : new File(exchangeFolder(), object.getName()).getPath());
            if (transfer(object, to, false)) {
                event("onOpsObjectReceived", format(to.getName()), to.getPath());
            }
        }
        requestNextAccess();
    }

    @Implementation
    protected void closeOpsSessionNative() {
        closeOps();
    }

    @Implementation
    protected void setOwnerVcardNative(String vCardFile) {
        mOwnerVcard = vCardFile;
    }

    @Implementation
    protected void setExchangeFolderNative(String exchangeFolder) {
        mExchangeFolder = exchangeFolder;
    }

    /** Writes the contact at vCardUri (a contacts content Uri ending in its id) as vCard 2.1. */
    @Implementation
    protected void createVcardNative(String vCardUri, String filePathName) {
        Context context = ReflectionHelpers.getField(mRealObject, "mContext");
        long contactId;
        try {
            contactId = Long.parseLong(Uri.parse(vCardUri).getLastPathSegment());
        } catch (RuntimeException e) {
            event("onOpCreateVcard", STATUS_FAIL, filePathName);
            return;
        }
        StringBuilder card = new StringBuilder("BEGIN:VCARD\r\nVERSION:2.1\r\n");
        int rows = 0;
        try (Cursor c = context.getContentResolver().query(Data.CONTENT_URI,
                new String[] { Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3 },
                Data.CONTACT_ID + "=?", new String[] { String.valueOf(contactId) }, Data._ID)) {
            while (c != null && c.moveToNext()) {
                rows++;
                String mime = c.getString(0);
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
                    card.append("N:").append(nz(c.getString(3))).append(';')
                            .append(nz(c.getString(2))).append("\r\n");
                    card.append("FN:").append(nz(c.getString(1))).append("\r\n");
                } else if (Phone.CONTENT_ITEM_TYPE.equals(mime)) {
                    card.append("TEL").append(phoneType(c.getInt(2))).append(':')
                            .append(c.getString(1)).append("\r\n");
                } else if (Email.CONTENT_ITEM_TYPE.equals(mime)) {
                    card.append("EMAIL;INTERNET:").append(c.getString(1)).append("\r\n");
                }
            }
        }
        if (rows == 0) {
            event("onOpCreateVcard", STATUS_FAIL, filePathName);
            return;
        }
        card.append("END:VCARD\r\n");
        try (Writer w = new OutputStreamWriter(new FileOutputStream(filePathName),
                StandardCharsets.UTF_8)) {
            w.write(card.toString());
        } catch (IOException e) {
            event("onOpCreateVcard", STATUS_FAIL, filePathName);
            return;
        }
        event("onOpCreateVcard", STATUS_OK, filePathName);
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String phoneType(int type) {
        switch (type) {
            case Phone.TYPE_MOBILE: return ";CELL";
            case Phone.TYPE_HOME: return ";HOME";
            case Phone.TYPE_WORK: return ";WORK";
            default: return "";
        }
    }
}
