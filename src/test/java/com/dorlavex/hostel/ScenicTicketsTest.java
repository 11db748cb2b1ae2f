/*
 * Checks the ordering and content of the nearby scenic spots, hot sceneries, ticket agents and
 * scenery tickets, plus the ticket booking form. Each test starts at a fixed position and waits
 * until the location label shows the resolved place, so lists ordered by distance are computed
 * from it. rows reads the names of the AbstractBase items in the top screen's standard list. The
 * booking test picks dates relative to today and checks which ones are refused and what is saved
 * to the preferences.
 */
package com.dorlavex.hostel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvoria.interface2.tourism.AbstractBase;
import com.dorlavex.hostel.ui.BookSceneryTicketActivity;
import com.dorlavex.hostel.ui.HelpActivity;
import com.dorlavex.hostel.ui.HotXiaoYaoActivity;
import com.dorlavex.hostel.ui.NearbyXiaoYaoActivity;
import com.dorlavex.hostel.ui.ShowSSActivity;
import com.dorlavex.hostel.ui.ShowSceneryTicketActivity;
import com.dorlavex.hostel.ui.ShowTAActivity;
import com.dorlavex.hostel.ui.WebviewActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Scenic spots, hot sceneries, ticket agents, scenery tickets and their booking. */
@RunWith(RobolectricTestRunner.class)
public class ScenicTicketsTest {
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
		// Waits up to 10 seconds for the resolved place to appear in the location label.
		assertTrue(host.waitFor(() -> ((TextView) main.findViewById(R.id.location)).getText().toString()
				.equals(main.getString(R.string.curr_location, "北京市西城区附近")), 10000));
	}

	/** The names of the top screen's list, once it holds at least one row. */
	private List<String> rows() {
		ListView list = (ListView) host.top().findViewById(android.R.id.list);
		// Waits only for the first row, then reads whatever rows are present, so the lists checked
		// here must arrive whole.
		assertTrue(host.waitFor(() -> list.getCount() > 0, 10000));
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			names.add(((AbstractBase) list.getItemAtPosition(i)).getName());
		}
		return names;
	}

	@Test
	public void nearbyScenicSpotsNearestFirstWithDetailPage() {
		host.tap(R.id.scenic_layout);
		assertTrue(host.top() instanceof NearbyXiaoYaoActivity);
		// Nearest first from the fixed position.
		assertEquals(Arrays.asList("故宫博物院", "天坛公园", "颐和园", "八达岭长城"), rows());

		host.tap("故宫博物院");
		assertTrue(host.top() instanceof ShowSSActivity);
		assertTrue(host.waitForText("北京市东城区景山前街4号", 10000));
		assertTrue(host.screenText().contains("8:30-17:00，周一闭馆"));

		host.tap(R.id.detail);
		assertTrue(host.top() instanceof WebviewActivity);
		WebView page = (WebView) host.top().findViewById(R.id.web_view);
		// The detail button opens a WebView on the detail page that the HTTP stub server holds for
		// spot 301.
		assertEquals("http://127.0.0.1:8090/E_ScenicSpot/301/detail.html", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void hotSceneriesOfTheDestinationMostPopularFirst() {
		host.tap(R.id.destination);
		host.tap(R.id.scenery_layout2);
		assertTrue(host.top() instanceof HotXiaoYaoActivity);
		// by popularity, not by distance; the spots of other cities are left out
		assertEquals(Arrays.asList("故宫博物院", "八达岭长城", "颐和园", "天坛公园"), rows());
		host.tap("八达岭长城");
		assertTrue(host.top() instanceof ShowSSActivity);
		assertTrue(host.waitForText("北京市延庆区八达岭镇", 10000));
	}

	@Test
	public void ticketAgentsNearestFirst() {
		host.tap(R.id.ticket_agent_layout);
		assertEquals(Arrays.asList("前门火车票代售点", "西单民航售票处", "北京站火车票代售点"), rows());
		host.tap("西单民航售票处");
		assertTrue(host.top() instanceof ShowTAActivity);
		assertTrue(host.waitForText("北京市西城区西长安街15号", 10000));
		assertTrue(host.screenText().contains("9:00-18:00"));
	}

	private void openSceneryTicket() {
		host.tap(R.id.senery_ticket_img);
		// The ticket list holds three of the spots, in this order.
		assertEquals(Arrays.asList("故宫博物院", "颐和园", "八达岭长城"), rows());
		host.tap("故宫博物院");
		assertTrue(host.top() instanceof ShowSceneryTicketActivity);
		// the ticket tab opens once the ticket has come
		assertTrue(host.waitForText("成人票", 10000));
	}

	@Test
	public void sceneryTicketBookingTabFindsItsScenicSpot() {
		openSceneryTicket();
		String tickets = host.screenText();
		assertTrue(tickets.contains("学生票"));
		// The price is checked through the same sym_price format the app uses.
		assertTrue(tickets.contains(main.getString(R.string.sym_price, 55)));

		host.tap(R.id.book_tab);
		String booking = host.screenText();
		assertTrue(booking.contains("逍遥票务北京分公司"));
		assertTrue(booking.contains("北京市东城区景山前街4号"));
		assertTrue(booking.contains("需提前一天预订，凭身份证入园，每日限量。"));

		// the spot of that name, not the ticket of the same name
		host.tap(R.id.scenery_detail);
		assertTrue(host.waitFor(() -> host.top() instanceof ShowSSActivity, 10000));
		assertTrue(host.waitForText("旺季60元，淡季40元", 10000));
	}

	private void pickDate(Calendar day) {
		// Opens the date dialog, sets the day and confirms. Calendar months are zero-based, as
		// updateDate expects, so they pass through unchanged.
		host.tap(R.id.select_date);
		((DatePickerDialog) AppHost.dialog()).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
				day.get(Calendar.DATE));
		host.dialogButton(AlertDialog.BUTTON_POSITIVE);
	}

	private static Calendar inDays(int days) {
		// Relative to the current clock, so the test does not depend on the run date. Calendar.add
		// carries into the month and year.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		return c;
	}

	@Test
	public void ticketTabHelpsToPayAndBookingChecksThenSavesSubscriber() {
		openSceneryTicket();
		host.tap("在线预订，景区窗口凭身份证取票");
		assertTrue(host.top() instanceof HelpActivity);
		host.back();

		host.tap(R.id.yd_tv);
		assertTrue(host.top() instanceof BookSceneryTicketActivity);
		assertTrue(host.screenText().contains("成人票"));
		assertTrue(host.screenText().contains("需提前一天预订"));
		// The book button is disabled when the form opens.
		assertFalse(host.top().findViewById(R.id.book).isEnabled());
		host.tap(R.id.plus_tv);
		host.tap(R.id.plus_tv);
		// Two taps on plus give a total of 120 from the chosen ticket's price.
		assertEquals("120", ((TextView) host.top().findViewById(R.id.total_price)).getText().toString());
		host.type(R.id.person_name_tv, "张三");
		host.type(R.id.phone_number_et, "13900000001");
		SharedPreferences prefs = Preferences.getDefaultSharedPrefs(main);

		// a date past the window is refused at once, a day already gone when booking
		pickDate(inDays(60));
		// A date 60 days ahead is refused at once with a toast. The day before today is taken by
		// the picker, but booking with it saves no subscriber.
		assertEquals("Wrong time.", ShadowToast.getTextOfLatestToast());
		pickDate(inDays(-1));
		host.tap(R.id.book);
		assertNull(Preferences.getTicketSubscriberNames(prefs));
		// a refused date leaves the day gone as the selection
		pickDate(inDays(60));
		host.tap(R.id.book);
		assertNull(Preferences.getTicketSubscriberNames(prefs));

		// two weeks ahead is within the window
		Calendar inTwoWeeks = inDays(14);
		pickDate(inTwoWeeks);
		// The displayed date adds 1 to Calendar.MONTH, because Calendar months are zero-based.
		assertTrue(host.screenText().contains(main.getString(R.string.date_format_ticket_order,
				inTwoWeeks.get(Calendar.YEAR), inTwoWeeks.get(Calendar.MONTH) + 1, inTwoWeeks.get(Calendar.DATE))));

		Calendar tomorrow = inDays(1);
		pickDate(tomorrow);
		assertTrue(host.screenText().contains(main.getString(R.string.date_format_ticket_order,
				tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH) + 1, tomorrow.get(Calendar.DATE))));
		// Booking with tomorrow succeeds and saves the name and number in the default preferences.
		host.tap(R.id.book);
		assertEquals("张三", Preferences.getTicketSubscriberNames(prefs));
		assertEquals("13900000001", Preferences.getTicketSubscriberNumbers(prefs));

		// the next booking offers the saved subscriber
		host.back();
		host.tap(R.id.yd_tv);
		assertEquals("张三", ((TextView) host.top().findViewById(R.id.person_name_tv)).getText().toString());
		assertEquals("13900000001", ((TextView) host.top().findViewById(R.id.phone_number_et)).getText().toString());
	}

	@Test
	public void unknownScenicSpotShowsNotFound() {
		// Id 399 matches no spot, so the page shows a not-found dialog. After confirming and going
		// back, the main activity is on top again.
		ShowSSActivity.selfStartWithIntent(main, 399);
		host.settle();
		assertTrue(host.top() instanceof ShowSSActivity);
		assertTrue(host.waitForText(main.getString(R.string.not_found, ""), 10000));
		host.dialogButton(AlertDialog.BUTTON_POSITIVE);
		host.back();
		assertEquals(main, host.top());
	}
}
