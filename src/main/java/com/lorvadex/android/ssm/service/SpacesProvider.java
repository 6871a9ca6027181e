/*
 * Exposes a single SQLite table of spaces through content URIs and serves each space's icon as a
 * PNG file descriptor. A static UriMatcher maps three URI shapes to codes: the table, one row by
 * numeric id, and that row's icon. Every entry point switches on these codes. Row operations go
 * through the writable database opened once in onCreate, and they restrict by _id when the last
 * path segment parses as a number. Icons are served from the cache directory if present; otherwise
 * they are fetched from UserManager and written there first.
 */
package com.lorvadex.android.ssm.service;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.UserManager;
import android.util.Log;

import com.lorvadex.android.ssm.SystemUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves the "spaces" table of the "lorvadex" database, plus one PNG icon per space kept in
 * the cache directory.
 */
public class SpacesProvider extends ContentProvider {

	private static final String TAG = SpacesProvider.class.getSimpleName();
	private static final boolean DEBUG = SystemUtils.isDebugEnabled();
	/**
	 * Codes returned by URI_MATCHER for the table, a single row and a row's icon; every switch
	 * below branches on these three values.
	 */
	private static final int ICON_LIST_START = 10;
	private static final int ICON_ITEM_START = 20;
	private static final int ICON_ITEM_PICTURE = 21; /* path of profile picture */
	
	/**
	 * Maps a space id to a random UUID string, stored whenever its icon is opened without a hash
	 * query parameter. This class only adds entries. The map is static, so every provider instance
	 * in the process shares it.
	 */
	public static ConcurrentHashMap<Integer, String> iconHashes = new ConcurrentHashMap<Integer, String>();

	private static final UriMatcher URI_MATCHER;
	static {
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI("com.lorvadex.android.ssm.service.provider", "spaces", ICON_LIST_START);
		URI_MATCHER.addURI("com.lorvadex.android.ssm.service.provider", "spaces/#", ICON_ITEM_START);
		// # matches one numeric segment, so spaces/7/icon yields ICON_ITEM_PICTURE and path
		// segment 1 is "7".
		URI_MATCHER.addURI("com.lorvadex.android.ssm.service.provider", "spaces/#/icon", ICON_ITEM_PICTURE);
	}

	private SQLiteDatabase database;

	@Override
	public boolean onCreate() {
		SpacesDbHelper dbHelper = new SpacesDbHelper(getContext());
		// Creating or upgrading the database file happens here through SpacesDbHelper, before any
		// query, insert, update or delete can use the field.
		database = dbHelper.getWritableDatabase();

		return database != null;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {
		if (DEBUG)
			Log.d(TAG, String.format("openFile(%s, %s)", uri, mode));

		// match a valid uri
		int match = URI_MATCHER.match(uri);
		if (match == UriMatcher.NO_MATCH)
			throw new IllegalArgumentException("Unknown URI: " + uri);

		switch (match) {
		case ICON_ITEM_PICTURE: {
			UserManager userManager = (UserManager) getContext().getSystemService(Context.USER_SERVICE);
			String spaceId = uri.getPathSegments().get(1);
			String hash = uri.getQueryParameter("hash");

			// # admits only digits, but a value beyond int range still makes parseInt throw
			// NumberFormatException.
			int id = Integer.parseInt(spaceId);
			File dir = getContext().getCacheDir();
			String filename = "space_icon" + id + ".png";
			File iconFile = new File(dir, filename);

			// A cached file is served as it is; the hash parameter only decides whether a new
			// token is stored, not whether the icon is refreshed.
			if (iconFile.exists()) {
				if (hash == null) {
					// no hash supplied - so lets generate one for this
					// resource
					String randomHash = UUID.randomUUID().toString();
					iconHashes.put(id, randomHash);
				}

				// The mode string goes through toParcelMode, so an unsupported mode throws
				// FileNotFoundException before anything is opened.
				return ParcelFileDescriptor.open(iconFile,
						toParcelMode(uri, mode));
			} else { /* read image from UserManager */
				Bitmap iconBitmap = userManager.getUserIcon(id);
				if (iconBitmap == null) {
					Log.w(TAG, "We have a null icon from UserManager for Space: " + id + " and hash: " + hash);
					throw new FileNotFoundException("UserManager has returned a null icon for space: " + id);
				}

				// we need to store this icon in the file cache for next
				// time
				// and generate a new hash for this icon
				if (hash == null) {
					// no hash supplied - so lets generate one for this
					// resource
					String randomHash = UUID.randomUUID().toString();
					iconHashes.put(id, randomHash);
				}

				// open a new file
				FileOutputStream out = null;
				try {
					// createNewFile returns false if the file already exists, for example when
					// another request created it after the exists check. The RuntimeException is
					// caught below, and the call ends in super.openFile.
					if (!iconFile.createNewFile()) {
						Log.e(TAG,
								"Could not create new cached icon file: "
										+ iconFile.toString());
						throw new RuntimeException(
								"Could not create new cached icon file: "
										+ iconFile.toString());
					}

					out = new FileOutputStream(iconFile);
					if (!iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
						// a partly written icon would be served from the cache later
						iconFile.delete();
						throw new IOException("Could not write cached icon file: " + iconFile);
					}

					// The descriptor is opened before the finally block closes the output stream,
					// and it refers to the file on its own.
					return ParcelFileDescriptor.open(iconFile,
							toParcelMode(uri, mode));
				} catch (Exception e) {
					// caching failed - fall back to the default implementation
					e.printStackTrace();
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							Log.e(TAG, "Could not cache icon data for uri: "
									+ uri, e);
						}
					}
				}
			}
		}
		}

