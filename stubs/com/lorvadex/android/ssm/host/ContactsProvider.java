// Stands in for the platform's contacts provider (another app's, authority "com.android.contacts"),
// reached in another user with the user id in the authority ("10@com.android.contacts"): the raw
// contacts and data rows of each user, the contacts they make, ContentProviderOperation batches, and
// a contact's photo. Only the URIs, columns and selections SpacesContactsImporter uses, and the list
// of a user's contacts (contacts), where their lookup keys are read.
package com.lorvadex.android.ssm.host;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.UserHandle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One SQLite database holds every user's rows, each under its user id. As the platform's provider
 * does, each raw contact makes one contact (its id, a lookup key, the name, photo and whether it
 * has a phone number are read from its data rows); data rows carry their contact's id. Inserts
 * answer the new row's URI in the user it was made in; a batch applies in one transaction.
 */
public class ContactsProvider extends ContentProvider {

	/** data/phones, data/emails: the data rows of one kind. */
	private static final Map<String, String> DATA_KINDS = new HashMap<>();
	static {
		DATA_KINDS.put("phones", CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		DATA_KINDS.put("emails", CommonDataKinds.Email.CONTENT_ITEM_TYPE);
	}

	private SQLiteDatabase db;

	/** Registers a new provider for the authority and for it in every user the device can hold. */
	static void install() {
		ContactsProvider provider = new ContactsProvider();
		ProviderInfo info = new ProviderInfo();
		info.authority = ContactsContract.AUTHORITY;
		// it answers every user's URIs itself: ContentProvider.Transport (openInputStream reaches the
		// photo through it) refuses another user's URI unless the provider is single-user
		info.flags = ProviderInfo.FLAG_SINGLE_USER;
		provider.attachInfo(RuntimeEnvironment.getApplication(), info);
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, provider);
		// UserManagerPlatform gives the lowest free id from 10
		for (int userId = UserHandle.MIN_SECONDARY_USER_ID;
				userId < UserHandle.MIN_SECONDARY_USER_ID + Host.MAX_USERS; userId++) {
			ShadowContentResolver.registerProviderInternal(userId + "@" + ContactsContract.AUTHORITY, provider);
		}
		ShadowContentResolver.registerProviderInternal("0@" + ContactsContract.AUTHORITY, provider);
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER,"
				+ " account_type TEXT, account_name TEXT)");
		StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " user_id INTEGER, raw_contact_id INTEGER, mimetype TEXT, is_primary INTEGER DEFAULT 0,"
				+ " is_super_primary INTEGER DEFAULT 0");
		for (int i = 1; i <= 14; i++) {
			data.append(", data").append(i);
		}
		db.execSQL(data.append(", data15 BLOB)").toString());
		db.execSQL("CREATE VIEW data_v AS SELECT data.*, raw_contact_id AS contact_id FROM data");
		// Each contact here has its raw contact's id; the platform's provider can join several raw
		// contacts into one contact with its own id.
		db.execSQL("CREATE VIEW contacts_v AS SELECT r._id AS _id, r.user_id AS user_id, '0r' || r._id AS lookup,"
				+ " (SELECT data1 FROM data WHERE raw_contact_id = r._id AND mimetype = '"
				+ CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "') AS display_name,"
				+ " EXISTS (SELECT 1 FROM data WHERE raw_contact_id = r._id AND mimetype = '"
				+ CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number,"
				+ " CASE WHEN EXISTS (SELECT 1 FROM data WHERE raw_contact_id = r._id AND mimetype = '"
				+ CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "') THEN 'content://" + ContactsContract.AUTHORITY
				+ "/contacts/' || r._id || '/photo' END AS photo_uri FROM raw_contacts r");
		return true;
	}

	private static int user(Uri uri) {
		return ContentProvider.getUserIdFromUri(uri, UserHandle.myUserId());
	}

	private static String[] args(int userId, String[] more, String... selectionArgs) {
		List<String> all = new ArrayList<>();
		all.add(String.valueOf(userId));
		all.addAll(Arrays.asList(more));
		if (selectionArgs != null) {
			all.addAll(Arrays.asList(selectionArgs));
		}
		return all.toArray(new String[0]);
	}

	private static String where(String fixed, String selection) {
		return selection == null ? fixed : fixed + " AND (" + selection + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> path = uri.getPathSegments();
		String kind = path.get(0);
		if ("contacts".equals(kind) && path.size() == 1) {
			return db.query("contacts_v", projection, where("user_id = ?", selection),
					args(user(uri), new String[0], selectionArgs), null, null, sortOrder);
		}
		if ("contacts".equals(kind) && path.size() > 2 && "lookup".equals(path.get(1))) {
			return db.query("contacts_v", projection, where("user_id = ? AND lookup = ?", selection),
					args(user(uri), new String[] { path.get(2) }, selectionArgs), null, null, sortOrder);
		}
		String mimetype = path.size() == 2 ? DATA_KINDS.get(path.get(1)) : null;
		if ("data".equals(kind) && (path.size() == 1 || mimetype != null)) {
			return db.query("data_v", projection,
					where(mimetype == null ? "user_id = ?" : "user_id = ? AND mimetype = ?", selection),
					args(user(uri), mimetype == null ? new String[0] : new String[] { mimetype }, selectionArgs),
					null, null, sortOrder);
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = uri.getPathSegments().get(0);
		if (!"raw_contacts".equals(table) && !"data".equals(table)) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		ContentValues row = new ContentValues(values);
		row.put("user_id", user(uri));
		return ContentUris.withAppendedId(uri, db.insertOrThrow(table, null, row));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Only data rows can be updated here; the platform's provider also updates contacts and
		// raw contacts.
		if (!"data".equals(uri.getPathSegments().get(0))) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return db.update("data", values, where("user_id = ?", selection),
				args(user(uri), new String[0], selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Deleting always throws here; the platform's provider deletes contacts, raw contacts and
		// data rows.
		throw new UnsupportedOperationException("delete " + uri);
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		db.beginTransaction();
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}

	/** contacts/#/photo: the photo of the contact, as a file to read. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		List<String> path = uri.getPathSegments();
		if (path.size() != 3 || !"contacts".equals(path.get(0)) || !"photo".equals(path.get(2))) {
			throw new FileNotFoundException(uri.toString());
		}
		try (Cursor photo = db.query("data_v", new String[] { "data15" },
				"user_id = ? AND contact_id = ? AND mimetype = ?",
				new String[] { String.valueOf(user(uri)), path.get(1), CommonDataKinds.Photo.CONTENT_ITEM_TYPE },
				null, null, null)) {
			if (!photo.moveToFirst()) {
				throw new FileNotFoundException(uri.toString());
			}
			File file = File.createTempFile("photo", null, getContext().getCacheDir());
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(photo.getBlob(0));
			}
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		} catch (IOException e) {
			throw new FileNotFoundException(e.toString());
		}
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type here; the platform's provider names one for its contact and data URIs.
		return null;
	}
}
