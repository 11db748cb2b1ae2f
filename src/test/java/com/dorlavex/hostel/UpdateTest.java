/*
 * Drives the app's start-up update check through AppHost against the UpdateServer replacement,
 * then asserts on dialogs, the downloaded file, the install intent and the stored last-check time.
 * Each test sets the offer before launch(), and the @After hook resets it. The last-check time
 * stays 0 while an update is pending and becomes positive once the check is settled, so the tests
 * use it to tell whether a check finished.
 */
package com.dorlavex.hostel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.dorlavex.hostel.util.FileUtils;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.UpdateServer;

/**
 * The update check at the app's start, against the update page replacement offering none, a newer
 * minor or a newer major version (the app is 3.0.0).
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private AppHost host;

	@Before
	public void open() {
		host = new AppHost();
		host.locate(AppHost.LAT, AppHost.LON);
	}

	@After
	public void offerNone() {
		// UpdateServer.offer is a static call, so an offer would carry into the next test without
		// this reset.
		UpdateServer.offer("none");
	}

	private static long lastCheck() {
		return Preferences.getLastAppUpdateCheck(Preferences.getDefaultSharedPrefs(AppHost.app()));
	}

	private boolean prompted(int message) {
		// Gives false if the message's text does not show within 10 seconds.
		return host.waitForText(AppHost.app().getString(message), 10000);
	}

	@Test
	public void newerMinorVersionIsOptionalAndDownloadsThenAsksToInstall() {
		UpdateServer.offer("3.1.0");
		host.launch();
		assertTrue(prompted(R.string.update_app));
		host.dialogButton(AlertDialog.BUTTON_POSITIVE);

		assertTrue(prompted(R.string.install_required));
		boolean progressShown = false;
		// Shown dialogs include dismissed ones, so this passes only if a progress dialog appeared
		// and was closed again.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			progressShown |= d instanceof CustomProgressDialog && !d.isShowing();
		}
		assertTrue(progressShown);
		File apk = new File(FileUtils.getAppBaseDir(), "hostel_ver_3.1.0.apk");
		assertTrue(apk.length() > 0);
		// Not yet recorded while the install prompt is still open.
		assertEquals(0, lastCheck());

		host.dialogButton(AlertDialog.BUTTON_POSITIVE);
		Intent install = host.external.get(host.external.size() - 1);
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getPath(), install.getData().getPath());
		assertTrue(lastCheck() > 0);
	}

	@Test
	public void newerMajorVersionIsMandatory() {
		UpdateServer.offer("4.0.0");
		host.launch();
		assertTrue(prompted(R.string.update_app_required));
		// A mandatory prompt must survive back.
		host.back();
		assertTrue(host.screenText().contains(AppHost.app().getString(R.string.update_app_required)));
	}

	@Test
	public void noUpdateShowsNothingAndNextCheckWaitsADay() {
		MainActivity main = host.launch();
		assertTrue(host.waitFor(() -> lastCheck() > 0, 10000));
		assertNull(AppHost.dialog());

		// Left and opened again the same day, with an update now offered: no check.
		host.back();
		// Back opens a dialog whose positive button finishes MainActivity.
		host.dialogButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
		UpdateServer.offer("4.0.0");
		long checked = lastCheck();
		host.launch();
		// Expected false: no dialog within 2 seconds, because the earlier check that day is still
		// recent.
		assertFalse(host.waitFor(() -> AppHost.dialog() != null, 2000));
		assertEquals(checked, lastCheck());
	}

	@Test
	public void olderMajorWithHigherMinorIsNoUpdate() {
		// Compared by major first: 2 < 3, so the higher minor, 9 > 0, does not count.
		UpdateServer.offer("2.9.0");
		host.launch();
		assertTrue(host.waitFor(() -> lastCheck() > 0, 10000));
		assertNull(AppHost.dialog());
	}
}
