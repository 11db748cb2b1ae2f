package com.dorlavex.hostel;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: `mvn -q test -Dtest=StartApp`, with the replacement servers up, the device located
 * and the app opened from its launcher. It prints what the first screen shows and writes
 * target/start.png. A user's actions follow from -Dstart.do="cmd; cmd; ..." or the file named by
 * -Dstart.script, one per line:
 * tap TEXT | tapid ID | type ID TEXT | item N | ok | cancel | neutral | back | wait TEXT |
 * sleep MS | locate LAT LON | maptap DX DY (pixels from the map's centre) | show | shot NAME |
 * picture FILE (another app's answer: gallery, camera or crop) | contact NAME NUMBER | wifi on|off |
 * crash TEXT | longpress TEXT | scroll (the front list to its end) | date YYYY-MM-DD
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AppHost.KilledProcess.class, AppHost.SentSms.class })
public class StartApp {
	/** The toast shown last, printed once. */
	private static Toast toast;

	@Test
	public void start() throws Exception {
		AppHost host = new AppHost();
		host.locate(AppHost.LAT, AppHost.LON);
		host.launch();
		host.waitFor(() -> false, 1500);
		show(host);
		host.screenshot(new File("target/start.png"));
		for (String line : commands()) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			System.out.println("> " + line);
			try {
				run(host, line);
			} catch (AssertionError | RuntimeException e) {
				System.out.println("! " + e.getMessage());
			}
			host.waitFor(() -> false, 300);
			show(host);
		}
	}

	private static List<String> commands() throws Exception {
		List<String> out = new ArrayList<>();
		String script = System.getProperty("start.script");
		if (script != null) {
			out.addAll(Files.readAllLines(new File(script).toPath(), StandardCharsets.UTF_8));
		}
		String inline = System.getProperty("start.do");
		if (inline != null) {
			out.addAll(Arrays.asList(inline.split(";")));
		}
		return out;
	}

	private static void run(AppHost host, String line) throws Exception {
		String[] p = line.split(" ", 3);
		switch (p[0]) {
		case "tap": host.tap(line.substring(4)); break;
		case "tapid": host.tap(id(p[1])); break;
		case "type": host.type(id(p[1]), p.length > 2 ? p[2] : ""); break;
		case "item": host.pickItem(Integer.parseInt(p[1])); break;
		case "ok": host.dialogButton(AlertDialog.BUTTON_POSITIVE); break;
		case "cancel": host.dialogButton(AlertDialog.BUTTON_NEGATIVE); break;
		case "neutral": host.dialogButton(AlertDialog.BUTTON_NEUTRAL); break;
		case "back": host.back(); break;
		case "wait": host.waitForText(line.substring(5), 15000); break;
		case "sleep": host.waitFor(() -> false, Long.parseLong(p[1])); break;
		case "locate": host.locate(Double.parseDouble(p[1]), Double.parseDouble(p[2])); break;
		case "maptap": {
			android.view.View m = host.top().findViewById(R.id.mapView);
			host.tapAt(m, m.getWidth() / 2f + Float.parseFloat(p[1]), m.getHeight() / 2f + Float.parseFloat(p[2]));
			break;
		}
		case "shot": host.screenshot(new File("target/" + p[1] + ".png")); break;
		case "picture": host.picture(new File(line.substring(8))); break;
		case "contact": host.contacts.add(p[1], p[2]); break;
		case "wifi": host.wifi(p[1].equals("on")); break;
		case "phone": host.phone(Arrays.asList("idle", "ringing", "offhook").indexOf(p[1])); break;
		case "away": host.away(); break;
		case "crash": {
			String text = line.substring(6);
			new Thread(() -> {
				throw new IllegalStateException(text);
			}).start();
			break;
		}
		case "longpress": host.longPress(line.substring(10)); break;
		case "scroll": host.scrollToEnd(list(host.top().getWindow().getDecorView())); break;
		case "date": {
			String[] d = p[1].split("-");
			((DatePickerDialog) AppHost.dialog()).updateDate(Integer.parseInt(d[0]), Integer.parseInt(d[1]) - 1,
					Integer.parseInt(d[2]));
			break;
		}
		case "show": break;
		default: System.out.println("unknown command: " + line);
		}
	}

	private static int id(String name) throws Exception {
		return R.id.class.getField(name).getInt(null);
	}

	/** The first visible list on the screen. */
	private static ListView list(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof ListView) {
			return (ListView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = list(((ViewGroup) v).getChildAt(i));
			if (l != null) {
				return l;
			}
		}
		return null;
	}

	private static void show(AppHost host) {
		if (host.top() == null) {
			System.out.println("[no screen left]");
			return;
		}
		System.out.println("[" + host.top().getClass().getSimpleName()
				+ (AppHost.dialog() != null ? " + dialog" : "") + "]");
		System.out.println(host.screenText());
		if (ShadowToast.getLatestToast() != toast) {
			toast = ShadowToast.getLatestToast();
			System.out.println("(toast: " + ShadowToast.getTextOfLatestToast() + ")");
		}
		for (android.content.Intent i : host.external) {
			System.out.println("(to another app: " + i + ")");
		}
		host.external.clear();
		for (String sms : AppHost.SentSms.SENT) {
			System.out.println("(SMS to " + sms + ")");
		}
		AppHost.SentSms.SENT.clear();
	}
}
