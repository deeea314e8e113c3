package android.pim.vcard;

import java.util.List;

/**
 * Receives what a {@link VCardParser} reads, in file order: start(), then for each record
 * startRecord(), for each property startProperty(), propertyGroup/propertyName, the parameters
 * (propertyParamType followed by its propertyParamValue calls), propertyValues(), endProperty(),
 * then endRecord(); end() closes the input.
 */
public interface VCardBuilder {
    void start();

    void end();

    /** @param type the record type, "VCARD" */
    void startRecord(String type);

    void endRecord();

    void startProperty();

    void endProperty();

    void propertyGroup(String group);

    void propertyName(String name);

    /** @param type the parameter name in upper case, e.g. "TYPE", "ENCODING", "CHARSET" */
    void propertyParamType(String type);

    void propertyParamValue(String value);

    /**
     * @param values the value, split at the separators of structured properties (N, ADR, ORG),
     *            still in its transfer encoding (quoted-printable or base64) if it has one
     */
    void propertyValues(List<String> values);
}
