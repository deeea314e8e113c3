package android.pim.vcard;

/**
 * Receives each contact a {@link VCardDataBuilder} builds.
 */
public interface EntryHandler {
    /** Called before the first entry of the input. */
    void onParsingStart();

    /** Called once for each complete vCard record. */
    void onEntryCreated(ContactStruct contactStruct);

    /** Called after the last entry of the input. */
    void onParsingEnd();
}
