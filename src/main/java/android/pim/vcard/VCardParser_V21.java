/*
 * Reads vCard 2.1 text line by line and replays it to a VCardBuilder. parse scans for BEGIN:VCARD,
 * readRecord gathers the record's properties through readLogicalLine and parseProperty, and only
 * after END:VCARD does emitRecord send the whole record. This way a bad record throws before any
 * builder call for it. The reader and the pushed-back line are state shared by readLine,
 * readLogicalLine and the value readers, and both are reset at each parse call. The protected
 * methods hold the rules tied to version 2.1.
 */
package android.pim.vcard;

import android.pim.vcard.exception.VCardException;
import android.pim.vcard.exception.VCardNestedException;
import android.pim.vcard.exception.VCardVersionException;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Parses vCard 2.1: properties "[group.]NAME[;PARAM...]:VALUE", lines folded with leading white
 * space, quoted-printable values continued with a trailing '=', base64 values ended by an empty
 * line. A record of another VERSION raises {@link VCardVersionException} before any of it
 * reaches the builder.
 */
public class VCardParser_V21 extends VCardParser {
    private static final String LOG_TAG = "vcard.VCardParser_V21";

    /**
     * When no charset is given, the stream is decoded as ISO-8859-1, which maps each byte to one
     * char.
     */
    private static final String DEFAULT_CHARSET = "ISO-8859-1";

    private final VCardSourceDetector mDetector;

    private BufferedReader mReader;

    /**
     * A one-line lookahead: readLogicalLine reads one line past a logical line to check for
     * folding and keeps it here, and readLine returns it before reading the stream again.
     */
    private String mPushedBackLine;

    /**
     * Set per parse call; in strict mode, stray lines and lines without a colon throw instead of
     * being skipped.
     */
    private boolean mStrictParsing;

    /** One property of a record, kept until the whole record is read. */
    private static class Property {
        String group;
        String name;
        /**
         * Each entry is {PARAM NAME, value, ...} as parseParam returned it.
         */
        final List<String[]> params = new ArrayList<String[]>();
        /**
         * After parseProperty this list holds at least one element, because splitValue always adds
         * one.
         */
        List<String> values;
    }

    public VCardParser_V21() {
        this(null);
    }

    /**
     * @param detector also receives everything read, if not null
     */
    public VCardParser_V21(VCardSourceDetector detector) {
        mDetector = detector;
    }

    /** @return the VERSION value this parser reads */
    protected String getVersion() {
        return "2.1";
    }

    protected String getDefaultCharset() {
        return DEFAULT_CHARSET;
    }

    @Override
    public boolean parse(InputStream is, String charset, VCardBuilder builder)
            throws IOException, VCardException {
        // Returns false when mCanceled was set during the pass.
        parse(is, charset, builder, false);
        return !mCanceled;
    }

    @Override
    public boolean parse(InputStream is, VCardBuilder builder) throws IOException, VCardException {
        return parse(is, getDefaultCharset(), builder);
    }

    @Override
    public boolean parse(InputStream is, String targetCharset, VCardBuilder builder, int vcardType)
            throws IOException, VCardException {
        // vcardType plays no part in reading here.
        return parse(is, targetCharset, builder);
    }

    /**
     * @param strictly true to fail on lines that are no property, false to skip them
     */
    @Override
    public void parse(InputStream is, String targetCharset, VCardBuilder builder, boolean strictly)
            throws IOException, VCardException {
        if (targetCharset == null) {
            targetCharset = getDefaultCharset();
        }
        // The stream is decoded with this charset, and a builder that recovers bytes from the text
        // must assume the same one.
        mReader = new BufferedReader(new InputStreamReader(is, targetCharset));
        mPushedBackLine = null;
        mStrictParsing = strictly;
        // The detector is added only when it differs from the builder, since it would otherwise
        // receive every call twice.
        if (mDetector != null && mDetector != builder) {
            builder = new VCardBuilderCollection(Arrays.asList(builder, mDetector));
        }
        builder.start();
        String line;
        // mCanceled is checked before each line, so a cancel takes effect between records and
        // builder.end() is still called.
        while (!mCanceled && (line = readLine()) != null) {
            String trimmed = line.trim();
            if (trimmed.length() == 0) {
                continue;
            }
            // Only lines outside records are compared here. In strict mode any non-blank line
            // other than BEGIN:VCARD throws; otherwise it is logged and skipped.
            if (!trimmed.equalsIgnoreCase("BEGIN:VCARD")) {
                if (mStrictParsing) {
                    throw new VCardException("Expected BEGIN:VCARD, got \"" + trimmed + "\"");
                }
                Log.w(LOG_TAG, "Skipping a line outside of a vCard: " + trimmed);
                continue;
            }
            // An exception from readRecord propagates out of parse, skipping builder.end();
            // records emitted before it stay delivered.
            emitRecord(builder, readRecord());
        }
        builder.end();
    }

