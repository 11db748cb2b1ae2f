/*
 * Runs one long scenario over the namecard holder: a hostel card saved while located in Hangzhou,
 * a dealer card saved after the position moves to Beijing, then both shown in the mine tab's
 * holder, opened, deleted one by one and cleared. stored counts rows straight from
 * NamecardsContentProvider, so the test checks that the stored data follows what the grid shows.
 */
package com.dorlavex.hostel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.Cursor;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.dorlavex.hostel.providers.NamecardsContentProvider;
import com.dorlavex.hostel.ui.ShowDealerActivity;
import com.dorlavex.hostel.ui.ShowHostelActivity;
import com.dorlavex.hostel.ui.XiaoYaoNamecardsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Namecards: saved from a hostel's and a dealer's screen, then the mine tab's card holder.
 */
@RunWith(RobolectricTestRunner.class)
public class NamecardsTest {
	private AppHost host;
	private MainActivity main;

	/**
	 * True once the list with that id exists on the top activity, has rows, and the screen text
	 * holds name, all within ten seconds.
	 */
	private boolean shows(int listId, String name) {
		return host.waitFor(() -> host.top().findViewById(listId) != null
				&& ((AdapterView<?>) host.top().findViewById(listId)).getCount() > 0
				&& host.screenText().contains(name), 10000);
	}

	/** The namecard link of the open place: saved, and the holder shows that card alone. */
	private void saveCard(String name) {
		host.tap(R.id.namecard);
		host.dialogButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(host.waitFor(() -> host.top() instanceof XiaoYaoNamecardsActivity, 10000));
		assertTrue(shows(R.id.hostel_namecard_list, name));
		assertEquals(main.getString(R.string.show_all_namecards), text(R.id.action));
		// Back is pressed until the main activity is on top again, however many screens the save
		// path opened.
		while (host.top() != main) {
			host.back();
		}
	}

	private String text(int id) {
		return ((TextView) host.top().findViewById(id)).getText().toString();
	}

	private GridView grid() {
		return (GridView) host.top().findViewById(R.id.hostel_namecard_list);
	}

	private int stored() {
		// try-with-resources closes the cursor after the count is read.
		try (Cursor c = AppHost.app().getContentResolver().query(NamecardsContentProvider.CONTENT_URI, null, null,
				null, null)) {
			return c.getCount();
		}
	}

	@Test
	public void cardsOfAHostelAndADealerSortedByCityOpenedDeletedAndCleaned() {
		host = new AppHost();
		host.locate(30.2500, 120.1500); // Hangzhou
		main = host.launch();
		assertTrue(host.waitForText("杭州", 10000));
		host.tap(R.id.hostel_layout);
		// The hostel tab is tapped only after the loading dialog has gone.
		assertTrue(host.waitFor(() -> AppHost.dialog() == null, 10000));
		host.tap(R.id.hostel_tab);
		assertTrue(shows(android.R.id.list, "西湖边农家乐"));
		host.tap("西湖边农家乐");
		assertTrue(host.top() instanceof ShowHostelActivity);
		saveCard("西湖边农家乐");

		host.locate(AppHost.LAT, AppHost.LON); // Beijing
		assertTrue(host.waitForText("北京", 10000));
		host.tap(R.id.specialty_layout);
		assertTrue(shows(android.R.id.list, "景泰蓝"));
		host.tap("景泰蓝");
		// After choosing 景泰蓝, local_sp brings up the list that holds 珐琅厂门市部.
		host.tap(R.id.local_sp);
		assertTrue(shows(android.R.id.list, "珐琅厂门市部"));
		host.tap("珐琅厂门市部");
		assertTrue(host.top() instanceof ShowDealerActivity);
		saveCard("珐琅厂门市部");

		// All cards, sorted by city: 北京 before 杭州.
		host.tap(R.id.mine);
		host.tap(R.id.hostel_namecards_layout);
		assertTrue(host.waitFor(() -> grid() != null && grid().getCount() == 2, 10000));
		String all = host.screenText();
		assertTrue(all.indexOf("珐琅厂门市部") < all.indexOf("西湖边农家乐"));
		// With every card shown, the action button offers to clean all, where the single-card view
		// in saveCard offered to show all.
		assertEquals(main.getString(R.string.clean_all_namecards), text(R.id.action));

		host.tap("珐琅厂门市部");
		assertTrue(host.top() instanceof ShowDealerActivity);
		assertTrue(host.waitForText("北京市东城区永外安乐林路10号", 10000));
		host.back();

		// A long press offers delete; confirmed, the card goes.
		host.longPress("西湖边农家乐");
		assertTrue(host.screenText().contains(main.getString(R.string.delete)));
		host.pickItem(0);
		assertTrue(host.screenText().contains(main.getString(R.string.delete_namecard)));
		host.dialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, grid().getCount());
		assertTrue(!host.screenText().contains("西湖边农家乐"));
		// The grid changes at once, but the stored count is polled for up to five seconds rather
		// than read once.
		assertTrue(host.waitFor(() -> stored() == 1, 5000));

		host.tap(R.id.action);
		assertTrue(host.screenText().contains(main.getString(R.string.delete_namecards)));
		host.dialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, grid().getCount());
		// With no cards left, the holder shows the no_result text.
		assertTrue(host.screenText().contains(main.getString(R.string.no_result)));
		assertTrue(host.waitFor(() -> stored() == 0, 5000));
	}
}
