/*
 * Exercises the hotels lists and a hostel's detail screen through the UI: the tests open the
 * hotels tile, switch to the hostel tab, and check type, distance order and paging. They then
 * follow a hostel's dial, nearby, report, namecard and route links, and open an id with nothing
 * behind it. Setup waits until the location label reads the expected district, since the list
 * contents depend on that position. list, rows and the order check read the top activity's
 * android.R.id.list, so they must run while a list screen is on top.
 */
package com.dorlavex.hostel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.MapView;
import com.solvoria.common.ObjectType;
import com.solvoria.interface2.tourism.HostelAbstract;
import com.dorlavex.hostel.maps.BaseItemizedOverlay;
import com.dorlavex.hostel.providers.HistoryDbManager;
import com.dorlavex.hostel.ui.HotelsActivity;
import com.dorlavex.hostel.ui.ReportErrorActivity;
import com.dorlavex.hostel.ui.ShowHostelActivity;
import com.dorlavex.hostel.ui.ShowXiaoYaoOnMapActivity;
import com.dorlavex.hostel.ui.XiaoYaoNamecardsActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The hotels: the lists, a hostel's screen and its links, the route, an unknown id. */
@RunWith(RobolectricTestRunner.class)
public class HotelsTest {
	private AppHost host;
	private MainActivity main;

	@Before
	public void open() {
		host = new AppHost();
		host.locate(AppHost.LAT, AppHost.LON);
		main = host.launch();
		assertTrue(host.waitFor(() -> ((TextView) main.findViewById(R.id.location)).getText().toString()
				.equals(main.getString(R.string.curr_location, "北京市西城区附近")), 10000));
	}

	private ListView list() {
		return (ListView) host.top().findViewById(android.R.id.list);
	}

	private List<HostelAbstract> rows(int atLeast) {
		// Waits until at least atLeast rows are present, then copies every row now in the list, so
		// the result may hold more than atLeast.
		assertTrue(host.waitFor(() -> list().getCount() >= atLeast, 10000));
		List<HostelAbstract> rows = new ArrayList<HostelAbstract>();
		for (int i = 0; i < list().getCount(); i++) {
			rows.add((HostelAbstract) list().getItemAtPosition(i));
		}
		return rows;
	}

	private static void assertNearestFirst(List<HostelAbstract> rows, ObjectType type) {
		for (int i = 0; i < rows.size(); i++) {
			// Each row's type is compared as the enum ordinal, and distances must not decrease, so
			// equal distances may come in either order.
			assertEquals(type.ordinal(), rows.get(i).getObjectType());
			assertTrue(i == 0 || rows.get(i - 1).getDistanceInMeters() <= rows.get(i).getDistanceInMeters());
		}
	}

	/** A finger drags the list up to its end, slowly, and lets go. */
	private void openHostel(String name) {
		host.tap(R.id.hostel_layout);
		rows(1);
		host.tap(R.id.hostel_tab);
		// The second wait lets the hostel tab's rows appear before a name is tapped.
		rows(1);
		host.tap(name);
		assertTrue(host.top() instanceof ShowHostelActivity);
		assertTrue(host.waitForText(name, 10000));
	}

	@Test
	public void listsNearestFirstByTypeAPageAtATime() {
		host.tap(R.id.hostel_layout);
		assertTrue(host.top() instanceof HotelsActivity);
		List<HostelAbstract> hotels = rows(1);
		assertNearestFirst(hotels, ObjectType.E_OTA_Hotel);
		assertTrue(host.screenText().contains("王府井大饭店"));

		host.tap(R.id.hostel_tab);
		List<HostelAbstract> hostels = rows(1);
		// The first page holds five hostels; scrolling to the end brings two more, seven in all,
		// still nearest first.
		assertEquals(5, hostels.size());
		assertNearestFirst(hostels, ObjectType.E_Hostel);
		assertEquals("前门大街客栈", hostels.get(0).getName());

		host.scrollToEnd(list());
		hostels = rows(6);
		assertEquals(7, hostels.size());
		assertNearestFirst(hostels, ObjectType.E_Hostel);
		assertEquals("798艺术区客栈", hostels.get(6).getName());
	}

