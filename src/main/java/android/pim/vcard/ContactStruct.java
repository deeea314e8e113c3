/*
 * Collects the properties of one vCard record into name fields and per-kind lists, then writes
 * them to the contacts provider as one raw contact with its data rows. VCardDataBuilder feeds it
 * one property at a time through addProperty. getFullName derives a display name from whatever
 * fields were filled. addNew and update both build a single ContentProviderOperation batch through
 * addDataOperations and newDataInsert. addNew inserts the raw contact first and lets every data
 * row refer back to it; update first deletes the existing raw contact's rows of the kinds in
 * MIMETYPES and then inserts the new ones.
 */
package android.pim.vcard;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * One contact read from a vCard record, and its storage in the contacts provider as a raw
 * contact with its data rows.
 */
public class ContactStruct {
    /**
     * These are the ten data kinds that addDataOperations can write, and update deletes exactly
     * these kinds before inserting, so rows of any other kind survive an update. A kind added to
     * addDataOperations but not here would leave its old rows beside the new ones after update.
     */
    private static final String[] MIMETYPES = { StructuredName.CONTENT_ITEM_TYPE,
            Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE, StructuredPostal.CONTENT_ITEM_TYPE,
            Organization.CONTENT_ITEM_TYPE, Note.CONTENT_ITEM_TYPE, Website.CONTENT_ITEM_TYPE,
            Nickname.CONTENT_ITEM_TYPE, Event.CONTENT_ITEM_TYPE, Photo.CONTENT_ITEM_TYPE };

    /** A phone number or e-mail address with its type. */
    private static class TypedData {
        /**
         * This is a Phone.TYPE_* or Email.TYPE_* constant; for phones it is TYPE_CUSTOM whenever
         * label is set.
         */
        final int type;
        /**
         * Non-null only for phones whose TYPE included an X- value, holding the text after "X-";
         * e-mails always get null.
         */
        final String label;
        /**
         * The trimmed number or address; addProperty never stores an empty one.
         */
        final String data;
        final boolean isPrimary;

        TypedData(int type, String label, String data, boolean isPrimary) {
            this.type = type;
            this.label = label;
            this.data = data;
            this.isPrimary = isPrimary;
        }
    }

    /** ADR parts: post office box, extended address, street, city, region, code, country. */
    private static class PostalData {
        /**
         * A StructuredPostal.TYPE_* constant; label is always null as addProperty creates these.
         */
        final int type;
        final String label;
        /**
         * addDataOperations reads the slots by index: 0 POBOX, 1 NEIGHBORHOOD, 2 STREET, 3 CITY, 4
         * REGION, 5 POSTCODE, 6 COUNTRY.
         */
        final String[] parts = new String[7];
        final boolean isPrimary;

        PostalData(int type, String label, List<String> values, boolean isPrimary) {
            this.type = type;
            this.label = label;
            // Copies at most seven values without trimming, so extra values are dropped, missing
            // ones stay null and blank ones stay "". Example: ["", "", "1 Main St", "Springfield"]
            // fills slots 0 to 3 and leaves 4 to 6 null.
            for (int i = 0; i < parts.length && i < values.size(); i++) {
                parts[i] = values.get(i);
            }
            this.isPrimary = isPrimary;
        }
    }

    /**
     * The raw contact is created under this account; when it is null, addNew writes null account
     * name and type.
     */
    private final Account mAccount;

    /**
     * Each of the name parts from N is trimmed, or null when absent or blank (see part); a later N
     * replaces all five.
     */
    private String mFamilyName;
    private String mGivenName;
    private String mMiddleName;
    private String mPrefix;
    private String mSuffix;
    /**
     * The FN value, trimmed; when non-empty it wins over every other source in getFullName.
     */
    private String mFormattedName;

