/*
 * Tests how MultiPartStream parses MIME multipart bodies into a flat list of Part objects. The
 * cases cover nested alternative and related parts, quoted-printable and base64 decoding, header
 * values with stray spaces, a read that fails inside a header and streams that end early. The
 * parse helper joins the lines with CRLF and passes the body with its content type to
 * handleMultiPart. The text helper decodes only the first mLength bytes of a part's data.
 */
package android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MultiPartStreamTest {
    private static ArrayList<Part> parse(String contentType, String... lines) {
        // ISO-8859-1 turns each character into exactly one byte.
        byte[] body = (String.join("\r\n", lines)).getBytes(StandardCharsets.ISO_8859_1);
        return new MultiPartStream(new ByteArrayInputStream(body)).handleMultiPart(null, contentType);
    }

    private static String text(Part part) {
        // Only the first mLength bytes of data are the part's content.
        return new String(part.data, 0, part.mLength, StandardCharsets.UTF_8);
    }

    private static String base64(byte[] data) {
        // The MIME encoder breaks its output into 16-character lines joined by CRLF. The 40-byte
        // pdf becomes 56 characters, which makes four lines.
        return Base64.getMimeEncoder(16, new byte[] {'\r', '\n'}).encodeToString(data);
    }

    @Test
    public void mixedBodyWithAlternativeAndAttachment() {
        byte[] pdf = new byte[40];
        for (int i = 0; i < pdf.length; i++) {
            // Products above 127 wrap into negative bytes (i = 19 gives 133, stored as -123), so
            // the attachment also holds high byte values.
            pdf[i] = (byte) (i * 7);
        }
        // The preamble line before the first boundary belongs to no part.
        ArrayList<Part> parts = parse("multipart/mixed; boundary=\"outer\"",
                "This is a multi-part message in MIME format.",
                "--outer",
                "Content-Type: multipart/alternative; boundary=\"inner\"",
                "",
                "--inner",
                "Content-Type: text/plain; charset=utf-8",
                "Content-Transfer-Encoding: quoted-printable",
                "",
                "Caf=C3=A9 at 8, a long line that =",
                "goes on",
                "--inner",
                "Content-Type: text/html; charset=utf-8",
                "Content-Transfer-Encoding: base64",
                "",
                base64("<p>Caf\u00e9 at 8</p>".getBytes(StandardCharsets.UTF_8)),
                "--inner--",
                "",
                "--outer",
                "Content-Type: text/plain",
                "Content-Transfer-Encoding: quoted-printable",
                "",
                "Tickets: 2 =3D 40 =E2=82=AC",
                "--outer",
                "Content-Type: application/pdf; name=\"menu.pdf\"",
                "Content-Transfer-Encoding: base64",
                "Content-ID: <menu@example.com>",
                "",
                base64(pdf),
                "--outer--",
                "");

        // The alternative contributes one part, and the second text part and the attachment
        // follow.
        assertEquals(3, parts.size());
        // the alternative gives its last presentable part, which presents the mixed body
        assertEquals("text/html", parts.get(0).mContentType);
        assertEquals("<p>Caf\u00e9 at 8</p>", text(parts.get(0)));
        assertTrue(parts.get(0).isPresentable);
        // =3D decodes to '=' and =E2=82=AC decodes to the euro sign as UTF-8.
        assertEquals("Tickets: 2 = 40 \u20ac", text(parts.get(1)));
        // Only one part is marked as presenting the body.
        assertFalse(parts.get(1).isPresentable);
        Part attachment = parts.get(2);
        assertEquals("application/pdf", attachment.mContentType);
        // The angle brackets of the Content-ID are replaced by a "cid:" prefix.
        assertEquals("cid:menu@example.com", attachment.mContentId);
        assertEquals(pdf.length, attachment.mLength);
        assertArrayEquals(pdf, Arrays.copyOf(attachment.data, attachment.mLength));
    }

    @Test
    public void headerValuesWithTrailingSpaceOrNoneAndPartWithoutType() {
        // No boundary parameter is given here, yet the parts still split on the --b lines.
        ArrayList<Part> parts = parse("multipart/mixed", 
                "--b",
                "Content-Type: text/plain ",
                "X-Note:",
                "Content-Transfer-Encoding: base64 ",
                "Content-ID: <a@example.com>  ",
                "",
                base64("hello".getBytes(StandardCharsets.UTF_8)),
                "--b",
                "Content-ID: <b@example.com>",
                "",
                "plain by default",
                "--b--",
                "");

        assertEquals(2, parts.size());
        // The trailing space after the type is dropped, as it is for the Content-ID and the
        // transfer encoding, and the empty X-Note header does no harm.
        assertEquals("text/plain", parts.get(0).mContentType);
        assertEquals("cid:a@example.com", parts.get(0).mContentId);
        assertEquals("hello", text(parts.get(0)));
        // A part with no Content-Type keeps a null type, and its text is taken unchanged.
        assertNull(parts.get(1).mContentType);
        assertEquals("cid:b@example.com", parts.get(1).mContentId);
        assertEquals("plain by default", text(parts.get(1)));
    }

    @Test
    public void failedReadInAHeaderLineEndsTheHeaders() {
        MultiPartStream ms = new MultiPartStream();
        // The stream gives the bytes of a header line and then throws IOException on every read.
        // After ten failures it throws AssertionError, which is no IOException, so the test fails
        // if parseHeader keeps reading after a failure.
        ms.in = new PushbackInputStream(new InputStream() {
            private final byte[] head = "Content-Type: text/pl".getBytes(StandardCharsets.ISO_8859_1);
            private int pos;
            private int failures;

            @Override
            public int read() throws IOException {
                if (pos < head.length) {
                    return head[pos++];
                }
                if (++failures > 10) {
                    throw new AssertionError("read on after the stream failed");
                }
                throw new IOException("connection reset");
            }
        });
        Part part = new Part();
        part.parseHeader(ms);
        // The line cut off by the failure is not taken as the Content-Type "text/pl".
        assertNull(part.mContentType);
    }

    @Test
    public void streamEndingWithoutClosingBoundary() {
        // cut off inside the data of the last part
        ArrayList<Part> parts = parse("multipart/mixed",
                "--b",
                "Content-Type: text/plain",
                "",
                "first",
                "--b",
                "Content-Type: text/plain",
                "",
                "last, cut off");
        // The last part is still returned, with its data running to the end of the stream.
        assertEquals(2, parts.size());
        assertEquals("last, cut off", text(parts.get(1)));

        // cut off right after a nested multipart
        parts = parse("multipart/mixed",
                "--b",
                "Content-Type: multipart/alternative; boundary=alt",
                "",
                "--alt",
                "Content-Type: text/plain",
                "",
                "inner",
                "--alt--");
        // The inner part is returned even though the outer multipart never closes.
        assertEquals(1, parts.size());
        assertEquals("inner", text(parts.get(0)));
    }

    @Test
    public void relatedKeepsANestedMultipartBeforeItsStartPart() {
        // The alternative declares boundary a, while its delimiter line reads --alt. The expected
        // parts show that its text is still picked up.
        ArrayList<Part> parts = parse("multipart/mixed",
                "--m",
                "Content-Type: multipart/related; boundary=\"r\"; start=\"<root@example.com>\"; type=\"text/html\"",
                "",
                "--r",
                "Content-Type: multipart/alternative; boundary=\"a\"",
                "",
                "--alt",
                "Content-Type: text/plain",
                "",
                "Menu, see the logo",
                "--a--",
                "--r",
                "Content-Type: text/html",
                "Content-ID: <root@example.com>",
                "",
                "<img src=\"cid:logo@example.com\">",
                "--r",
                "Content-Type: image/gif",
                "Content-Transfer-Encoding: base64",
                "Content-ID: <logo@example.com>",
                "",
                "R0lGODlhAQABAAAAACw=",
                "--r--",
                "--m--",
                "");

        // The related part's start part comes first and is marked presentable. The nested
        // alternative's text follows it, and the image comes last.
        assertEquals(3, parts.size());
        assertEquals("cid:root@example.com", parts.get(0).mContentId);
        assertTrue(parts.get(0).isPresentable);
        assertEquals("Menu, see the logo", text(parts.get(1)));
        assertFalse(parts.get(1).isPresentable);
        assertEquals("cid:logo@example.com", parts.get(2).mContentId);
        // The 20 base64 characters make 15 bytes, less one for the single '=' pad, giving 14.
        assertEquals(14, parts.get(2).mLength);
    }
}
