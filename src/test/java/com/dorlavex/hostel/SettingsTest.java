package com.dorlavex.hostel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.dorlavex.hostel.ui.SelectPhonebookActivity;
import com.dorlavex.hostel.ui.SendSmsActivity;
import com.dorlavex.hostel.ui.XiaoYaoTeamActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The settings tab's recommend (by SMS), about and rate, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private AppHost host;
	private MainActivity main;

	/**
	 * The device's contacts, the host's part: contact id, name and its numbers (none for a
	 * contact without a phone).
	 */
	public static class DeviceContacts extends ContentProvider {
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

	@Before
	public void open() {
		host = new AppHost();
		host.locate(AppHost.LAT, AppHost.LON);
		main = host.launch();
		host.tap(R.id.settings);
	}

	private String text(int id) {
		return ((TextView) host.top().findViewById(id)).getText().toString();
	}

	@Test
	public void recommendBySmsToAPhonebookFriend() {
		Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
		// The device's SMS service, as a phone with a SIM has it (a local binder).
		ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
			private final Binder binder = new Binder();

			@Override
			public IBinder asBinder() {
				return binder;
			}
		});
		host.tap(R.id.recommend_layout);
		assertTrue(host.top() instanceof SendSmsActivity);
		String message = main.getString(R.string.recommend_app);
		assertEquals(message, text(R.id.content_et));

		host.tap(R.id.phonebook_img);
		assertTrue(host.top() instanceof SelectPhonebookActivity);
		// Mobile numbers only, sorted by name (pinyin): a-ming, wang-fang, zhang-san.
		assertTrue(host.waitFor(() -> host.screenText().contains("张三"), 5000));
		String list = host.screenText();
		assertTrue(list.indexOf("阿明") < list.indexOf("王芳") && list.indexOf("王芳") < list.indexOf("张三"));
		assertTrue(!list.contains("李四") && !list.contains("赵六"));
		host.tap("张三");
		assertTrue(host.top() instanceof SendSmsActivity);
		assertEquals("13812345678", text(R.id.friends));

		host.tap(R.id.send);
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		assertEquals("13812345678", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals(message, sms.getLastSentTextMessageParams().getText());
		assertEquals("", text(R.id.friends));

		sms.clearLastSentTextMessageParams();
		host.type(R.id.friends, "13812345678,010-65123456");
		host.tap(R.id.send);
		assertTrue(host.screenText().contains(main.getString(R.string.wrong_mobile_phone_format, "010-65123456")));
		assertNull(sms.getLastSentTextMessageParams());
	}

	@Test
	public void aboutShowsVersionAndRateOpensMarket() {
		host.tap(R.id.intro_product_layout);
		assertTrue(host.top() instanceof XiaoYaoTeamActivity);
		assertEquals(main.getString(R.string.app_ver, "3.0.0"), text(R.id.version));
		host.back();

		host.tap(R.id.evaluate_product_layout);
		Intent market = host.external.get(host.external.size() - 1);
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.dorlavex.hostel", market.getDataString());
	}
}
