/*
 * Provides a table of tour objects, each row holding an object id, city name, object type, data
 * version and an encoded content blob, to ContentResolver callers under the objectdetails
 * authority. onCreate opens one SQLite database that the synchronized query, insert, update and
 * delete methods then share. The objects URI works on the whole table with the caller's where
 * clause, and objects/<segment> narrows that to the row whose _id is the segment. Each change
 * notifies the resolver so cursors registered by query can refresh.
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

public class TourObjectsContentProvider extends ContentProvider {
	public static final Uri CONTENT_URI = Uri
			.parse("content://com.hostel.provider.objectdetails/objects");

	public static final String KEY_ID = "_id"; // id of record in table
	/**
	 * Id of the object a row describes, distinct from the row's own _id.
	 */
	public static final String KEY_OBJECT_ID = "objectid";
	public static final String KEY_DS_VERSION = "data_version";
	/**
	 * Declared not null, so every insert must supply a city name.
	 */
	public static final String KEY_CITY = "city_name";
	/**
	 * Declared not null, so every insert must supply a type.
	 */
	public static final String KEY_OBJECT_TYPE = "object_type";
	/**
	 * Encoded object content; declared not null, so inserts must include it.
	 */
	public static final String KEY_BLOB = "content";
	
	private final String DATABASE_NAME = "objects.db";
	private final String OBJECT_TABLE = "objects";
	/**
	 * Raising this triggers onUpgrade, which discards every stored object.
	 */
	private final static int DATABASE_VERSION = 1;

	private final Logger logger = Logger
			.getLogger(TourObjectsContentProvider.class);

	private UriMatcher uriMatcher;
	private static final int OBJECTS = 1;
	/**
	 * Matched by objects/<segment>; the segment at path index 1 is used as the _id.
	 */
	private static final int OBJECT_ID = 2;

	/**
	 * Null when opening failed in onCreate.
	 */
	private SQLiteDatabase objectsDB;

	@Override
	public boolean onCreate() {
		logger.debug("onCreate");
		boolean rc = true;
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.hostel.provider.objectdetails", "objects",
				OBJECTS);
		uriMatcher.addURI("com.hostel.provider.objectdetails", "objects/*",
				OBJECT_ID);

		Context context = getContext();
		DatabaseHelper dbHelper = new DatabaseHelper(context, DATABASE_NAME,
				null, DATABASE_VERSION);
		try {
			objectsDB = dbHelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			objectsDB = null;
			logger.error("@ERROR#Database Opening exception.");
		}

		// Returning false reports a failed start to the platform.
		rc = (objectsDB == null) ? false : true;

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
		String orderBy = null;
		switch (uriMatcher.match(uri)) {
		case OBJECTS:
			qb.setTables(OBJECT_TABLE);
			break;
		// Example: .../objects/9 adds _id='9' in quotes, which the builder ANDs with the caller's
		// selection.
		case OBJECT_ID:
			qb.setTables(OBJECT_TABLE);
			qb.appendWhere(KEY_ID + "=");
			qb.appendWhereEscapeString(uri.getPathSegments().get(1));
			break;
		default:
			break;
		}
		// Apply the query to the underlying database.
		Cursor c = qb.query(objectsDB, projection, selection, selectionArgs,
				null, null, orderBy);
		// Register the contexts ContentResolver to be notified if
		// the cursor result set changes.
		if (c != null)
			c.setNotificationUri(getContext().getContentResolver(), uri);
		// Return a cursor to the query result.
		return c;
	}

	@Override
	public synchronized Uri insert(Uri _uri, ContentValues _initialValues) {
		logger.debug("insert");
		String tablename = OBJECT_TABLE;
		Uri resultNotifyUri = null;
		switch (uriMatcher.match(_uri)) {
		case OBJECTS:
		case OBJECT_ID:
			tablename = OBJECT_TABLE;
			// The returned row URI is built from the collection URI, e.g. row 12 gives
			// .../objects/12.
			resultNotifyUri = CONTENT_URI;
			break;
		}

		// SQLiteDatabase.insert returns -1 on failure, which skips to the throw below.
		long rowID = objectsDB.insert(tablename, "not_null",
				_initialValues);
		// Return a URI to the newly inserted row on success.
		if (rowID > 0) {
			Uri uri = ContentUris.withAppendedId(resultNotifyUri, rowID);
			getContext().getContentResolver().notifyChange(uri, null);
			logger.debug("insert into URI:" + uri);
			return uri;
		}
		throw new SQLException("Failed to insert row into " + _uri);
	}

	@Override
	public synchronized int delete(Uri uri, String where,
			String[] whereArgs) {
		logger.debug("delete");
		int count = 0;
		switch (uriMatcher.match(uri)) {
		case OBJECTS:
			// A null where removes every object in the table.
			count = objectsDB.delete(OBJECT_TABLE,
					where, whereArgs);
			break;
		case OBJECT_ID:
			// Example: objects/9 with where "city_name = ?" becomes _id='9' AND (city_name = ?),
			// with whereArgs filling the placeholder.
			String objectId = uri.getPathSegments().get(1);
			count = objectsDB.delete(OBJECT_TABLE,
					KEY_ID
					+ "="
					+ DatabaseUtils.sqlEscapeString(objectId)
							+ (!TextUtils.isEmpty(where) ? " AND ("
									+ where + ')' : ""), whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		// Notifies with the caller's URI even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values,
			String where, String[] whereArgs) {
		logger.debug("update");
		int count = 0;
		switch (uriMatcher.match(uri)) {
		case OBJECTS:
			// A null where applies the values to every row.
			count = objectsDB.update(OBJECT_TABLE,
					values, where, whereArgs);
			break;
		case OBJECT_ID:
			String objectId = uri.getPathSegments().get(1);
			count = objectsDB.update(OBJECT_TABLE,
					values,
					KEY_ID
							+ "="
							+ DatabaseUtils.sqlEscapeString(objectId)
							+ (!TextUtils.isEmpty(where) ? " AND ("
									+ where + ')' : ""), whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Notifies with the caller's URI rather than a URI per changed row.
		getContext().getContentResolver().notifyChange(uri, null);
		logger.debug("update row:" + count);
		return count;
	}

	/**
	 * Creates the table on first open and, on a version change, drops and recreates it.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {

		private final String DATABASE_CREATE = // version 1
		"create table " + OBJECT_TABLE
				+ " (" 
				+ KEY_ID + " INTEGER primary key autoincrement, "
				+ KEY_OBJECT_ID + " INTEGER key, " 
				+ KEY_CITY + " TEXT not null, "
				+ KEY_OBJECT_TYPE  + " INTEGER not null, "
				+ KEY_DS_VERSION + " INTEGER not null, " 
				+ KEY_BLOB + " BLOB not null ); ";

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
			db.execSQL("DROP TABLE IF EXISTS " + OBJECT_TABLE);
			onCreate(db);
		}
	}

}
