/*
 * Turns the parser's calls into ContactStruct objects. startRecord creates a contact. Each
 * startProperty to endProperty sequence gathers a name, parameters and decoded values in
 * per-property fields and then passes them to ContactStruct.addProperty. endRecord hands the
 * finished contact to every registered EntryHandler, and start and end forward to their
 * onParsingStart and onParsingEnd. A handler added after start still gets the entries, but not
 * onParsingStart.
 */
package android.pim.vcard;

import android.accounts.Account;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds a {@link ContactStruct} of each vCard record and hands it to the entry handlers.
 * Values arrive as the parser decoded them with the source charset; this builder undoes the
 * transfer encoding (quoted-printable, base64) and decodes the text in the property's CHARSET,
 * or else in the target charset.
 */
public class VCardDataBuilder implements VCardBuilder {
    static final String LOG_TAG = "vcard.VCardDataBuilder";

    private static final String DEFAULT_SOURCE_CHARSET = "ISO-8859-1";

    private static final String DEFAULT_TARGET_CHARSET = "UTF-8";

    /**
     * This must match the charset the parser read the stream with, because propertyValues uses it
     * to turn each value back into its original bytes.
     */
    private final String mSourceCharset;

    /**
     * Values are decoded in this charset when the property has no CHARSET parameter.
     */
    private final String mTargetCharset;

    private final Account mAccount;

    private final List<EntryHandler> mEntryHandlers = new ArrayList<EntryHandler>();

    /**
     * Non-null only between startRecord and endRecord; endProperty drops properties that arrive
     * outside a record.
     */
    private ContactStruct mCurrentContact;

    private String mPropertyName;

    /**
     * Maps each parameter name to its values in first-seen order, with a fresh map for each
     * property.
     */
    private Map<String, Set<String>> mPropertyParams;

    /**
     * The name that the following propertyParamValue calls are filed under.
     */
    private String mCurrentParamType;

    private List<String> mPropertyValues;

    /**
     * Set only for base64 values and null otherwise.
     */
    private byte[] mPropertyBytes;

    /**
     * @param sourceCharset the charset the parser read the input with (null: ISO-8859-1)
     * @param targetCharset the charset of values that name none (null: UTF-8)
     * @param strictLineBreakParsing unused: the parsers join quoted-printable lines themselves
     * @param vcardType one of the {@link VCardConfig} types
     * @param account the account the contacts are stored under, or null
     */
    public VCardDataBuilder(String sourceCharset, String targetCharset,
            boolean strictLineBreakParsing, int vcardType, Account account) {
        mSourceCharset = sourceCharset != null ? sourceCharset : DEFAULT_SOURCE_CHARSET;
        mTargetCharset = targetCharset != null ? targetCharset : DEFAULT_TARGET_CHARSET;
        mAccount = account;
    }

    public void addEntryHandler(EntryHandler entryHandler) {
        mEntryHandlers.add(entryHandler);
    }

    public void start() {
        for (EntryHandler entryHandler : mEntryHandlers) {
            entryHandler.onParsingStart();
        }
    }

    public void end() {
        for (EntryHandler entryHandler : mEntryHandlers) {
            entryHandler.onParsingEnd();
        }
    }

    public void startRecord(String type) {
        mCurrentContact = new ContactStruct(mAccount);
    }

    public void endRecord() {
        ContactStruct contact = mCurrentContact;
        // Cleared before the handlers run, so no later property call can change the contact they
        // received.
        mCurrentContact = null;
        for (EntryHandler entryHandler : mEntryHandlers) {
            entryHandler.onEntryCreated(contact);
        }
    }

    public void startProperty() {
        mPropertyName = null;
        // propertyParamValue writes into this map, so startProperty must come before the
        // parameters of each property.
        mPropertyParams = new HashMap<String, Set<String>>();
        mCurrentParamType = null;
        mPropertyValues = null;
        mPropertyBytes = null;
    }

    public void endProperty() {
        if (mCurrentContact != null && mPropertyName != null) {
            mCurrentContact.addProperty(mPropertyName, mPropertyParams, mPropertyValues,
                    mPropertyBytes);
        }
    }

    public void propertyGroup(String group) {
    }

    public void propertyName(String name) {
        mPropertyName = name;
    }

    public void propertyParamType(String type) {
        mCurrentParamType = type;
    }

    public void propertyParamValue(String value) {
        // Repeated parameter names merge into one set. Example: ";WORK;FAX" arrives as TYPE/WORK
        // and then TYPE/FAX, giving TYPE {WORK, FAX}, and duplicates collapse.
        Set<String> values = mPropertyParams.get(mCurrentParamType);
        if (values == null) {
            values = new LinkedHashSet<String>();
            mPropertyParams.put(mCurrentParamType, values);
        }
        values.add(value);
    }

    public void propertyValues(List<String> values) {
        String encoding = firstParam("ENCODING");
        String charset = firstParam("CHARSET");
        if (charset == null) {
            charset = mTargetCharset;
        }
        mPropertyValues = new ArrayList<String>();
        // For base64, only the first value is decoded and the text list stays empty. The MIME
        // decoder skips characters outside the base64 alphabet, such as line breaks. If decoding
        // fails, the bytes stay null.
        if (encoding != null && (encoding.equalsIgnoreCase("BASE64")
                || encoding.equalsIgnoreCase("B"))) {
            try {
                mPropertyBytes = Base64.getMimeDecoder().decode(values.get(0));
            } catch (IllegalArgumentException e) {
                Log.w(LOG_TAG, "Bad base64 value of " + mPropertyName);
            }
            return;
        }
        boolean quotedPrintable = encoding != null
                && encoding.equalsIgnoreCase("QUOTED-PRINTABLE");
        // Each value is turned back into bytes and then decoded in the property's charset.
        // Example: the UTF-8 bytes C3 A9 read as ISO-8859-1 become two chars;
        // getBytes("ISO-8859-1") restores C3 A9, and new String in UTF-8 gives "é".
        for (String value : values) {
            try {
                byte[] bytes = quotedPrintable ? decodeQuotedPrintable(value)
                        : value.getBytes(mSourceCharset);
                mPropertyValues.add(new String(bytes, charset));
            } catch (UnsupportedEncodingException e) {
                // An unknown charset name keeps the text as the parser read it instead of dropping
                // the value.
                Log.w(LOG_TAG, "Unsupported charset " + charset + ", keeping the value as read");
                mPropertyValues.add(value);
            }
        }
    }

    private String firstParam(String type) {
        Set<String> values = mPropertyParams.get(type);
        return (values == null || values.isEmpty()) ? null : values.iterator().next();
    }

    /**
     * Turns each "=XY" hex escape into one byte and writes any other char as its low 8 bits.
     * Example: "=C3=A9" gives bytes C3 A9, and an "=" not followed by two hex digits is kept as a
     * literal "=".
     */
    private static byte[] decodeQuotedPrintable(String value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '=' && i + 2 < value.length()
                    && Character.digit(value.charAt(i + 1), 16) >= 0
                    && Character.digit(value.charAt(i + 2), 16) >= 0) {
                out.write(Character.digit(value.charAt(i + 1), 16) * 16
                        + Character.digit(value.charAt(i + 2), 16));
                i += 2;
            } else {
                out.write((byte) c);
            }
        }
        return out.toByteArray();
    }
}
