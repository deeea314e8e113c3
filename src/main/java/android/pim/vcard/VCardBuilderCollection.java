/*
 * Forwards every VCardBuilder call, with the same arguments, to each builder in the collection's
 * iteration order. This lets one parser pass feed several consumers; VCardParser_V21 uses it to
 * run its VCardSourceDetector beside the caller's builder. Each member receives the full call
 * sequence in the order the parser produced it.
 */
package android.pim.vcard;

import java.util.Collection;
import java.util.List;

/**
 * Hands everything a parser reads on to several builders, so one pass can feed them all.
 */
public class VCardBuilderCollection implements VCardBuilder {
    /**
     * The collection is held as given, not copied, so builders added to it between calls receive
     * the calls made after that.
     */
    private final Collection<VCardBuilder> mBuilders;

    public VCardBuilderCollection(Collection<VCardBuilder> builders) {
        mBuilders = builders;
    }

    public void start() {
        for (VCardBuilder builder : mBuilders) {
            builder.start();
        }
    }

    public void end() {
        for (VCardBuilder builder : mBuilders) {
            builder.end();
        }
    }

    public void startRecord(String type) {
        for (VCardBuilder builder : mBuilders) {
            builder.startRecord(type);
        }
    }

    public void endRecord() {
        for (VCardBuilder builder : mBuilders) {
            builder.endRecord();
        }
    }

    public void startProperty() {
        for (VCardBuilder builder : mBuilders) {
            builder.startProperty();
        }
    }

    public void endProperty() {
        for (VCardBuilder builder : mBuilders) {
            builder.endProperty();
        }
    }

    public void propertyGroup(String group) {
        for (VCardBuilder builder : mBuilders) {
            builder.propertyGroup(group);
        }
    }

    public void propertyName(String name) {
        for (VCardBuilder builder : mBuilders) {
            builder.propertyName(name);
        }
    }

    public void propertyParamType(String type) {
        for (VCardBuilder builder : mBuilders) {
            builder.propertyParamType(type);
        }
    }

    public void propertyParamValue(String value) {
        for (VCardBuilder builder : mBuilders) {
            builder.propertyParamValue(value);
        }
    }

    /**
     * Every builder receives the same list object, so a builder that changed the list would change
     * what the builders after it see.
     */
    public void propertyValues(List<String> values) {
        for (VCardBuilder builder : mBuilders) {
            builder.propertyValues(values);
        }
    }
}
