/*
 * Drives the OTA screens through the UI: a hotel's detail and links, room prices by date and
 * nights, booking, a refused booking, the order list, an order's detail with cancel, and the
 * vacation package list. Each test starts at the main screen located in Beijing; fillBooking and
 * pickDate expect the room list or booking form opened by openRooms to be on top. Bookings are
 * checked both on screen and in what OtaOrderDbManager stores, found by the order number read from
 * the result text.
 */
package com.dorlavex.hostel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.dorlavex.hostel.providers.HistoryDbManager;
import com.dorlavex.hostel.providers.OtaOrderDbManager;
import com.dorlavex.hostel.ui.BookHotelsActivity;
import com.dorlavex.hostel.ui.HotelsActivity;
import com.dorlavex.hostel.ui.OtaHotelReservation;
import com.dorlavex.hostel.ui.OtaOrderDetailActivity;
import com.dorlavex.hostel.ui.OtaOrdersActivity;
import com.dorlavex.hostel.ui.OtaTicketDetailActivity;
import com.dorlavex.hostel.ui.OtaTicketsActivity;
import com.dorlavex.hostel.ui.ShowOtaHotelActivity;
import com.dorlavex.hostel.ui.ShowOtaReservationResultActivity;
import com.dorlavex.hostel.ui.ShowSSActivity;
import com.dorlavex.hostel.ui.ShowXiaoYaoOnMapActivity;
import com.dorlavex.hostel.ui.XiaoYaoNamecardsActivity;

import java.time.LocalDate;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The OTA hotel, booking, order and vacation package jobs, against the OTA replacement. */
@RunWith(RobolectricTestRunner.class)
public class OtaTest {
	private AppHost host;

	@Before
	public void open() {
		host = new AppHost();
		host.locate(AppHost.LAT, AppHost.LON);
		host.launch();
	}

	private void openHotel(String name) {
		host.tap("附近旅馆");
		assertTrue(host.waitForText(name, 15000));
		host.tap(name);
		// 开业 in the screen text marks that the hotel's detail has loaded.
		assertTrue(host.waitForText("开业", 15000));
	}

	private void openRooms(String hotel) {
		openHotel(hotel);
		host.tap(R.id.book_tab);
		// The label (2). appears once a second room type is listed, so the room tab has loaded.
		assertTrue(host.waitForText("(2).", 15000));
	}

	/** Rooms of the shown room for tonight (1 night), with guest, contact and phone given. */
	private void fillBooking(int rooms) {
		host.tap("标准间");
		assertTrue(host.top() instanceof BookHotelsActivity);
		host.tap(R.id.room_layout);
		// The room count picker is zero based: item rooms - 1 books that many rooms.
		host.pickItem(rooms - 1);
		host.type(R.id.person, "张三");
		host.type(R.id.contact, "李四");
		host.type(R.id.phone_number, "13912345678");
	}

