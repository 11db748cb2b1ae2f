/*
 * Stores two kinds of records through content providers. Hostel-derived objects are encoded with
 * CodecUtils into a byte blob and saved next to their id, city, type ordinal and a data version.
 * Namecards are saved column by column. Both save paths try an update keyed on objectid and insert
 * only when no row matched, so saving the same id again overwrites the row instead of adding one.
 * checkObjectVersion and get compare the stored data_version against 2, the value both save paths
 * write, and wipe the affected store when it differs.
 */
package com.dorlavex.hostel.providers;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.solvoria.common.ICodecable;
import com.solvoria.common.ObjectType;
import com.solvoria.interface2.tourism.Hostel;
import com.solvoria.message.codec.CodecUtils;
import com.dorlavex.hostel.RemoteResourceManager;
import com.dorlavex.hostel.XiaoYaoNamecard;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class ObjectManager
{
	/**
	 * One class-wide logger; every member is static, so there is no per-instance state.
	 */
	private final static Logger logger = Logger.getLogger(ObjectManager.class);


	/**
	 * 将ICodecable数据编码成byte数组，以便存入本地数据库 
	 */
	private static byte[] encode2ByteArray(ICodecable object) {
		logger.debug("encode2ByteArray");
		// save treats a null result as an encoding failure and writes nothing.
		byte[] data = CodecUtils.encode2ByteArray(object, 1024);
		return data;
	}

	/**
	 * 将本地数据库取出的byte数据解析成ICodecable对象 
	 */
	public static ICodecable decode2Object(byte[] blob) {
		logger.debug("decode2Object");
		// The cast assumes the blob was produced by encode2ByteArray from an ICodecable object;
		// get then casts the result further to Hostel.
		ICodecable v = (ICodecable) CodecUtils.decode2Object(blob);
		return v;
	}
	
	/*
	 * 检查对象的版本，如果版本太旧，则删除本地所有数据
	 */
	public static boolean checkObjectVersion(Context context)
	{
		// Both checks run in sequence and their return values are not used, so this returns true
		// even when a provider gives back no cursor.
		checkTourObjectVersion(context);
		checkNamecardVersion(context);
		
		return true;
	}
	
	private static boolean checkTourObjectVersion(Context context)
	{
		logger.debug("checkObjectVersion ");
		ContentResolver contentResolver = context.getContentResolver();
		
		final String[] columns = new String[] {"_id", "data_version"};
	 
		final String where = null;
		// A null selection matches every row, but only the first row's version is read.
		Cursor cur = contentResolver.query(TourObjectsContentProvider.CONTENT_URI, columns, where, null, null);	
		if (cur == null)
		{
			return false;
		}
		
		// An empty table is left alone; if the first row holds any version other than 2, for
		// example 1, every tour object is deleted.
		if (cur.getCount() > 0) {
			cur.moveToFirst();	
			int verColIndex = cur.getColumnIndex("data_version");
			
			int version = cur.getInt(verColIndex);
			if (version != 2) {
				// clean all objects in database
				cleanAllObjects(context);
			}
		}
		
		// The early return above has no cursor to close, so closing happens only on this path.
		cur.close();
		return true;
	}
	
	//-----------------------------TourObjectsContentProvider method APIs, for accessing content provider -------------------------------------------
	public static <T extends Hostel> Boolean save(Context context, T object)
	{
		// Returns false when encoding yields null or the insert returns a null Uri; an update that
		// touches at least one row counts as success.
		logger.debug("save " + object.getPersistentId());
		
		byte[] data = encode2ByteArray(object);
		if (data == null)
		{
			logger.error("@ERROR#encode fail:" + object.toString());
			return false;
		}
		
		ContentResolver contentResolver = context.getContentResolver();
		
		ContentValues values = new ContentValues();
		
		values.put("objectid", object.getPersistentId());
		values.put("city_name", object.getCity());
		// The type is stored as an enum ordinal, so reordering the ObjectType constants changes
		// the meaning of rows already stored.
		values.put("object_type", object.getObjectType().ordinal());
		// checkTourObjectVersion and get expect exactly 2; changing it only here makes the next
		// check wipe the table.
		values.put("data_version", 2);
		values.put("content", data);
		
		// The numeric id is concatenated into the selection, for example id 42 gives "(objectid =
		// 42)", and no selection arguments are passed.
		String tmp = "objectid" + " = " + object.getPersistentId();
		String _where = "(" + tmp + ")"; 
		boolean result = true;
		if (contentResolver.update(TourObjectsContentProvider.CONTENT_URI, values, _where , null) == 0)
		{
			Uri uri = contentResolver.insert(TourObjectsContentProvider.CONTENT_URI, values);
			if (uri != null)
			{
				logger.debug("save tour object OK");
			}
			else
			{
				logger.error("@ERROR#save tour object failed");
				result = false;
			}
		}
		else
		{
			logger.debug("update tour object OK");
		}
		
		return result;
	}
	
	public static Hostel get(Activity context, long objectId)
	{
		// Returns null when no row matches. It also returns null when the row's version is not 2,
		// and in that case the whole tour object store is cleared first. The cursor comes from
		// managedQuery, so the activity owns it and it is not closed here.
		logger.debug("get " + objectId);
		Hostel object;
    	//the desired columns to be bound
    	String[] columns = new String[] {"_id", "objectid", "object_type", "data_version", "content"};

    	String thisObject = "(" + "objectid" + " = " + objectId + ")";
		final String where = thisObject ;
		logger.debug(where);

		Cursor cur = context.managedQuery(TourObjectsContentProvider.CONTENT_URI, columns, where, null, null);
		
		if (cur == null ||cur.getCount() == 0)
		{
			object = null;
			logger.debug("found 0 results in local db");
		}
		else
		{
			// Only the first matching row is read; save's update-then-insert normally leaves one
			// row per objectid.
			cur.moveToFirst();

			int verColIndex = cur.getColumnIndex("data_version");
			int version = cur.getInt(verColIndex);
			if (version != 2) {
				// clean all objects in database
				cleanAllObjects(context);
				object = null;
			} else {
				int colIndex = cur.getColumnIndex("content");			
				logger.debug("colIndex = " + colIndex);
				
				byte[] blob = cur.getBlob(colIndex);
				object = (Hostel) decode2Object(blob);
			}
		}
		
		return object;
	}
	
	private static void cleanAllObjects(Context context) {
		// Both helpers issue an unfiltered delete against the same tour objects URI; namecards are
		// not touched.
		logger.debug("cleanAllObjects ");
		// for objects in persistent cache
		deleteObjects(context);
		
		// for transient objects
		deleteTransientObjects(context);
		
	}

	private static int deleteObjects(Context context) {
		ContentResolver contentResolver = context.getContentResolver();
		// A null selection deletes every row; the deleted count is logged and returned.
		int count = contentResolver.delete(TourObjectsContentProvider.CONTENT_URI, null, null);
		
		logger.debug("Deleted rows:"+count);
		return count;
	}
	
	public static void clearCache(Context context, RemoteResourceManager app) {
		// Clears only the tour object store; namecards stay.
		logger.debug("clearCache ");
		
		// 清除数据库中的所有对象信息
		cleanAllObjects(context);
		
	}
	
	private static int deleteTransientObjects(Context context) {
		ContentResolver contentResolver = context.getContentResolver();
		int count = contentResolver.delete(TourObjectsContentProvider.CONTENT_URI, null, null);
	
		return count;
	}
	
	//-----------------------------NamecardsContentProvider method APIs, for accessing content provider -------------------------------------------
	private static boolean checkNamecardVersion(Context context)
	{
		// Same first-row version test as the tour object check, but against the namecard provider;
		// a mismatch calls cleanNamecards.
		logger.debug("checkNamecardVersion ");
		ContentResolver contentResolver = context.getContentResolver();
		
		final String[] columns = new String[] {"_id", "data_version"};
	 
		final String where = null;
		Cursor cur = contentResolver.query(NamecardsContentProvider.CONTENT_URI, columns, where, null, null);	
		if (cur == null)
		{
			return false;
		}
		
		if (cur.getCount() > 0) {
			cur.moveToFirst();	
			int verColIndex = cur.getColumnIndex("data_version");
			
			int version = cur.getInt(verColIndex);
			if (version != 2) {
				// clean namecard database
				cleanNamecards(context);
			}
		}
		
		cur.close();
		return true;
	}
	
	public static XiaoYaoNamecard getNamecard(Activity context, long xiaoyaoId)
	{
		// Builds a card from the first row whose objectid equals xiaoyaoId, or returns null when
		// none exists; the managed cursor stays with the activity.
		logger.debug("getNamecard ");
		XiaoYaoNamecard nc = null;
    	//the desired columns to be bound
    	String[] columns = new String[] {"objectid", "objecttype", "city", "name", "address", "pone"};

    	final String where = "(" + "objectid" + " = " + xiaoyaoId + ")";
		logger.debug("get namecard:" +where);

		Cursor cur = context.managedQuery(NamecardsContentProvider.CONTENT_URI, columns, where, null, null);
		
		if (cur == null ||cur.getCount() == 0)
		{
			logger.debug("found 0 results in local db");
			nc = null;
		}
		else
		{
			cur.moveToFirst();

			int idIdx = cur.getColumnIndex("objectid");
			int typeIdx = cur.getColumnIndex("objecttype");
			int cityIdx = cur.getColumnIndex("city");
			int nameIdx = cur.getColumnIndex("name");
			int addressIdx = cur.getColumnIndex("address");
			int phoneIdx = cur.getColumnIndex("pone");
			
			nc = new XiaoYaoNamecard();
			
			nc.setXiaoYaoId(cur.getLong(idIdx));
			// Reverses the ordinal written by saveNamecards, so a stored 0 maps to the first
			// ObjectType constant.
			nc.setObjectType(ObjectType.values()[cur.getInt(typeIdx)]);
			nc.setCity(cur.getString(cityIdx));
			nc.setName(cur.getString(nameIdx));
			nc.setAddress(cur.getString(addressIdx));
			nc.setPhone(cur.getString(phoneIdx));
		}
		
		return nc;		
	}
	
	
	
	public static ArrayList<XiaoYaoNamecard> getNamecards(Activity context)
	{
		// Returns null rather than an empty list when the provider has no rows, so callers must
		// check for null.
		logger.debug("getNamecards ");
		ArrayList<XiaoYaoNamecard> namecards = new ArrayList<XiaoYaoNamecard>();
		//the desired columns to be bound
    	String[] columns = new String[] {"objectid", "objecttype", "city", "name", "address", "pone"};

    	final String where = null;
		logger.debug("get namecard:" +where);

		Cursor cur = context.managedQuery(NamecardsContentProvider.CONTENT_URI, columns, where, null, null);
		
		if (cur == null ||cur.getCount() == 0)
		{
			logger.debug("found 0 results in local db");
			namecards = null;
		}
		else
		{
			int idIdx = cur.getColumnIndex("objectid");
			int typeIdx = cur.getColumnIndex("objecttype");
			int cityIdx = cur.getColumnIndex("city");
			int nameIdx = cur.getColumnIndex("name");
			int addressIdx = cur.getColumnIndex("address");
			int phoneIdx = cur.getColumnIndex("pone");
			// A fresh cursor sits before the first row, so moveToNext visits each row exactly
			// once, including the first.
			while(cur.moveToNext()){
				XiaoYaoNamecard nc = new XiaoYaoNamecard();
				nc.setXiaoYaoId(cur.getLong(idIdx));
				nc.setObjectType(ObjectType.values()[cur.getInt(typeIdx)]);
				nc.setCity(cur.getString(cityIdx));
				nc.setName(cur.getString(nameIdx));
				nc.setAddress(cur.getString(addressIdx));
				nc.setPhone(cur.getString(phoneIdx));
				namecards.add(nc);
			}
		}
		
		return namecards;		
	}

	
	public static boolean saveNamecards(Context context, XiaoYaoNamecard namecard)
	{
		// validate the object data
		if(!namecard.valid()) {
			logger.error("invalid namecard.");
			return false;
		}
		logger.debug("saveNamecards "+namecard.getName());
		ContentResolver contentResolver = context.getContentResolver();
		
		ContentValues values = new ContentValues();

		values.put("objectid", namecard.getXiaoYaoId());
		values.put("objecttype", namecard.getObjectType().ordinal());
		values.put("name", namecard.getName());
		values.put("city", namecard.getCity());
		values.put("address", namecard.getAddress());
		values.put("pone", namecard.getPhone());
		// Version 2 is what checkNamecardVersion compares against.
		values.put("data_version", 2);
		
		String _where = "objectid" + " = " + namecard.getXiaoYaoId() ; 
		boolean result = true;
		// Same update-then-insert as save: an insert happens only when no row with this objectid
		// was updated.
		if (contentResolver.update(NamecardsContentProvider.CONTENT_URI, values, _where , null) == 0)
		{
			Uri uri = contentResolver.insert(NamecardsContentProvider.CONTENT_URI, values);
			if (uri != null)
			{
				logger.debug("save namecard OK");
			}
			else
			{
				logger.error("@ERROR#save namecard failed");
				result = false;
			}
		}
		else
		{
			logger.debug("update namecard OK");
		}
		
		return result;
	}
	
	public static int deleteNamecards(Context context, XiaoYaoNamecard namecard) {
		logger.debug("deleteNamecards ");
		// valid check
		if (!namecard.valid()) return 0;
		
		ContentResolver contentResolver = context.getContentResolver();
		String where = "objectid" + " = " + namecard.getXiaoYaoId();
		logger.debug(where);
		// Deletes every row whose objectid matches; the number removed is returned.
		int count = contentResolver.delete(NamecardsContentProvider.CONTENT_URI, where, null);
	
		logger.debug("Deleted rows:"+count);
		return count;
	}
	
	public static int cleanNamecards(Context context) {
		logger.debug("cleanNamecards ");
		ContentResolver contentResolver = context.getContentResolver();
		// A null selection removes every namecard; checkNamecardVersion calls this when the stored
		// version differs.
		int count = contentResolver.delete(NamecardsContentProvider.CONTENT_URI, null, null);
	
		logger.debug("Deleted rows:"+count);
		return count;
	}
	
}
