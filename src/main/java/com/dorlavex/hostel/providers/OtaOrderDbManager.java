/*
 * Keeps hotel reservation orders in a local SQLite database opened directly, not through a content
 * provider. A lazily created singleton opens the database in its constructor through init. All
 * reads and writes go through four synchronized helpers that share the single ordersDB handle.
 * Rows are mapped to and from OtaHotelReservation by column name, and save upserts by order id.
 * cleanAged prunes old cancelled orders that did not succeed, and checkVersion clears the table
 * when the stored data_version is not 0, the value save writes.
 */
package com.dorlavex.hostel.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import com.dorlavex.hostel.ui.OtaHotelReservation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class OtaOrderDbManager {
	private static final Logger logger = Logger
			.getLogger(OtaOrderDbManager.class);

	/**
	 * Set by init; stays null when opening the database threw an SQLiteException.
	 */
	private SQLiteDatabase ordersDB;
	private Context mContext;

	/**
	 * Passed to SQLiteOpenHelper; raising it triggers onUpgrade, which drops the table and loses
	 * every stored order.
	 */
	private static final int DATABASE_VERSION = 1;
	private final String DATABASE_NAME = "otaorder.db";

	private final String OTA_ORDER_TABLE = "otaorder";
	public static final String KEY_ID = "_id";
	public static final String KEY_ORDER_ID = "orderid"; // string
	public static final String KEY_PRICE = "price"; // string
	public static final String KEY_HOTEL_NAME = "hotel_name"; // string
	public static final String KEY_ROOM_NAME = "room_name"; // string
	public static final String KEY_START_DATE = "start"; // string
	public static final String KEY_CREATE_TIME = "create_time"; // string
	public static final String KEY_STATUS = "status";
	/**
	 * Row format version, separate from DATABASE_VERSION: save writes 0 and checkVersion compares
	 * against 0.
	 */
	public static final String KEY_DS_VERSION = "data_version"; // Integer

	private static OtaOrderDbManager self;

	private class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * save's update-then-insert on orderid is what keeps one row per order.
		 */
		private final String DATABASE_CREATE = "create table "
				+ OTA_ORDER_TABLE
				+ " ("
				+ KEY_ID
				+ " INTEGER primary key autoincrement, "
				+ KEY_ORDER_ID
				+ " TEXT key not null, "
				+ KEY_PRICE
				+ " TEXT, "
				+ KEY_HOTEL_NAME
				+ " TEXT, "
				+ KEY_ROOM_NAME
				+ " TEXT, "
				+ KEY_START_DATE
				+ " TEXT, "
				+ KEY_CREATE_TIME
				+ " TEXT, "
				+ KEY_STATUS
				+ " TEXT ,"
				+ KEY_DS_VERSION
				+ " INTEGER not null); ";

		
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
			logger.debug("Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");

			// Every schema version change drops the table and recreates it empty; no rows are
			// migrated.
			db.execSQL("DROP TABLE IF EXISTS " + OTA_ORDER_TABLE);
			onCreate(db);
		}
	}

	public static OtaOrderDbManager getInstance(Context ctx) {
		// Created on the first call with that call's context; later calls ignore their argument
		// and return the same instance.
		if (self == null) {
			self = new OtaOrderDbManager(ctx);
		}
		return self;
	}

	private OtaOrderDbManager(Context ctx) {
		mContext = ctx;
		init();
	}

	public boolean checkVersion() {
		logger.debug("checkVersion ");
		final String[] columns = new String[] { KEY_ID, KEY_DS_VERSION };

		final String where = null;
		// With an empty table nothing is cleared; a first row with any version other than 0, for
		// example 1, deletes all orders.
		Cursor cur = this.query(columns, where, null, null);
		if (cur == null) {
			return true;
		}

		if (cur.getCount() > 0) {
			cur.moveToFirst();
			int verColIndex = cur.getColumnIndex(KEY_DS_VERSION);

			int version = cur.getInt(verColIndex);
			if (version != 0) {
				this.clean();
			}
		}

		cur.close();

		return true;
	}

	public boolean init() {
		logger.debug("onCreate");
		// Opens or creates the database; on SQLiteException it logs, leaves ordersDB null and
		// returns false.
		DatabaseHelper dbHelper = new DatabaseHelper(mContext, DATABASE_NAME, null, DATABASE_VERSION);
		try {
			ordersDB = dbHelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			ordersDB = null;
			logger.error("@ERROR#Database Opening exception.");
		}
		return (ordersDB == null) ? false : true;
	}

	public OtaHotelReservation find(String orderId) {
	
		OtaHotelReservation h = null;
		final String[] columns = new String[] { KEY_ID, KEY_ORDER_ID,
				KEY_PRICE, KEY_HOTEL_NAME, KEY_ROOM_NAME, KEY_START_DATE,
				KEY_CREATE_TIME, KEY_STATUS };

		// The order id is bound as a selection argument instead of being concatenated into the
		// SQL.
		String where = "(" + KEY_ORDER_ID + "=?)";
		logger.debug("get " + where);

		// Matching rows are sorted by orderid in descending order, and only the first is mapped.
		Cursor cur = this.query(columns, where, new String[] { String.valueOf(orderId) }, "orderid desc ");
		if (cur == null || cur.getCount() == 0) {
			logger.debug("found 0 results in local db");
			if (cur != null) {
				cur.close();
			}
		} else {
			cur.moveToFirst();

			int orderIdIndex = cur.getColumnIndex(KEY_ORDER_ID);
			int priceIndex = cur.getColumnIndex(KEY_PRICE);
			int objectIndex = cur.getColumnIndex(KEY_HOTEL_NAME);
			int roomNameIndex = cur.getColumnIndex(KEY_ROOM_NAME);
			int startDateIndex = cur.getColumnIndex(KEY_START_DATE);
			int createTimeIndex = cur.getColumnIndex(KEY_CREATE_TIME);
			int resStatusIndex = cur.getColumnIndex(KEY_STATUS);
			h = new OtaHotelReservation();
			h.setOrderId(cur.getString(orderIdIndex));
			h.setPrice(cur.getString(priceIndex));
			h.setHotelName(cur.getString(objectIndex));
			h.setRoomName(cur.getString(roomNameIndex));
			h.setStartDate(cur.getString(startDateIndex));
			h.setCreateTime(cur.getString(createTimeIndex));
			h.setResStatus(cur.getString(resStatusIndex));
			cur.close();
		}

		return h;
	}

	public ArrayList<OtaHotelReservation> get() {
		logger.debug("get ");
		ArrayList<OtaHotelReservation> otaorder = new ArrayList<OtaHotelReservation>();

		final String[] columns = new String[] { KEY_ID, KEY_ORDER_ID,
				KEY_PRICE, KEY_HOTEL_NAME, KEY_ROOM_NAME, KEY_START_DATE,
				KEY_CREATE_TIME, KEY_STATUS };

		// Returns null only when the query yields no cursor; an empty table gives an empty list.
		// Ordering is descending on the text orderid column.
		Cursor cur = this.query(columns, null, null, "orderid desc ");
		if (cur == null) {
			logger.debug("found 0 results in local db");
			otaorder = null;
		} else {
			int orderIdIndex = cur.getColumnIndex(KEY_ORDER_ID);
			int priceIndex = cur.getColumnIndex(KEY_PRICE);
			int objectIndex = cur.getColumnIndex(KEY_HOTEL_NAME);
			int roomNameIndex = cur.getColumnIndex(KEY_ROOM_NAME);
			int startDateIndex = cur.getColumnIndex(KEY_START_DATE);
			int createTimeIndex = cur.getColumnIndex(KEY_CREATE_TIME);
			int resStatusIndex = cur.getColumnIndex(KEY_STATUS);
			while (cur.moveToNext()) {
				OtaHotelReservation h = new OtaHotelReservation();
				h.setOrderId(cur.getString(orderIdIndex));
				h.setPrice(cur.getString(priceIndex));
				h.setHotelName(cur.getString(objectIndex));
				h.setRoomName(cur.getString(roomNameIndex));
				h.setStartDate(cur.getString(startDateIndex));
				h.setCreateTime(cur.getString(createTimeIndex));
				h.setResStatus(cur.getString(resStatusIndex));
				otaorder.add(h);
			}
			cur.close();
		}
		return otaorder;
	}

	/**
	 * 删除开始日期已超过一年、不成功并且已被取消的预订记录
	 */
	public void cleanAged() throws ParseException {
		// Keeps successful orders, orders not cancelled, and orders whose start date plus one year
		// is not yet in the past; every other order is deleted from the database.
		ArrayList<OtaHotelReservation> reservations = get();

		if (null != reservations) {
			SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd");
			OtaHotelReservation ohr;
			Calendar now = Calendar.getInstance();
			Date orderStartFormatDate;
			Calendar orderCal;
			Iterator<OtaHotelReservation> it = reservations.iterator();
			while (it.hasNext()) {
				ohr = it.next();
				// The date is parsed before the status checks, so a start date not in yyyy-MM-dd
				// form throws ParseException even for a row that would be kept. The exception ends
				// the pass, and rows already deleted stay deleted.
				orderStartFormatDate = sourceFormat.parse(ohr.getStartDate());
				orderCal = Calendar.getInstance();
				orderCal.setTime(orderStartFormatDate);

				// 如果是成功的预订就保留
				if (ohr.isSuccess()) {
					continue;
				}
				// 如果是没有被取消的订单就保留
				if (!ohr.isCancel()) {
					continue;
				}

				// 如果订单日期没过一年就保留
				orderCal.add(Calendar.YEAR, 1);
				if (!orderCal.before(now)) {
					continue;
				}
				
				// 其他情况删除
				it.remove();
				deleteReservation(ohr);
			}
		}
	}

	public int clean() {
		logger.debug("clean ");
		// A null where clause deletes every row.
		int count = this.delete(null, null);

		logger.debug("Deleted rows:" + count);
		return count;
	}

	public int deleteReservation(OtaHotelReservation order) {
		logger.debug("deleteReservation ");

		String where = KEY_ORDER_ID + " = ?";
		logger.debug(where);
		// Removes every row whose orderid equals the order's id.
		int count = this.delete(where, new String[] { String.valueOf(order.getOrderId()) });

		logger.debug("Deleted rows:" + count);
		return count;
	}

	public boolean save(OtaHotelReservation order) {
		logger.debug("save ");
		ContentValues values = new ContentValues();

		values.put(KEY_ORDER_ID, order.getOrderId());
		values.put(KEY_PRICE, order.getPrice());
		values.put(KEY_HOTEL_NAME, order.getHotelName());
		values.put(KEY_ROOM_NAME, order.getRoomName());
		values.put(KEY_START_DATE, order.getStartDate());
		values.put(KEY_CREATE_TIME, order.getCreateTime());
		values.put(KEY_STATUS, order.getResStatus());
		// 0 is the version checkVersion accepts; any other value here would make the next check
		// wipe the table.
		values.put(KEY_DS_VERSION, 0);

		String where = KEY_ORDER_ID + " = ?";

		boolean result = true;
		// Inserts only when the update matched no rows; an update of at least one row counts as
		// success.
		if (this.update(values, where, new String[] { String.valueOf(order.getOrderId()) }) == 0) {
			long count = this.insert(values);
			// SQLiteDatabase.insert returns -1 on failure, so a positive value means a new row id
			// was assigned.
			if (count > 0) {
				logger.debug("save order OK");
			} else {
				logger.error("@ERROR#save order failed");
				result = false;
			}
		} else {
			logger.debug("update order OK");
		}

		return result;
	}

	/**
	 * The synchronized helpers lock on this instance, so all four access paths to ordersDB run one
	 * at a time.
	 */
	private synchronized Cursor query(String[] projection, String selection,
			String[] selectionArgs, String sort) {
		logger.debug("query ");
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		qb.setTables(OTA_ORDER_TABLE);

		Cursor c = qb.query(ordersDB, projection, selection, selectionArgs,
				null, null, sort);
		return c;
	}

	private synchronized long insert(ContentValues _initialValues) {
		logger.debug("insert");
		String tablename = OTA_ORDER_TABLE;
		// SQLite uses the null column hack only for an empty ContentValues, and save always puts
		// columns.
		String nullColumnHack = "not_null";
		ContentValues initialValues = _initialValues;
		return ordersDB.insert(tablename, nullColumnHack, initialValues);
	}

	private synchronized int delete(String where, String[] whereArgs) {
		logger.debug("delete");
		return ordersDB.delete(OTA_ORDER_TABLE, where, whereArgs);
	}

	private synchronized int update(ContentValues values, String where,
			String[] whereArgs) {
		logger.debug("update");
		return ordersDB.update(OTA_ORDER_TABLE, values, where, whereArgs);
	}

}
