/*
 * Checks the points screen reached from the user's own profile, and the list of hostels shown from
 * the mine tab. Each test signs out and uses register to create a new user from the sign-in
 * screen. Points are added by calling earnPoints directly, and start opens an activity by its
 * intent and asserts it is then on top.
 */
package com.dorlavex.hostel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.dorlavex.hostel.ui.JoinHostelActivity;
import com.dorlavex.hostel.ui.LoginActivity;
import com.dorlavex.hostel.ui.ShowHostelActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Points, from the own profile's points row, and the user's hostels, from the mine tab. Nothing
 * in the app starts SpotAdActivity: it is started here by its intent.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardsTest {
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
	}

	private void start(Class<?> activity) {
		// Starts from whatever activity is on top, settles, and asserts that the started activity
		// became the top one.
		host.top().startActivity(new Intent(host.top(), activity));
		host.settle();
		assertEquals(activity, host.top().getClass());
	}

	private String text(int id) {
		return ((TextView) host.top().findViewById(id)).getText().toString();
	}

	/** Sign in → register, from the sign-in screen in front. */
	private void register(String phone, String name) {
		// The helper must start on the sign-in screen, which logging out leads to.
		assertTrue(host.top() instanceof LoginActivity);
		host.tap(R.id.register);
		host.type(R.id.register_phoneEditText, phone);
		host.type(R.id.register_passwordEditText, "secret1");
		host.type(R.id.repeat_passwordEditText, "secret1");
		host.type(R.id.register_personNameEditText, name);
		host.tap(R.id.register);
		// Registration succeeds only when the sign-in screen has gone and the application reports
		// a signed-in user.
		assertTrue(host.waitFor(() -> !(host.top() instanceof LoginActivity)
				&& ((MyBaseApplication) AppHost.app()).isUserSignedIn(), 10000));
	}

	@Test
	public void rewardsFromTheProfileShowBalanceAndAddHostel() {
		host.tap(R.id.settings);
		host.tap(R.id.logout);
		register("13900000301", "孙八");
		host.tap(R.id.personal_layout);
		assertTrue(host.waitFor(() -> AppHost.dialog() == null, 10000));
		// A fresh user opens the points screen with 0 points and the earn label visible.
		host.tap(R.id.jifen_layout);
		assertTrue(host.top() instanceof RewardsActivity);
		assertEquals(main.getString(R.string.your_points, 0), text(R.id.points_tv));
		assertEquals(View.VISIBLE, host.top().findViewById(R.id.earn_tv).getVisibility());

		// Only this test's own call adds points; the screen shows them when it comes back.
		((MyApplication) AppHost.app()).earnPoints(host.top(), 25);
		host.tap(R.id.add_hostel_layout);
		assertTrue(host.top() instanceof JoinHostelActivity);
		host.back();
		// Leaving the join screen asks for confirmation. Confirming returns to the points screen.
		host.dialogButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(host.top() instanceof RewardsActivity);
		assertEquals(main.getString(R.string.your_points, 25), text(R.id.points_tv));
		// With points earned, the earn label is hidden.
		assertEquals(View.GONE, host.top().findViewById(R.id.earn_tv).getVisibility());

		start(SpotAdActivity.class);
		assertTrue(host.screenText().contains(main.getString(R.string.no_available_ads)));
	}

	@Test
	public void myHostelsListsTheSignedInOwnersHostels() {
		host.tap(R.id.mine);
		host.tap(R.id.my_hostels_layout);
		assertTrue(host.top() instanceof MyHostelsActivity);
		// The user present at launch owns no hostels, so the nothing-found label shows.
		assertEquals(View.VISIBLE, host.top().findViewById(R.id.find_nothing).getVisibility());
		host.back();

		host.tap(R.id.settings);
		host.tap(R.id.logout);
		// This phone number registers an owner whose grid holds exactly one item, the Long id 107.
		register("13800000002", "周九");
		host.tap(R.id.mine);
		host.tap(R.id.my_hostels_layout);
		GridView grid = (GridView) host.top().findViewById(R.id.hostels_list);
		assertEquals(1, grid.getCount());
		assertEquals(107L, grid.getItemAtPosition(0));
		assertEquals(View.GONE, host.top().findViewById(R.id.find_nothing).getVisibility());

		// Tapping the grid cell opens that hostel's page, which loads its name.
		host.click(grid.getChildAt(0));
		assertTrue(host.top() instanceof ShowHostelActivity);
		assertTrue(host.waitForText("798艺术区客栈", 10000));
	}
}
