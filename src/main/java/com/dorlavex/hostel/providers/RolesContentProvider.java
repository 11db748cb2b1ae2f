/*
 * Provides the roles table to ContentResolver callers under the roledetails authority, backed by a
 * SQLite database that onCreate opens once and every operation then shares. The collection URI
 * maps to plain table operations with the caller's where clause, while a URI with one extra
 * segment restricts them to that _id, ANDed with any caller clause. Insert, update and delete
 * notify the resolver so cursors registered by query can refresh. The operations are synchronized
 * on the provider instance.
 */
package com.dorlavex.hostel.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import org.apache.log4j.Logger;

public class RolesContentProvider extends ContentProvider {

	public static final Uri CONTENT_URI = Uri
			.parse("content://com.hostel.provider.roledetails/roles");

	public static final String KEY_ID = "_id";
	public static final String KEY_OWNER_ID = "ownerid";
	public static final String KEY_USER_ID = "userid";
	/**
	 * Per-row data format version set by callers, separate from DATABASE_VERSION.
	 */
	public static final String KEY_DS_VERSION = "data_version";
	public static final String KEY_BLOB = "role";
	
	private final String DATABASE_NAME = "roles.db";
	private final String ROLE_TABLE = "rolestable";
	/**
	 * Raising this makes DatabaseHelper.onUpgrade drop the table, losing all stored roles.
	 */
	private final static int DATABASE_VERSION = 1;

	private final Logger logger = Logger.getLogger(RolesContentProvider.class);

	private UriMatcher uriMatcher;
	private static final int ROLES = 1;
	/**
	 * Matched by roles/<segment>; the segment at path index 1 is used as the _id.
	 */
	private static final int ROLE_ID = 2;

	/**
	 * Null when opening failed in onCreate.
	 */
	private SQLiteDatabase rolesDB;

	@Override
	public boolean onCreate() {
		logger.debug("onCreate");
		boolean rc = true;
		Context context = getContext();
		// NO_MATCH makes unknown paths return -1, which query treats like the collection while
		// delete and update reject it.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.hostel.provider.roledetails", "roles", ROLES);
		uriMatcher.addURI("com.hostel.provider.roledetails", "roles/*",
				ROLE_ID);

		DatabaseHelper dbHelper = new DatabaseHelper(context, DATABASE_NAME,
				null, DATABASE_VERSION);
		try {
			rolesDB = dbHelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			rolesDB = null;
			logger.error("@ERROR#Database Opening exception");
		}

		// Returning false reports a failed start to the platform.
		rc = (rolesDB == null) ? false : true;
		return rc;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sort) {
		logger.debug("query " + uri.toString());
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(ROLE_TABLE);
		String orderBy = null; 

		switch (uriMatcher.match(uri)) {
		case ROLES:
			break;
		// Example: .../roles/5 has path segments roles and 5, so the builder adds _id='5' in
		// quotes and ANDs it with the caller's selection.
		case ROLE_ID:
			qb.appendWhere(KEY_ID + "=");
			qb.appendWhereEscapeString(uri.getPathSegments().get(1));
			break;
		// Unmatched URIs read the whole table, filtered only by the caller's selection.
		default:
			break;
		}

		Cursor c = qb.query(rolesDB, projection, selection, selectionArgs,
				null, null, orderBy);
		// Register the contexts ContentResolver to be notified if
		// the cursor result set changes.
		if (c != null)
			c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	@Override
	public synchronized Uri insert(Uri _uri, ContentValues _initialValues) {
		logger.debug("insert");
		// Insert the new row, will return the row number if
		// successful.
		long rowID = rolesDB.insert(ROLE_TABLE, "not_null",
				_initialValues);

		// Return a URI to the newly inserted row on success.
		if (rowID > 0) {
			// Example: row 12 yields .../roles/12, which is returned and also the URI notified.
			Uri uri = ContentUris.withAppendedId(CONTENT_URI, rowID);
			getContext().getContentResolver().notifyChange(uri, null);
			return uri;
		}

		// SQLiteDatabase.insert returns -1 on failure, which leads here.
		throw new SQLException("Failed to insert row into " + _uri);
	}

	@Override
	public synchronized int delete(Uri uri, String where,
			String[] whereArgs) {
		logger.debug("delete");
		int count = 0;

		switch (uriMatcher.match(uri)) {
		case ROLES:
			logger.debug("delete * from role where " + where);
			// A null where deletes every row; this is how cleanRoles empties the table.
			count = rolesDB.delete(ROLE_TABLE, where, whereArgs);
			break;
		case ROLE_ID:
			String segment = uri
					.getPathSegments().get(1);
			// Example: roles/5 with where "userid = 42" becomes _id='5' AND (userid = 42).
			count = rolesDB.delete(
					ROLE_TABLE,
					KEY_ID
							+ "="
							+ DatabaseUtils.sqlEscapeString(segment)
							+ (!TextUtils.isEmpty(where) ? " AND ("
									+ where + ')' : ""), whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		// Notifies even when nothing was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		int rc = count; 
		return rc;
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values,
			String where, String[] whereArgs) {
		logger.debug("update");
		int count = 0;

		switch (uriMatcher.match(uri)) {
		case ROLES:
			logger.debug("update roles:" + where);
			count = rolesDB.update(ROLE_TABLE, values, where, whereArgs);
			break;
		case ROLE_ID:
			String segment = uri
					.getPathSegments().get(1);
			// Same _id-plus-caller-clause form as delete, e.g. _id='5' AND (userid = 42).
			count = rolesDB.update(
					ROLE_TABLE,
					values,
					KEY_ID
							+ "="
							+ DatabaseUtils.sqlEscapeString(segment)
							+ (!TextUtils.isEmpty(where) ? " AND ("
									+ where + ')' : ""), whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Creates the table on first open and, on a version change, drops and recreates it.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Every column except _id is not null, so an insert must carry owner, user, version and
		 * blob.
		 */
		private final String DATABASE_CREATE = "create table " + ROLE_TABLE
				+ " ("
				+ KEY_ID
				+ " INTEGER primary key autoincrement, " 
				+ KEY_OWNER_ID + " INTEGER not null, " 
				+ KEY_USER_ID + " INTEGER not null, "
				+ KEY_DS_VERSION + " INTEGER not null, " 
				+ KEY_BLOB + " BLOB not null); ";

		public DatabaseHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			logger.debug("Upgrading database from version " + oldVersion
					+ " to " + newVersion
					+ ", which will destroy all old data");
			// The drop must come first, since create table fails while a table of that name
			// exists.
			db.execSQL("DROP TABLE IF EXISTS " + ROLE_TABLE);
			onCreate(db);
		}

	}
}
