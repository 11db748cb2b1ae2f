package com.dorlavex.hostel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlavex.hostel.service.ConnectionService;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Android host's part, for the start and the tests: it starts the replacement servers, sets the
 * device's location, hands ConnectionService's binder to the app's bind, launches MainActivity from
 * the launcher intent and, like the system, starts the activities the app asks for and returns
 * their results. A user's taps and typing go through the views themselves.
 */
public final class AppHost {
	/** The device's position: Beijing, where most places of the data are. */
	public static final double LAT = 39.9087, LON = 116.3975;

	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<ShadowActivity.IntentForResult> started = new ArrayList<>();
	/** Intents meant for other apps (dialer, market, camera...), newest last. */
	public final List<Intent> external = new ArrayList<>();

	public AppHost() {
		setDefault("hostel.server.host", "127.0.0.1");
		setDefault("hostel.server.port", "30000");
		setDefault("hostel.ftp.host", "127.0.0.1");
		setDefault("hostel.ftp.port", "2121");
		setDefault("hostel.ota.host", "127.0.0.1:8091");
		setDefault("hostel.update.url", "http://127.0.0.1:8092/update");
		stubserver.StubServers.startAll();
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
				p.performClick();
				settle();
				return;
			}
		}
		v.performClick();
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
