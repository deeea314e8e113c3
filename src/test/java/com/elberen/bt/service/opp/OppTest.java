/*
 * Tests the OPP service as a client pushing and pulling objects, as a server receiving them, and
 * through its vCard store, create, merge and delete calls. setUp initializes the manager's shared
 * OPP event loop, builds an OppService, and wraps its binder so BluetoothOPP calls cross Parcels
 * as if from another process. The shadowed service plays the remote device, and every callback
 * lands in an OppEvents list that the tests compare exactly. Contacts live in a test provider and
 * are read back as ContactsContract data rows. All files sit in a temporary folder, with an inbox
 * set as the exchange folder.
 */
package com.elberen.bt.service.opp;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import com.elberen.android.bluetooth.server.BluetoothIntentExt;
import com.elberen.bt.service.framework.BluetoothServiceManager;
import com.elberen.bt.service.framework.IServiceStateListener;

import host.ContactsProvider;
import host.bluetooth.ShadowOppEventLoop;
import host.bluetooth.ShadowOppService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class OppTest {
    private static final String ADDR = "00:11:22:33:44:55";

    /**
     * Two cards. The first has a quoted-printable UTF-8 N field split by a soft line break, plus
     * mobile and work-fax numbers; the second has only an email. Storing them yields contacts 1
     * and 2.
     */
    private static final String TWO_CARDS = "BEGIN:VCARD\r\nVERSION:2.1\r\n"
            + "N;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:=E5=B1=B1=E7=94=B0;=E5=A4=AA=\r\n"
            + "=E9=83=8E\r\nFN:Taro Yamada\r\nTEL;CELL:090-1234-5678\r\nTEL;WORK;FAX:03-1111-2222\r\n"
            + "END:VCARD\r\nBEGIN:VCARD\r\nVERSION:2.1\r\nEMAIL;INTERNET:hanako@example.com\r\n"
            + "END:VCARD\r\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private OppService service;
    private BluetoothOPP opp;
    private final OppEvents handler = new OppEvents();
    private ShadowOppService stack;
    private File inbox;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        BluetoothServiceManager.init(app, false, false);
        // The OPP event loop comes from the static manager, so it is initialized after init and
        // shared by every OPP test.
        BluetoothServiceManager.getOppEventLoop().init();
        service = new OppService(app, true);
        service.init();
        // Passing the wrapped binder means every proxy call is marshalled and unmarshalled, which
        // a direct local call would skip.
        opp = new BluetoothOPP(app, IOppService.Stub.asInterface(remote(service)), null);
        opp.registerEventHandler(handler);
        stack = Shadow.extract(service);
        inbox = tmp.newFolder("inbox");
        // Received and pulled objects land in inbox, as the receive and pull tests expect.
        opp.setExchangeFolder(inbox.getPath());
    }

    /** The service's binder as the application's process sees it: calls go through Parcels. */
    private static IBinder remote(final IBinder local) {
        // An anonymous Binder with no attached interface makes asInterface build a Proxy, and
        // onTransact forwards each parcelled call to the real binder.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
    }

    private File write(String name, byte[] data) throws Exception {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    private File write(String name, String text) throws Exception {
        return write(name, text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void obexLoopReportsItsStartAndStop() throws Exception {
        final List<String> states = new ArrayList<String>();
        OppEventLoop loop = BluetoothServiceManager.getOppEventLoop();
        loop.setStateListener(new IServiceStateListener() {
            public void onStart() {
                states.add("start");
            }

            public void onStop() {
                states.add("stop");
            }
        });
        // start and stop each report to the listener before returning, since states is checked
        // right after them without waiting.
        loop.start();
        loop.stop();
        assertEquals(asList("start", "stop"), states);

        // an event the loop thread delivers while stop() waits for that thread
        loop.start();
        // stop() runs on its own thread so the test can watch it block while the loop thread is
        // still delivering an event.
        final Thread stopper = new Thread(loop::stop);
        final CountDownLatch delivering = new CountDownLatch(1);
        // The posted task runs on the loop thread: it spins until the stopper thread is waiting,
        // then delivers an OPC close, so the event arrives while stop() waits.
        Shadow.<ShadowOppEventLoop>extract(loop).post(() -> {
            delivering.countDown();
            while (stopper.getState() != Thread.State.WAITING
                    && stopper.getState() != Thread.State.TIMED_WAITING) {
                Thread.yield();
            }
            loop.onOpcClose(0);
        });
        // Makes sure the loop thread is inside the task before stop() begins.
        assertTrue(delivering.await(5, TimeUnit.SECONDS));
        stopper.start();
        // The 5 s join limit plus the isAlive check turn a deadlock between stop() and the
        // delivery into a failure instead of a hang.
        stopper.join(5000);
        assertFalse(stopper.isAlive());
        assertEquals(asList("opcClose 0"), handler.events);
        assertEquals(asList("start", "stop", "start", "stop"), states);
    }

    @Test
    public void pushesAFileToADevice() throws Exception {
        // 10000 bytes with a marker in the last byte. Progress comes in 4096-byte steps (4096,
        // 8192, then the 1808-byte remainder reaching 10000), and a truncated copy would differ.
        byte[] photo = new byte[10000];
        photo[9999] = 7;
        File file = write("photo.jpg", photo);
        opp.enableOpcSession();
        opp.pushObject(ADDR, file.getPath());
        opp.closeOpcSession();
        // The sequence expects opcClose 0 twice by the end, after the push and after closing the
        // session.
        assertEquals(asList("opcEnable", "opcOpen", "opcProgress 4096/10000",
                "opcProgress 8192/10000", "opcProgress 10000/10000", "opcPushed 0 " + file,
                "opcClose 0", "opcClose 0"), handler.events);
        // The shadow keeps a folder per remote address, where pushed files are written under their
        // own names.
        assertArrayEquals(photo, Files.readAllBytes(
                new File(stack.remoteDevice(ADDR), "photo.jpg").toPath()));
    }

    @Test
    public void pullsAndExchangesBusinessCards() throws Exception {
        String card = "BEGIN:VCARD\r\nVERSION:2.1\r\nFN:Hanako\r\nEND:VCARD\r\n";
        // The shadow supplies the remote's owner card, and a pull saves it into inbox under the
        // card's file name.
        stack.setRemoteOwnerVcard(ADDR, write("hanako.vcf", card));
        File received = new File(inbox, "hanako.vcf");
        opp.pullVcard(ADDR);
        // The card is ASCII, so its char length equals its byte count and progress is a single n/n
        // step.
        int n = card.length();
        assertEquals(asList("opcOpen", "opcProgress " + n + "/" + n, "opcReceived 0 " + received,
                "opcClose 0"), handler.events);
        assertEquals(card, read(received));

        handler.events.clear();
        // With no owner card set, an exchange reports ownerVcardNotSet with a null name and
        // nothing else.
        opp.exchangeVcard(ADDR);
        assertEquals(asList("ownerVcardNotSet null"), handler.events);

        handler.events.clear();
        File mine = write("me.vcf", "BEGIN:VCARD\r\nVERSION:2.1\r\nFN:Me\r\nEND:VCARD\r\n");
        opp.setOwnerVcard(mine.getPath());
        // After setOwnerVcard, an exchange both pushes the owner card and pulls the remote's;
        // contains checks each event without fixing their order.
        opp.exchangeVcard(ADDR);
        assertTrue(handler.events.contains("opcPushed 0 " + mine));
        assertTrue(handler.events.contains("opcReceived 0 " + received));
        assertEquals(read(mine), read(new File(stack.remoteDevice(ADDR), "me.vcf")));
    }

    @Test
    public void receivesObjectsWithTheUsersConsent() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
        final List<Intent> asked = new ArrayList<Intent>();
        // The receiver stands in for the platform prompt: it records each request and immediately
        // grants it through setAccess with the same opcode and name.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                asked.add(intent);
                opp.setAccess(intent.getByteExtra(BluetoothIntentExt.SERVICE_OPER_CODE, (byte) 0),
                        true, intent.getStringExtra(BluetoothIntentExt.FILE_NAME));
            }
        }, new IntentFilter(BluetoothIntentExt.BT_SERVICE_ACCESS_ACTION));
        File song = write("song.mp3", new byte[5000]);
        File card = write("card.vcf", new byte[100]);
        File songIn = new File(inbox, "song.mp3");
        File cardIn = new File(inbox, "card.vcf");

        // The remote sends a song and then a card; only opsOpen is reported until the main looper
        // delivers the access broadcast.
        stack.receiveFromRemote("Phone", ADDR, song, card);
        assertEquals(asList("opsOpen"), handler.events);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the first object, the song, goes through the platform broadcast; once it is
        // granted, the card is offered to the handler as opsAccess instead.
        assertEquals(1, asked.size());
        assertEquals(5000, asked.get(0).getIntExtra(BluetoothIntentExt.FILE_SIZE, 0));
        assertEquals(OppConstants.OBJ_TYPE_MUSIC,
                asked.get(0).getIntExtra(BluetoothIntentExt.FILE_FORMAT, 0));
        assertEquals(asList("opsOpen", "opsProgress 4096/5000", "opsProgress 5000/5000",
                "opsReceived 2 " + songIn, "opsAccess Phone " + ADDR + " 1 1 " + cardIn + " 100"),
                handler.events);
        assertTrue(songIn.isFile());

        handler.events.clear();
        // grantAccess with these arguments ends the session without writing the card into inbox.
        opp.grantAccess(1, 1, cardIn.getPath());
        assertEquals(asList("opsClose"), handler.events);
        assertFalse(cardIn.exists());

        // a new session asks the platform first again; closing it drops the pending object
        handler.events.clear();
        stack.receiveFromRemote("Phone", ADDR, card);
        // Closing before idle ends the session while the access broadcast is still queued; the
        // receiver still sees it, yet the card is never written.
        opp.closeOpsSession();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, asked.size());
        assertEquals(asList("opsOpen", "opsClose"), handler.events);
        assertFalse(cardIn.exists());
    }

    private List<String> phones(int contactId) {
        // Phone rows of one contact in row-id order, each formatted as number and type, so tests
        // also check the stored order.
        List<String> phones = new ArrayList<String>();
        try (Cursor c = app.getContentResolver().query(Data.CONTENT_URI,
                new String[] { Phone.NUMBER, Phone.TYPE }, Data.CONTACT_ID + "=? AND "
                + Data.MIMETYPE + "=?", new String[] { "" + contactId, Phone.CONTENT_ITEM_TYPE },
                Data._ID)) {
            while (c.moveToNext()) {
                phones.add(c.getString(0) + " " + c.getInt(1));
            }
        }
        return phones;
    }

    private String familyName(int contactId) {
        try (Cursor c = app.getContentResolver().query(Data.CONTENT_URI,
                new String[] { StructuredName.FAMILY_NAME }, Data.CONTACT_ID + "=? AND "
                + Data.MIMETYPE + "=?", new String[] { "" + contactId,
                StructuredName.CONTENT_ITEM_TYPE }, null)) {
            // Null when the contact has no structured-name row.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void storesReceivedVcardsIntoContacts() throws Exception {
        File cards = write("cards.vcf", TWO_CARDS);
        File first = new File(tmp.getRoot(), "cards_1.vcf");
        File second = new File(tmp.getRoot(), "cards_2.vcf");
        // Storing splits the file into numbered per-card files beside it, cards_1 and cards_2.
        // Each card reports status 1 with its display name, or its email when it has no name, and
        // the new contact id.
        service.storeVcard(cards.getPath(), 0);
        assertEquals(asList("storeVcard 1 " + first + " Taro Yamada 1",
                "storeVcard 1 " + second + " hanako@example.com 2"), handler.events);
        assertEquals(asList("090-1234-5678 " + Phone.TYPE_MOBILE,
                "03-1111-2222 " + Phone.TYPE_FAX_WORK), phones(1));
        // The family name must equal the N field after quoted-printable decoding as UTF-8, so the
        // soft line break inside it has to be joined.
        assertEquals("\u5c71\u7530", familyName(1));
        assertTrue(read(second).contains("hanako@example.com"));

        // duplicates: kept as they are, stored anew, or updated (from a vCard 3.0)
        handler.events.clear();
        // The second argument selects the duplicate handling. With 0, status 2 is reported and
        // both contacts are left as they are; with 1, a new contact 3 is stored with status 3;
        // with 2, the matching contact 1 is updated with status 4.
        opp.storeVcard(cards.getPath(), 0);
        // A vCard 3.0 with a folded TEL line (the continuation starts with a space) and an escaped
        // comma; unfolding must yield 0120-111.
        File taro = write("taro.vcf", "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Yamada;Taro;;;\r\n"
                + "FN:Taro Yamada\r\nTEL;TYPE=HOME,PREF:0120-\r\n 111\r\nNOTE:a\\, b\r\nEND:VCARD\r\n");
        opp.storeVcard(taro.getPath(), 1);
        opp.storeVcard(taro.getPath(), 2);
        assertEquals(asList("storeVcard 2 " + first + " Taro Yamada 1",
                "storeVcard 2 " + second + " hanako@example.com 2",
                "storeVcard 3 " + taro + " Taro Yamada 3",
                "storeVcard 4 " + taro + " Taro Yamada 1"), handler.events);
        // The update replaced contact 1's two numbers with the single home number, and its family
        // name with the structured N value.
        assertEquals(asList("0120-111 " + Phone.TYPE_HOME), phones(1));
        assertEquals("Yamada", familyName(1));
    }

    @Test
    public void createsAVcardFromAContact() throws Exception {
        // Seeds contacts 1 and 2 through the service directly, then clears those events.
        service.storeVcard(write("cards.vcf", TWO_CARDS).getPath(), 0);
        handler.events.clear();
        File out = new File(tmp.getRoot(), "out.vcf");
        opp.createVcard(ContactsContract.Contacts.CONTENT_URI + "/1", out.getPath());
        opp.createVcard(ContactsContract.Contacts.CONTENT_URI + "/9", out.getPath());
        // Status 0 for an existing contact and 1 for a missing id; out still holds contact 1's
        // card after the failed second call.
        assertEquals(asList("createVcard 0 " + out, "createVcard 1 " + out), handler.events);
        // The exported card writes the mobile number as TEL;CELL and ends lines with CRLF.
        assertTrue(read(out).contains("FN:Taro Yamada\r\nTEL;CELL:090-1234-5678\r\n"));
    }

    @Test
    public void deletesAndMergesVcardFiles() throws Exception {
        File one = write("cards_1.vcf", "BEGIN:VCARD\r\nFN:A\r\nEND:VCARD\r\n");
        File two = write("cards_2.vcf", "BEGIN:VCARD\r\nFN:B\r\nEND:VCARD\r\n");
        File merged = new File(tmp.getRoot(), "merged file.vcf");
        // A glob over both pieces. The target name contains a space, so the merge must treat it as
        // a single path.
        String pieces = tmp.getRoot() + "/cards_*.vcf";
        assertTrue(opp.mergeVcards(pieces, merged.getPath()));
        // Here the merge concatenates cards_1 then cards_2 with nothing between them.
        assertEquals(read(one) + read(two), read(merged));
        assertTrue(opp.deleteMergedVcards(pieces));
        assertFalse(one.exists() || two.exists());
        assertTrue(opp.deleteVcard(merged.getPath()));
        assertFalse(merged.exists());
        File text = write("notes.txt", "x");
        // deleteVcard refuses a non-.vcf file such as notes.txt, returning false and leaving it in
        // place.
        assertFalse(opp.deleteVcard(text.getPath()));
        assertTrue(text.exists());
    }
}
