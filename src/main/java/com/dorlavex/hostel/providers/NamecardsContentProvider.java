/*
 * Exposes a SQLite table of name cards through a content provider with two URI shapes: the whole
 * table at .../namecards and a single row at .../namecards/<id>. onCreate must run first, because
 * it builds the URI matcher and opens the database that every other method uses. Query, update and
 * delete match the incoming URI and limit single-row URIs to that _id, combined with any condition
 * the caller supplied. Insert, update and delete notify observers of the affected URI, and each
 * operation is synchronized on the provider instance.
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

public class NamecardsContentProvider extends ContentProvider 
{
	private final Logger logger = Logger.getLogger(NamecardsContentProvider.class);
	/**
	 * Null when onCreate could not open the database; every operation reads through this handle.
	 */
	private SQLiteDatabase namecardsDB;
	
	private final String DATABASE_NAME = "namecards.db";
	private final String NAMECARD_TABLE = "namecards";
	
	// Database Version
	private static final int DATABASE_VERSION = 2;
	
	// Predefined Query ID
	private static final int NAMECARDS = 1;
	/**
	 * Match code for a URI with one extra path segment, which is read as the row _id.
	 */
	private static final int NAMECARD_ID = 2;
	
	// Define a UriMatcher object
	private UriMatcher uriMatcher;
	
	public static final String KEY_ID         	   = "_id";
	public static final String KEY_DS_VERSION 	   = "data_version";
	
	public static final String KEY_OBJECT_ID       = "objectid";
	public static final String KEY_OBJECT_TYPE     = "objecttype";
	public static final String KEY_NAME            = "name";
	public static final String KEY_CITY            = "city";
	public static final String KEY_PHONE           = "pone";
	public static final String KEY_ADDRESS         = "address";
	
	/**
	 * Base URI for the whole table; insert appends the new row id to it to build the URI it
	 * returns.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://com.hostel.provider.namecarddetails/namecards");

	@Override
	public synchronized int delete(Uri uri, String where, String[] whereArgs) 
	{
		logger.debug("delete");
		int count;
		switch (uriMatcher.match(uri))
		{
			case NAMECARDS: //delete all namecards
		        count = namecardsDB.delete(NAMECARD_TABLE, where, whereArgs);
				break;
			
			case NAMECARD_ID:
				String namecardId = uri.getPathSegments().get(1);
				count = namecardsDB.delete(
				        NAMECARD_TABLE, 
		                KEY_ID + "=" + DatabaseUtils.sqlEscapeString(namecardId) + (!TextUtils.isEmpty(where) ? " AND (" +  where + ')' : ""), 
		                whereArgs);
				break;
			
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		
		// Tells observers of this URI, including cursors returned by query, that their data
		// changed.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) 
	{
		return null;
	}

	@Override
	public synchronized Uri insert(Uri _uri, ContentValues _initialValues) 
	{
		logger.debug("insert");
		Uri resultNotifyUri = null;
		
		// Validate the requested URI
		switch (uriMatcher.match(_uri))
		{
			case NAMECARDS:
			case NAMECARD_ID:
				resultNotifyUri = CONTENT_URI;
				break;
			default:
				break;
		}
		
        String tablename = NAMECARD_TABLE;
        long rowID = namecardsDB.insert(tablename, "not_null", _initialValues);
        
        // SQLiteDatabase.insert returns -1 on failure, which falls through to the SQLException
        // below.
        if (rowID > 0) 
        {
            Uri uri = ContentUris.withAppendedId(resultNotifyUri, rowID);
            getContext().getContentResolver().notifyChange(uri, null);
            logger.debug("insert into URI:" + uri);
            return uri;
        }
        
        throw new SQLException("Failed to insert row into " + _uri);
	}

	@Override
	public boolean onCreate() 
	{
		logger.debug("onCreate");
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.hostel.provider.namecarddetails", "namecards", NAMECARDS);
		uriMatcher.addURI("com.hostel.provider.namecarddetails", "namecards/*", NAMECARD_ID);
		
		Context context = getContext();
		DatabaseHelper dbhelper = new DatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
		
		try 
		{
			namecardsDB = dbhelper.getWritableDatabase();
		} 
		catch (SQLiteException e) 
		{
			namecardsDB = null;
			logger.error("@ERROR#Database Opening exception.");
		}
		
		return (namecardsDB == null) ? false : true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			                         String sortOrder) 
	{
		logger.debug("query " + uri.toString());
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		switch (uriMatcher.match(uri))
		{
			case NAMECARDS: //Match to all namecards
				qb.setTables(NAMECARD_TABLE);
				break;
			case NAMECARD_ID: //Match to a single namecard
				qb.setTables(NAMECARD_TABLE);
				// appendWhere adds this to the query's where clause, ANDed with any selection
				// passed by the caller.
				qb.appendWhere("_id=");
				// appendWhereEscapeString quotes the id so path text is treated as a literal
				// value.
				qb.appendWhereEscapeString(uri.getPathSegments().get(1));
				break;
			default:
		}
		
		Cursor c = qb.query(namecardsDB, projection, selection, selectionArgs, null, null, sortOrder);
		if (c != null)
		{
			//Content resolver object can use this cursor object to observe the changes of the data represented in the cursor. 
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return c;
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String where, String[] whereArgs) 
	{
		logger.debug("update");
		int count = 0;
		switch(uriMatcher.match(uri))
		{
			case NAMECARDS:
				count = namecardsDB.update(NAMECARD_TABLE, values, where, whereArgs);
				break;
			case NAMECARD_ID:
				String namecardId = uri.getPathSegments().get(1);
				count = namecardsDB.update(
					    NAMECARD_TABLE, 
					    values, 
					    KEY_ID + "=" + DatabaseUtils.sqlEscapeString(namecardId) + (!TextUtils.isEmpty(where) ? " AND (" +  where + ')' : ""), 
					    whereArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		getContext().getContentResolver().notifyChange(uri, null);
		logger.debug("update row:" + count);
		return count;
	}
	
	/**
	 * Supplies the name card schema; onCreate runs when no table exists, and onUpgrade runs when
	 * DATABASE_VERSION exceeds the version stored on disk.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper
    {

    	private final String DATABASE_CREATE =
            "create table " + NAMECARD_TABLE + " (" +
            KEY_ID          + " INTEGER primary key autoincrement, " +
            KEY_OBJECT_ID   + " INTEGER key, "+
            KEY_OBJECT_TYPE + " INTEGER not null, " +
        	KEY_CITY        + " TEXT not null, " +
        	KEY_NAME        + " TEXT not null, " +
            KEY_ADDRESS     + " TEXT not null, " +
            KEY_PHONE       + " TEXT, " +
            KEY_DS_VERSION  + " INTEGER not null); ";
        
        public DatabaseHelper(Context context, String name,
            SQLiteDatabase.CursorFactory factory, int version)
        {
            super(context, name, factory, version);
        }
	
        // Called when no database exists in disk and the helper class needs
        // to create a new one. 
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            db.execSQL(DATABASE_CREATE);
        }
        
        // Called when there is a database version mismatch meaning that 
        // the version of the database on disk needs to be upgraded to 
        // the current version. 
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
            int newVersion)
        {
        	logger.debug("Upgrading database from version " 
                    + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            
            // Dropping and recreating the table discards every stored name card on each version
            // increase.
            db.execSQL("DROP TABLE IF EXISTS " + NAMECARD_TABLE);
            onCreate(db);
        }
    }
}
