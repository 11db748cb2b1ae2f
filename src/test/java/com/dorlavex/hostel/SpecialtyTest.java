/*
 * Checks the food and specialty lists, the dealers of a specialty, and the search reached from a
 * dealer's page. Each test waits until the location label shows the resolved place. rows waits for
 * a minimum number of rows and then reads the names of the AbstractBase items present, so paging
 * checks can wait for the next page.
 */
package com.dorlavex.hostel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.solvoria.interface2.tourism.AbstractBase;
import com.dorlavex.hostel.ui.DealersActivity;
import com.dorlavex.hostel.ui.LocalSpecialtiesActivity;
import com.dorlavex.hostel.ui.SearchDetailActivity;
import com.dorlavex.hostel.ui.ShowDealerActivity;
import com.dorlavex.hostel.ui.ShowSpecialtyActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Specialties and food, their dealers, and the search by a specialty's name. */
@RunWith(RobolectricTestRunner.class)
public class SpecialtyTest {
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
		assertTrue(host.waitFor(() -> ((TextView) main.findViewById(R.id.location)).getText().toString()
				.equals(main.getString(R.string.curr_location, "北京市西城区附近")), 10000));
	}

	private ListView list() {
		// Looked up again on every call, because the top screen changes between steps.
		return (ListView) host.top().findViewById(android.R.id.list);
	}

	/** The names of the top screen's list, once it holds at least that many rows. */
	private List<String> rows(int atLeast) {
		// Polls up to 10 seconds until at least atLeast rows exist, then reads every row present
		// at that moment.
		assertTrue(host.waitFor(() -> list().getCount() >= atLeast, 10000));
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list().getCount(); i++) {
			names.add(((AbstractBase) list().getItemAtPosition(i)).getName());
		}
		return names;
	}

	/** A finger drags the list up to its end and lets go. */
	@Test
	public void foodListComesByPagesAndFiltersByXian() {
		host.tap(R.id.trditional_food_layout);
		assertTrue(host.top() instanceof LocalSpecialtiesActivity);
		// most popular first, 5 a page
		assertEquals(Arrays.asList("北京烤鸭", "驴打滚", "炸酱面", "豆汁儿", "卤煮火烧"), rows(1));
		assertTrue(host.screenText().contains("北京美食"));
		// Scrolling to the end brings the next page, so a sixth row appears.
		host.scrollToEnd(list());
		assertEquals("冰糖葫芦", rows(6).get(5));

		// Tapping the district filters the list to three rows and changes its title.
		host.tap("西城区");
		assertTrue(host.screenText().contains("西城区美食"));
		assertEquals(Arrays.asList("豆汁儿", "卤煮火烧", "冰糖葫芦"), rows(1));
		// Tapping the first row's district label brings back all six rows.
		host.click(list().getChildAt(0).findViewById(R.id.xian));
		assertEquals(6, rows(1).size());

		// the specialties tile lists the others
		host.back();
		host.tap(R.id.specialty_layout);
		assertEquals(Arrays.asList("北京果脯", "景泰蓝"), rows(1));
	}

	@Test
	public void dealersOfASpecialtyNearMeAndSearchBackToASpecialty() {
		host.tap(R.id.trditional_food_layout);
		// Called only to wait until the list has rows before tapping one.
		rows(1);
		host.tap("驴打滚");
		assertTrue(host.top() instanceof ShowSpecialtyActivity);
		assertTrue(host.waitForText("黄米面裹红豆沙卷成卷", 10000));

		host.tap(R.id.local_sp);
		assertTrue(host.top() instanceof DealersActivity);
		// the dealers selling it, nearest first, and their count
		assertEquals(Arrays.asList("稻香村三里河店", "护国寺小吃店"), rows(1));
		// The count label matches the two dealers listed.
		assertEquals("2", ((TextView) host.top().findViewById(R.id.number)).getText().toString());

		host.tap("稻香村三里河店");
		assertTrue(host.top() instanceof ShowDealerActivity);
		assertTrue(host.waitForText("北京市西城区三里河东路3号", 10000));
		// Tapping the specialty's name on the dealer page opens the search, which finds exactly
		// that one specialty.
		host.tap("北京果脯");
		assertTrue(host.waitFor(() -> host.top() instanceof SearchDetailActivity, 10000));
		assertEquals(Arrays.asList("北京果脯"), rows(1));
		host.tap("北京果脯");
		assertTrue(host.top() instanceof ShowSpecialtyActivity);
		assertTrue(host.waitForText("用桃、杏、梨、枣等鲜果糖渍而成", 10000));
	}
}