    private final List<TypedData> mPhoneList = new ArrayList<TypedData>();
    private final List<TypedData> mEmailList = new ArrayList<TypedData>();
    private final List<PostalData> mPostalList = new ArrayList<PostalData>();
    /** {company, department, title} */
    private final List<String[]> mOrganizationList = new ArrayList<String[]>();
    private final List<String> mNoteList = new ArrayList<String>();
    private final List<String> mWebsiteList = new ArrayList<String>();
    private final List<String> mNickNameList = new ArrayList<String>();
    /**
     * The BDAY text as read, written unchanged as the birthday event's start date; a later BDAY
     * replaces it.
     */
    private String mBirthday;
    /**
     * The base64-decoded PHOTO value, or null when there is no photo or its decoding failed.
     */
    private byte[] mPhotoBytes;

    public ContactStruct(Account account) {
        mAccount = account;
    }

    /**
     * Takes one property of the record.
     * @param params parameter name to values
     * @param values the decoded text parts (empty for binary values)
     * @param bytes the decoded binary value, or null
     */
    public void addProperty(String name, Map<String, Set<String>> params, List<String> values,
            byte[] bytes) {
        // TYPE values are upper-cased so matches ignore case, while label keeps the original case
        // after "X-". Example: TYPE values "work" and "X-Office" give types {WORK, X-OFFICE} and
        // label "Office". With several X- values, the last one iterated sets the label.
        Set<String> types = new HashSet<String>();
        String label = null;
        if (params.get("TYPE") != null) {
            for (String type : params.get("TYPE")) {
                types.add(type.toUpperCase(Locale.US));
                // A bare "X-" is longer than nothing but not than two characters, so it gives no
                // label.
                if (type.length() > 2 && type.toUpperCase(Locale.US).startsWith("X-")) {
                    label = type.substring(2);
                }
            }
        }
        // Only the first part, trimmed, is used for single-valued properties. It is null when
        // there are no parts, as for a base64 PHOTO, whose text list is empty.
        String value = (values == null || values.isEmpty()) ? null : values.get(0).trim();
        // PREF marks the row primary; several PREF rows of one kind are each marked.
        boolean isPrimary = types.contains("PREF");
        // Example: N value "Doe;John;;Dr.;" arrives as five parts and gives family "Doe", given
        // "John", middle null, prefix "Dr." and suffix null.
        if (name.equals("N")) {
            mFamilyName = part(values, 0);
            mGivenName = part(values, 1);
            mMiddleName = part(values, 2);
            mPrefix = part(values, 3);
            mSuffix = part(values, 4);
        } else if (name.equals("FN")) {
            mFormattedName = value;
        } else if (name.equals("TEL")) {
            if (!TextUtils.isEmpty(value)) {
                // An X- label forces TYPE_CUSTOM even when standard types are also present;
                // otherwise phoneType maps the types. Empty numbers are skipped.
                mPhoneList.add(new TypedData(label != null ? Phone.TYPE_CUSTOM : phoneType(types),
                        label, value, isPrimary));
            }
        } else if (name.equals("EMAIL")) {
            if (!TextUtils.isEmpty(value)) {
                // The first match wins in the order HOME, WORK, CELL, then OTHER. Example: TYPE
                // HOME and WORK together give TYPE_HOME. X- labels are not kept for e-mail.
                int type = types.contains("HOME") ? Email.TYPE_HOME
                        : types.contains("WORK") ? Email.TYPE_WORK
                        : types.contains("CELL") ? Email.TYPE_MOBILE : Email.TYPE_OTHER;
                mEmailList.add(new TypedData(type, null, value, isPrimary));
            }
        } else if (name.equals("ADR")) {
            int type = types.contains("HOME") ? StructuredPostal.TYPE_HOME
                    : types.contains("WORK") ? StructuredPostal.TYPE_WORK
                    : StructuredPostal.TYPE_OTHER;
            // Unlike TEL and EMAIL, an ADR is stored even when all its parts are empty.
            mPostalList.add(new PostalData(type, null, values, isPrimary));
        } else if (name.equals("ORG")) {
            // Company and department come from the first two parts; the title slot stays null so a
            // following TITLE can fill it.
            mOrganizationList.add(new String[] { part(values, 0), part(values, 1), null });
        } else if (name.equals("TITLE")) {
            // A TITLE fills the last organization if its title is still null, and otherwise starts
            // a row with no company. Example: ORG "Acme", TITLE "Manager", TITLE "Lead" give
            // [{Acme, null, Manager}, {null, null, Lead}].
            if (mOrganizationList.isEmpty() || mOrganizationList.get(
                    mOrganizationList.size() - 1)[2] != null) {
                mOrganizationList.add(new String[3]);
            }
            mOrganizationList.get(mOrganizationList.size() - 1)[2] = value;
        } else if (name.equals("NOTE")) {
            addIfNotEmpty(mNoteList, value);
        } else if (name.equals("URL")) {
            addIfNotEmpty(mWebsiteList, value);
        } else if (name.equals("NICKNAME")) {
            addIfNotEmpty(mNickNameList, value);
        } else if (name.equals("BDAY")) {
            mBirthday = value;
        } else if (name.equals("PHOTO")) {
            // Names not matched above are ignored, and a later PHOTO replaces an earlier one.
            mPhotoBytes = bytes;
        }
    }