		// Reached for table and row URIs and whenever icon caching failed; the ContentProvider
		// default throws FileNotFoundException.
		return super.openFile(uri, mode);
	}

	/**
	 * Translates ContentResolver mode strings into ParcelFileDescriptor flags. For example, "wa"
	 * becomes write-only, create and append. "rw" keeps existing content, while "rwt" truncates
	 * it.
	 */
	private static int toParcelMode(Uri uri, String mode)
			throws FileNotFoundException {
		int parcelMode;
		if ("r".equals(mode)) {
			parcelMode = ParcelFileDescriptor.MODE_READ_ONLY;
		} else if ("w".equals(mode) || "wt".equals(mode)) {
			parcelMode = ParcelFileDescriptor.MODE_WRITE_ONLY
					| ParcelFileDescriptor.MODE_CREATE
					| ParcelFileDescriptor.MODE_TRUNCATE;
		} else if ("wa".equals(mode)) {
			parcelMode = ParcelFileDescriptor.MODE_WRITE_ONLY
					| ParcelFileDescriptor.MODE_CREATE
					| ParcelFileDescriptor.MODE_APPEND;
		} else if ("rw".equals(mode)) {
			parcelMode = ParcelFileDescriptor.MODE_READ_WRITE
					| ParcelFileDescriptor.MODE_CREATE;
		} else if ("rwt".equals(mode)) {
			parcelMode = ParcelFileDescriptor.MODE_READ_WRITE
					| ParcelFileDescriptor.MODE_CREATE
					| ParcelFileDescriptor.MODE_TRUNCATE;
		} else {
			throw new FileNotFoundException("Bad mode for " + uri + ": "
					+ mode);
		}

		return parcelMode;
	}

	/**
	 * ContentUris.parseId reads the last path segment: spaces/5 gives 5, while spaces and
	 * spaces/5/icon throw NumberFormatException and yield -1, meaning no row id.
	 */
	private static long getSpaceId(Uri uri) {
		long id = -1;
		try {
			id = ContentUris.parseId(uri);
		} catch (NumberFormatException nfe) {
		}
		return id;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		int uriType = URI_MATCHER.match(uri);

		if (uriType == UriMatcher.NO_MATCH)
			throw new IllegalArgumentException("Unknown URI: " + uri);

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		Cursor cursor = null;

		switch (uriType) {
		case ICON_ITEM_START:
		case ICON_LIST_START:
			queryBuilder.setTables("spaces");
			// SQLiteQueryBuilder ANDs this _id clause with the caller's selection, so spaces/5
			// with a selection only narrows row 5 further.
			if (getSpaceId(uri) >= 0)
				queryBuilder.appendWhere("_id="
						+ getSpaceId(uri));

			cursor = queryBuilder.query(database, projection, selection,
					selectionArgs, null, null, sortOrder);

			break;
		}

		// Null for icon URIs, since the switch has no case for them.
		return cursor;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (DEBUG)
			Log.d(TAG, String.format("delete(%s, %s, args[])", uri, selection));
		int rowsDeleted = 0;

		switch (URI_MATCHER.match(uri)) {
		case ICON_LIST_START:
		case ICON_ITEM_START:
			// With a row id the caller's selection and arguments are ignored; only the list URI
			// uses them.
			long id = getSpaceId(uri);
			if (id >= 0) {
				rowsDeleted = database.delete("spaces",
						"_id = " + id, null);
			} else {
				rowsDeleted = database.delete("spaces",
						selection, selectionArgs);
				getContext().getContentResolver().notifyChange(uri, null);
			}
			break;
		// Deletes only the cached PNG, counting one row when the file is removed; the spaces row
		// is untouched.
		case ICON_ITEM_PICTURE:
			String spaceId = uri.getPathSegments().get(1);
			int parsedSpaceId = Integer.parseInt(spaceId);

			File dir = getContext().getCacheDir();
			File iconFile = new File(dir, "space_icon" + parsedSpaceId + ".png");

			// try to delete here
			if (iconFile.exists()) {
				if (iconFile.delete()) {
					rowsDeleted++;
				} else {
					Log.w(TAG,
							"Could not delete cache icon file: "
									+ iconFile.toString());
				}
			}
			break;
		}

		// Observers are told only when something was removed, so a delete that matched nothing
		// stays silent.
		if (rowsDeleted > 0)
			// Cause a change to occur for registered observers.
			getContext().getContentResolver().notifyChange(uri, null);

		return rowsDeleted;
	}

	@Override
	public String getType(Uri uri) {

		// Stays null for URIs the matcher does not recognise.
		String type = null;

		// match a valid uri
		switch (URI_MATCHER.match(uri)) {
		case ICON_LIST_START:
			type = "vnd.android.cursor.dir/vnd.com.lorvadex.spaces";
			break;
		case ICON_ITEM_START:
			type = "vnd.android.cursor.item/vnd.com.lorvadex.spaces";
			break;
		case ICON_ITEM_PICTURE:
			type = "image/png";
			break;
		}

		return type;

	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		if (DEBUG)
			Log.d(TAG, String.format("insert(%s, %s)", uri, values));

		Uri insertUri = null;
		long id = 0;

		// Only the list URI inserts; row and icon URIs fall through and return null. If the insert
		// fails, database.insert returns -1, and the returned URI ends in /-1.
		switch (URI_MATCHER.match(uri)) {
		case ICON_LIST_START:
			id = database.insert("spaces", null, values);
			getContext().getContentResolver().notifyChange(uri, null);

			insertUri = ContentUris.withAppendedId(uri, id);
			break;
		}

		return insertUri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		if (DEBUG)
			Log.d(TAG, String.format("update(%s, %s)", uri, values));

		int rowsUpdated = 0;

		switch (URI_MATCHER.match(uri)) {
		case ICON_LIST_START:
		case ICON_ITEM_START:
			// Same id rule as delete: spaces/5 updates row 5 regardless of selection, while spaces
			// uses selection and selectionArgs.
			long id = getSpaceId(uri);
			if (id >= 0) {
				rowsUpdated = database.update("spaces", values,
						"_id = " + id, null);
			} else {
				rowsUpdated = database.update("spaces", values, selection,
						selectionArgs);
			}
			break;
		}

		// Cause a change to occur for registered observers.
		if (rowsUpdated > 0)
			getContext().getContentResolver().notifyChange(uri, null);

		return rowsUpdated;
	}

	/**
	 * Creates the schema directly at version 3, with the recovery columns already present, so a
	 * fresh install never runs upgrade statements.
	 */
	private static class SpacesDbHelper extends SQLiteOpenHelper {

		private static final String[] upgradeStatementsV2 = {
				"ALTER TABLE spaces ADD COLUMN ssms_password_recovery_provider TEXT;",
				"ALTER TABLE spaces ADD COLUMN ssms_password_recovery_info TEXT;" };

		private static final String[] upgradeStatementsV3 = upgradeStatementsV2;

		/**
		 * Keyed by target version; onUpgrade looks up i+1 for each step from oldVersion.
		 */
		private static HashMap<Integer, String[]> upgradeStatementsByVersion = new HashMap<>();

		static {
			upgradeStatementsByVersion.put(2, upgradeStatementsV2);
			upgradeStatementsByVersion.put(3, upgradeStatementsV3);
		}

		private static final String TABLE_CREATE = " CREATE TABLE "
				+ "spaces" + " ("
				+ "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "provisioned" + " INTEGER NOT NULL DEFAULT 0,"
				+ "ssms_server_url" + " TEXT,"
				+ "sscm_host" + " TEXT,"
				+ "ssms_registration_id" + " TEXT,"
				+ "sscm_mailbox_id" + " TEXT,"
				+ "ssms_password_recovery_provider" + " TEXT,"
				+ "ssms_password_recovery_info" + " TEXT"
				+ ");";

		SpacesDbHelper(Context context) {
			super(context, "lorvadex", null, 3);
		}

		@Override
		public void onCreate(SQLiteDatabase database) {
			database.execSQL(TABLE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
			try {
				// From version 1 to 3 this runs the version 2 statements and then the version 3
				// ones. Both arrays add the same two columns, so the second pass raises duplicate
				// column errors, which executeUpgradeStatements skips.
				for (int i = oldVersion; i < newVersion; i++) {
					executeUpgradeStatements(database, upgradeStatementsByVersion.get(i+1));
				}
			} catch (SQLiteException e) {
				Log.e(TAG, "Error occurred during upgrade", e);
				throw e;
			}
		}

		private void executeUpgradeStatements(SQLiteDatabase database, String[] statements) {
			for (String statement : statements) {
				try {
					database.execSQL(statement);
				} catch (SQLiteException e) {
					// Tolerating SQLite's duplicate column error per statement lets an interrupted
					// or repeated upgrade rerun without failing on columns already added.
					if (e.getMessage().startsWith("duplicate column name")) {
						// Column already exists from an earlier upgrade attempt, ignore and continue
						Log.i(TAG, "Column exists because previous upgrade was successful - ignoring exception");
					} else {
						throw e;
					}
				}
			}
		}
	}

}
