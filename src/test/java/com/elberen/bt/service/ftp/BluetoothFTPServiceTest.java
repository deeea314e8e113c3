/*
 * Drives BluetoothFTPService end to end under Robolectric. The shadowed stack plays the remote
 * client (connect, request, disconnect), the service broadcasts connection, access and
 * authentication intents, and the app side answers through a BluetoothFTP proxy wrapped around the
 * service stub. Each answer the service gives the stack is recorded in stack.answers as
 * code:decision:path, and last() finds the newest broadcast of a given action. Media and
 * file-visibility providers are installed and StatFs stats are reset first, so listing, scanning
 * and free-space checks see only what each test registers. setUp turns secure mode on; a test
 * overrides it to get puts accepted without a prompt.
 */
package com.elberen.bt.service.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Environment;

import com.elberen.android.bluetooth.server.BluetoothIntentExt;
import com.elberen.bt.service.framework.BluetoothServiceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;

import host.bluetooth.ShadowBluetoothFTPService;
import host.media.MyFilesVisibilityProvider;
import host.media.ScanningMediaProvider;

@RunWith(RobolectricTestRunner.class)
public class BluetoothFTPServiceTest {
    private static final String ADDR = "00:11:22:33:44:55";
    /**
     * Operation code for a put; the stack's answers show it as 1.
     */
    private static final byte PUT = BluetoothIntentExt.BLUETOOTH_FTP_OPER_PUT;

