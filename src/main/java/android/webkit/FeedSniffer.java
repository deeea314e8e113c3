/*
 * Guesses whether the start of a response body is a web feed. mimeType decodes at most 512 bytes,
 * and feedTypeFromContent looks for an <rss, <feed or <rdf:RDF tag in that order.
 * containsTopLevelSubstring accepts a tag only when IsDocumentElement finds nothing but <!...> or
 * <?...> constructs before it. A match returns the maybe-feed type, otherwise null.
 */
package android.webkit;

class FeedSniffer {
    public static final String TYPE_MAYBE_FEED = "application/vnd.webkit.maybe.feed";
    public static final String TYPE_RSS = "application/rss+xml";
    public static final String TYPE_ATOM = "application/atom+xml";
    public static final String TYPE_RDF = "application/rdf+xml";

    private static final String LOGTAG = "webkit";

    private static final String NS_RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    private static final String NS_RSS = "http://purl.org/rss/1.0/";

    /**
     * mimeType only compares against FEED_TYPE_NONE, so which feed kind matched is not reported.
     */
    private static final int FEED_TYPE_NONE = 0;
    private static final int FEED_TYPE_RSS200 = 100;
    private static final int FEED_TYPE_ATOM = 110;
    private static final int FEED_TYPE_RSS100 = 120;

    // True if only processing instructions, doctypes or comments precede nameLength.
    private static boolean IsDocumentElement(String s, int pos, int nameLength) {
        int lastOpen = s.indexOf('<', pos);

        if (lastOpen == -1) {
            return false;
        }

        if (lastOpen >= nameLength) {
            return true;
        }

        // Each earlier '<' must open '!' or '?', and the loop then jumps to its '>' and the next
        // '<'. For "<?xml?><rss", the tag is at 7, '?' leads to '>' at 6, and the next '<' is at
        // 7, so the result is true. For "<html><rss", 'h' returns false.
        while (++lastOpen < nameLength) {
            switch (s.charAt(lastOpen)) {
                default:
                    return false;
                case '!':
                case '?':
                    pos = s.indexOf('>', lastOpen);

                    if (pos == -1) {
                        return false;
                    }

                    pos++;
                    lastOpen = s.indexOf('<', pos);

                    if (lastOpen == -1 || lastOpen >= nameLength) {
                        return true;
                    }
                    break;
            }
        }

        return false;
    }

    private static boolean containsTopLevelSubstring(String s, String substr) {
        int pos = s.indexOf(substr);

        if (pos == -1) {
            return false;
        }

        // Only the first occurrence is tested, so if it is nested, a later top-level copy is not
        // found.
        return IsDocumentElement(s, 0, pos);
    }

    private static int feedTypeFromContent(String s) {
        if (containsTopLevelSubstring(s, "<rss")) {
            return FEED_TYPE_RSS200;
        }

        if (containsTopLevelSubstring(s, "<feed")) {
            return FEED_TYPE_ATOM;
        }

        // RSS 1.0 also requires both the RDF and RSS 1.0 namespace URIs somewhere in the sample.
        if (containsTopLevelSubstring(s, "<rdf:RDF") && s.indexOf(NS_RDF) != -1 && s.indexOf(NS_RSS) != -1) {
            return FEED_TYPE_RSS100;
        }

        return FEED_TYPE_NONE;
    }

    public static String mimeType(byte[] data, int length) {
        int numBytesToCheck = length > 512 ? 512 : length;

        // Decoded with the platform default charset, so a root tag past the 512-byte sample is
        // never seen.
        String content = new String(data, 0, numBytesToCheck);

        if (feedTypeFromContent(content) != FEED_TYPE_NONE) {
            return new String(TYPE_MAYBE_FEED);
        }

        return null;
    }
}
