/*
 * Counts records by incrementing on each endRecord and ignores every other call, so getCount is
 * its only result. The count is never reset, so reusing one instance across parses adds up their
 * totals.
 */
package android.pim.vcard;

import java.util.List;

/**
 * Counts the vCard records a parser reads.
 */
public class VCardEntryCounter implements VCardBuilder {
    private int mCount;

    public int getCount() {
        return mCount;
    }

    public void start() {
    }

    public void end() {
    }

    public void startRecord(String type) {
    }

    public void endRecord() {
        mCount++;
    }

    public void startProperty() {
    }

    public void endProperty() {
    }

    public void propertyGroup(String group) {
    }

    public void propertyName(String name) {
    }

    public void propertyParamType(String type) {
    }

    public void propertyParamValue(String value) {
    }

    public void propertyValues(List<String> values) {
    }
}
