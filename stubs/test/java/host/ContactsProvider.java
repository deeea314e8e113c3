/*
 * Stand-in for the host's contacts provider (authority com.android.contacts), which Robolectric
 * does not serve: raw contacts, one contact per raw contact (no aggregation), data rows, and the
 * contact's display name taken from its structured name row. Kept in an in-memory SQLite
 * database; register it with Robolectric.setupContentProvider(ContactsProvider.class,
 * ContactsContract.AUTHORITY).
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

public class ContactsProvider extends ContentProvider {
    private static final int CONTACTS = 1;
    private static final int RAW_CONTACTS = 2;
    private static final int DATA = 3;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
    }

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " display_name TEXT)");
        mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " contact_id INTEGER, account_name TEXT, account_type TEXT,"
                + " deleted INTEGER DEFAULT 0)");
        StringBuilder data = new StringBuilder("CREATE TABLE data_rows (_id INTEGER PRIMARY KEY"
                + " AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
                + " is_primary INTEGER DEFAULT 0");
        for (int i = 1; i <= 15; i++) {
            data.append(", data").append(i);
        }
        mDb.execSQL(data.append(')').toString());
        mDb.execSQL("CREATE VIEW data AS SELECT data_rows.*, raw_contacts.contact_id AS contact_id"
                + " FROM data_rows JOIN raw_contacts ON data_rows.raw_contact_id = raw_contacts._id");
        return true;
    }

    private static String table(Uri uri) {
        // Only the bare paths match, so a Uri with an id appended, such as contacts/5, throws
        // here; the platform's contacts provider accepts such Uris.
        switch (MATCHER.match(uri)) {
            case CONTACTS: return "contacts";
            case RAW_CONTACTS: return "raw_contacts";
            case DATA: return "data";
            default: throw new IllegalArgumentException("Unknown Uri " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return mDb.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS: {
                ContentValues row = new ContentValues(values);
                row.put("contact_id", mDb.insertOrThrow("contacts", "display_name", new ContentValues()));
                return ContentUris.withAppendedId(uri, mDb.insertOrThrow("raw_contacts", null, row));
            }
            case DATA: {
                long id = mDb.insertOrThrow("data_rows", null, values);
                if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype"))) {
                    mDb.execSQL("UPDATE contacts SET display_name = ? WHERE _id = (SELECT"
                            + " contact_id FROM raw_contacts WHERE _id = ?)", new Object[] {
                            values.getAsString(StructuredName.DISPLAY_NAME),
                            values.getAsLong("raw_contact_id") });
                }
                return ContentUris.withAppendedId(uri, id);
            }
            default:
                throw new IllegalArgumentException("Cannot insert into " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deleting contacts or raw contacts throws here, although the platform provider deletes
        // them.
        if (MATCHER.match(uri) != DATA) {
            throw new IllegalArgumentException("Cannot delete from " + uri);
        }
        return mDb.delete("data_rows", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Every update throws here, while the platform provider updates contacts, raw contacts and
        // data rows.
        throw new UnsupportedOperationException("update " + uri);
    }

    @Override
    public String getType(Uri uri) {
        // This gives null for every Uri, while the platform provider answers the MIME type of the
        // contacts, raw contacts and data Uris.
        return null;
    }
}
