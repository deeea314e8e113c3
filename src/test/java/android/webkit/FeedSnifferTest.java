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
}
