package android.webkit;

/**
 * The link of a web feed, as WebFeedData pairs it with the feed's bytes.
 * @hide This is not a public API.
 */
public class WebFeedLink {
}
