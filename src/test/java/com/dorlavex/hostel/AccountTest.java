/*
 * Drives the app through account tasks the way a user would, with AppHost doing taps and typing
 * and the stub server answering. Each test opens on the settings tab, where the logout button
 * signs in or out depending on state. A test then registers a fresh phone number and checks
 * screens, dialogs, preferences and the application's current role. Waits go through
 * AppHost.waitFor with a 10-second limit, because answers come back from the server
 * asynchronously. Tests that stop the server restart it in finally, since every test shares the
 * same server.
 */
package com.dorlavex.hostel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.dorlavex.hostel.messenger.IServerAgentMessageListener;
import com.dorlavex.hostel.ui.AccountActivity;
import com.dorlavex.hostel.ui.LoginActivity;
import com.dorlavex.hostel.ui.RegisterActivity;
import com.dorlavex.hostel.ui.ShowContactActivity;
import com.solvoria.common.MessageBase;
import com.solvoria.message.agent.hostel.GetLocalSpecialtyRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.AppServer;

/**
 * The account jobs, each from the app's start on the settings tab, with the replacement server
 * running. Every test registers its own phone number: the server keeps its users across tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Built anew for each test in open(). Its constructor sets the server properties and starts
	 * the stub servers before the app launches.
	 */
	private AppHost host;
	private MainActivity main;

	@Before
	public void open() {
		host = new AppHost();
		// The GPS fix is set before launch, so the app finds a last known location when it starts.
		host.locate(AppHost.LAT, AppHost.LON);
		main = host.launch();
		host.tap(R.id.settings);
	}

	/**
	 * Reads from the top activity only, never from a dialog that is showing over it.
	 */
	private String text(int id) {
		return ((TextView) host.top().findViewById(id)).getText().toString();
	}

	/**
	 * The repeat password is a separate argument so a test can enter a mismatch.
	 */
	private void fillRegister(String phone, String password, String repeat, String name) {
		host.type(R.id.register_phoneEditText, phone);
		host.type(R.id.register_passwordEditText, password);
		host.type(R.id.repeat_passwordEditText, repeat);
		host.type(R.id.register_personNameEditText, name);
		host.tap(R.id.register);
	}

	/** Settings → sign in → register; back on the settings tab, signed in. */
	private void register(String phone, String password, String name) {
		// On a signed-out settings tab, logout opens LoginActivity, and its register button opens
		// RegisterActivity.
		host.tap(R.id.logout);
		host.tap(R.id.register);
		fillRegister(phone, password, password, name);
		// Registration counts as done only once the app is back on main and the name field shows
		// the new user.
		assertTrue(host.waitFor(() -> host.top() == main && text(R.id.name).equals(name), 10000));
	}

	/** Settings → sign in (the settings button signs in, or out when signed in). */
	private void signIn(String phone, String password) {
		// No wait here: callers check the result themselves, with signedInAs or by waiting for an
		// error text.
		host.tap(R.id.logout);
		host.type(R.id.login_phoneEditText, phone);
		host.type(R.id.login_passwordEditText, password);
		host.tap(R.id.login);
	}

	private boolean signedInAs(String name) {
		return host.waitFor(() -> host.top() == main && text(R.id.name).equals(name), 10000);
	}

	@Test
	public void register() {
		host.tap(R.id.logout);
		host.tap(R.id.register);
		// The short number is rejected right after the tap, without a wait, and the error shows in
		// a dialog.
		fillRegister("12345", "secret1", "secret1", "张三");
		assertTrue(host.screenText().contains(main.getString(R.string.phone_number_error)));
		// While a dialog shows, tap(id) searches only the dialog's views. It must be closed before
		// the form's register button can be reached again.
		host.dialogButton(AlertDialog.BUTTON_NEGATIVE);
		fillRegister("13900000101", "secret1", "secret2", "张三");
		// The mismatched repeat brings up password_error formatted with 6.
		assertTrue(host.screenText().contains(main.getString(R.string.password_error, 6)));
		host.dialogButton(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(host.top() instanceof RegisterActivity);

		fillRegister("13900000101", "secret1", "secret1", "张三");
		assertTrue(signedInAs("张三"));
		assertEquals(main.getString(R.string.sign_out), text(R.id.logout));
	}

	@Test
	public void registerWithTakenPhoneShowsServersIndication() {
		// Registers first, so the second registration with the same number meets a user who
		// already exists.
		register("13900000102", "secret1", "李四");
		host.tap(R.id.logout); // sign out
		host.tap(R.id.logout); // sign in
		host.tap(R.id.register);
		fillRegister("13900000102", "secret2", "secret2", "李五");
		// The rejection text comes from the server and includes the number.
		assertTrue(host.waitForText("13900000102 已经注册", 10000));
		assertTrue(host.top() instanceof RegisterActivity);
	}

	@Test
	public void signInRemembersPassword() {
		register("13900000103", "secret1", "王五");
		// Signs out, and signIn's own logout tap then opens the login screen.
		host.tap(R.id.logout);
		signIn("13900000103", "secret1");
		assertTrue(signedInAs("王五"));

		// Sign out, then open the login screen, whose fields come back filled from the
		// preferences.
		host.tap(R.id.logout);
		host.tap(R.id.logout);
		assertTrue(host.top() instanceof LoginActivity);
		assertEquals("13900000103", text(R.id.login_phoneEditText));
		assertEquals("secret1", text(R.id.login_passwordEditText));

		// Without "remember password" the field stays empty next time, and a sign-in keeps no password.
		host.tap(R.id.remember_pwd);
		// Unchecking remember_pwd and cancelling returns to settings still signed out.
		host.tap(R.id.cancel);
		host.tap(R.id.logout);
		assertEquals("", text(R.id.login_passwordEditText));
		// The preferences are read through the login activity's context before signing in.
		SharedPreferences prefs = Preferences.getDefaultSharedPrefs(host.top());
		host.type(R.id.login_passwordEditText, "secret1");
		host.tap(R.id.login);
		assertTrue(signedInAs("王五"));
		assertNull(Preferences.getUserPassword(prefs));
		// nor does a registration
		host.tap(R.id.logout);
		register("13900000112", "secret1", "王七");
		assertNull(Preferences.getUserPassword(prefs));
	}

	@Test
	public void wrongPasswordShowsIndicationAndRegister() {
		register("13900000104", "secret1", "赵六");
		host.tap(R.id.logout);
		signIn("13900000104", "secret9");
		assertTrue(host.waitForText("密码错误", 10000));
		// tap(String) searches the front dialog, so it finds the register offered together with
		// the error.
		host.tap(main.getString(R.string.register));
		assertTrue(host.top() instanceof RegisterActivity);
	}

	@Test
	public void changePassword() {
		register("13900000105", "secret1", "钱七");
		host.tap(R.id.account_layout);
		assertTrue(host.top() instanceof AccountActivity);
		assertEquals("13900000105", text(R.id.login_username));
		// The wrong old password must be refused, while new and repeat are already valid.
		host.type(R.id.old_password, "secret9");
		host.type(R.id.new_password, "secret2");
		host.type(R.id.repeat_password, "secret2");
		host.tap(R.id.change_btn);
		assertTrue(host.waitForText(main.getString(R.string.old_password_error), 10000));
		host.dialogButton(AlertDialog.BUTTON_POSITIVE);

		// Only the old password is retyped; the new and repeat fields still hold secret2.
		host.type(R.id.old_password, "secret1");
		host.tap(R.id.change_btn);
		assertTrue(host.waitForText(main.getString(R.string.change_password_success), 10000));
		host.dialogButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(host.top() == main);

		host.tap(R.id.logout);
		// After the change, the old password must fail and the new one must succeed.
		signIn("13900000105", "secret1");
		assertTrue(host.waitForText("密码错误", 10000));
		host.dialogButton(AlertDialog.BUTTON_NEGATIVE);
		host.type(R.id.login_passwordEditText, "secret2");
		host.tap(R.id.login);
		assertTrue(signedInAs("钱七"));
	}

	@Test
	public void signOut() {
		register("13900000106", "secret1", "孙八");
		host.tap(R.id.logout);
		assertEquals(main.getString(R.string.logout_success), ShadowToast.getTextOfLatestToast());
		assertTrue(host.top() == main);
		assertEquals(main.getString(R.string.please_signin), text(R.id.name));
		assertEquals(main.getString(R.string.sign_in), text(R.id.logout));
		// Personal info asks to sign in again.
		host.tap(R.id.personal_layout);
		assertTrue(host.screenText().contains(main.getString(R.string.sign_in_required)));
	}

	@Test
	public void ownProfileShowsAndSavesNameAndSignature() throws Exception {
		register("13900000107", "secret1", "周九");
		host.tap(R.id.personal_layout);
		assertTrue(host.top() instanceof ShowContactActivity);
		assertTrue(host.waitFor(() -> text(R.id.name_tv).equals("周九"), 10000));
		// The profile shows the role's user id, and a new user starts with "0" points.
		long id = ((MyBaseApplication) AppHost.app()).getCurrentRole().getUserId();
		assertTrue(id > 0);
		assertEquals(String.valueOf(id), text(R.id.xiaoyao_id));
		assertEquals("0", text(R.id.jifen));

		host.tap(R.id.edit_btn);
		host.type(R.id.name_et, "周久");
		host.type(R.id.signature_et, "边走边看");
		// Back from the points, the profile is refreshed but keeps what was typed.
		host.tap(R.id.jifen_layout);
		host.back();
		assertTrue(host.waitFor(() -> AppHost.dialog() == null, 10000));
		assertEquals("周久", text(R.id.name_et));
		// A head photo from the gallery is cropped, and the gallery keeps its own file.
		host.tap(R.id.change_layout);
		// Item 1 leads to the gallery. The first picture() answers its pick and the second answers
		// the crop request that follows.
		host.pickItem(1);
		// A picture file from the stub server's data serves as the gallery image.
		File picked = new File("stubs/server/data/pictures/E_Hostel/101/front.png");
		host.picture(picked);
		host.picture(picked);
		assertTrue(new File(AppHost.app().getCacheDir(), picked.getName()).exists());
		host.tap(R.id.save_btn);
		// Waits for the save's progress dialog to close before leaving.
		assertTrue(host.waitFor(() -> AppHost.dialog() == null, 10000));
		host.back();
		assertTrue(host.top() == main);

		host.tap(R.id.personal_layout);
		// Reopening the profile must show the values saved on the server, not what was left in the
		// form.
		assertTrue(host.waitFor(() -> AppHost.dialog() == null && text(R.id.name_tv).equals("周久"), 10000));
		assertEquals("边走边看", text(R.id.signature_tv));
	}

	@Test
	public void locationReportKeepsCityOnServer() {
		register("13900000108", "secret1", "吴十");
		// Moves the fix to Hangzhou after signing in, so the city change belongs to this user.
		host.locate(30.2594, 120.1300);
		// The fix is geocoded, and the role's new city goes out in a LocationChangeNotify.
		MyBaseApplication app = (MyBaseApplication) AppHost.app();
		assertTrue(host.waitFor(() -> "杭州市".equals(app.getCurrentRole().getCurrentCity()), 10000));
		host.tap(R.id.personal_layout);
		assertTrue(host.waitFor(() -> text(R.id.city).equals("杭州市"), 10000));
	}

	/**
	 * True only if the banner is visible and shows exactly the given string resource.
	 */
	private boolean offline(int text) {
		return host.top().findViewById(R.id.offline_layout).getVisibility() == View.VISIBLE
				&& text(R.id.offline_textview).equals(main.getString(text));
	}

	/** Server down from the start: a sign-in closes its progress dialog and the header shows it; server up: gone. */
	@Test
	public void serverDownShowsOfflineBanner() {
		// The server is down before sign-in is tried. finally restarts it so the tests after this
		// one find it running.
		AppServer.stop();
		try {
			signIn("13900000109", "secret1");
			assertTrue(host.waitFor(() -> AppHost.dialog() == null, 10000));
			// Cancel leaves the login screen so the banner can be checked on main.
			host.tap(R.id.cancel);
			assertTrue(host.top() == main);
			assertTrue(offline(R.string.connection_server_lost));
		} finally {
			AppServer.start();
		}
		// After the restart, a registration succeeds and the banner disappears.
		register("13900000110", "secret1", "王二");
		assertEquals(View.GONE, main.findViewById(R.id.offline_layout).getVisibility());
	}

	/** Two requests handed over at once, before the first connection is up: both are answered. */
	@Test
	public void requestsSentBeforeTheConnectionAreAllAnswered() {
		List<MessageBase> answers = new ArrayList<>();
		// The listener is bound before either request is sent, so both answers reach this list.
		ConnectionAgent.getInstance().doBindServerAgent(new IServerAgentMessageListener(main) {
			@Override
			public void MessageHandler(MessageBase message) {
				answers.add(message);
			}

			@Override
			public void errorMessageHandler(Message msg) {
			}

			@Override
			public void serviceConnected(boolean isConnected) {
			}
		});
		ConnectionAgent.getInstance().sendMessage(new GetLocalSpecialtyRequest());
		ConnectionAgent.getInstance().sendMessage(new GetLocalSpecialtyRequest());
		// Exactly two answers are expected, one for each request.
		assertTrue(host.waitFor(() -> answers.size() == 2, 10000));
	}

	/** Server lost while signed in: the banner's re-logon signs out and the screens that listen close. */
	@Test
	public void lostServerReLogonClosesOpenScreens() {
		register("13900000111", "secret1", "郑一");
		host.tap(R.id.account_layout);
		// The server goes down after the account screen is open, so the password change is what
		// runs into the lost connection.
		AppServer.stop();
		try {
			host.type(R.id.old_password, "secret1");
			host.type(R.id.new_password, "secret2");
			host.type(R.id.repeat_password, "secret2");
			host.tap(R.id.change_btn);
			assertTrue(host.waitFor(() -> AppHost.dialog() == null && offline(R.string.connection_server_lost), 10000));

			// Tapping the banner offers re_logon, and confirming it signs out and returns to main.
			host.tap(R.id.offline_textview);
			assertTrue(host.screenText().contains(main.getString(R.string.re_logon)));
			host.dialogButton(AlertDialog.BUTTON_POSITIVE);
			assertTrue(host.top() == main);
			assertEquals(main.getString(R.string.sign_in), text(R.id.logout));
		} finally {
			AppServer.start();
		}
	}
}
