/*
 * Checks that place pictures are fetched from the replacement servers into the cache folder and
 * are then read back from it. It covers the list rows, the detail page, the fling viewer, the
 * setting for fetching without wifi, the user's own head photo stored over FTP, and clearing the
 * cache. Each check finds a list row by its text, climbs to the row the AdapterView holds, takes
 * the first ImageView inside it, and compares one pixel with the expected placeholder colour.
 * Tests that stop a server restart every server in a finally block, so later tests find them
 * running. The fetch helper skips the screens and calls the app's picture fetcher directly,
 * through an observer that removes itself once it has its answer.
 */
package com.dorlavex.hostel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvoria.common.ObjectType;
import com.dorlavex.hostel.providers.ObjectManager;
import com.dorlavex.hostel.providers.PeopleManager;
import com.dorlavex.hostel.ui.ShowContactActivity;
import com.dorlavex.hostel.ui.ShowPicturesActivity;
import com.dorlavex.hostel.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Observable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.FtpServer;
import stubserver.PictureServer;
import stubserver.StubServers;

/**
 * Pictures of the places, fetched over HTTP (http:// URLs) or FTP (bare names) from the
 * replacement servers into the app's cache folder, the picture viewer, the fetching setting,
 * the user's own head photo and clearing the cache.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicturesTest {
	/** Colours of the placeholder pictures (stubs/server/data/pictures). */
	private static final int GATE = 0xffb22222, HALL = 0xffdaa520, FRONT = 0xff4169e1;
	/**
	 * A fresh host and launched main activity for each test, set up by open.
	 */
	private AppHost host;
	private MainActivity main;

	@Before
	public void open() {
		host = new AppHost();
		// The position is set before launch, so the started app already has it.
		host.locate(AppHost.LAT, AppHost.LON);
		main = host.launch();
	}

	private static File cached(String path) {
		// Builds a path such as E_ScenicSpot/301/gate.png under the folder that
		// FileUtils.createCacheDir returns, so tests can check what the fetcher wrote.
		return new File(FileUtils.createCacheDir(), path);
	}

	/** The colour at the middle of the bottom row of the picture an image view shows, or 0 for none. */
	private static int shown(ImageView iv) {
		Drawable d = iv.getDrawable();
		// Only a bitmap exactly 96 pixels wide counts as a shown picture. Any other drawable, or a
		// bitmap of another width, gives 0, and the tests read 0 as "no fetched picture".
		if (!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap().getWidth() != 96) {
			return 0;
		}
		Bitmap b = ((BitmapDrawable) d).getBitmap();
		// For a 96-wide bitmap this reads x = 48 on the last row.
		return b.getPixel(b.getWidth() / 2, b.getHeight() - 1);
	}

	/** The picture of the list row showing this text. */
	private ImageView rowPicture(String text) {
		// The first TextView in the top window whose text contains the given text, found depth
		// first.
		View v = find(host.top().getWindow().getDecorView(), text);
		// Climbs until the view's parent is an AdapterView, so that v is the whole row. If the
		// text is missing or sits outside any list, v ends as null.
		while (v != null && !(v.getParent() instanceof AdapterView)) {
			v = (View) v.getParent();
		}
		return v == null ? null : firstImage(v);
	}

	/**
	 * A pre-order, depth-first search that returns the first match in child order. Matching is by
	 * substring, so a short text also matches any longer text that contains it.
	 */
	private static View find(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
			return v;
		}
		// The instanceof test runs on every pass of the loop, so a view that is not a ViewGroup
		// never enters it.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Walks the views in the same order as find, so it returns the row's first ImageView in layout
	 * order.
	 */
	private static ImageView firstImage(View v) {
		if (v instanceof ImageView) {
			return (ImageView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ImageView f = firstImage(((ViewGroup) v).getChildAt(i));
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	private boolean rowShows(String text, int colour) {
		// Polls for up to 10 seconds, because the row and its picture may appear after the list
		// does. On timeout it returns false rather than failing, and the callers assert on the
		// result.
		return host.waitFor(() -> {
			ImageView iv = rowPicture(text);
			return iv != null && shown(iv) == colour;
		}, 10000);
	}

	private void openScenicSpots() {
		host.tap("附近景点");
		// Waiting for a known spot name makes sure the list has loaded before a row is looked up.
		assertTrue(host.waitForText("天坛公园", 10000));
	}

	@Test
	public void picturesOnListAndDetailAreFetchedThenReadFromCache() {
		openScenicSpots();
		assertTrue(rowShows("故宫博物院", GATE));
		assertTrue(rowShows("天坛公园", HALL));
		// The two paths check both transports: one picture comes over HTTP and one over FTP, and
		// each must be over 100 bytes to be kept.
		assertTrue(cached("E_ScenicSpot/301/gate.png").length() > 100); // over HTTP
		assertTrue(cached("E_ScenicSpot/302/hall.png").length() > 100); // over FTP
		host.tap("故宫博物院");
		assertTrue(host.waitFor(() -> shown((ImageView) host.top().findViewById(R.id.picture_iv)) == GATE, 10000));
		// The first back leaves the detail page, the second leaves the list.
		host.back();
		host.back();

		// With both servers down, the second pass can only show pictures read from the cache
		// folder.
		PictureServer.stop();
		FtpServer.stop();
		try {
			openScenicSpots();
			assertTrue(rowShows("故宫博物院", GATE));
			assertTrue(rowShows("天坛公园", HALL));
		} finally {
			// Restarting every server even when an assertion fails keeps the other tests working.
			StubServers.startAll();
		}
	}

	private void fling(Activity a, float fromX, float toX) {
		// Sends a down, a move and an up event at y = 300 within 40 ms. For 300 → 20 the move
		// lands at x = 160. Settling afterwards lets the viewer act on the gesture.
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 300, 0));
		host.settle();
	}

	@Test
	public void viewerPagesThroughThePicturesWithAFling() {
		openScenicSpots();
		host.tap("故宫博物院");
		host.tap(R.id.picture_layout);
		Activity viewer = host.top();
		assertTrue(viewer instanceof ShowPicturesActivity);
		ImageView picture = (ImageView) viewer.findViewById(R.id.picture);
		assertTrue(host.waitFor(() -> shown(picture) == GATE, 10000));
		assertEquals("1/2", ((TextView) viewer.findViewById(R.id.progress)).getText().toString());

		// A right-to-left fling moves to the next picture, from "1/2" to "2/2". The left-to-right
		// fling after it goes back.
		fling(viewer, 300, 20);
		assertEquals("2/2", ((TextView) viewer.findViewById(R.id.progress)).getText().toString());
		assertTrue(host.waitFor(() -> shown(picture) == HALL, 10000));
		fling(viewer, 20, 300);
		assertEquals("1/2", ((TextView) viewer.findViewById(R.id.progress)).getText().toString());
		assertTrue(host.waitFor(() -> shown(picture) == GATE, 10000));
	}

	@Test
	public void withoutWifiPicturesAreFetchedOnlyWhenConfigured() {
		// Wifi is switched off before the list opens, so the first visit runs under the default
		// setting.
		host.wifi(false);

		openScenicSpots();
		// The condition is never true, so this only waits one second, giving a fetch time to
		// happen before its absence is checked.
		host.waitFor(() -> false, 1000);
		assertEquals(0, shown(rowPicture("故宫博物院")));
		assertFalse(cached("E_ScenicSpot/301/gate.png").exists());
		host.back();

		host.tap(R.id.settings);
		host.tap(R.id.configuration_layout);
		// The setting's label is disabled until its row is tapped. The tap turns it on and stores
		// the preference that is checked next.
		assertFalse(host.top().findViewById(R.id.pic_fetch_tv).isEnabled());
		host.tap(R.id.pic_fetching_layout);
		assertTrue(host.top().findViewById(R.id.pic_fetch_tv).isEnabled());
		assertTrue(Preferences.getEnabledPicFetchUnderGprs(Preferences.getDefaultSharedPrefs(main)));
		host.back();

		// Returns to the nearby tab, from which the list can be opened again.
		host.tap(R.id.nearby);
		openScenicSpots();
		assertTrue(rowShows("故宫博物院", GATE));
		assertTrue(cached("E_ScenicSpot/301/gate.png").exists());
	}

	@Test
	public void ownHeadPhotoIsStoredOverFtpAndFetchedBack() throws Exception {
		// Signs out and registers a new user, so the head photo is stored under a fresh user id.
		host.tap(R.id.settings);
		host.tap(R.id.logout);
		host.tap(R.id.register);
		host.type(R.id.register_phoneEditText, "13700000601");
		host.type(R.id.register_passwordEditText, "secret1");
		host.type(R.id.repeat_passwordEditText, "secret1");
		host.type(R.id.register_personNameEditText, "孙悟空");
		host.tap(R.id.register);
		assertTrue(host.waitFor(() -> host.top() == main && host.screenText().contains("孙悟空"), 10000));
		// This id builds both the FTP path and the cache path checked below.
		long userId = ((MyBaseApplication) main.getApplication()).getCurrentRole().getUserId();

		host.tap(R.id.personal_layout);
		Activity profile = host.top();
		assertTrue(profile instanceof ShowContactActivity);
		// Waits until no dialog is showing before tapping edit.
		assertTrue(host.waitFor(() -> AppHost.dialog() == null, 10000));
		host.tap(R.id.edit_btn);
		host.tap(R.id.change_layout);
		host.pickItem(0); // the camera
		// The photo is a single colour, so any pixel, here (48, 48), identifies it after the round
		// trip.
		Bitmap photo = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xff228b22);
		File file = new File(profile.getFilesDir(), "me.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		host.picture(file);
		host.picture(file);
		host.tap(R.id.save_btn);

		// The FTP server must hold the saved photo at E_Role/<userId>/_headphoto.png under its
		// root.
		File stored = new File(FtpServer.ROOT, "E_Role/" + userId + "/_headphoto.png");
		assertTrue(host.waitFor(() -> stored.length() > 100, 10000));
		host.back();

		host.tap(R.id.clear_cache_layout);
		host.dialogButton(AlertDialog.BUTTON_POSITIVE);
		File local = cached("E_Role/" + userId + "/_headphoto.png");
		// Clearing the cache removes the local copy and also the stored role, as the next
		// assertion checks.
		assertTrue(host.waitFor(() -> !local.exists(), 10000));
		assertNull(PeopleManager.getRole(main, userId));

		// The profile must fetch the photo back from FTP, which recreates the cached file.
		host.tap(R.id.personal_layout);
		ImageView head = (ImageView) host.top().findViewById(R.id.head_photo);
		assertTrue(host.waitFor(() -> head.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) head.getDrawable()).getBitmap().getPixel(48, 48) == 0xff228b22, 10000));
		assertTrue(local.exists());
		// Tapping the head photo opens a dialog with a larger view of the same picture.
		host.click(head);
		ImageView big = (ImageView) AppHost.dialog().findViewById(R.id.head_photo);
		assertEquals(0xff228b22, ((BitmapDrawable) big.getDrawable()).getBitmap().getPixel(48, 48));
	}

	@Test
	public void clearCacheEmptiesPicturesObjectsAndHistory() {
		// The first tap opens the nearby hostels screen and the second picks the category whose
		// text contains that word.
		host.tap("附近旅馆");
		assertTrue(host.waitForText("旅馆", 10000));
		host.tap("旅馆");
		assertTrue(rowShows("前门大街客栈", FRONT));
		host.tap("前门大街客栈");
		// Opening the detail page stores object 101 locally and adds the place to the history
		// list.
		assertTrue(host.waitFor(() -> ObjectManager.get(main, 101) != null, 10000));
		host.back();
		host.back();
		host.tap(R.id.mine);
		host.tap(R.id.history_layout);
		assertTrue(host.waitForText("前门大街客栈", 10000));
		host.back();

		host.tap(R.id.settings);
		host.tap(R.id.clear_cache_layout);
		host.dialogButton(AlertDialog.BUTTON_POSITIVE);
		// One confirmed clear removes the cached picture, the stored object and the history entry.
		assertTrue(host.waitFor(() -> !cached("E_Hostel/101/front.png").exists(), 10000));
		assertNull(ObjectManager.get(main, 101));
		host.tap(R.id.mine);
		host.tap(R.id.history_layout);
		// Waits half a second so the history list can load before its absence is asserted.
		host.waitFor(() -> false, 500);
		assertFalse(host.screenText().contains("前门大街客栈"));
		host.back();

		host.tap(R.id.nearby);
		host.tap("附近旅馆");
		assertTrue(host.waitForText("旅馆", 10000));
		host.tap("旅馆");
		// After the clear, the picture is fetched again and cached anew.
		assertTrue(rowShows("前门大街客栈", FRONT));
		assertTrue(cached("E_Hostel/101/front.png").exists());
	}

	/** Fetches one picture as the app's screens do and waits for the fetcher's answer. */
	private FetchResult fetch(long id, String url) {
		// Goes straight to the fetcher, always with type E_Hostel, to test its transport and its
		// rule for keeping files.
		RemoteResourceManager fetcher = ((MyBaseApplication) main.getApplication()).getPictureFetcher();
		AtomicReference<FetchResult> done = new AtomicReference<>();
		// The observer is built for this id and URL and registered before fetchUrl. An answer that
		// arrives quickly therefore reaches it.
		RemoteResourceManager.PictureFetchObserver observer = new RemoteResourceManager.PictureFetchObserver(id, url) {
			@Override
			public void fetchCompleted(Observable o, FetchResult result) {
				// The observer removes itself inside the callback, so later fetches in the same
				// test are not delivered to it.
				o.deleteObserver(this);
				done.set(result);
			}
		};
		fetcher.addObserver(observer);
		// fetchUrl must accept the request, and then the answer is awaited for up to 10 seconds.
		assertTrue(fetcher.fetchUrl(ObjectType.E_Hostel, id, url));
		assertTrue(host.waitFor(() -> done.get() != null, 10000));
		return done.get();
	}

	@Test
	public void httpUrlsComeOverHttpAndBareNamesOverFtp() {
		PictureServer.stop();
		try {
			assertFalse(fetch(101, "http://127.0.0.1:8090/E_Hostel/101/room.png").isSuccess());
			assertFalse(cached("E_Hostel/101/room.png").exists());
			assertTrue(fetch(102, "yard.png").isSuccess());
			assertTrue(cached("E_Hostel/102/yard.png").length() > 100);
		} finally {
			StubServers.startAll();
		}
		// After the restart the same URL succeeds, so the earlier failure does not block a later
		// fetch.
		assertTrue(fetch(101, "http://127.0.0.1:8090/E_Hostel/101/room.png").isSuccess());
	}

	@Test
	public void aFileOfAtMost100BytesIsNotKept() throws Exception {
		// Two files of zero bytes, 100 and 101 long, placed on the FTP server for id 109.
		File small = new File(FtpServer.ROOT, "E_Hostel/109/small.png");
		File big = new File(FtpServer.ROOT, "E_Hostel/109/big.png");
		Files.write(small.toPath(), new byte[100]);
		Files.write(big.toPath(), new byte[101]);
		// The fetcher reports success for both files, whether or not it keeps them.
		assertTrue(fetch(109, "small.png").isSuccess());
		assertTrue(fetch(109, "big.png").isSuccess());
		// Both files are deleted from the server, so any later success must come from the cache.
		assertTrue(small.delete() && big.delete());

		// Gone from the server: the kept file still answers, the small one is asked for again.
		assertTrue(fetch(109, "big.png").isSuccess());
		assertFalse(fetch(109, "small.png").isSuccess());
		assertFalse(cached("E_Hostel/109/small.png").exists());
	}
}
