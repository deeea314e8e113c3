package android.webkit;

/**
 * Pairs a feed link with its raw bytes. The array is stored and returned by reference, so later
 * changes show through.
 */
public class WebFeedData {

    /** Construct a WebFeedData with given parameter.
     * @param link The link to this web feed data.
     * @param data The contents of this web feed data.
     * @hide This is not a public API.*/
    WebFeedData (WebFeedLink link, byte[] data) {
        mLink = link;
        mData = data;
    }

    /** Returns the link for this web feed data.
     * @return The WebFeedLink of this WebFeedData. */
    public WebFeedLink getLink() {
        return mLink;
    }

    /** Returns the content of this web feed data.
     * @return The byte[] of this WebFeedData. */
    public byte[] getData() {
        return mData;
    }

    private WebFeedLink mLink;
    private byte[] mData;
}
