package com.dorlavex.hostel;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * The device's contacts, the host's part: contact id, name and its numbers (none for a
 * contact without a phone).
 */
public class DeviceContacts extends ContentProvider {
	static final String[][] CONTACTS = {
			{ "1", "张三", "13812345678" },
			{ "2", "李四", "010-65123456" },
			{ "3", "王芳", "+8615912345678" },
			{ "4", "赵六" },
			{ "5", "阿明", "18612345678" } };

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		if (uri.toString().startsWith(ContactsContract.Contacts.CONTENT_URI.toString())) {
			MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts._ID,
					ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER });
			for (String[] contact : CONTACTS) {
				c.addRow(new Object[] { contact[0], contact[1], contact.length > 2 ? "1" : "0" });
			}
			return c;
		}
		MatrixCursor c = new MatrixCursor(new String[] { Phone.NUMBER });
		for (String[] contact : CONTACTS) {
			for (int i = 2; i < contact.length; i++) {
				if (contact[0].equals(args[0])) {
					c.addRow(new Object[] { contact[i] });
				}
			}
		}
		return c;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
