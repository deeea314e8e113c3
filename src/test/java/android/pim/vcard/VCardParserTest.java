/*
 * Parses vCard 2.1 and 3.0 text through VCardDataBuilder into ContactStruct entries. It stores the
 * first entry in a contacts provider registered with Robolectric, then reads the stored data rows
 * back as strings for comparison. The store helper drives that whole path, and the photo helper
 * then reads the photo blob that store wrote. The last test checks that the 2.1 parser throws on a
 * 3.0 card and on a card nested inside another.
 */
package android.pim.vcard;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;

import android.pim.vcard.exception.VCardNestedException;
import android.pim.vcard.exception.VCardVersionException;

import host.ContactsProvider;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VCardParserTest {
    private ContentResolver resolver;
    /**
     * JUnit creates a new test instance for each test, so this list starts empty every time.
     */
    private final List<ContactStruct> contacts = new ArrayList<ContactStruct>();

    @Before
    public void setUp() {
        // Registers the host ContactsProvider under the contacts authority, so the application's
        // resolver reaches it.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Parses text as read from a file in charset, storing each contact. */
    private List<String> store(VCardParser parser, String text, String charset) throws Exception {
        VCardDataBuilder builder = new VCardDataBuilder(charset, charset, false,
                VCardConfig.getVCardTypeFromString("default"), null);
        // The handler only collects entries. store writes just the first one.
        builder.addEntryHandler(new EntryHandler() {
            public void onParsingStart() {
            }

            public void onEntryCreated(ContactStruct contact) {
                contacts.add(contact);
            }

            public void onParsingEnd() {
            }
        });
        // The text is encoded in the given charset, so the 2.1 card's quoted-printable UTF-8
        // arrives as ASCII bytes under ISO-8859-1.
        parser.parse(new ByteArrayInputStream(text.getBytes(charset)), charset, builder, false);
        // The last path segment of the returned Uri is used as the contact id in the query below.
        Uri uri = contacts.get(0).addNew(resolver);
        List<String> rows = new ArrayList<String>();
        // Rows are ordered by Data._ID, so the list follows the order in which the rows were
        // inserted.
        try (Cursor c = resolver.query(Data.CONTENT_URI, new String[] { Data.MIMETYPE, Data.DATA1,
                Data.DATA2, Data.DATA3 }, Data.CONTACT_ID + "=?",
                new String[] { uri.getLastPathSegment() }, Data._ID)) {
            while (c.moveToNext()) {
                // The MIME type is cut after its last slash, so a value ending in "/phone_v2"
                // becomes "phone_v2". Null columns appear as the text "null".
                rows.add(c.getString(0).replaceAll(".*/", "") + " " + c.getString(1) + " "
                        + c.getString(2) + " " + c.getString(3));
            }
        }
        return rows;
    }

    private byte[] photo() {
        try (Cursor c = resolver.query(Data.CONTENT_URI, new String[] { Data.DATA15 },
                Data.MIMETYPE + "=?", new String[] {
                ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE }, null)) {
            // Reads the first photo row for any contact, or answers null when there is none.
            return c.moveToFirst() ? c.getBlob(0) : null;
        }
    }

    @Test
    public void parsesVcard21() throws Exception {
        // The card uses a quoted-printable soft line break, an escaped semicolon, type parameters
        // with no name, an X- type, a base64 photo continued on indented lines and closed by a
        // blank line, and a folded NOTE.
        String card = "BEGIN:VCARD\r\nVERSION:2.1\r\n"
                + "item1.N;CHARSET=UTF-8;QUOTED-PRINTABLE:=E5=B1=B1\\;=E7=94=B0;Ta=\r\nro\r\n"
                + "TEL;HOME;VOICE:0123\r\nTEL;X-Boat:555\r\nEMAIL;WORK;PREF:a@b.c\r\n"
                + "ADR;HOME:;;1 Main St;Town;;12345;Land\r\n"
                + "PHOTO;ENCODING=BASE64;TYPE=JPEG:\r\n    AAEC\r\n    AwQ=\r\n\r\n"
                + "NOTE:folded\r\n  note\r\nEND:VCARD\r\n";
        // HOME VOICE maps to phone type 1, X-Boat to type 0 with the label Boat, and WORK email to
        // type 2. The photo must decode to the five bytes checked below.
        assertEquals(asList("name Taro \u5c71;\u7530 Taro \u5c71;\u7530",
                "phone_v2 0123 1 null", "phone_v2 555 0 Boat", "email_v2 a@b.c 2 null",
                "postal-address_v2 null 1 null", "note folded  note null null", "photo null null null"),
                store(new VCardParser_V21(), card, "ISO-8859-1"));
        assertArrayEquals(new byte[] { 0, 1, 2, 3, 4 }, photo());
    }

    @Test
    public void parsesVcard30() throws Exception {
        // The card uses a folded FN, a TYPE list next to a quoted parameter that holds ':' and
        // ';', an escaped comma in ORG, \n and \; escapes in NOTE, and a folded photo encoded as
        // "b".
        String card = "BEGIN:VCARD\r\nVERSION:3.0\r\nN:\u5c71\u7530;\u592a\u90ce;;;\r\n"
                + "FN:\u5c71\u7530 \u592a\r\n \u90ce\r\nTEL;TYPE=work,FAX;X-SEEN=\"a:b;c\":0123\r\n"
                + "ORG:Acme\\, Inc.;Sales\r\nTITLE:Boss\r\nNOTE:two\\nlines\\; ok\r\n"
                + "PHOTO;ENCODING=b;TYPE=JPEG:AAEC\r\n AwQ=\r\nEND:VCARD\r\n";
        // TYPE=work,FAX maps to phone type 4, and the escapes in ORG and NOTE come out as the
        // literal characters.
        assertEquals(asList("name \u5c71\u7530 \u592a\u90ce \u592a\u90ce \u5c71\u7530",
                "phone_v2 0123 4 null", "organization Acme, Inc. 1 null",
                "note two\nlines; ok null null", "photo null null null"),
                store(new VCardParser_V30(), card, "UTF-8"));
        assertArrayEquals(new byte[] { 0, 1, 2, 3, 4 }, photo());
    }

    @Test
    public void rejectsOtherVersionsAndNestedCards() throws Exception {
        // A 3.0 card given to the 2.1 parser must raise VCardVersionException.
        String v30 = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:A\r\nEND:VCARD\r\n";
        VCardEntryCounter counter = new VCardEntryCounter();
        try {
            new VCardParser_V21().parse(new ByteArrayInputStream(v30.getBytes()), "UTF-8", counter,
                    false);
            fail();
        } catch (VCardVersionException expected) {
        }
        // The counter has seen no entry when the version check fails.
        assertEquals(0, counter.getCount());
        // A BEGIN:VCARD inside a card that is still open must raise VCardNestedException.
        String nested = "BEGIN:VCARD\r\nVERSION:2.1\r\nBEGIN:VCARD\r\nEND:VCARD\r\nEND:VCARD\r\n";
        try {
            new VCardParser_V21().parse(new ByteArrayInputStream(nested.getBytes()), counter);
            fail();
        } catch (VCardNestedException expected) {
        }
    }
}