    private Application app;
    private BluetoothFTPService ftp;
    private BluetoothFTP proxy;
    private ShadowBluetoothFTPService stack;
    private File storage;
    private ScanningMediaProvider media;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        storage = Environment.getExternalStorageDirectory();
        media = Robolectric.setupContentProvider(ScanningMediaProvider.class, "media");
        Robolectric.setupContentProvider(MyFilesVisibilityProvider.class, MyFilesVisibilityProvider.AUTHORITY);
        ShadowStatFs.reset();
        ShadowSystemProperties.override("service.brcm.bt.secure_mode", "true");
        BluetoothServiceManager.init(app, false, false);
        ftp = (BluetoothFTPService) BluetoothServiceManager.getService("bluetooth_ftp");
        // The service instance taken from the manager is backed by the stack shadow, which acts as
        // the remote peer.
        stack = Shadow.extract(ftp);
        // The service is brought up by calling init and start directly rather than through the
        // manager's Bluetooth-enabled path.
        ftp.init();
        ftp.start();
        // The proxy reaches the service through the AIDL stub's asInterface, matching how an
        // application receives it.
        proxy = new BluetoothFTP(IBluetoothFTP.Stub.asInterface(new BluetoothFTPServiceStub(app)));
    }

    @After
    public void tearDown() {
        ftp.stop();
    }

    private Intent last(String action) {
        // Scans newest first, so the most recent broadcast of the action wins; returns null when
        // none was sent, and the authentication test relies on that null.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    private String answer() {
        // Throws if no answer has been recorded yet, so it is only called after a request.
        return stack.answers.get(stack.answers.size() - 1);
    }

    @Test
    public void remoteSessionWithAccessDecisions() throws Exception {
        File music = new File(storage, "Music");
        music.mkdirs();
        Files.write(new File(music, "one.mp3").toPath(), new byte[] {1});
        new File(music, "Live").mkdirs();
        // Music holds one file and one subfolder, and its registered StatFs stats give the folder
        // free space for the later put.
        ShadowStatFs.registerStats(music.getPath(), 100, 100, 100);

        stack.connect(ADDR, "Remote");
        Intent conn = last(BluetoothIntentExt.BT_SERVICE_CONNECTION_ACTION);
        // The default of 9 makes a missing extra fail instead of matching 0 or 1. Service id 3 is
        // what FTP broadcasts carry in both connection and authentication intents.
        assertEquals(1, conn.getByteExtra(BluetoothIntentExt.SERVICE_CONNECTED, (byte) 9));
        assertEquals(3, conn.getByteExtra(BluetoothIntentExt.BLUETOOTH_SERVICE_ID, (byte) 0));
        assertEquals(ADDR, conn.<BluetoothDevice>getParcelableExtra(BluetoothDevice.EXTRA_DEVICE).getAddress());

        // listing: the visible list holds the folder's own entries
        stack.request(BluetoothIntentExt.BLUETOOTH_FTP_OPER_DEFAULT, music.getPath() + "/", null);
        // A listing is answered with code 0 and granted, echoing the requested path with its
        // trailing slash.
        assertEquals("0:true:" + music.getPath() + "/", answer());
        // The entries are written to a fixed browse-list file under the data directory rather than
        // returned in the answer; sorting makes the check independent of directory order.
        File list = new File(Environment.getDataDirectory(), "misc/bluetooth/browselist.txt");
        List<String> names = Files.readAllLines(list.toPath());
        names.sort(null);
        assertEquals(List.of("Live", "one.mp3"), names);

        // put in secure mode: the app is asked, grants, the file arrives and is scanned
        String song = music.getPath() + "/two.mp3";
        stack.request(PUT, song, new byte[] {7, 8, 9});
        Intent ask = last(BluetoothIntentExt.BT_SERVICE_ACCESS_ACTION);
        assertEquals(song, ask.getStringExtra(BluetoothIntentExt.FILE_NAME));
        assertEquals(PUT, ask.getByteExtra(BluetoothIntentExt.SERVICE_OPER_CODE, (byte) 0));
        // FILE_SIZE carries the payload length, 3 bytes here.
        assertEquals(3, ask.getIntExtra(BluetoothIntentExt.FILE_SIZE, 0));
        assertEquals(ADDR, ask.getStringExtra(BluetoothIntentExt.RMT_DEV_ADDR));
        assertEquals(1, stack.answers.size()); // the put waits for the app
        // The app's reply echoes the opcode and name from the prompt; only after it does the put
        // get its answer and the file get written.
        proxy.ftpServerAccessRsp(ask.getByteExtra(BluetoothIntentExt.SERVICE_OPER_CODE, (byte) 0), true,
                ask.getStringExtra(BluetoothIntentExt.FILE_NAME));
        assertEquals("1:true:" + song, answer());
        assertArrayEquals(new byte[] {7, 8, 9}, Files.readAllBytes(new File(song).toPath()));
        // Scanning finishes off the test thread, so this polls for up to 100 × 50 ms = 5 s before
        // asserting the single scanned path.
        for (int i = 0; i < 100 && media.scanned.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(List.of(song), media.scanned);

        // create and delete are refused without asking
        stack.request(BluetoothIntentExt.BLUETOOTH_FTP_OPER_MK_DIR, music.getPath() + "/New", null);
        assertEquals("6:false:" + music.getPath() + "/New", answer());
        stack.request(BluetoothIntentExt.BLUETOOTH_FTP_OPER_DEL_FILE, song, null);
        assertEquals("3:false:" + song, answer());
        assertTrue(new File(song).exists());

        // A disconnect is broadcast on the same connection action with SERVICE_CONNECTED set to 0.
        stack.disconnect();
        conn = last(BluetoothIntentExt.BT_SERVICE_CONNECTION_ACTION);
        assertEquals(0, conn.getByteExtra(BluetoothIntentExt.SERVICE_CONNECTED, (byte) 9));
    }

    @Test
    public void putChecksFreeSpaceOfTheTargetFolder() {
        // With secure mode off, the service answers puts without broadcasting an access request.
        ShadowSystemProperties.override("service.brcm.bt.secure_mode", "false");
        File full = new File(storage, "Full");
        full.mkdirs();
        // The target folder reports no free or available blocks while the storage root has room.
        // The 5000-byte put into Full is refused while a bare name is accepted, so the check uses
        // the file's own folder.
        ShadowStatFs.registerStats(full.getPath(), 100, 0, 0);
        ShadowStatFs.registerStats(storage.getPath(), 100, 100, 100);
        stack.connect(ADDR, "Remote");

        stack.request(PUT, full.getPath() + "/big.bin", new byte[5000]);
        assertEquals("1:false:" + full.getPath() + "/big.bin", answer());
        // A refused put also raises the FTP dialog broadcast, whose fileName extra names the
        // rejected file.
        assertEquals("big.bin", new File(last("com.elberen.bt.service.ftp.action.FTP_DIALOG")
                .getStringExtra("fileName")).getName());

        // not secure: accepted without asking; a bare name is checked against the storage
        stack.request(PUT, "bare.bin", new byte[5000]);
        assertEquals("1:true:bare.bin", answer());
    }

    @Test
    public void authenticationRequestReachesTheApp() {
        // Connecting with credentials broadcasts an authentication request carrying the user name
        // and USER_ID_REQ, not a connection.
        stack.connectWithPassword(ADDR, "Remote", "user", "1234");
        Intent authen = last(BluetoothIntentExt.BT_SERVICE_AUTHEN_ACTION);
        assertEquals("user", authen.getStringExtra(BluetoothIntentExt.USER_NAME));
        assertTrue(authen.getBooleanExtra(BluetoothIntentExt.USER_ID_REQ, false));
        assertEquals(3, authen.getByteExtra(BluetoothIntentExt.BLUETOOTH_SERVICE_ID, (byte) 0));

        // A wrong code produces no connection broadcast at all; only the matching code connects.
        proxy.ftpServerAuthenRsp("0000", "user");
        assertEquals(null, last(BluetoothIntentExt.BT_SERVICE_CONNECTION_ACTION));
        proxy.ftpServerAuthenRsp("1234", "user");
        assertEquals(1, last(BluetoothIntentExt.BT_SERVICE_CONNECTION_ACTION)
                .getByteExtra(BluetoothIntentExt.SERVICE_CONNECTED, (byte) 9));
    }
}
