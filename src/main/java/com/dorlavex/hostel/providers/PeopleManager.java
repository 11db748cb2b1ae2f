/*
 * Stores Role objects as encoded blobs through RolesContentProvider, each row keyed by an owner id
 * and a user id. The static ownerId set by setLogonUser scopes saveRole, getRole and deleteRole to
 * one owner's rows. While ownerId is still 0, saveRole and getRole use the role's own user id as
 * the owner. checkRoleVersion compares the first stored row's data version with 1, the value
 * saveRole writes, and clears every row if they differ.
 */
package com.dorlavex.hostel.providers;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.solvoria.common.ICodecable;
import com.solvoria.interface2.roles.Role;
import com.solvoria.message.codec.CodecUtils;

import org.apache.log4j.Logger;

public class PeopleManager {
	private final static Logger logger = Logger.getLogger(PeopleManager.class);
	private static SharedPreferences mPrefs;
	/**
	 * Owner key used in every where clause below; it stays at its default 0 until setLogonUser is
	 * called, and saveRole and getRole treat 0 or less as no owner.
	 */
	private static long ownerId;
	
	/**
	 * A null result here is what saveRole treats as an encoding failure.
	 */
	private static byte[] encode2ByteArray (ICodecable object){
		logger.debug("encode2ByteArray");
		return CodecUtils.encode2ByteArray(object);
	}
	private static Object decode2Object (byte[] buf){
		logger.debug("decode2Object");
		return CodecUtils.decode2Object(buf);
	}
	public static void setLogonUser(long userid){
		logger.debug("new role Id " + userid + ", last role Id " + ownerId);
		ownerId = userid;
	}
	/**
	 * Returns false only when the provider query yields no cursor; otherwise true, whether or not
	 * rows were cleared. Only the first row's version is read.
	 */
	public static boolean checkRoleVersion(Context context) {
		logger.debug("checkRoleVersion ");
		
		ContentResolver cr = context.getContentResolver();
		String[] columns = { RolesContentProvider.KEY_ID,
				RolesContentProvider.KEY_DS_VERSION };
		
		Cursor cur = cr.query(RolesContentProvider.CONTENT_URI, columns, null, null, null);
		
		if (cur == null) {
			return false;
		}

		// An empty table has no version to check, so nothing is cleared.
		if (cur.getCount() > 0) {
			cur.moveToFirst();
			int ds_version = cur.getInt(cur
					.getColumnIndex(RolesContentProvider.KEY_DS_VERSION));

			// stored data of another version is dropped
			if (ds_version != 1) {
				cleanRoles(context);
			}
		}
		cur.close();

		return true;
	}

	public static int cleanRoles(Context context) {
		logger.debug("cleanContactbook ");
		ContentResolver cr = context.getContentResolver();
		
		// A null where on the plain roles URI deletes every row for every owner.
		int deleted = cr.delete(RolesContentProvider.CONTENT_URI, null, null);

		logger.debug ("delete all role rows:" + deleted);
		return deleted;
	}

	/**
	 * Deletes only rows of the current ownerId for the given user, e.g. ownerId 7 and user 42 give
	 * "(ownerid = 7) AND (userid = 42)"; with ownerId still 0 only rows stored with owner 0 match.
	 */
	public static int deleteRole(Context context, long thatUserId) {
		
		logger.debug("deleteRole");
		ContentResolver cr = context.getContentResolver();
		
		String myTable = RolesContentProvider.KEY_OWNER_ID + " = " + ownerId;
		String thatUser = RolesContentProvider.KEY_USER_ID + " = "
				+ thatUserId;
		String where = "(" + myTable + ") AND (" + thatUser + ")";
		logger.debug(where);
		
		int deleted = cr.delete(RolesContentProvider.CONTENT_URI, where, null);

		logger.debug ("delete rows:" + deleted);

		return deleted;
	}
	/**
	 * Update-or-insert of one role; returns false only when encoding fails, while the outcome of
	 * the update or insert is only logged.
	 */
	public static boolean saveRole(Context context, Role role){
		boolean rc = true;
		logger.debug("saveRole");
		
		byte[] blob = encode2ByteArray(role);
		if (blob == null){
			logger.error("@ERROR#encode role fail");
			rc = false;
		}else{
			ContentResolver cr = context.getContentResolver();
			ContentValues values = new ContentValues();
			// Example: ownerId 0 and role user 42 store owner 42 and user 42, the same key getRole
			// builds for user 42 while ownerId is 0.
			long ownerId2save = ownerId > 0 ? ownerId : role.getUserId();
			values.put(RolesContentProvider.KEY_OWNER_ID, ownerId2save); 
			values.put(RolesContentProvider.KEY_USER_ID, role.getUserId()); 	
			values.put(RolesContentProvider.KEY_DS_VERSION, 1); 
			values.put(RolesContentProvider.KEY_BLOB, blob);
			
			String myTable = RolesContentProvider.KEY_OWNER_ID + " = " + 
					ownerId2save;
			String thatUser = RolesContentProvider.KEY_USER_ID + " = "+ 
					role.getUserId();
			String where = "(" + myTable + ") AND (" + thatUser + ")";
			logger.debug("save role:" + where);
			
			// try to update if exist,  otherwise insert
			int updated =  cr.update(RolesContentProvider.CONTENT_URI, values, where, null);
			// Update matched no row for this owner and user pair, so a new row is added.
			if (updated == 0){
				if ( cr.insert(RolesContentProvider.CONTENT_URI, values) != null){
					logger.debug("save role OK");
				}else{
					logger.error("@ERROR#save role failed");	
				}
			}else{
				logger.debug("update role OK");
			}
			
		}
		return rc;
	}

	public static Role getRole(Activity context, long thatUserId) {
		logger.debug("getRole " + thatUserId);
		
		String[] columns = new String[] { RolesContentProvider.KEY_ID,
				RolesContentProvider.KEY_USER_ID,
				RolesContentProvider.KEY_BLOB };

		// Same fallback as saveRole, so a role saved before setLogonUser is found again by the
		// same user id.
		long mytableId = (ownerId > 0) ? ownerId : thatUserId;

		String myTable = "(" + RolesContentProvider.KEY_OWNER_ID + " = " + mytableId + ")";
		String mySelf = "(" + RolesContentProvider.KEY_USER_ID + " = " + thatUserId + ")";
		String where = "(" + mySelf + " AND " + myTable + ")"; 
		
		logger.debug("get Role:" + where);

		// managedQuery ties the cursor's lifecycle to the Activity, which is why this method takes
		// an Activity rather than any Context.
		Cursor cur = context.managedQuery(RolesContentProvider.CONTENT_URI,
				columns, where, null, null);

		Role role = null;
		if (cur == null || cur.getCount() == 0) {
			logger.debug("found 0 results in local db");
			role = null;
		} else {
			// If several rows match, each is decoded and the last one is returned; with no match
			// the result is null.
			while (cur.moveToNext()) {
				byte[] blob = cur.getBlob(cur
						.getColumnIndex(RolesContentProvider.KEY_BLOB));
				role = (Role) decode2Object(blob);
			}
		}

		return role;
	}
}
