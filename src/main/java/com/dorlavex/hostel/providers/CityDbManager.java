/*
 * Keeps a local SQLite table of cities imported from the bundled asset city/city.xml and hands
 * them out as CityInfo lists. One shared instance, made by getInstance, opens the database on
 * construction. checkStatus reads the asset's version, compares it with the version stored as a
 * special row named version, and on a mismatch empties the table and reimports every city inside
 * one transaction. get returns the cities ordered by pinyin head character, leaving out that
 * version row. The private query, insert, delete and update helpers all lock the manager before
 * touching the database.
 */
package com.dorlavex.hostel.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Xml;

import com.solvoria.common.GeoException;
import com.dorlavex.hostel.CityInfo;
import com.dorlavex.hostel.util.Pinyin;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CityDbManager {
	private static final Logger logger = Logger.getLogger(CityDbManager.class);

	public static final String KEY_NAME = "name";
	public static final String KEY_LAT = "lat";
	public static final String KEY_LON = "lon";
	public static final String KEY_PINYIN = "pinyin";
	public static final String KEY_PINYIN_HC = "hc";
	public static final String KEY_ID = "_id";
	
	// Database
	private final String DATABASE_NAME = "cities.db";
	/**
	 * Raising this makes onUpgrade drop the table; the next checkStatus then finds no stored
	 * version and reimports.
	 */
	private static final int DATABASE_VERSION = 1;
	// Table
	private final String CITY_TABLE = "cities";
	// Database creation sql statement
	private class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * lat and lon are kept as text as read from the XML; the version row reuses lat for the
		 * version string.
		 */
		private final String DATABASE_CREATE = "create table "
				+ CITY_TABLE + " (" 
				+ KEY_ID	+ " INTEGER primary key autoincrement, " 
				+ KEY_NAME	+ " TEXT key not null, " 
				+ KEY_LAT	+ " TEXT not null, " 
				+ KEY_LON	+ " TEXT not null, " 
				+ KEY_PINYIN+ " TEXT not null, " 
				+ KEY_PINYIN_HC 	+ " INTEGER not null); ";

		public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			logger.debug("Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + CITY_TABLE);
			onCreate(db);
		}
	}
	// Variable to hold the database instance
	private SQLiteDatabase citiesDB;
	// Context of the application using the database.
	private Context mContext;
	/**
	 * Created on the first getInstance call; the context given then is kept and later contexts are
	 * ignored.
	 */
	private static CityDbManager self;
	
	private CityDbManager(Context context) {
		mContext = context;
		init();
	}
	
	public static CityDbManager getInstance(Context context) {
		if(self == null) {
			self = new CityDbManager(context);
		}
		return self;
	}
	
	/**
	 * Reloads the whole table only when the asset's <version> text differs, ignoring case, from
	 * the stored one. If the file has no version element, the database is left untouched.
	 * The manager's lock is taken before the reload's transaction, as query and the other helpers
	 * take it before the database, so a reader waits instead of deadlocking with the reload.
	 */
	public synchronized void checkStatus() throws IOException, XmlPullParserException {
		logger.debug("checkStatus");
		InputStream xmlInputStream = mContext.getResources().getAssets().open("city/city.xml");
		boolean versionFound = false;
		String ver = null;
		try {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(xmlInputStream, "UTF-8");
		
		int eventType = parser.next();
		// Stops at the first version element, so the rest of the file is not parsed here.
		while(!versionFound && (eventType != XmlPullParser.END_DOCUMENT)) {
			String elementName;
			switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					elementName = parser.getName().trim();
					if("version".equalsIgnoreCase(elementName)) {
						versionFound = true;
						ver = parser.nextText();
					}
					break;
				default:
					break;
			}
			eventType = parser.next();
		}
		
		} finally {
			xmlInputStream.close();
		}
		if(!versionFound) {
			logger.debug("not found version element in xml file.");
			return;
		}
		String ver_in_db = getDbVersion();
		// A fresh or emptied database has no version row, so ver_in_db is null, equalsIgnoreCase
		// returns false and the import runs.
		if(ver.equalsIgnoreCase(ver_in_db)) {
			// same to db
			logger.debug("xml file is same as data in db.");
			return;
		}
		// If clean or the import throws, setTransactionSuccessful is skipped and endTransaction
		// rolls back, leaving the old rows in place; the exception is only printed.
		citiesDB.beginTransaction();
		try {
			clean();
			storeCityFromFile();
			citiesDB.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			citiesDB.endTransaction();
		}
	}
	
	private void storeCityFromFile() throws XmlPullParserException, IOException {
		logger.debug("storeCityFromFile");
		// The asset is opened again and read from the start, saving every city and the version
		// element in file order.
		InputStream xmlInputStream = mContext.getResources().getAssets().open("city/city.xml");
		try {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(xmlInputStream, "UTF-8");
		
		int eventType = parser.next();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String elementName;
			CityInfo city;
			
			switch (eventType) {
  				case XmlPullParser.START_DOCUMENT:
   	    			break;
  				case XmlPullParser.START_TAG:
  					elementName = parser.getName().trim();
  					if("city".equalsIgnoreCase(elementName)) {
  						city = readCity(parser);
  						if (city != null) {
  							save(city);
  						} else {
  							// One malformed city aborts the whole import; under checkStatus that
  							// rolls the transaction back.
  							throw new GeoException("error xml file.");
  						}
  					} else if("version".equalsIgnoreCase(elementName)) {
  						// The version is stored as a pseudo-city row: name is the element name,
  						// lat holds the version text, and lon and the pinyin fields get fixed
  						// markers.
  						String version = parser.nextText();
  						CityInfo ver = new CityInfo();
						ver.setName(elementName);
						ver.setLat(version);
						ver.setLon("-1");
						ver.setPinyin("v");
						ver.setPinyinHeadChar("v");
 	    				logger.debug("save version in db." + version);
 	    				save(ver);
  					}
 	    			break;
  				case XmlPullParser.END_TAG:
  					break;
			}
  			eventType = parser.next();
		}
		} finally {
			xmlInputStream.close();
		}
	}

	private CityInfo readCity(XmlPullParser parser) {
		logger.debug("readCity");
		CityInfo info = null;
		
		// Attributes are read by position, not by name, in the order name, longitude, latitude;
		// for <city a="X" b="1" c="2"> the city is X with lon 1 and lat 2.
		if(parser.getAttributeCount() != 3) {
			logger.error("error xml file.");
			return null;
		}
		
		String cityName = parser.getAttributeValue(0);
		String cityLon = parser.getAttributeValue(1);
		String cityLat = parser.getAttributeValue(2);
		
		info = new CityInfo();
		info.setLat(cityLat);
		info.setLon(cityLon);
		info.setName(cityName);
		info.setPinyin(Pinyin.getPinYin(cityName));
		// Head characters are lowercased so ordering by them in get is not split by letter case.
		info.setPinyinHeadChar(Pinyin.getPinYinHeadChar(cityName).toLowerCase());
		
		return info;
	}
	
	private String getDbVersion() {
		logger.debug("getDbVersion ");
		String version = null;
		final String [] columns = new String [] { KEY_ID, KEY_NAME, KEY_LAT };
		String where = "(" + KEY_NAME + "=\"" + "version\")";

		Cursor cur = query(columns, where, null, null);
		// Yields the lat column of the first row named version, or null when there is none.
		if(cur != null) {
			if(cur.getCount() > 0) {
				cur.moveToFirst();
				final int colname_index = cur.getColumnIndex(KEY_LAT);
				version = cur.getString(colname_index);
			}
			cur.close();
		}
		return version;
	}
	
	/* 
	 *  functions for database management 
	 */
	public boolean init() {
		logger.debug("onCreate");
		boolean flag = true;
		// getWritableDatabase creates or upgrades the file through the helper's onCreate and
		// onUpgrade before returning it.
		DatabaseHelper dbHelper = new DatabaseHelper(mContext, DATABASE_NAME, null, DATABASE_VERSION);
		try {
			citiesDB = dbHelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			// On failure citiesDB stays null and init returns false.
			citiesDB = null;
			flag = false;
			logger.error("@ERROR#Database Opening exception.");
		}
		return flag;
	}
	
	public ArrayList<CityInfo> get() {
		logger.debug("get ");
		String where = null;
		ArrayList<CityInfo> infos = new ArrayList<CityInfo>();
		final String [] columns = new String[] { KEY_ID, KEY_NAME, KEY_LAT, KEY_LON, KEY_PINYIN, KEY_PINYIN_HC };
		
		logger.debug("get " + where);
		// Rows come sorted by head character; the version row, whose head character is v, sorts
		// among them and is dropped in the loop.
		Cursor cur = query(columns, where, null, KEY_PINYIN_HC + " asc ");
		// Null is returned only when no cursor comes back; an empty table gives an empty list.
		if (cur == null) {
			logger.debug("found 0 results in local db");
			return null;
		}
		
		final int colname_index = cur.getColumnIndex(KEY_NAME);
		final int collat_index = cur.getColumnIndex(KEY_LAT);
		final int collon_index = cur.getColumnIndex(KEY_LON);
		final int pinyinIndex = cur.getColumnIndex(KEY_PINYIN);
		final int pinyinHCIndex = cur.getColumnIndex(KEY_PINYIN_HC);

		while(cur.moveToNext()) {
			CityInfo info = new CityInfo();
			info.setName(cur.getString(colname_index));
			info.setLat(cur.getString(collat_index));
			info.setLon(cur.getString(collon_index));
			info.setPinyin(cur.getString(pinyinIndex));
			info.setPinyinHeadChar(cur.getString(pinyinHCIndex));
			
			if("version".equalsIgnoreCase(info.getName())) {
				logger.debug("version in db:" + info.getLat());
				continue;
			}

			infos.add(info);
		}
		cur.close();

		return infos;
	}
	
	private int clean() {
		logger.debug("clean ");
		// A null where clause deletes every row; the number removed is returned.
		int count = delete(null, null);
		logger.debug("Deleted rows:" + count);
		return count;
	}
	
	public int deleteCity(String shortname) {
		logger.debug("deleteCity ");
		// SQL's = never matches NULL, so a null name needs IS NULL; other names are bound as
		// arguments.
		String where = shortname == null ? KEY_NAME + " IS NULL" : KEY_NAME + " = ?";
		logger.debug(where);
		int count = delete(where, shortname == null ? null : new String[] { shortname });
		logger.debug("Deleted rows:" + count);
		return count;
	}
	
	private boolean save(CityInfo info) {
		logger.debug("save ");
		boolean ret = true;

		ContentValues values = new ContentValues();
		values.put(KEY_NAME, info.getName());
		values.put(KEY_LAT, info.getLat());
		values.put(KEY_LON, info.getLon());
		values.put(KEY_PINYIN, info.getPinyin());
		values.put(KEY_PINYIN_HC, info.getPinyinHeadChar());
		
		String name = info.getName();
		String where = name == null ? KEY_NAME + " IS NULL" : KEY_NAME + " = ?";
		// Saves by name: existing rows with that name are updated, and only when none changed is a
		// row inserted, so a city listed twice keeps the later coordinates.
		if(update(values, where, name == null ? null : new String[] { name }) == 0) {
			long id = insert(values);
			// SQLiteDatabase.insert returns -1 on failure, which makes save return false.
			if(id > 0) {
    			logger.debug("save city OK");
			} else {
				logger.error("@ERROR#save city failed");
				ret = false;
			}
		} else {
			logger.debug("update city OK");
		}
		return ret;
	}

	/**
	 * Callers own the returned cursor and must close it.
	 */
	private synchronized Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		logger.debug("query ");
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(CITY_TABLE);

		Cursor c = qb.query(citiesDB, projection, selection, selectionArgs, null, null, sortOrder);
		return c;
	}
	
	private synchronized long insert(ContentValues _initialValues) {
		logger.debug("insert");
		String tablename = "cities";
		// The null column hack matters only when values is empty, which save never passes.
		String nullColumnHack = "not_null";
		return citiesDB.insert(tablename, nullColumnHack, _initialValues);
	}
	
	private synchronized int delete(String where, String[] whereArgs) {
		logger.debug("delete");
		return citiesDB.delete(CITY_TABLE, where, whereArgs);
	}
	
	private synchronized int update(ContentValues values, String where, String[] whereArgs) {
		logger.debug("update");
		return citiesDB.update(CITY_TABLE, values, where, whereArgs);
	}
}
