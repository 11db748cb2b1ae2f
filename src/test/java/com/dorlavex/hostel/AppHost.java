package com.dorlavex.hostel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.dorlavex.hostel.service.ConnectionService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The Android host's part, for the start and the tests: it starts the replacement servers, sets the
 * device's location, hands ConnectionService's binder to the app's bind, launches MainActivity from
 * the launcher intent and, like the system, starts the activities the app asks for and returns
 * their results. A user's taps and typing go through the views themselves. The device's part: its
 * phonebook (DeviceContacts), its SMS service, its media store and its Wi-Fi.
 */
public final class AppHost {
	/** The device's position: Beijing, where most places of the data are. */
	public static final double LAT = 39.9087, LON = 116.3975;

	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<ShadowActivity.IntentForResult> started = new ArrayList<>();
	/** Intents meant for other apps (dialer, market, camera...), newest last. */
	public final List<Intent> external = new ArrayList<>();
	/** Those of them that wait for a result, with the activity that asked, newest last. */
	private final List<Map.Entry<Activity, Intent>> waiting = new ArrayList<>();
	/** The device's phonebook. */
	public final DeviceContacts contacts;

	public AppHost() {
		setDefault("hostel.server.host", "127.0.0.1");
		setDefault("hostel.server.port", "30000");
		setDefault("hostel.ftp.host", "127.0.0.1");
		setDefault("hostel.ftp.port", "2121");
		setDefault("hostel.ota.host", "127.0.0.1:8091");
		setDefault("hostel.update.url", "http://127.0.0.1:8092/update");
		stubserver.StubServers.startAll();
		contacts = Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(MediaFiles.class, MediaStore.AUTHORITY);
		// The device's SMS service, as a phone with a SIM has it (a local binder).
		ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
			private final Binder binder = new Binder();

			@Override
			public IBinder asBinder() {
				return binder;
			}
		});
	}

	/** The system's part of a crash: killing the app's own process ends the crashing thread here. */
	@Implements(android.os.Process.class)
	public static class KilledProcess extends ShadowProcess {
		@Implementation
		protected static void killProcess(int pid) {
			if (pid == android.os.Process.myPid()) {
				throw new ThreadDeath();
			}
		}
	}

	/** The device's SMS service that keeps each text the app sends, "number: text", newest last. */
	@Implements(SmsManager.class)
	public static class SentSms extends ShadowSmsManager {
		public static final List<String> SENT = new ArrayList<>();

		@Implementation
		@Override
		protected void sendTextMessage(String to, String center, String text, PendingIntent sent,
				PendingIntent delivered) {
			super.sendTextMessage(to, center, text, sent, delivered);
			SENT.add(to + ": " + text);
		}
	}

	/**
	 * The device's media store, the part the framework asks when a camera intent's file:// output
	 * leaves the app (MediaStore.scanFile): the file's content Uri, and the file behind it.
	 */
	public static class MediaFiles extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Uri uri = new Uri.Builder().scheme("content").authority(MediaStore.AUTHORITY).path(arg).build();
			shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(uri, () -> {
				try {
					return new FileOutputStream(arg);
				} catch (FileNotFoundException e) {
					throw new UncheckedIOException(e);
				}
			});
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, uri);
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static void setDefault(String key, String value) {
		if (System.getProperty(key) == null) {
			System.setProperty(key, value);
		}
	}

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Sets the device's GPS fix, as a phone's receiver would. */
	public void locate(double lat, double lon) {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(10);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
		shadowOf(lm).simulateLocation(l);
	}

	/** Turns the device's Wi-Fi on or off, and the system says so. */
	public void wifi(boolean on) {
		((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(on);
		app().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE,
				on ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED));
		settle();
	}

	/** The phone's call state changes (TelephonyManager.CALL_STATE_*), as the front screen hears it. */
	public void phone(int state) {
		shadowOf(top().getSystemService(TelephonyManager.class)).setCallState(state);
		settle();
	}

	/** The other app that the front screen started, such as the dialer, is shown and then left with Back. */
	public void away() {
		stack.get(stack.size() - 1).pause().stop().restart().start().resume();
		settle();
	}

	/**
	 * Answers the newest request to another app that waits for a result, as that app would, with the
	 * picture in this file: the gallery with its Uri, the camera by writing it to the asked output,
	 * the crop app (asked through a chooser) with the Bitmap, scaled to the asked size.
	 */
	public void picture(File file) throws IOException {
		Map.Entry<Activity, Intent> asked = waiting.remove(waiting.size() - 1);
		Intent request = asked.getValue();
		if (Intent.ACTION_CHOOSER.equals(request.getAction())) {
			request = request.getParcelableExtra(Intent.EXTRA_INTENT);
		}
		Intent data = new Intent();
		if (Intent.ACTION_PICK.equals(request.getAction())) {
			// The gallery's own copy: the app may delete the file it was given.
			File copy = new File(app().getCacheDir(), file.getName());
			Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			data.setData(Uri.fromFile(copy));
		} else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(request.getAction())) {
			Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			try (OutputStream out = app().getContentResolver().openOutputStream(output)) {
				Files.copy(file.toPath(), out);
			}
		} else if ("com.android.camera.action.CROP".equals(request.getAction())) {
			byte[] bytes = Files.readAllBytes(file.toPath());
			Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			data.putExtra("data", Bitmap.createScaledBitmap(b, request.getIntExtra("outputX", b.getWidth()),
					request.getIntExtra("outputY", b.getHeight()), true));
		} else {
			throw new AssertionError("no app answers " + request + " with a picture");
		}
		shadowOf(asked.getKey()).receiveResult(asked.getValue(), Activity.RESULT_OK, data);
		settle();
	}

	/** Opens the app as the launcher does; the system's part of binding ConnectionService is done first. */
	public MainActivity launch() {
		ConnectionService service = Robolectric.buildService(ConnectionService.class).create().get();
		ComponentName name = new ComponentName(app(), ConnectionService.class);
		shadowOf((android.app.Application) app()).setComponentNameAndServiceForBindService(name,
				service.onBind(new Intent(app(), ConnectionService.class)));
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		stack.add(c);
		started.add(new ShadowActivity.IntentForResult(launcher, -1, null));
		settle();
		return c.get();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Runs the main looper a little and follows the activities the app starts or finishes. */
	public void settle() {
		for (int round = 0; round < 20; round++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (!follow()) {
				return;
			}
		}
	}

	private boolean follow() {
		Activity top = top();
		if (top == null) {
			return false;
		}
		// Started activities are recorded by the instrumentation, whoever started them.
		ShadowActivity.IntentForResult ifr = shadowOf(top).getNextStartedActivityForResult();
		if (ifr != null) {
			Intent next = ifr.intent;
			ComponentName cn = next.getComponent();
			if (cn == null || !cn.getPackageName().equals(app().getPackageName())) {
				external.add(next);
				if (ifr.requestCode >= 0) {
					waiting.add(new AbstractMap.SimpleEntry<>(top, next));
				}
				return true;
			}
			try {
				@SuppressWarnings("unchecked")
				Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(cn.getClassName());
				stack.get(stack.size() - 1).pause().stop();
				ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, next).setup();
				stack.add(c);
				started.add(ifr);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			return true;
		}
		if (top.isFinishing() && stack.size() > 0) {
			ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
			ShadowActivity.IntentForResult how = started.remove(started.size() - 1);
			done.pause().stop().destroy();
			if (!stack.isEmpty()) {
				ActivityController<? extends Activity> back = stack.get(stack.size() - 1);
				if (how.requestCode >= 0) {
					shadowOf(back.get()).receiveResult(how.intent, shadowOf(done.get()).getResultCode(),
							shadowOf(done.get()).getResultIntent());
				}
				back.restart().start().resume();
			}
			return true;
		}
		return false;
	}

	/** Waits, with the main looper running, until the condition holds; false after the timeout. */
	public boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			settle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		settle();
		return condition.getAsBoolean();
	}

	public boolean waitForText(String text, long timeoutMs) {
		return waitFor(() -> screenText().contains(text), timeoutMs);
	}

	/** The dialog in front, if one is showing. */
	public static Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			Context owner = d.getContext();
			while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
				owner = ((ContextWrapper) owner).getBaseContext();
			}
			// A dialog left showing by a screen that has gone went with its window.
			if (d.isShowing() && !(owner instanceof Activity && ((Activity) owner).isDestroyed())) {
				return d;
			}
		}
		return null;
	}

	private View root() {
		Dialog d = dialog();
		return d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
	}

	/** The text a user sees: the front dialog's, else the top activity's. */
	public String screenText() {
		StringBuilder sb = new StringBuilder();
		collect(root(), sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			// A password field shows its dots, as on the screen.
			CharSequence t = tv.getTransformationMethod() != null
					? tv.getTransformationMethod().getTransformation(tv.getText(), tv) : tv.getText();
			if (t != null && t.length() > 0) {
				sb.append(t).append('\n');
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), sb);
			}
		}
	}

	/** Taps the visible view showing this text (or the list row holding it). */
	public void tap(String text) {
		View v = find(root(), text);
		if (v == null) {
			throw new AssertionError("no \"" + text + "\" on screen:\n" + screenText());
		}
		click(v);
	}

	public void tap(int id) {
		// A showing dialog covers the screen: only its own views can be tapped.
		View v = root().findViewById(id);
		if (v == null) {
			throw new AssertionError("no view " + id + " on screen" + (dialog() != null ? " (behind "
					+ dialog().getClass().getSimpleName() + ")" : "") + ":\n" + screenText());
		}
		click(v);
	}

	public void click(View v) {
		for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
			if (p.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) p.getParent();
				int pos = list.getPositionForView(p);
				list.performItemClick(p, pos, list.getItemIdAtPosition(pos));
				settle();
				return;
			}
			if (p.isClickable() || p.hasOnClickListeners()) {
				// A disabled view takes the tap and does nothing.
				if (p.isEnabled()) {
					p.performClick();
				}
				settle();
				return;
			}
		}
		if (v.isEnabled()) {
			v.performClick();
		}
		settle();
	}

	public void longPress(String text) {
		View v = find(root(), text);
		for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
			if (p.getParent() instanceof AdapterView
					&& ((AdapterView<?>) p.getParent()).getOnItemLongClickListener() != null) {
				AdapterView<?> list = (AdapterView<?>) p.getParent();
				int pos = list.getPositionForView(p);
				list.getOnItemLongClickListener().onItemLongClick(list, p, pos, list.getItemIdAtPosition(pos));
				settle();
				return;
			}
			if (p.getParent() instanceof AdapterView) {
				// A list with a context menu: the row's long press opens it.
				p.performLongClick();
				settle();
				return;
			}
		}
		v.performLongClick();
		settle();
	}

	/** The visible view showing exactly this text, else the first one containing it. */
	private static View find(View root, String text) {
		View v = find(root, text, true);
		return v != null ? v : find(root, text, false);
	}

	private static View find(View v, String text, boolean exact) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && ((TextView) v).getText() != null) {
			String shown = ((TextView) v).getText().toString();
			if (exact ? shown.equals(text) : shown.contains(text)) {
				return v;
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View f = find(g.getChildAt(i), text, exact);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/** Types into the edit field with this id, as a keyboard would replace its text. */
	public void type(int id, String text) {
		TextView v = (TextView) top().findViewById(id);
		if (dialog() != null && dialog().findViewById(id) != null) {
			v = (TextView) dialog().findViewById(id);
		}
		v.requestFocus();
		v.setText(text);
		settle();
	}

	/** Picks item n of the front list dialog. */
	public void pickItem(int n) {
		AlertDialog d = (AlertDialog) dialog();
		ListAdapter a = d.getListView().getAdapter();
		d.getListView().performItemClick(null, n, a.getItemId(n));
		settle();
	}

	/** Presses a button of the front dialog: AlertDialog.BUTTON_POSITIVE/NEGATIVE/NEUTRAL. */
	public void dialogButton(int which) {
		((AlertDialog) dialog()).getButton(which).performClick();
		settle();
	}

	public void back() {
		Activity a = top();
		Dialog d = dialog();
		if (d != null) {
			d.onBackPressed();
		} else {
			// A key press as the window delivers it: down, then up.
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
		settle();
	}

	/** Writes a PNG of the top activity's window. */
	public void screenshot(File file) throws Exception {
		View v = top().getWindow().getDecorView();
		int w = Math.max(v.getWidth(), 1), h = Math.max(v.getHeight(), 1);
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bmp));
		Dialog d = dialog();
		if (d != null) {
			View dv = d.getWindow().getDecorView();
			Canvas c = new Canvas(bmp);
			c.translate(Math.max(0, (w - dv.getWidth()) / 2), Math.max(0, (h - dv.getHeight()) / 2));
			dv.draw(c);
		}
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** A finger's tap on the view at (x, y) of its own area, e.g. a point on a map: down, then up. */
	public void tapAt(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
		settle();
	}

	/** Drags the list up with a finger until its end shows, as a user scrolls to the last row. */
	public void scrollToEnd(ListView list) {
		long t = SystemClock.uptimeMillis();
		float x = list.getWidth() / 2f, y = list.getHeight() - 5;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 40; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, x, y - i * 40, 0));
			settle();
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 3000, MotionEvent.ACTION_UP, x, y - 1600, 0));
		settle();
	}
}
