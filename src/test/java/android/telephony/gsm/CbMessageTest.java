package android.telephony.gsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.android.internal.telephony.GsmAlphabet;
import com.android.internal.telephony.uicc.IccUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CbMessageTest {
    // serial 0xC123 (geo scope 3, message code 0x012, update 3), message ID 0x0032, DCS, page 1 of 2
    private static byte[] page(int dcs, byte[] content) {
        byte[] pdu = new byte[88];
        byte[] header = {(byte) 0xC1, 0x23, 0x00, 0x32, (byte) dcs, 0x12};
        System.arraycopy(header, 0, pdu, 0, 6);
        System.arraycopy(content, 0, pdu, 6, content.length);
        return pdu;
    }

    private static String padded(String text, int length) {
        char[] cr = new char[length - text.length()];
        Arrays.fill(cr, '\r');
        return text + new String(cr);
    }

    @Test
    public void gsm7BitPage() throws Exception {
        // 93 septets fill the 82 bytes of a page; stringToGsm7BitPacked puts the count first
        byte[] packed = GsmAlphabet.stringToGsm7BitPacked(padded("Storm warning @ coast", 93));
        CbMessage msg = CbMessage.createFromPdu(page(0x01, Arrays.copyOfRange(packed, 1, packed.length)));

        assertEquals("Storm warning @ coast", msg.getMessageBody().trim());
        assertEquals(0x0032, msg.getMsgId());
        assertEquals(0x0032C123, msg.getRefNum());
        assertEquals(1, msg.getPage());
        assertEquals(2, msg.getCount());
        assertEquals(CbSettings.CB_SETTINGS_LANG_TYPE.MSGSMS_CB_LANGUAGE_ENGLISH.getLanguage(), msg.getLanguage());
        assertEquals(93, msg.getPageLength());
        // group 0010 names languages the group 0000 table does not hold (0x21 is not English)
        assertEquals(CbSettings.CB_SETTINGS_LANG_TYPE.MSGSMS_CB_LANGUAGE_DUMMY.getLanguage(),
                CbMessage.createFromPdu(page(0x21, Arrays.copyOfRange(packed, 1, packed.length))).getLanguage());
    }

    @Test
    public void ucs2PageFromHex() {
        byte[] text = padded("Warnung: Sturm \u00fcber K\u00fcste \u2014 \u8b66\u544a", 41).getBytes(StandardCharsets.UTF_16BE);
        CbMessage msg = CbMessage.newCBMessage(IccUtils.bytesToHexString(page(0x48, text)));

        assertEquals("Warnung: Sturm \u00fcber K\u00fcste \u2014 \u8b66\u544a", msg.getMessageBody().trim());
        assertEquals(0x0032C123, msg.getRefNum());
        assertEquals(82, msg.getPageLength());
    }

    @Test
    public void generalDcsGroupClassAndCompression() {
        // group 0100-0111: bit 4 says bits 1-0 hold the class, bit 5 says the text is compressed
        CbMessage class1 = CbMessage.createFromPdu(page(0x51, new byte[0]));
        CbMessage compressed = CbMessage.createFromPdu(page(0x61, new byte[0]));

        assertEquals("MSGSMS_CB_CLASS_1", ReflectionHelpers.getField(class1, "mclassType").toString());
        assertEquals(false, ReflectionHelpers.getField(class1, "mbCompressed"));
        assertEquals("MSGSMS_CB_CLASS_NONE", ReflectionHelpers.getField(compressed, "mclassType").toString());
        assertEquals(true, ReflectionHelpers.getField(compressed, "mbCompressed"));
    }

    @Test
    public void bodyStartsAfterLanguageIndication() throws Exception {
        // 0x10: "de" and a CR, then 90 characters of GSM 7-bit text
        byte[] packed = GsmAlphabet.stringToGsm7BitPacked(padded("de\rSturmwarnung", 93));
        assertEquals("Sturmwarnung", CbMessage.createFromPdu(page(0x10, Arrays.copyOfRange(packed, 1, packed.length)))
                .getMessageBody().trim());

        // 0x11: "de" in two septets padded to two bytes, then 40 UCS2 characters
        byte[] ucs2 = new byte[82];
        System.arraycopy(GsmAlphabet.stringToGsm7BitPacked("de"), 1, ucs2, 0, 2);
        byte[] text = padded("Sturm \u00fcber K\u00fcste", 40).getBytes(StandardCharsets.UTF_16BE);
        System.arraycopy(text, 0, ucs2, 2, text.length);
        assertEquals("Sturm \u00fcber K\u00fcste", CbMessage.createFromPdu(page(0x11, ucs2)).getMessageBody().trim());
    }

    @Test
    public void shortOrMissingPduGivesNoMessage() {
        assertNull(CbMessage.createFromPdu(new byte[] {(byte) 0xC1, 0x23, 0x00, 0x32}));
        assertNull(CbMessage.createFromPdu(null));
        // DCS 0x11 needs the two bytes of its ISO 639 language after the header
        assertNull(CbMessage.createFromPdu(new byte[] {(byte) 0xC1, 0x23, 0x00, 0x32, 0x11, 0x11, 0x45}));
    }
}
