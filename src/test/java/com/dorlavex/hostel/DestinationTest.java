/*
 * Robolectric tests of choosing a destination city and of the screens it opens. Before each test,
 * the app is started at a set location, and the setup waits until the first location shows and the
 * city database holds rows. openCityList goes from the destination tab to CitySelectActivity, and
 * cities() reads that screen's list back as names. One test narrows the list with the letter
 * index, picks a city and opens each tile. The other narrows the list by typed text.
 */
package com.dorlavex.hostel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dorlavex.hostel.providers.CityDbManager;
import com.dorlavex.hostel.ui.CitySelectActivity;
import com.dorlavex.hostel.ui.HotXiaoYaoActivity;
import com.dorlavex.hostel.ui.HotelsActivity;
import com.dorlavex.hostel.ui.LocalSpecialtiesActivity;
import com.dorlavex.hostel.ui.NearbyXiaoYaoActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DestinationTest {
	/**
	 * Each test gets a new host from open(), so no screen or filter state carries from one test to
	 * the next.
	 */
	private AppHost host;
	private MainActivity main;

	@Before
	public void open() {
		host = new AppHost();
		host.locate(AppHost.LAT, AppHost.LON);
		main = host.launch();
		// the first fix, and the cities the app loads from its asset at start
		assertTrue(host.waitForText("北京市", 10000));
		// openCityList later waits on a non-empty list, so the database has to be filled here
		// first.
		assertTrue(host.waitFor(() -> CityDbManager.getInstance(AppHost.app()).get().size() > 0, 10000));
	}

	/** The destination tab right after the first fix, then "change" to the city list. */
	private void openCityList() {
		host.tap(R.id.destination);
		assertTrue(host.screenText().contains("西城区"));
		host.tap(main.getString(R.string.change));
		assertTrue(host.top() instanceof CitySelectActivity);
		host.waitFor(() -> cities().size() > 0, 5000);
	}

	private List<String> cities() {
		// Reads through the adapter rather than the visible rows, so rows scrolled off screen are
		// counted too; every item is cast to CityInfo.
		ListAdapter a = ((ListView) host.top().findViewById(R.id.list_view)).getAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < a.getCount(); i++) {
			names.add(((CityInfo) a.getItem(i)).getName());
		}
		return names;
	}

	@Test
	public void picksACityAndOpensItsTiles() {
		openCityList();
		// Thirty is the unfiltered count; the last test expects the same number once the filter is
		// cleared.
		assertEquals(30, cities().size());
		// the letter index adds its letter to the filter: H, then Z
		host.tap("H");
		assertEquals(Arrays.asList("哈尔滨", "合肥", "海口", "杭州"), cities());
		host.tap("Z");
		// After H and then Z the filter is HZ, and only 杭州 is left of the four H cities.
		assertEquals(Arrays.asList("杭州"), cities());
		host.tap("杭州");

		assertTrue(host.top() instanceof MainActivity);
		// Picking a city closes the list and brings MainActivity back with the city and its
		// district.
		assertTrue(host.screenText().contains("杭州市\n西湖区"));
		assertTrue(host.screenText().contains(main.getString(R.string.local_specialty, "杭州")));
		// the change-city picture flips two seconds after the tab shows
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertTrue(((ImageView) main.findViewById(R.id.set_city_img2)).getAnimation() instanceof Rotate3dAnimation);

		openTile(R.id.hostel_layout2, HotelsActivity.class);
		openTile(R.id.scenery_layout2, HotXiaoYaoActivity.class);
		openTile(R.id.senery_ticket_layout2, NearbyXiaoYaoActivity.class);
		openTile(R.id.specialty_layout2, LocalSpecialtiesActivity.class);
		// The specialty tile and the food tile both open LocalSpecialtiesActivity.
		openTile(R.id.food_layout2, LocalSpecialtiesActivity.class);
	}

	/**
	 * Checks the exact class and that the city extra is the full name 杭州市. Finishing the screen
	 * and settling puts MainActivity back on top, so the next tap lands on a tile.
	 */
	private void openTile(int id, Class<? extends Activity> screen) {
		host.tap(id);
		Activity top = host.top();
		assertEquals(screen, top.getClass());
		assertEquals("杭州市", top.getIntent().getStringExtra("city"));
		top.finish();
		host.settle();
		assertTrue(host.top() instanceof MainActivity);
	}

	@Test
	public void filtersCitiesByPinyinInitialsAndName() {
		openCityList();
		host.type(R.id.edit_filter, "sh");
		// Lowercase letters match the start of the pinyin, which is why 沈阳 and 深圳 are kept
		// alongside 上海 and 石家庄.
		assertEquals(Arrays.asList("上海", "石家庄", "沈阳", "深圳"), cities());
		host.type(R.id.edit_filter, "SJZ");
		assertEquals(Arrays.asList("石家庄"), cities());
		// A Chinese character matches by name, giving the six cities whose name contains 州.
		host.type(R.id.edit_filter, "州");
		assertEquals(Arrays.asList("福州", "广州", "杭州", "兰州", "苏州", "郑州"), cities());
		host.type(R.id.edit_filter, "xyz");
		assertEquals(0, cities().size());
		// the screen left and shown again lays out the empty list again
		Instrumentation system = new Instrumentation();
		system.callActivityOnPause(host.top());
		system.callActivityOnResume(host.top());
		host.top().findViewById(R.id.list_view).requestLayout();
		host.settle();
		assertEquals(0, cities().size());
		// Clearing the filter brings back all 30 cities.
		host.type(R.id.edit_filter, "");
		assertEquals(30, cities().size());
	}
}
