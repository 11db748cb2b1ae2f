/*
 * Tests the nearby tab's location handling through the UI: the label read from R.id.location, a
 * position chosen on the map and then automatic again, the waiting dialog shown before any fix,
 * and the Back question on forms opened from the tab. nearestHostel reads the first hostel row and
 * goes back, so each change of position is checked by which hostel comes first. open only builds
 * the AppHost; each test sets its own position and launches.
 */
package com.dorlavex.hostel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.MapView;
import com.solvoria.interface2.tourism.HostelAbstract;
import com.dorlavex.hostel.ui.HotelsActivity;
import com.dorlavex.hostel.ui.JoinHostelActivity;
import com.dorlavex.hostel.ui.JoinTAActivity;
import com.dorlavex.hostel.ui.SelectOnMapActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The nearby tab: its location label, the location set on the map and back to automatic,
 * the waiting dialog until the first fix, and Back on the forms opened from the tab.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyTest {
	private AppHost host;
	private MainActivity main;

	@Before
	public void open() {
		host = new AppHost();
	}

	private String label() {
		return ((TextView) main.findViewById(R.id.location)).getText().toString();
	}

	private boolean labelShows(String address) {
		// Compares against the full curr_location string formatted with address, polled for ten
		// seconds.
		return host.waitFor(() -> label().equals(main.getString(R.string.curr_location, address)), 10000);
	}

	/** The hotels tile, then the hostel tab once the first tab has loaded. */
	private void openHostels() {
		host.tap(R.id.hostel_layout);
		assertTrue(host.waitFor(() -> AppHost.dialog() == null, 10000));
		host.tap(R.id.hostel_tab);
	}

	private String nearestHostel() {
		openHostels();
		ListView list = (ListView) host.top().findViewById(android.R.id.list);
		assertTrue(host.waitFor(() -> list.getCount() > 0, 10000));
		// Only row 0 is read; one Back then returns to the main screen.
		String name = ((HostelAbstract) list.getItemAtPosition(0)).getName();
		host.back();
		return name;
	}

	@Test
	public void labelShowsPlaceSetOnMapThenAutomatic() {
		host.locate(AppHost.LAT, AppHost.LON);
		main = host.launch();
		assertTrue(labelShows("北京市西城区附近"));
		assertEquals("前门大街客栈", nearestHostel());

		host.tap(R.id.location);
		// Item 0 of the location choices opens the map to pick a place; item 1, used later, goes
		// back to automatic.
		host.pickItem(0);
		assertTrue(host.top() instanceof SelectOnMapActivity);
		// A tap north-east of the device's position, which the map centres on.
		MapView map = (MapView) host.top().findViewById(R.id.mapView);
		host.tapAt(map, map.getWidth() / 2f + 100, map.getHeight() / 2f - 100);
		host.tap(main.getString(R.string.complete));
		assertTrue(host.waitForText(main.getString(R.string.selected_location, "北京市东城区附近"), 10000));
		host.dialogButton(AlertDialog.BUTTON_POSITIVE);
		assertSame(main, host.top());
		// After the positive button, the label shows the picked district and the nearest hostel
		// changes with it.
		assertTrue(labelShows("北京市东城区附近"));
		assertEquals("王府井青年旅舍", nearestHostel());

		host.tap(R.id.location);
		host.pickItem(1);
		assertTrue(labelShows("北京市西城区附近"));
		assertEquals("前门大街客栈", nearestHostel());
	}

	@Test
	public void waitingDialogClosesAtTheFirstFix() {
		LocationManager lm = (LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE);
		// No fix is given yet, only an enabled GPS provider, so the hotels tile shows the waiting
		// dialog instead of opening the list.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		main = host.launch();
		host.tap(R.id.hostel_layout);
		assertTrue(host.screenText().contains(main.getString(R.string.waiting_location)));

		host.locate(AppHost.LAT, AppHost.LON);
		assertTrue(labelShows("北京市西城区附近"));
		// The first fix closes the waiting dialog by itself; the next tap then opens the hotels
		// list.
		assertNull(AppHost.dialog());
		host.tap(R.id.hostel_layout);
		assertTrue(host.top() instanceof HotelsActivity);
	}

	/** Back on a form asks first and stays; OK on the question leaves. */
	private void backAsks(Class<? extends Activity> form) {
		Activity a = host.top();
		assertTrue(form.isInstance(a));
		host.back();
		assertNotNull(AppHost.dialog());
		assertFalse(a.isFinishing());
		host.dialogButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
		// settle lets the finishing form close before the next step runs.
		host.settle();
	}

	/** The header's add button, once the list has loaded. */
	private void addNew() {
		// The add button is tapped only after the loading dialog has gone and the container view
		// is shown.
		assertTrue(host.waitFor(() -> AppHost.dialog() == null && host.top().findViewById(R.id.container).isShown(), 10000));
		host.tap(R.id.container);
	}

	@Test
	public void formsAskBeforeLeavingOnBack() {
		host.locate(AppHost.LAT, AppHost.LON);
		main = host.launch();
		assertTrue(labelShows("北京市西城区附近"));

		host.tap(R.id.location);
		host.pickItem(0);
		backAsks(SelectOnMapActivity.class);

		openHostels();
		addNew();
		backAsks(JoinHostelActivity.class);
		// One more Back leaves the hostels list for the main screen, where the ticket agent tile
		// is.
		host.back();

		host.tap(R.id.ticket_agent_layout);
		addNew();
		backAsks(JoinTAActivity.class);
	}
}