    /**
     * Returns the trimmed part, or null when it is missing or blank, so the name fields never hold
     * "".
     */
    private static String part(List<String> values, int index) {
        if (values == null || index >= values.size()) {
            return null;
        }
        String value = values.get(index).trim();
        return value.length() == 0 ? null : value;
    }

    private static void addIfNotEmpty(List<String> list, String value) {
        if (!TextUtils.isEmpty(value)) {
            list.add(value);
        }
    }

    /**
     * Precedence is CELL, then PAGER, then WORK, then HOME, with FAX turning WORK or HOME into its
     * fax type. Example: {WORK, FAX} gives TYPE_FAX_WORK, {CELL, FAX} gives TYPE_MOBILE, FAX alone
     * gives TYPE_FAX_HOME and {VOICE} gives TYPE_OTHER.
     */
    private static int phoneType(Set<String> types) {
        boolean fax = types.contains("FAX");
        if (types.contains("CELL")) {
            return Phone.TYPE_MOBILE;
        } else if (types.contains("PAGER")) {
            return Phone.TYPE_PAGER;
        } else if (types.contains("WORK")) {
            return fax ? Phone.TYPE_FAX_WORK : Phone.TYPE_WORK;
        } else if (types.contains("HOME")) {
            return fax ? Phone.TYPE_FAX_HOME : Phone.TYPE_HOME;
        } else if (fax) {
            return Phone.TYPE_FAX_HOME;
        }
        return Phone.TYPE_OTHER;
    }

    /**
     * @return the name to show: FN, else the name parts of N, else the company, the first
     *         e-mail address or the first phone number; "" when the record has none of them
     */
    public String getFullName() {
        if (!TextUtils.isEmpty(mFormattedName)) {
            return mFormattedName;
        }
        // Joins the non-empty parts in the order prefix, given, middle, family, suffix with single
        // spaces. Example: "Dr." and "John" with "Doe" give "Dr. John Doe".
        StringBuilder builder = new StringBuilder();
        for (String part : new String[] { mPrefix, mGivenName, mMiddleName, mFamilyName,
                mSuffix }) {
            if (!TextUtils.isEmpty(part)) {
                if (builder.length() > 0) {
                    builder.append(' ');
                }
                builder.append(part);
            }
        }
        if (builder.length() > 0) {
            return builder.toString();
        }
        // Takes the first organization with a company, skipping rows created by a TITLE alone.
        for (String[] organization : mOrganizationList) {
            if (!TextUtils.isEmpty(organization[0])) {
                return organization[0];
            }
        }
        if (!mEmailList.isEmpty()) {
            return mEmailList.get(0).data;
        }
        if (!mPhoneList.isEmpty()) {
            return mPhoneList.get(0).data;
        }
        // It is never null, so the structured-name row always gets some DISPLAY_NAME value.
        return "";
    }

