/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * lacks: raw_contacts, data, contacts and data/phones over SQLite, enough for the SDK's
 * ContactsHelper. A raw contact inserted without a contact_id gets a contact of its own, with an id
 * from the contacts' own sequence; one inserted with a contact_id joins that contact. A host
 * registers it (see AndroidHost).
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

public class ContactsProviderStub extends ContentProvider {
    private static final String NAME = "vnd.android.cursor.item/name";
    private static final String PHONE = "vnd.android.cursor.item/phone_v2";
    private static final String PHOTO = "vnd.android.cursor.item/photo";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // With a null name the helper keeps the database in memory, so every contact is lost when
        // the provider goes, whereas the phone's provider keeps its rows on disk.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " display_name TEXT, display_name_alt TEXT, version INTEGER NOT NULL DEFAULT 1)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                        + " contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data15 BLOB)");
                db.execSQL("CREATE TABLE contact_ids (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
                db.execSQL("CREATE TRIGGER raw_contact_id AFTER INSERT ON raw_contacts WHEN NEW.contact_id IS NULL BEGIN"
                        + " INSERT INTO contact_ids (_id) VALUES (NULL);"
                        + " UPDATE raw_contacts SET contact_id = last_insert_rowid() WHERE _id = NEW._id; END");
                // Deleting a raw contact removes it and its data rows at once; the phone's
                // provider, for a caller that is not a sync adapter, only marks the raw contact
                // deleted.
                db.execSQL("CREATE TRIGGER raw_contact_gone AFTER DELETE ON raw_contacts BEGIN"
                        + " DELETE FROM data WHERE raw_contact_id = OLD._id; END");
                db.execSQL("CREATE TRIGGER data_contact_id AFTER INSERT ON data BEGIN"
                        + " UPDATE data SET contact_id = (SELECT contact_id FROM raw_contacts WHERE _id = NEW.raw_contact_id)"
                        + " WHERE _id = NEW._id; END");
                for (String when : new String[] {"INSERT", "UPDATE"}) {
                    db.execSQL("CREATE TRIGGER data_name_" + when + " AFTER " + when + " ON data WHEN NEW.mimetype = '"
                            + NAME + "' BEGIN UPDATE raw_contacts SET display_name = NEW.data1,"
                            + " version = version + 1 WHERE _id = NEW.raw_contact_id; END");
                }
                String photoId = "(SELECT MAX(p._id) FROM data p WHERE p.raw_contact_id = r._id AND p.mimetype = '"
                        + PHOTO + "') AS photo_id";
                db.execSQL("CREATE VIEW contacts AS SELECT r.contact_id AS _id, r._id AS name_raw_contact_id, r.display_name,"
                        + " 'lookup' || r._id AS lookup, " + photoId + " FROM raw_contacts r"
                        + " WHERE r._id = (SELECT MIN(_id) FROM raw_contacts WHERE contact_id = r.contact_id)");
                db.execSQL("CREATE VIEW data_view AS SELECT d.*, r.display_name, r.version,"
                        + " 'lookup' || r._id AS lookup, " + photoId + " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id");
                db.execSQL("CREATE VIEW phones AS SELECT * FROM data_view WHERE mimetype = '" + PHONE + "'");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The table or view a path names; raw_contacts/# adds the id to the selection. */
    private static String source(Uri uri, boolean forQuery) {
        String path = TextUtils.join("/", uri.getPathSegments());
        if (path.startsWith("raw_contacts")) return "raw_contacts";
        if (path.equals("data/phones")) return forQuery ? "phones" : "data";
        if (path.equals("data")) return forQuery ? "data_view" : "data";
        if (path.equals("contacts")) return "contacts";
        throw new IllegalArgumentException("unknown uri " + uri);
    }

    private static String withId(Uri uri, String selection) {
        if (uri.getPathSegments().size() != 2 || !uri.getPathSegments().get(0).equals("raw_contacts")) {
            return selection;
        }
        String byId = "_id = " + ContentUris.parseId(uri);
        return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(source(uri, true), projection, withId(uri, selection),
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = source(uri, false);
        long id = helper.getWritableDatabase().insert(table, table.equals("raw_contacts") ? "contact_id" : null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(source(uri, false), values, withId(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(source(uri, false), withId(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // This is always null here, whereas the phone's provider answers each of its URIs with a
        // MIME type.
        return null;
    }
}
