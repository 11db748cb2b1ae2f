/*
 * Checks the history screen: each test records visits, either by opening places through the nearby
 * lists or by saving History rows straight into HistoryDbManager, then opens the list from the
 * mine tab and compares its row names. All helpers act through the AppHost set up in open, and
 * rows reads whatever list the top activity shows.
 */
package com.dorlavex.hostel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.solvoria.common.ObjectType;
import com.dorlavex.hostel.providers.HistoryDbManager;
import com.dorlavex.hostel.ui.HistoryActivity;
import com.dorlavex.hostel.ui.ShowHostelActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
	private AppHost host;
	private MainActivity main;

	@Before
	public void open() {
		host = new AppHost();
		host.locate(AppHost.LAT, AppHost.LON);
		main = host.launch();
		assertTrue(host.waitForText("北京市", 10000));
	}

	/** Opens a place from a nearby list, then goes back to the main screen. */
	private void openPlace(String tile, String tab, String place) {
		host.tap(tile);
		if (tab != null) {
			assertTrue(host.waitForText(tab, 10000));
			host.tap(tab);
		}
		assertTrue(host.waitForText(place, 10000));
		host.tap(place);
		// Any activity whose class name begins with Show counts as the detail screen, so hostels
		// and scenic spots pass alike.
		assertTrue(host.waitFor(() -> host.top().getClass().getSimpleName().startsWith("Show"), 10000));
		// Up to four Back presses, stopping as soon as MainActivity is on top.
		for (int i = 0; i < 4 && !(host.top() instanceof MainActivity); i++) {
			host.back();
		}
		assertTrue(host.top() instanceof MainActivity);
	}

	private void openHistory() {
		host.tap(R.id.mine);
		host.tap(main.getString(R.string.history));
		assertTrue(host.top() instanceof HistoryActivity);
		host.waitFor(() -> rows().size() > 0, 5000);
	}

	private List<String> rows() {
		ListAdapter a = ((ListView) host.top().findViewById(android.R.id.list)).getAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < a.getCount(); i++) {
			names.add(((History) a.getItem(i)).getName());
		}
		return names;
	}

	@Test
	public void listsOpenedPlacesNewestFirst() {
		openPlace("附近旅馆", "旅馆", "前门大街客栈");
		openPlace("附近景点", null, "故宫博物院");
		openHistory();
		assertEquals(Arrays.asList("故宫博物院", "前门大街客栈"), rows());

		// A tap on a filter narrows the list; a second tap on the same one lifts it.
		host.tap("景点");
		assertEquals(Arrays.asList("故宫博物院"), rows());
		host.tap("景点");
		assertEquals(Arrays.asList("故宫博物院", "前门大街客栈"), rows());

		host.tap("前门大街客栈");
		assertTrue(host.top() instanceof ShowHostelActivity);
		assertTrue(host.waitForText("前门大街客栈", 10000));
	}

	private static void visited(long id, ObjectType type, String city, String name, long minutesAgo) {
		History h = new History();
		h.setId(id);
		h.setType(type);
		h.setCity(city);
		h.setName(name);
		// minutesAgo becomes milliseconds: 30 gives a time 1,800,000 ms before now, so smaller
		// values are newer visits.
		h.setTime(System.currentTimeMillis() - minutesAgo * 60000);
		HistoryDbManager.getInstance(AppHost.app()).save(h);
	}

	@Test
	public void ordersByTimeAndFiltersByTypeOrCity() {
		visited(108, ObjectType.E_Hostel, "杭州", "西湖边农家乐", 30);
		visited(301, ObjectType.E_ScenicSpot, "北京", "故宫博物院", 20);
		visited(101, ObjectType.E_Hostel, "北京", "前门大街客栈", 10);
		visited(203, ObjectType.E_OTA_Hotel, "杭州", "西湖国宾馆", 5);
		// seen again: one row, now the newest
		visited(301, ObjectType.E_ScenicSpot, "北京", "故宫博物院", 1);
		openHistory();
		// The order follows minutesAgo 1, 5, 10 and 30, and four names remain, not five.
		assertEquals(Arrays.asList("故宫博物院", "西湖国宾馆", "前门大街客栈", "西湖边农家乐"), rows());

		host.tap("杭州");
		assertEquals(Arrays.asList("西湖国宾馆", "西湖边农家乐"), rows());
		host.tap("杭州");
		assertEquals(4, rows().size());

		host.tap("旅馆");
		// The 旅馆 type keeps only the two E_Hostel rows, one per city, still newest first.
		assertEquals(Arrays.asList("前门大街客栈", "西湖边农家乐"), rows());
	}
}