    /**
     * @return the id of a contact whose display name is name, or 0 when there is none
     */
    public int getContactIdWithName(ContentResolver resolver, String name) {
        // The match must be exact. Rows are sorted by _ID, so the lowest id wins when several
        // contacts share the name, and a null cursor or no rows gives 0.
        Cursor cursor = resolver.query(Contacts.CONTENT_URI, new String[] { Contacts._ID },
                Contacts.DISPLAY_NAME + "=?", new String[] { name }, Contacts._ID);
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Stores this contact as a new raw contact.
     * @return the Uri of the contact it joined, ending in the contact id
     */
    public Uri addNew(ContentResolver resolver)
            throws RemoteException, OperationApplicationException {
        ArrayList<ContentProviderOperation> operations =
                new ArrayList<ContentProviderOperation>();
        // This insert must stay at index 0: every data insert built with -1 back-references the
        // result of operation 0 for its raw contact id.
        operations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_NAME, mAccount != null ? mAccount.name : null)
                .withValue(RawContacts.ACCOUNT_TYPE, mAccount != null ? mAccount.type : null)
                .build());
        addDataOperations(operations, -1);
        ContentProviderResult[] results = resolver.applyBatch(ContactsContract.AUTHORITY,
                operations);
        // results[0] belongs to the raw contact insert, and its Uri ends in the new raw contact
        // id.
        long rawContactId = ContentUris.parseId(results[0].uri);
        // The provider assigns the new raw contact to a contact, so that contact id is read back
        // after the batch. It returns null when the cursor is null or the row is not found.
        Cursor cursor = resolver.query(RawContacts.CONTENT_URI,
                new String[] { RawContacts.CONTACT_ID }, RawContacts._ID + "=?",
                new String[] { String.valueOf(rawContactId) }, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst()
                    ? ContentUris.withAppendedId(Contacts.CONTENT_URI, cursor.getLong(0)) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Replaces the data of contact contactId (of the kinds a vCard holds) by this contact's.
     * @return the Uri of the contact, or null when there is no such contact
     */
    public Uri update(ContentResolver resolver, int contactId)
            throws RemoteException, OperationApplicationException {
        // Only the first raw contact of the contact (lowest _ID) is rewritten, and its other raw
        // contacts are left alone. It returns null before any write when the contact has none.
        Cursor cursor = resolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
                RawContacts.CONTACT_ID + "=?", new String[] { String.valueOf(contactId) },
                RawContacts._ID);
        long rawContactId;
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            rawContactId = cursor.getLong(0);
        } finally {
            cursor.close();
        }
        ArrayList<ContentProviderOperation> operations =
                new ArrayList<ContentProviderOperation>();
        // Builds "raw_contact_id=? AND mimetype IN (?,?,...)" with one placeholder per MIMETYPES
        // entry: args[0] is the id and args[1] to args[10] are the kinds, which makes 11
        // arguments.
        StringBuilder selection = new StringBuilder(Data.RAW_CONTACT_ID + "=? AND "
                + Data.MIMETYPE + " IN (");
        String[] args = new String[MIMETYPES.length + 1];
        args[0] = String.valueOf(rawContactId);
        for (int i = 0; i < MIMETYPES.length; i++) {
            selection.append(i == 0 ? "?" : ",?");
            args[i + 1] = MIMETYPES[i];
        }
        selection.append(')');
        // The delete runs first in the same batch, so the fresh rows inserted after it are not
        // removed. Because rawContactId is not negative here, the inserts use it directly rather
        // than back-referencing index 0, which holds this delete.
        operations.add(ContentProviderOperation.newDelete(Data.CONTENT_URI)
                .withSelection(selection.toString(), args).build());
        addDataOperations(operations, rawContactId);
        resolver.applyBatch(ContactsContract.AUTHORITY, operations);
        // The Uri is built from the given contactId, not read back from the provider.
        return ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
    }

    /**
     * Adds an insert of each data row.
     * @param rawContactId the raw contact, or -1 for the one the first operation inserts
     */
    private void addDataOperations(List<ContentProviderOperation> operations, long rawContactId) {
        // The structured-name row is always written, even when every name part is null. Its
        // DISPLAY_NAME comes from the getFullName fallback chain.
        operations.add(newDataInsert(rawContactId, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, getFullName())
                .withValue(StructuredName.FAMILY_NAME, mFamilyName)
                .withValue(StructuredName.GIVEN_NAME, mGivenName)
                .withValue(StructuredName.MIDDLE_NAME, mMiddleName)
                .withValue(StructuredName.PREFIX, mPrefix)
                .withValue(StructuredName.SUFFIX, mSuffix).build());
        // Every other kind adds one row per stored entry, in the order addProperty received them.
        for (TypedData phone : mPhoneList) {
            operations.add(newDataInsert(rawContactId, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.TYPE, phone.type).withValue(Phone.LABEL, phone.label)
                    .withValue(Phone.NUMBER, phone.data)
                    .withValue(Data.IS_PRIMARY, phone.isPrimary ? 1 : 0).build());
        }
        for (TypedData email : mEmailList) {
            operations.add(newDataInsert(rawContactId, Email.CONTENT_ITEM_TYPE)
                    .withValue(Email.TYPE, email.type).withValue(Email.ADDRESS, email.data)
                    .withValue(Data.IS_PRIMARY, email.isPrimary ? 1 : 0).build());
        }
        for (PostalData postal : mPostalList) {
            operations.add(newDataInsert(rawContactId, StructuredPostal.CONTENT_ITEM_TYPE)
                    .withValue(StructuredPostal.TYPE, postal.type)
                    .withValue(StructuredPostal.POBOX, postal.parts[0])
                    .withValue(StructuredPostal.NEIGHBORHOOD, postal.parts[1])
                    .withValue(StructuredPostal.STREET, postal.parts[2])
                    .withValue(StructuredPostal.CITY, postal.parts[3])
                    .withValue(StructuredPostal.REGION, postal.parts[4])
                    .withValue(StructuredPostal.POSTCODE, postal.parts[5])
                    .withValue(StructuredPostal.COUNTRY, postal.parts[6])
                    .withValue(Data.IS_PRIMARY, postal.isPrimary ? 1 : 0).build());
        }
        for (String[] organization : mOrganizationList) {
            operations.add(newDataInsert(rawContactId, Organization.CONTENT_ITEM_TYPE)
                    .withValue(Organization.TYPE, Organization.TYPE_WORK)
                    .withValue(Organization.COMPANY, organization[0])
                    .withValue(Organization.DEPARTMENT, organization[1])
                    .withValue(Organization.TITLE, organization[2]).build());
        }
        for (String note : mNoteList) {
            operations.add(newDataInsert(rawContactId, Note.CONTENT_ITEM_TYPE)
                    .withValue(Note.NOTE, note).build());
        }
        for (String website : mWebsiteList) {
            operations.add(newDataInsert(rawContactId, Website.CONTENT_ITEM_TYPE)
                    .withValue(Website.URL, website).build());
        }
        for (String nickName : mNickNameList) {
            operations.add(newDataInsert(rawContactId, Nickname.CONTENT_ITEM_TYPE)
                    .withValue(Nickname.NAME, nickName).build());
        }
        // A birthday is written only when BDAY was seen, with the Event.TYPE_BIRTHDAY type; a
        // photo is written only when bytes were decoded.
        if (mBirthday != null) {
            operations.add(newDataInsert(rawContactId, Event.CONTENT_ITEM_TYPE)
                    .withValue(Event.TYPE, Event.TYPE_BIRTHDAY)
                    .withValue(Event.START_DATE, mBirthday).build());
        }
        if (mPhotoBytes != null) {
            operations.add(newDataInsert(rawContactId, Photo.CONTENT_ITEM_TYPE)
                    .withValue(Photo.PHOTO, mPhotoBytes).build());
        }
    }

    private static ContentProviderOperation.Builder newDataInsert(long rawContactId,
            String mimeType) {
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newInsert(Data.CONTENT_URI)
                        .withValue(Data.MIMETYPE, mimeType);
        // Any negative id switches to a back-reference to the result of operation 0, so callers
        // passing -1 must put the raw contact insert first.
        return rawContactId < 0 ? builder.withValueBackReference(Data.RAW_CONTACT_ID, 0)
                : builder.withValue(Data.RAW_CONTACT_ID, rawContactId);
    }
}
