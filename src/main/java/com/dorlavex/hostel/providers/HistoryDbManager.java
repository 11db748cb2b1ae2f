/*
 * Keeps a local SQLite list of History entries (object id, city, name, type, time and picture
 * URL), one row per object id, behind a single shared instance. The constructor opens the database
 * through the inner helper, which creates the table on first use and drops and recreates it when
 * the version number rises. save updates the row with a matching object id and inserts only when
 * nothing matched. get reads every row back newest first, and cleanAged filters that list by age
 * and deletes each old entry by object id. Every database access goes through four private methods
 * synchronized on the instance, so calls from different threads run one at a time.
 */
package com.dorlavex.hostel.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import com.solvoria.common.ObjectType;
import com.dorlavex.hostel.History;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class HistoryDbManager 
{
	/**
	 * Null when opening failed in init; every private query, insert, delete and update call reads
	 * through this handle.
	 */
	private SQLiteDatabase historiesDB;
	
	private final String DATABASE_NAME = "histories.db";
	private final String HISTORY_TABLE = "histories";
	
	// Database Version
	private static final int DATABASE_VERSION = 1;
	
	public static final String KEY_ID         	   = "_id";
	/**
	 * Written by save with the current DATABASE_VERSION so checkVersion can spot rows left by
	 * another schema version.
	 */
	public static final String KEY_DS_VERSION 	   = "data_version";
	
	public static final String KEY_OBJECT_ID       = "objectid";
	public static final String KEY_CITY            = "city";
	public static final String KEY_NAME            = "name";
	public static final String KEY_TYPE            = "type";
	public static final String KEY_PIC_URL         = "url";
	public static final String KEY_TIME            = "time";

	private Context mContext;
	
	private static final Logger logger = Logger.getLogger(HistoryDbManager.class);
	
	/**
	 * Lazily created by getInstance and then reused for the life of the process.
	 */
	private static HistoryDbManager self = null;
	
	
	/**
	 * Only the context passed on the first call is kept, and later contexts are ignored;
	 * synchronized so two threads cannot each build an instance.
	 */
	public static synchronized HistoryDbManager getInstance(Context context)
	{
		if (self == null)
		{
			self = new HistoryDbManager(context);
		}
		return self;
	}
	
	private HistoryDbManager(Context context)
	{
		mContext = context;
		init();
	}
	
	/**
	 * Opens or creates the database file; returns false and leaves historiesDB null when SQLite
	 * cannot open it.
	 */
	public boolean init()
	{
		logger.debug("onCreate");
		boolean ret = true;
		
		DatabaseHelper dbhelper = new DatabaseHelper(mContext, DATABASE_NAME, null, DATABASE_VERSION);
		
		try 
		{
			historiesDB = dbhelper.getWritableDatabase();
		} 
		catch (SQLiteException e) 
		{
			historiesDB = null;
			logger.error("@ERROR#Database Opening exception.");
		}
		
		if (historiesDB == null)
		{
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Returns all rows as History objects sorted by time descending, so the newest entry comes
	 * first, or null when the query returns no cursor; an empty table gives an empty list.
	 */
	public List<History> get()
	{
		logger.debug("get ");
		List<History> histories = new ArrayList<History>();
		
		String projection[] = {KEY_ID, KEY_OBJECT_ID, KEY_CITY, KEY_NAME, KEY_TYPE, KEY_TIME, KEY_PIC_URL};
		String selection = null;
		logger.debug("get " + selection);
		String sortOrder = KEY_TIME + " desc ";
		
		Cursor cursor = query(projection, selection, null, sortOrder);
		if (cursor == null)
		{
			logger.debug("found 0 results in local db");
			histories = null;
		}
		else
		{
			int columnId         = cursor.getColumnIndex(KEY_OBJECT_ID);
			int columnCity       = cursor.getColumnIndex(KEY_CITY);
	    	int columnName       = cursor.getColumnIndex(KEY_NAME);
	    	int columnType       = cursor.getColumnIndex(KEY_TYPE);
	    	int columnTime       = cursor.getColumnIndex(KEY_TIME);
	    	int columnPicUrl     = cursor.getColumnIndex(KEY_PIC_URL);
	    	
	    	while (cursor.moveToNext())
	    	{
	    		History history = new History();
	    		history.setId(cursor.getLong(columnId));
	    		history.setCity(cursor.getString(columnCity));
	    		history.setName(cursor.getString(columnName));
	    		// The type column holds an enum ordinal written by save, so ObjectType constants
	    		// must keep their order; a stored ordinal outside the current range throws here.
	    		history.setType(ObjectType.values()[cursor.getInt(columnType)]);
	    		history.setTime(cursor.getLong(columnTime));
	    		history.setPictureUrl(cursor.getString(columnPicUrl));
	    		
	    		histories.add(history);
	    	}
	    	
	    	cursor.close();
		}
		
		return histories;
	}
	
	/**
	 * Loads every entry through get, then compares each entry's time with the current clock in
	 * milliseconds; for example, an entry 15 hours old exceeds the threshold and is deleted, while
	 * one 2 hours old stays.
	 */
	public void cleanAged()
	{
		List<History> histories = get();
		if (histories != null)
		{
			Calendar calendar = Calendar.getInstance();
	    	Date now = calendar.getTime();
	    	long curTime = now.getTime();
			//find all the aged histories
	    	Iterator<History> historyIterator = histories.iterator();
	    	History history;
	    	while (historyIterator.hasNext())
	    	{
	    		history = historyIterator.next();
	    		if (curTime - history.getTime() > 50065408L) // about 14 hours
	    		{
	    			// delete aged history from HistoryDbManager
	    			historyIterator.remove();
		    		// The iterator removes the entry from the in-memory list, and this call
		    		// deletes its row by object id.
		    		deleteHistory(history);
	    		}
	    	}
		}
	}
	
	/**
	 * A null where clause deletes every row; the number of removed rows is returned.
	 */
	public int clean()
	{
		logger.debug("clean ");
		String where = null;
		int count = delete(where, null);
		logger.debug("Deleted rows:" + count);
		return count;
	}
	
	/**
	 * Matches on the object id column, the same key save uses, so it removes every row stored for
	 * that id.
	 */
	public int deleteHistory(History history)
	{
		logger.debug("deleteHistory ");
		String where = KEY_OBJECT_ID + " = " + history.getId();
		logger.debug(where);
		int count = delete(where, null);
		logger.debug("Deleted rows:" + count);
		return count;
	}
	
	/**
	 * Works as an upsert keyed by object id: returns true when an existing row was updated or a
	 * new row inserted, and false only when the insert fails.
	 */
	public boolean save(History history)
	{
		logger.debug("save ");
		boolean ret = true;
		
		ContentValues values;
    	values = new ContentValues();
    	values.put(KEY_OBJECT_ID,   history.getId());
    	values.put(KEY_NAME,        history.getName());
    	values.put(KEY_CITY,        history.getCity());
    	values.put(KEY_TYPE,        history.getType().ordinal());
    	values.put(KEY_TIME,        history.getTime());
    	values.put(KEY_PIC_URL,     history.getPictureUrl());
    	values.put(KEY_DS_VERSION,  DATABASE_VERSION);
    	
		String where = KEY_OBJECT_ID + " = " + history.getId();
		// update reports how many rows matched, so zero means the id is new and a fresh row must
		// be inserted.
		if (update(values, where, null) == 0)
		{
			// SQLiteDatabase.insert returns -1 on failure, so any positive row id counts as
			// success.
			if (insert(values) > 0)
			{
				logger.debug("save namecard OK");
			}
			else
			{
				logger.error("@ERROR#save namecard failed");
				ret = false;
			}
		}
		else
		{
			logger.debug("update namecard OK");
		}
		
		return ret;
	}
	
	/**
	 * All selection is passed in by the caller; this builds a plain query on the history table
	 * without any extra where clause.
	 */
	private synchronized Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder) 
    {
		logger.debug("query ");
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(HISTORY_TABLE);
        
        Cursor c = qb.query(historiesDB, projection, selection, selectionArgs, null, null, sortOrder);
        
        return c;
    }

    private synchronized long insert(ContentValues _initialValues) 
    {
    	logger.debug("insert");
    	String tablename = HISTORY_TABLE;
        // The second argument is the column SQLite sets to null when the values are empty, so an
        // empty ContentValues can still form a valid insert.
        return historiesDB.insert(tablename, "not_null", _initialValues);
    }

    private synchronized int delete(String where, String[] whereArgs) 
    {
    	logger.debug("delete");
        int count = historiesDB.delete(HISTORY_TABLE, where, whereArgs);
        
        return count;
    }

    private synchronized int update(ContentValues values, String where, String[] whereArgs) 
    {
    	logger.debug("update");
        int count = historiesDB.update(HISTORY_TABLE, values, where, whereArgs);
        return count;
    }
	
	/**
	 * Supplies the schema to SQLiteOpenHelper, which calls onCreate when the file has no table and
	 * onUpgrade when DATABASE_VERSION is higher than the stored version.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper
    {
		private final String DATABASE_CREATE =
            "create table " + HISTORY_TABLE + " (" +
            KEY_ID      + " INTEGER primary key autoincrement, " +
        	KEY_OBJECT_ID   + " INTEGER key not null, "+
            KEY_CITY        + " TEXT not null, " +
        	KEY_NAME        + " TEXT not null, " +
        	KEY_TYPE        + " INTEGER not null, " +
        	KEY_TIME        + " INTEGER not null, " +
        	KEY_PIC_URL     + " TEXT, " +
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
            
            // Dropping and recreating the table discards every saved history row on any version
            // increase.
            db.execSQL("DROP TABLE IF EXISTS " + HISTORY_TABLE);
            onCreate(db);
        }
    }
	/**
	 * Reads only the first row's data_version; when it differs from DATABASE_VERSION every row is
	 * deleted through clean. An empty table leaves nothing to check, and the method returns true
	 * in every case.
	 */
	public boolean checkVersion() 
	{
		logger.debug("checkVersion ");
		String projection[] = {KEY_ID, KEY_DS_VERSION};
		String selection = null;
		Cursor cursor = query(projection, selection, null, null);
		
		final String KEY_VER = KEY_DS_VERSION;
		
		if (cursor != null)
		{
			if (cursor.getCount() > 0) 
			{
				cursor.moveToFirst();
				int VerColumnIndex = cursor.getColumnIndex(KEY_VER);
				int version        = cursor.getInt(VerColumnIndex);
				
				if (version != DATABASE_VERSION)
				{
					clean();
				}
			}
			cursor.close();
		}
		return true;
	}
}