	@Test
	public void hostelShowsItsDetailsAndIsRemembered() {
		openHostel("前门大街客栈");
		String text = host.screenText();
		for (String shown : new String[] { main.getString(R.string.evaluate_scores, 86), "距我1.1公里", "￥168",
				"北京市东城区前门大街38号", "步行可到天安门", "010-67021001" }) {
			assertTrue(shown, text.contains(shown));
		}
		MapView map = (MapView) host.top().findViewById(R.id.mapView);
		assertTrue(map.getOverlays().stream().anyMatch(o -> o instanceof BaseItemizedOverlay));
		// back from the route, the hostel is shown again with its one marker
		host.tap(R.id.traffic);
		host.back();
		assertEquals(1, map.getOverlays().stream().filter(o -> o instanceof BaseItemizedOverlay).count());
		// The first entry HistoryDbManager returns is this hostel, id 101.
		History h = HistoryDbManager.getInstance(main).get().get(0);
		assertEquals(101, h.getId());
		assertEquals("前门大街客栈", h.getName());
	}

	@Test
	public void hostelLinksDialListsReportsAndNamecards() {
		openHostel("前门大街客栈");
		ShowHostelActivity hostel = (ShowHostelActivity) host.top();

		host.tap("010-67021001");
		// Reads the most recent intent in host.external, which is where the dial lands.
		Intent dial = host.external.get(host.external.size() - 1);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:010-67021001", dial.getDataString());

		host.tap(R.id.nearby);
		// Item 0 of the nearby choices opens a hotels list around this hostel, whose first entry
		// is 前门建国饭店.
		host.pickItem(0);
		assertTrue(host.top() instanceof HotelsActivity);
		assertEquals("前门建国饭店", rows(1).get(0).getName());
		host.back();

		host.tap(R.id.error);
		assertTrue(host.top() instanceof ReportErrorActivity);
		host.back();
		// Back on the report form asks first; the positive button leaves it and returns to the
		// hostel screen.
		host.dialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(hostel, host.top());

		host.tap(R.id.namecard);
		host.dialogButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(host.waitFor(() -> host.top() instanceof XiaoYaoNamecardsActivity, 10000));
	}

	@Test
	public void routeFromMyPositionWithLineDetails() {
		openHostel("天坛家庭旅馆");
		host.tap(R.id.traffic);
		assertTrue(host.top() instanceof ShowXiaoYaoOnMapActivity);
		// route_index with 1 and 2 shows the first of two route plans.
		assertTrue(host.waitForText(main.getString(R.string.route_index, 1, 2), 10000));

		host.tap(R.id.route_detail);
		String plan = host.screenText();
		// The first plan is a bus line; the second, reached with next, includes a subway.
		assertTrue(plan, plan.contains(main.getString(R.string.bus_type)) && plan.contains("上车"));
		host.dialogButton(AlertDialog.BUTTON_POSITIVE);

		host.tap(R.id.next);
		assertTrue(host.screenText().contains(main.getString(R.string.route_index, 2, 2)));
		host.tap(R.id.route_detail);
		assertTrue(host.screenText().contains(main.getString(R.string.subway_type)));
		host.dialogButton(AlertDialog.BUTTON_POSITIVE);
		host.tap(R.id.previous);
		assertTrue(host.screenText().contains(main.getString(R.string.route_index, 1, 2)));

		// A tapped point becomes the start of the next search.
		MapView map = (MapView) host.top().findViewById(R.id.mapView);
		host.tapAt(map, map.getWidth() / 2f - 100, map.getHeight() / 2f + 100);
		host.tap(main.getString(R.string.route));
		host.tap(R.id.route_detail);
		// Waits until the detail text differs from the plan read earlier.
		assertTrue(host.waitFor(() -> !host.screenText().equals(plan), 10000));
	}

	@Test
	public void unknownHostelShowsNotFound() {
		// Starts the hostel screen straight from the main activity with id 999; settle lets its
		// loading finish before the checks.
		ShowHostelActivity.selfStartWithIntent(main, 999);
		host.settle();
		assertTrue(host.top() instanceof ShowHostelActivity);
		assertTrue(host.waitForText(main.getString(R.string.not_found, 999), 10000));
		host.dialogButton(AlertDialog.BUTTON_POSITIVE);
		// nothing was loaded, so its links do nothing
		host.tap(R.id.traffic);
		host.tap(R.id.contact);
		assertTrue(host.top() instanceof ShowHostelActivity);
		host.back();
		// One Back closes the hostel screen and returns to the main activity.
		assertEquals(main, host.top());
	}
}
