/*
 * Checks FeedSniffer.mimeType, which takes bytes and a length and answers TYPE_MAYBE_FEED for RSS
 * or Atom markup and null for HTML or an empty body, including a root element at the very end of
 * the first 512 bytes.
 */
package android.webkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedSnifferTest {
    private static String sniff(String body) {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        return FeedSniffer.mimeType(bytes, bytes.length);
    }

    @Test
    public void rssIsAFeedAndHtmlIsNot() {
        assertEquals(FeedSniffer.TYPE_MAYBE_FEED,
                sniff("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>t</title></channel></rss>"));
        assertNull(sniff("<!DOCTYPE html><html><head><title>t</title></head><body>rss</body></html>"));
    }

    @Test
    public void rootElementAtTheEndOfTheSniffedBytesCounts() {
        // An Atom feed behind a long comment: "<feed" takes the last five of the 512 bytes looked at.
        String head = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!-- ";
        String tail = " -->\n";
        StringBuilder body = new StringBuilder(head);
        // Pads with 'x' until the head, the padding, the tail and the 5 characters of "<feed"
        // total 512. All of it is ASCII, so characters and bytes line up, and "<feed" ends exactly
        // at byte 512.
        while (body.length() < 512 - 5 - tail.length()) {
            body.append('x');
        }
        body.append(tail).append("<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>t</title></feed>");
        assertEquals(FeedSniffer.TYPE_MAYBE_FEED, sniff(body.toString()));
        // an empty body is no feed
        assertNull(sniff(""));
    }
}
