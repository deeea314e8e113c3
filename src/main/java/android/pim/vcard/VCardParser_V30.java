package android.pim.vcard;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses vCard 3.0 (RFC 2426): as 2.1, but folding drops the one white space character that
 * starts a continued line, parameters take comma-separated values, "ENCODING=b" base64 stays on
 * its (folded) line, backslash escapes \\ \; \, \n, and the default charset is UTF-8.
 */
public class VCardParser_V30 extends VCardParser_V21 {
    public VCardParser_V30() {
        super(null);
    }

    @Override
    protected String getVersion() {
        return "3.0";
    }

    @Override
    protected String getDefaultCharset() {
        return "UTF-8";
    }

    @Override
    protected String unfold(String continuation) {
        return continuation.substring(1);
    }

    @Override
    protected List<String> splitParamValues(String values) {
        List<String> list = new ArrayList<String>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < values.length(); i++) {
            char c = values.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                list.add(values.substring(start, i));
                start = i + 1;
            }
        }
        list.add(values.substring(start));
        return list;
    }

    @Override
    protected String readBase64Rest(String value) {
        return value.trim();
    }

    @Override
    protected String unescape(String value) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(++i);
                builder.append(next == 'n' || next == 'N' ? '\n' : next);
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }
}