	private void pickDate(int daysFromToday) {
		Calendar c = Calendar.getInstance();
		// Calendar.add rolls over month and year ends, so any offset gives a real date.
		c.add(Calendar.DATE, daysFromToday);
		// The dialog opened by date_layout is set straight to the target date rather than through
		// touches on the picker.
		host.tap(R.id.date_layout);
		((DatePickerDialog) AppHost.dialog()).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH));
		host.dialogButton(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void otaHotelShowsItsDetailAndLinks() {
		openHotel("王府井大饭店");
		String s = host.screenText();
		assertTrue(host.top() instanceof ShowOtaHotelActivity);
		for (String t : new String[] { "北京市东城区王府井大街57号", "位于王府井商业街", "90", "92", "95",
				"1. 天安门:1.5公里", "2. 停车场", "1998" }) {
			assertTrue(t, s.contains(t));
		}
		// Opening the hotel put it first in the history.
		assertEquals("王府井大饭店", HistoryDbManager.getInstance(host.top()).get().get(0).getName());

		host.tap("地图");
		assertTrue(host.top() instanceof ShowXiaoYaoOnMapActivity);
		host.back();
		host.tap("附近");
		// Item 0 of the nearby choices opens the hotels list.
		host.pickItem(0);
		assertTrue(host.top() instanceof HotelsActivity);
		// Back while the list still loads would only close its waiting dialog.
		assertTrue(host.waitFor(() -> AppHost.dialog() == null, 10000));
		host.back();
		host.tap("名片夹");
		host.dialogButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(host.waitFor(() -> host.top() instanceof XiaoYaoNamecardsActivity, 5000));
		assertTrue(host.waitForText("王府井大饭店", 5000));
	}

	@Test
	public void roomPricesFollowDateAndNights() {
		openRooms("王府井大饭店");
		String s = host.screenText();
		// Each room type shows its list number, name and price on separate lines, the standard
		// room before the deluxe one.
		assertTrue(s.indexOf("(1). 标准间\n￥398") >= 0);
		assertTrue(s.indexOf("(2). 豪华大床房\n￥598") > s.indexOf("标准间"));
		assertFalse(s.contains("满房"));

		// the replacement sells the next 60 nights
		pickDate(60);
		assertTrue(host.waitForText("满房", 10000));
		// From day 59, plus_tv adds a night, which reaches the sold-out date again.
		pickDate(59);
		assertTrue(host.waitFor(() -> AppHost.dialog() == null && !host.screenText().contains("满房"), 10000));
		host.tap(R.id.plus_tv);
		assertTrue(host.waitForText("满房", 10000));
	}

	@Test
	public void bookRoomsForTwoNights() {
		for (String[] contact : DeviceContacts.CONTACTS) {
			// The device contacts are loaded before the booking form opens, for the phonebook pick
			// below.
			host.contacts.add(contact);
		}
		openRooms("王府井大饭店");
		pickDate(1);
		host.tap(R.id.plus_tv);
		// The night count shown becomes 2.
		assertTrue(host.waitForText("\n2\n", 5000));
		host.tap("标准间");
		// The booking screen must first obtain the OTA user id kept in the default preferences.
		assertTrue(host.waitFor(() -> Preferences.getOtaUniqUserId(Preferences.getDefaultSharedPrefs(host.top())) != null, 5000));
		host.tap(R.id.room_layout);
		host.pickItem(1);
		// 2 rooms x 2 nights x 398
		assertTrue(host.screenText().contains("￥1592"));

		host.type(R.id.other, "高楼层");
		host.tap(R.id.phonebook);
		assertTrue(host.waitForText("张三", 5000));
		host.tap("张三");
		// Picking 张三 from the phonebook fills the phone field but not the guest.
		assertEquals("13812345678", ((android.widget.TextView) host.top().findViewById(R.id.phone_number)).getText().toString());
		// no guest yet: the form can't be sent
		assertFalse(host.top().findViewById(R.id.submit).isEnabled());
		host.type(R.id.person, "张三");
		assertTrue(host.top().findViewById(R.id.submit).isEnabled());

		host.tap(R.id.submit);
		assertTrue(host.waitFor(() -> host.top() instanceof ShowOtaReservationResultActivity, 15000));
		String s = host.screenText();
		assertTrue(s, s.contains("预订成功") && s.contains("王府井大饭店") && s.contains("标准间")
				&& s.contains("总价：￥1592") && s.contains("13812345678"));
		// The regex keeps only the digits after 订单号：, so text holding 订单号：123 anywhere yields 123;
		// (?s) lets .* cross line breaks.
		String id = s.replaceAll("(?s).*订单号：(\\d+).*", "$1");
		OtaHotelReservation saved = OtaOrderDbManager.getInstance(host.top()).find(id);
		// Status S is what this successful booking stores, and the price is kept as text.
		assertEquals("S", saved.getResStatus());
		assertEquals("1592", saved.getPrice());
	}

	@Test
	public void noRoomForThoseDatesShowsTheError() {
		openRooms("前门建国饭店");
		// the replacement has 3 rooms of a type a night
		fillBooking(4);
		host.tap(R.id.submit);
		assertTrue(host.waitForText(host.top().getString(R.string.error_no_room_avail_for_date), 15000));
		// A refused booking stores no order.
		assertTrue(OtaOrderDbManager.getInstance(host.top()).get().isEmpty());
	}

	@Test
	public void myOrdersFilterByStatus() {
		// Three orders, one for each status S, C and W; each status tab should list only its own.
		String[][] orders = { { "7000001", "S" }, { "7000002", "C" }, { "7000003", "W" } };
		for (String[] o : orders) {
			OtaHotelReservation r = new OtaHotelReservation();
			r.setOrderId(o[0]);
			r.setResStatus(o[1]);
			r.setHotelName("王府井大饭店");
			r.setRoomName("标准间");
			r.setPrice("398");
			r.setStartDate(LocalDate.now().toString());
			r.setCreateTime(LocalDate.now().toString());
			// Saved before the mine tab opens, so the orders screen reads them from the store.
			OtaOrderDbManager.getInstance(host.top()).save(r);
		}
		host.tap(R.id.mine);
		host.tap(R.id.ota_orders_layout);
		assertTrue(host.top() instanceof OtaOrdersActivity);
		assertTrue(host.waitForText("7000003", 5000));
		assertTrue(host.screenText().contains("7000001") && host.screenText().contains("7000002"));
		host.tap(R.id.deal_tab);
		// deal_tab shows the S order, cancel_tab the C one, and other_tab the W one.
		assertTrue(host.screenText().contains("7000001") && !host.screenText().contains("7000002"));
		host.tap(R.id.cancel_tab);
		assertTrue(host.screenText().contains("7000002") && !host.screenText().contains("7000001"));
		host.tap(R.id.other_tab);
		assertTrue(host.screenText().contains("7000003") && !host.screenText().contains("7000002"));
	}

	@Test
	public void orderDetailThenCancelThenReadAgain() {
		openRooms("王府井大饭店");
		fillBooking(1);
		host.type(R.id.other, "无烟房");
		// Booked through the form, so its number exists for the detail and cancel steps.
		host.tap(R.id.submit);
		assertTrue(host.waitFor(() -> host.top() instanceof ShowOtaReservationResultActivity, 15000));
		String id = host.screenText().replaceAll("(?s).*订单号：(\\d+).*", "$1");

		host.tap(R.id.order_detail_layout);
		assertTrue(host.top() instanceof OtaOrderDetailActivity);
		assertTrue(host.waitForText("010-65137766", 15000));
		String s = host.screenText();
		for (String t : new String[] { id, "预订成功", "￥398", "北京市东城区王府井大街57号", "张三", "李四 13912345678",
				"无烟房", " ~ " }) {
			assertTrue(t, s.contains(t));
		}
		// a dial closed without calling leaves the user's later calls alone
		host.tap(R.id.hotel_phone);
		assertEquals("tel:010-65137766", host.external.get(host.external.size() - 1).getDataString());
		// After away, the off-hook and idle states do not move the app off the detail screen.
		host.away();
		host.phone(TelephonyManager.CALL_STATE_OFFHOOK);
		host.phone(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(host.top() instanceof OtaOrderDetailActivity);

		host.tap(R.id.cancel);
		host.dialogButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(host.waitFor(() -> host.top() instanceof ShowOtaReservationResultActivity, 15000));
		// Cancelling returns to the result screen with a cancel_success toast, and the stored
		// status becomes C.
		assertEquals(host.top().getString(R.string.cancel_success), ShadowToast.getTextOfLatestToast());
		assertEquals("C", OtaOrderDbManager.getInstance(host.top()).find(id).getResStatus());

		// read again: the service reports it cancelled
		host.tap(R.id.order_detail_layout);
		assertTrue(host.waitForText(host.top().getString(R.string.order_status_c), 15000));
		// A cancelled order's cancel button is disabled.
		assertFalse(host.top().findViewById(R.id.cancel).isEnabled());

		// a call placed from the dial opens the scenic spot screen once it ends
		host.tap(R.id.hotel_phone);
		host.phone(TelephonyManager.CALL_STATE_OFFHOOK);
		host.phone(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(host.top() instanceof ShowSSActivity);
	}

	@Test
	public void vacationPackagesOfACity() {
		assertTrue(host.waitForText("北京市", 10000));
		host.tap(R.id.destination);
		host.tap(R.id.ota_tickets_layout2);
		assertTrue(host.top() instanceof OtaTicketsActivity);
		assertTrue(host.waitForText("北京共有24个度假产品", 15000));
		ListView list = host.top().findViewById(android.R.id.list);
		// The first page holds 20 of the 24 products.
		assertEquals(20, list.getCount());

		// scrolled to the end, the next page comes
		host.scrollToEnd(list);
		assertTrue(host.waitFor(() -> list.getCount() == 24, 15000));

		// Back to the top so the first product's row can be tapped; settle lets the scroll take
		// effect.
		list.setSelection(0);
		host.settle();
		host.tap("故宫博物院一日游");
		assertTrue(host.top() instanceof OtaTicketDetailActivity);
		assertTrue(host.waitForText("行程安排", 15000));
		// The expected text includes the date 90 days from today, in LocalDate's ISO form.
		String s = host.screenText();
		for (String t : new String[] { "故宫博物院一日游", "￥120", "共2张", "现场支付", "明清两代的皇家宫殿",
				"第1天：游览故宫博物院", "费用说明", LocalDate.now().plusDays(90).toString() }) {
			assertTrue(t, s.contains(t));
		}
	}
}
