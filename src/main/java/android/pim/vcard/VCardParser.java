package android.pim.vcard;

import android.pim.vcard.exception.VCardException;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>
 * The class which lets users parse vCard.
 * </p>
 *
 */
public abstract class VCardParser {
    /**
     * Starts false and is set only by cancel(); nothing here clears it, so a cancelled instance
     * stays cancelled. It may be written from another thread while parse runs, so a subclass has
     * to re-read it during parsing for a cancel to take effect.
     */
    protected volatile boolean mCanceled;

    /**
     * <p>
     * Parses vCard using the given {@link VCardBuilder}.
     * </p>
     * <p>
     * For example, assume vCard is like this.
     * <pre class="prettyprint">BEGIN:VCARD
     * VERSION:2.1
     * FN:Taro Yamada
     * END:VCARD</pre>
     * And the builder receives data like this order.
     * <ol>
     * <li>{@link VCardBuilder#startRecord()}</li>
     * <li>{@link VCardBuilder#propertyName(String, String)} is called with "FN".</li>
     * <li>{@link VCardBuilder#propertyValue}(String, String, String, String)} is called with "Taro Yamada".</li>
     * <li>{@link VCardBuilder#endRecord()}</li>
     * </ol>
     * </p>
     * <p>
     * Note that vCard 3.0 supports "BEGIN:VCARD" - "END:VCARD" ... "BEGIN:VCARD" - "END:VCARD" nest,
     * but current specification does not allow nested vCard like this:
     * <pre class="prettyprint">BEGIN:VCARD
     * BEGIN:VCARD
     * FN:Taro Yamada
     * END:VCARD
     * FN:Human Sacrifice
     * END:VCARD</pre>
     * {@link VCardBuilder} connected to this parser never receives nested vCard at least for now.
     * </p>
     *
     * @param is used for reading a vCard file.
     * @param charset The charset.
     * @param builder a {@link VCardBuilder} object.
     * @throws IOException
     * @throws VCardException
     *
     * @return whether the parser succeeded to parse is or not.
     */
    public abstract boolean parse(final InputStream is, final String charset,
            final VCardBuilder builder) throws IOException, VCardException;

    /**
     * <p>
     * The same with {@link #parse(InputStream, String, VCardBuilder)},
     * but uses a default charset.
     * </p>
     *
     * @see #parse(InputStream, String, VCardBuilder)
     */
    public abstract boolean parse(final InputStream is, final VCardBuilder builder)
            throws IOException, VCardException;

    /**
     * <p>
     * Variant of {@link #parse(InputStream, String, VCardBuilder)} taking a strictness flag
     * and returning no result.
     * </p>
     *
     * @throws IOException
     * @throws VCardException
     */
    public abstract void parse(InputStream is, String targetCharset,
            VCardBuilder builder, boolean strictly) throws IOException, VCardException;

    /**
     * <p>
     * Variant of {@link #parse(InputStream, String, VCardBuilder)} taking an additional
     * vCard type value.
     * </p>
     *
     * @return whether the parser succeeded to parse is or not.
     */
    public abstract boolean parse(InputStream is, String targetCharset,
            VCardBuilder builder, int vcardType) throws IOException, VCardException;

    /**
     * <p>
     * Cancels the parsing by setting {@link #mCanceled}.
     * </p>
     * <p>
     * This method is provided mainly for enabling asynchronous parse cancelling
     * from another thread (e.g. UI Thread).
     * </p>
     */
    public void cancel() {
        // This only raises the flag and returns at once. It neither waits for the parse to stop
        // nor closes or interrupts the input stream, so a parse blocked in a read keeps blocking
        // until that read returns.
        mCanceled = true;
    }
}
