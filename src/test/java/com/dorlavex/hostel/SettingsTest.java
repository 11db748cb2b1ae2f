/*
 * Checks the settings tab's recommend, about and rate rows, with every test starting on that tab.
 * Recommending loads the device contacts into the host, picks a mobile contact and sends the app's
 * message through the shadowed SmsManager. A wrong number blocks the whole send. The about screen
 * shows the version, and rating opens a market intent that the host records.
 */
package com.dorlavex.hostel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.TextView;

import com.dorlavex.hostel.ui.SelectPhonebookActivity;
import com.dorlavex.hostel.ui.SendSmsActivity;
import com.dorlavex.hostel.ui.XiaoYaoTeamActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The settings tab's recommend (by SMS), about and rate, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * A fresh host and launched main activity for each test, set up by open.
	 */
	private AppHost host;
	private MainActivity main;

	@Before
	public void open() {
		host = new AppHost();
		host.locate(AppHost.LAT, AppHost.LON);
		main = host.launch();
		// Every test starts on the settings tab.
		host.tap(R.id.settings);
	}

	private String text(int id) {
		return ((TextView) host.top().findViewById(id)).getText().toString();
	}

	@Test
	public void recommendBySmsToAPhonebookFriend() {
		for (String[] contact : DeviceContacts.CONTACTS) {
			// The contacts are given to the host before the picker opens, so the picker can read
			// them.
			host.contacts.add(contact);
		}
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
		// Contacts with only non-mobile numbers are left out of the list.
		assertTrue(!list.contains("李四") && !list.contains("赵六"));
		host.tap("张三");
		assertTrue(host.top() instanceof SendSmsActivity);
		assertEquals("13812345678", text(R.id.friends));

		host.tap(R.id.send);
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		assertEquals("13812345678", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals(message, sms.getLastSentTextMessageParams().getText());
		// The recipient field is cleared after a send.
		assertEquals("", text(R.id.friends));

		// Clearing the last sent message lets the null check below prove that nothing was sent,
		// not even to the valid first number.
		sms.clearLastSentTextMessageParams();
		host.type(R.id.friends, "13812345678,010-65123456");
		host.tap(R.id.send);
		// One wrong number stops the send and is named in the error text.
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
		// The last external intent the host recorded is the market page for the app's package.
		Intent market = host.external.get(host.external.size() - 1);
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.dorlavex.hostel", market.getDataString());
	}
}
