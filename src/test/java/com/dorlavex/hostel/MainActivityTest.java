/*
 * Checks the main activity's bottom tabs and its exit question: screen() looks up the fragment in
 * R.id.screen_fragment, so each tab tap is verified by the fragment class it puts there.
 */
package com.dorlavex.hostel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.support.v4.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private AppHost host;
	private MainActivity main;

	@Before
	public void open() {
		host = new AppHost();
		host.locate(AppHost.LAT, AppHost.LON);
		main = host.launch();
	}

	private Fragment screen() {
		return main.getSupportFragmentManager().findFragmentById(R.id.screen_fragment);
	}

	@Test
	public void startsOnNearbyTabAndSwitchesTabs() {
		assertTrue(screen() instanceof LocalFragment);
		assertTrue(host.screenText().contains(main.getString(R.string.app_name)));

		host.tap(R.id.settings);
		assertTrue(screen() instanceof MainSettingFragment);
		host.tap(R.id.mine);
		assertTrue(screen() instanceof MyXingZheFragment);
		host.tap(R.id.nearby);
		assertTrue(screen() instanceof LocalFragment);
		// Back on the nearby tab, the location label must reappear and show the city before the
		// test moves on.
		assertTrue(host.waitFor(() -> main.findViewById(R.id.location) != null
				&& host.screenText().contains("北京"), 10000));
		host.tap(R.id.destination);
		assertTrue(screen() instanceof DestinationFragment);
	}

	@Test
	public void backAsksBeforeLeaving() {
		host.back();
		// The exit question is the dialog AppHost reports as showing; keeping it lets the test
		// check that it closed after the neutral button.
		AlertDialog dialog = (AlertDialog) AppHost.dialog();
		assertTrue(host.screenText().contains(main.getString(R.string.confirm_exit)));
		assertFalse(main.isFinishing());

		// The neutral button only closes the question; the activity stays open.
		host.dialogButton(AlertDialog.BUTTON_NEUTRAL);
		assertFalse(dialog.isShowing());
		assertFalse(main.isFinishing());

		host.back();
		// A second Back opens the question again, and the positive button finishes the activity.
		host.dialogButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
		// appStop removed the location updates it had asked for.
		LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		assertEquals(0, Shadows.shadowOf(lm).getLocationUpdateListeners().size());
	}
}