    private List<Property> readRecord() throws IOException, VCardException {
        List<Property> record = new ArrayList<Property>();
        String line;
        // Logical lines are used so that folded continuations are joined before parsing.
        while ((line = readLogicalLine()) != null) {
            String trimmed = line.trim();
            if (trimmed.length() == 0) {
                continue;
            }
            if (trimmed.equalsIgnoreCase("END:VCARD")) {
                return record;
            }
            if (trimmed.equalsIgnoreCase("BEGIN:VCARD")) {
                throw new VCardNestedException("A vCard inside a vCard");
            }
            Property property = parseProperty(line);
            if (property == null) {
                continue;
            }
            // The trimmed value must equal getVersion() exactly: "2.1" passes and "3.0" throws. A
            // record without VERSION is accepted.
            if (property.name.equals("VERSION")) {
                String version = property.values.get(0).trim();
                if (!version.equals(getVersion())) {
                    throw new VCardVersionException("vCard version " + version
                            + " is not " + getVersion());
                }
            }
            record.add(property);
        }
        // Reaching the end of the input inside a record throws.
        throw new VCardException("END:VCARD is missing");
    }

    /**
     * The group call is made only when there is a group. Each parameter entry gives one
     * propertyParamType call followed by a propertyParamValue call for each of its values.
     */
    private void emitRecord(VCardBuilder builder, List<Property> record) {
        builder.startRecord("VCARD");
        for (Property property : record) {
            builder.startProperty();
            if (property.group != null) {
                builder.propertyGroup(property.group);
            }
            builder.propertyName(property.name);
            for (String[] param : property.params) {
                builder.propertyParamType(param[0]);
                for (int i = 1; i < param.length; i++) {
                    builder.propertyParamValue(param[i]);
                }
            }
            builder.propertyValues(property.values);
            builder.endProperty();
        }
        builder.endRecord();
    }

