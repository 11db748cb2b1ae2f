/*
 * Robolectric tests of the forms users send in, covering the join forms, error reports, feedback
 * and uncaught exceptions. Each test fills in a form and checks its refusal dialogs or toasts.
 * uploaded then polls the FTP stub's crash folder for a file with a given name start and text.
 * sentAll polls the app's own crash folder until no file with that name start remains, which shows
 * the stored copy was removed after sending. pickOnMap and pickPhoto drive the address and photo
 * steps that several forms share.
 */
package com.dorlavex.hostel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dorlavex.hostel.ui.JoinDealerActivity;
import com.dorlavex.hostel.ui.JoinHostelActivity;
import com.dorlavex.hostel.ui.JoinSpecialtyActivity;
import com.dorlavex.hostel.ui.JoinTAActivity;
import com.dorlavex.hostel.ui.ReportErrorActivity;
import com.dorlavex.hostel.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubserver.FtpServer;

/**
 * What the user sends in: the join forms, error reports, feedback and crash logs. Each is written
 * into iXiaoYao/crash/ and uploaded by ExceptionHandler to the FTP replacement's crash/ folder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.KilledProcess.class)
public class FormsTest {
	/**
	 * Created fresh in open() for every test.
	 */
	private AppHost host;
	private MainActivity main;

	@Before
	public void open() {
		host = new AppHost();
		host.locate(AppHost.LAT, AppHost.LON);
		main = host.launch();
	}

	/** The file with this name start and text that the FTP replacement received in crash/, once uploaded. */
	private File uploaded(String prefix, String text) {
		// A one-element array lets the polling lambda hand the match back, since a lambda can only
		// capture effectively final locals.
		File[] found = new File[1];
		host.waitFor(() -> {
			// listFiles returns null while the folder does not exist yet, and this is treated as
			// an empty folder, so polling goes on.
			File[] files = new File(FtpServer.ROOT, "crash").listFiles();
			for (File f : files == null ? new File[0] : files) {
				if (f.getName().startsWith(prefix) && read(f).contains(text)) {
					found[0] = f;
					return true;
				}
			}
			return false;
		}, 15000);
		// Stays null if nothing matched within 15 s; callers check for null before reading the
		// file.
		return found[0];
	}

	private static String read(File f) {
		try {
			return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// A file that cannot be read counts as empty text, so contains fails and the poll
			// simply tries again.
			return "";
		}
	}

	/** The app's crash folder holds nothing with this name start: what it stored was deleted. */
	private boolean sentAll(String prefix) {
		return host.waitFor(() -> {
			// Returns false while any matching file is still stored, so waitFor keeps polling for
			// up to 10 s.
			for (String name : FileUtils.createCrashDir().list()) {
				if (name.startsWith(prefix)) {
					return false;
				}
			}
			return true;
		}, 10000);
	}

	/** On SelectOnMapActivity: a tap on the map where the device is, "complete", then OK. */
	private void pickOnMap() {
		View map = host.top().findViewById(R.id.mapView);
		long t = SystemClock.uptimeMillis();
		// A down event and an up event 50 ms apart at the same point make a tap in the middle of
		// the map view.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, map.getWidth() / 2f, map.getHeight() / 2f, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, map.getWidth() / 2f, map.getHeight() / 2f, 0));
		host.settle();
		host.tap(main.getString(R.string.complete));
		// The confirmation dialog must name 北京 before OK is pressed, which shows the tapped point
		// was resolved to the device's city.
		assertTrue(host.waitFor(() -> AppHost.dialog() instanceof AlertDialog
				&& host.screenText().contains("北京"), 10000));
		host.dialogButton(AlertDialog.BUTTON_POSITIVE);
	}

	/** The photo dialog's gallery item; the gallery and the crop app (the host's part) hand back a picture. */
	private void pickPhoto(int layout, int colour) throws Exception {
		host.tap(layout);
		// Item 1 of the photo dialog is the gallery.
		host.pickItem(1);
		Bitmap picture = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
		picture.eraseColor(colour);
		File file = new File(host.top().getFilesDir(), "gallery.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The first result answers the gallery and the second the crop step, both with the same
		// file.
		host.picture(file);
		host.picture(file);
	}

	/**
	 * Checks that the refusal message is on screen, then dismisses it so the form can be edited
	 * again.
	 */
	private void refused(int message) {
		assertTrue(host.screenText().contains(main.getString(message)));
		host.dialogButton(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void joinHostel() throws Exception {
		host.tap("附近旅馆");
		assertTrue(host.waitForText("旅馆", 10000));
		host.tap("旅馆");
		assertTrue(host.waitForText("前门大街客栈", 10000));
		host.tap(R.id.container);
		assertTrue(host.top() instanceof JoinHostelActivity);

		host.tap(R.id.address_layout);
		pickOnMap();
		host.type(R.id.name, "胡同人家客栈");
		host.type(R.id.price, "150");
		// The phone number is checked before the picture, so the two refusals come in this order.
		host.tap(R.id.ok_btn);
		refused(R.string.input_phone_number);
		host.type(R.id.contact_number, "010-66668888");
		host.tap(R.id.ok_btn);
		refused(R.string.picture_required);
		pickPhoto(R.id.set_head_photo_layout, 0xff3366cc);
		host.tap(R.id.ok_btn);

		File xml = uploaded("Hostel_", "<name>胡同人家客栈</name>");
		assertTrue(xml != null && read(xml).contains("<contact>010-66668888</contact>"));
		// (?s) lets .* cross line breaks, so the whole file is replaced by the body of <pictures>;
		// for example, a file holding <pictures>p1.png</pictures> gives p1.png. That name is then
		// used as the prefix of the uploaded picture file.
		String picture = read(xml).replaceAll("(?s).*<pictures>(.*)</pictures>.*", "$1");
		// An empty text matches any content, and more than 100 bytes shows the image itself
		// arrived.
		assertTrue(uploaded(picture, "").length() > 100);
		assertTrue(sentAll("Hostel_") && sentAll(picture));
		assertTrue(host.top() instanceof com.dorlavex.hostel.ui.HotelsActivity);
	}

	@Test
	public void joinTicketAgent() {
		host.tap("附近票务代理");
		assertTrue(host.waitForText("北京站火车票代售点", 10000));
		host.tap(R.id.container);
		assertTrue(host.top() instanceof JoinTAActivity);

		host.type(R.id.name, "东单火车票代售点");
		host.tap(R.id.ok_btn);
		refused(R.string.select_address);
		host.tap(R.id.address_layout);
		pickOnMap();
		host.tap(R.id.category);
		// Takes the first category offered.
		host.pickItem(0);
		host.type(R.id.contact, "010-65250000");
		host.tap(R.id.ok_btn);

		File xml = uploaded("TA_", "<name>东单火车票代售点</name>");
		assertTrue(xml != null && read(xml).contains("<city>北京</city>"));
		assertTrue(sentAll("TA_"));
	}

	@Test
	public void joinSpecialtyAndDealer() throws Exception {
		host.tap("特产");
		assertTrue(host.waitForText("北京果脯", 10000));
		host.tap(R.id.container);
		assertTrue(host.top() instanceof JoinSpecialtyActivity);
		host.type(R.id.name, "茯苓饼");
		host.tap(R.id.ok_btn);
		refused(R.string.select_address);
		host.tap(R.id.address_layout);
		// This form's address is picked from the city list, filtered by full pinyin, and not from
		// the map.
		host.type(R.id.edit_filter, "hangzhou");
		host.tap("杭州");
		assertTrue(host.waitFor(() -> host.top() instanceof JoinSpecialtyActivity
				&& host.screenText().contains("杭州"), 10000));
		pickPhoto(R.id.set_head_photo_layout, 0xffcc9933);
		host.tap(R.id.ok_btn);
		File xml = uploaded("specialty_", "<name>茯苓饼</name>");
		// The chosen city is written in the shi element.
		assertTrue(xml != null && read(xml).contains("<shi>杭州</shi>"));
		assertTrue(sentAll("specialty_"));

		host.tap("北京果脯");
		// The dealer form is opened from a specialty's detail screen.
		host.tap(R.id.log_as_sp);
		assertTrue(host.top() instanceof JoinDealerActivity);
		host.tap(R.id.address_layout);
		pickOnMap();
		host.tap(R.id.ok_btn);
		refused(R.string.input_name);
		host.type(R.id.dealer_name, "果脯小铺");
		pickPhoto(R.id.select_pictrue_layout, 0xff993366);
		host.tap(R.id.ok_btn);
		xml = uploaded("Dealer_", "果脯小铺");
		assertTrue(xml != null && read(xml).contains("北京果脯"));
		assertTrue(sentAll("Dealer_"));
	}

	@Test
	public void reportError() {
		host.tap("附近旅馆");
		assertTrue(host.waitForText("旅馆", 10000));
		host.tap("旅馆");
		assertTrue(host.waitForText("前门大街客栈", 10000));
		host.tap("前门大街客栈");
		host.tap(R.id.error);
		assertTrue(host.top() instanceof ReportErrorActivity);
		host.tap(R.id.report_btn);
		// An empty report is refused with a toast rather than a dialog.
		assertEquals(main.getString(R.string.report_error_null), ShadowToast.getTextOfLatestToast());

		host.tap(R.id.number_error);
		host.type(R.id.change_number_et, "010-67029999");
		host.tap(R.id.report_btn);
		File report = uploaded("Error_", "010-67029999");
		assertTrue(report != null && read(report).contains("101,前门大街客栈"));
		assertTrue(sentAll("Error_"));
	}

	@Test
	public void feedback() {
		host.tap(R.id.settings);
		host.tap(R.id.feedback_layout);
		host.type(R.id.feedback_et, "太短了");
		host.tap(R.id.feedback_btn);
		// The refusal text is formatted with the minimum feedback length; the negative button
		// closes it and leaves the text field ready for new input.
		assertTrue(host.screenText().contains(main.getString(R.string.feedback_length, Constants.MIN_FEEDBACK_LENGTH)));
		host.dialogButton(AlertDialog.BUTTON_NEGATIVE);

		host.type(R.id.feedback_et, "希望多收录一些杭州的客栈");
		host.tap(R.id.feedback_btn);
		assertTrue(host.waitFor(() -> main.getString(R.string.thanks_feedback).equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(uploaded("FB_", "希望多收录一些杭州的客栈") != null);
		assertTrue(sentAll("FB_"));
	}

	@Test
	public void crashLog() throws Exception {
		// The exception is not caught in this thread, so it goes to the thread's
		// uncaught-exception handling, and the test expects a crash_ log with the message to be
		// uploaded.
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("crash in the background 42");
		});
		crashing.start();
		File log = uploaded("crash_", "crash in the background 42");
		assertTrue(log != null && read(log).contains("IllegalStateException"));
		assertTrue(sentAll("crash_"));
		// The join is bounded so that a thread that has not ended cannot hang the test.
		crashing.join(10000);
	}
}
