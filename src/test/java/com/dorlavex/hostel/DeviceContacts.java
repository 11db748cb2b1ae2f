package com.dorlavex.hostel;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's contacts, the host's part: those added to its phonebook, each with its id (from 1),
 * name and numbers (none for a contact without a phone).
 */
public class DeviceContacts extends ContentProvider {
	/** The tests' contacts: name, then numbers. */
	static final String[][] CONTACTS = {
			{ "张三", "13812345678" },
			{ "李四", "010-65123456" },
			{ "王芳", "+8615912345678" },
			{ "赵六" },
			{ "阿明", "18612345678" } };
	private final List<String[]> contacts = new ArrayList<>();

	/** Adds a contact to the phonebook: its name, then its numbers. */
	public void add(String... nameAndNumbers) {
		String[] contact = new String[nameAndNumbers.length + 1];
		contact[0] = String.valueOf(contacts.size() + 1);
		System.arraycopy(nameAndNumbers, 0, contact, 1, nameAndNumbers.length);
		contacts.add(contact);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		if (uri.toString().startsWith(ContactsContract.Contacts.CONTENT_URI.toString())) {
			MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts._ID,
					ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER });
			for (String[] contact : contacts) {
				c.addRow(new Object[] { contact[0], contact[1], contact.length > 2 ? "1" : "0" });
			}
			return c;
		}
		MatrixCursor c = new MatrixCursor(new String[] { Phone.NUMBER });
		for (String[] contact : contacts) {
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