    /**
     * @return the property of the line, or null for a line that is none (when not strict)
     */
    private Property parseProperty(String line) throws IOException, VCardException {
        // Finds the first colon outside double quotes, so a quoted parameter value may itself
        // contain ':'.
        int colon = indexOfSeparator(line, ':', 0);
        if (colon < 0) {
            if (mStrictParsing) {
                throw new VCardException("Not a property: \"" + line + "\"");
            }
            Log.w(LOG_TAG, "Skipping a line that is no property: " + line);
            return null;
        }
        Property property = new Property();
        String[] head = splitHead(line.substring(0, colon));
        String name = head[0];
        // The last dot splits group from name. Example: "item1.TEL" gives group "item1" and name
        // "TEL", and "a.b.TEL" gives group "a.b".
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            property.group = name.substring(0, dot);
            name = name.substring(dot + 1);
        }
        property.name = name.trim().toUpperCase(Locale.US);
        String encoding = null;
        for (int i = 1; i < head.length; i++) {
            String[] param = parseParam(head[i]);
            if (param == null) {
                continue;
            }
            // The encoding is upper-cased only for the comparisons below, while the stored
            // parameter keeps the case parseParam gave it.
            if (param[0].equals("ENCODING")) {
                encoding = param[1].toUpperCase(Locale.US);
            }
            property.params.add(param);
        }
        String value = line.substring(colon + 1);
        // Quoted-printable and base64 values can run past this line, so the rest is read before
        // the value is split.
        if ("QUOTED-PRINTABLE".equals(encoding)) {
            value = readQuotedPrintableRest(value);
        } else if ("BASE64".equals(encoding) || "B".equals(encoding)) {
            value = readBase64Rest(value);
        }
        property.values = splitValue(property.name, value);
        return property;
    }

    /** Splits "NAME;PARAM;PARAM" at the semicolons outside quotes. */
    private String[] splitHead(String head) {
        List<String> parts = new ArrayList<String>();
        int start = 0;
        int end;
        // Example: TEL;WORK;X-A="a;b" splits into "TEL", "WORK" and X-A="a;b".
        while ((end = indexOfSeparator(head, ';', start)) >= 0) {
            parts.add(head.substring(start, end));
            start = end + 1;
        }
        parts.add(head.substring(start));
        return parts.toArray(new String[parts.size()]);
    }

    /** @return index of c outside double quotes, from start, or -1 */
    private static int indexOfSeparator(String s, char c, int start) {
        // Each '"' toggles the quoted state, so an unmatched quote hides every later separator and
        // the result is -1.
        boolean quoted = false;
        for (int i = start; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '"') {
                quoted = !quoted;
            } else if (ch == c && !quoted) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return {NAME, value...} of "NAME=value[,value]" or, for a bare value, of its implied name
     *         (an encoding or a type), or null for an empty parameter
     */
    protected String[] parseParam(String param) throws VCardException {
        // Example results: "TYPE=WORK" gives {TYPE, WORK}, the bare "quoted-printable" gives
        // {ENCODING, QUOTED-PRINTABLE}, the bare "HOME" gives {TYPE, HOME}, and CHARSET="UTF-8"
        // gives {CHARSET, UTF-8}.
        param = param.trim();
        if (param.length() == 0) {
            return null;
        }
        int eq = param.indexOf('=');
        if (eq < 0) {
            String upper = param.toUpperCase(Locale.US);
            if (upper.equals("QUOTED-PRINTABLE") || upper.equals("BASE64")
                    || upper.equals("7BIT") || upper.equals("8BIT")) {
                return new String[] { "ENCODING", upper };
            }
            // Any other bare word counts as a TYPE value and keeps its original case.
            return new String[] { "TYPE", param };
        }
        // The parameter name is upper-cased; its values keep their case but lose surrounding
        // quotes.
        String name = param.substring(0, eq).trim().toUpperCase(Locale.US);
        List<String> values = new ArrayList<String>();
        values.add(name);
        for (String value : splitParamValues(param.substring(eq + 1))) {
            values.add(unquote(value.trim()));
        }
        return values.toArray(new String[values.size()]);
    }

    /** vCard 2.1 gives one value a parameter. */
    protected List<String> splitParamValues(String values) {
        // Example: "TYPE=WORK,FAX" stays one value, "WORK,FAX", not two.
        List<String> list = new ArrayList<String>();
        list.add(values);
        return list;
    }

    private static String unquote(String s) {
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    /** Joins the lines of a quoted-printable value that end in a soft line break. */
    private String readQuotedPrintableRest(String value) throws IOException {
        StringBuilder builder = new StringBuilder(value);
        // A trailing '=' is a soft line break: it is removed and the next raw line appended,
        // repeating until a line lacks it or the input ends. Example: "=C3=" followed by "=A9"
        // gives "=C3=A9".
        while (builder.length() > 0 && builder.charAt(builder.length() - 1) == '=') {
            String next = readLine();
            if (next == null) {
                break;
            }
            builder.setLength(builder.length() - 1);
            builder.append(next);
        }
        return builder.toString();
    }

    /** vCard 2.1 base64 runs to the first empty line. */
    protected String readBase64Rest(String value) throws IOException {
        // Trimmed raw lines are appended until a blank line or the end of input, and the blank
        // line that ends the value is consumed.
        StringBuilder builder = new StringBuilder(value.trim());
        String next;
        while ((next = readLine()) != null && next.trim().length() > 0) {
            builder.append(next.trim());
        }
        return builder.toString();
    }

    /**
     * Splits the value of N, ADR and ORG at unescaped semicolons; other values stay whole.
     * Escapes are resolved in each part.
     */
    private List<String> splitValue(String name, String value) {
        List<String> values = new ArrayList<String>();
        if (name.equals("N") || name.equals("ADR") || name.equals("ORG")) {
            StringBuilder part = new StringBuilder();
            // A backslash and the char after it are kept together, so "\;" does not split, and
            // unescape resolves it in each part. Example: "Doe\;Jr;John;;" gives ["Doe;Jr",
            // "John", "", ""].
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                if (c == '\\' && i + 1 < value.length()) {
                    part.append(c).append(value.charAt(++i));
                } else if (c == ';') {
                    values.add(unescape(part.toString()));
                    part.setLength(0);
                } else {
                    part.append(c);
                }
            }
            values.add(unescape(part.toString()));
        } else {
            values.add(unescape(value));
        }
        return values;
    }

    /** vCard 2.1 escapes only the semicolon. */
    protected String unescape(String value) {
        // Only "\;" becomes ";", and every other backslash sequence is left as written.
        return value.replace("\\;", ";");
    }

    /** Reads a line and the folded lines (starting with white space) that continue it. */
    private String readLogicalLine() throws IOException {
        String line = readLine();
        if (line == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(line);
        String next;
        while ((next = readLine()) != null) {
            // A line continues the previous one when it starts with a space or tab and the first
            // line is not blank, so a blank line never absorbs what follows.
            if (next.length() > 0 && (next.charAt(0) == ' ' || next.charAt(0) == '\t')
                    && line.trim().length() > 0) {
                builder.append(unfold(next));
            } else {
                // The line that ends the logical line is kept, so the next readLine returns it
                // first.
                mPushedBackLine = next;
                break;
            }
        }
        return builder.toString();
    }

    /** vCard 2.1 keeps the white space of a folded line. */
    protected String unfold(String continuation) {
        // Example: "NOTE:a" folded with " b" gives "NOTE:a b", with the leading space kept.
        return continuation;
    }

    private String readLine() throws IOException {
        // The pushed-back line takes priority, so the value readers that call readLine directly
        // also see it.
        if (mPushedBackLine != null) {
            String line = mPushedBackLine;
            mPushedBackLine = null;
            return line;
        }
        return mReader.readLine();
    }
}
