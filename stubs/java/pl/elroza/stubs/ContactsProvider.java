/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which this host
 * lacks. It is not in the app's manifest: the start and the tests register it. Contacts and their
 * phones live in an in-memory SQLite database, so the app's selections (GLOB, ids) are evaluated
 * for real; insert fills it.
 */
package pl.elroza.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ContactsProvider extends ContentProvider {
	public static final String AUTHORITY = "com.android.contacts";
	private static final int CONTACTS = 1;
	private static final int CONTACT = 2;
	private static final int PHOTO = 3;
	private static final int PHONES = 4;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		MATCHER.addURI(AUTHORITY, "contacts", CONTACTS);
		MATCHER.addURI(AUTHORITY, "contacts/#", CONTACT);
		MATCHER.addURI(AUTHORITY, "contacts/#/photo", PHOTO);
		MATCHER.addURI(AUTHORITY, "data/phones", PHONES);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contact(_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, photo BLOB)");
		db.execSQL("CREATE TABLE phone(_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, data1 TEXT, data2 INTEGER, data3 TEXT)");
		db.execSQL("CREATE VIEW contacts AS SELECT _id, display_name,"
				+ " EXISTS(SELECT 1 FROM phone p WHERE p.contact_id = contact._id) AS has_phone_number FROM contact");
		db.execSQL("CREATE VIEW phones AS SELECT p._id AS _id, p.contact_id AS contact_id, p.data1 AS data1,"
				+ " p.data2 AS data2, p.data3 AS data3, c.display_name AS display_name FROM phone p JOIN contact c ON c._id = p.contact_id");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		switch (MATCHER.match(uri)) {
		case CONTACTS:
			return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
		case CONTACT:
			return db.query("contacts", projection, "_id = ?", new String[] { uri.getLastPathSegment() }, null, null, null);
		case PHOTO:
			// The photo's column is data15, as ContactsContract.Contacts.Photo.PHOTO names it.
			return db.rawQuery("SELECT photo AS data15 FROM contact WHERE _id = ? AND photo IS NOT NULL",
					new String[] { uri.getPathSegments().get(1) });
		case PHONES:
			return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
		default:
			return null;
		}
	}

	/**
	 * contacts takes display_name and photo (PNG bytes); data/phones takes contact_id, data1 (number),
	 * data2 (type) and data3 (label).
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		switch (MATCHER.match(uri)) {
		case CONTACTS:
			return ContentUris.withAppendedId(uri, db.insert("contact", null, values));
		case PHONES:
			return ContentUris.withAppendedId(uri, db.insert("phone", null, values));
		default:
			return null;
		}
	}

	/**
	 * Gives null for every URI, unlike the real contacts provider, which returns a MIME type for
	 * each one it serves.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Removes nothing and returns 0, unlike the real contacts provider, which deletes the matching
	 * rows.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
