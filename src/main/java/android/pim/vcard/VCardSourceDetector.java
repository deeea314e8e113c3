package android.pim.vcard;

import java.nio.charset.Charset;
import java.util.List;

/**
 * Watches what a parser reads to estimate the charset the vCard source was written in: the
 * first supported CHARSET parameter of its properties.
 */
public class VCardSourceDetector implements VCardBuilder {
    private boolean mInCharsetParam;

    private String mEstimatedCharset;

    /**
     * @return the charset the source declared, or null when it declared none
     */
    public String getEstimatedCharset() {
        return mEstimatedCharset;
    }

    public void start() {
    }

    public void end() {
    }

    public void startRecord(String type) {
    }

    public void endRecord() {
    }

    public void startProperty() {
        mInCharsetParam = false;
    }

    public void endProperty() {
    }

    public void propertyGroup(String group) {
    }

    public void propertyName(String name) {
    }

    public void propertyParamType(String type) {
        mInCharsetParam = "CHARSET".equalsIgnoreCase(type);
    }

    public void propertyParamValue(String value) {
        if (mInCharsetParam && mEstimatedCharset == null) {
            try {
                if (Charset.isSupported(value)) {
                    mEstimatedCharset = value;
                }
            } catch (IllegalArgumentException e) {
                // not a charset name
            }
        }
    }

    public void propertyValues(List<String> values) {
    }
}
