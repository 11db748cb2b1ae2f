/*
 * Drives a login screen that restores the saved user name into the form, and also the
 * AES-decrypted password when the remember flag is set. After validating the input it encrypts the
 * password and sends a LogonRequest through ConnectionAgent. Server replies reach the
 * IServerAgentMessageListener, which is bound in onStart and unbound in onStop, and
 * repsonseHandler dispatches them by message code. On a successful logon, SyncRoleTask loads the
 * locally stored role in the background and completes login from it if its version matches the
 * server's; otherwise a GetSelfRoleInfoRequest fetches the role. mProgressDialog is shared by
 * these steps: each step replaces it and each reply dismisses it.
 */
package com.dorlavex.hostel.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvoria.common.MessageBase;
import com.solvoria.common.MessageCode;
import com.solvoria.common.RoleType;
import com.solvoria.interface2.roles.Role;
import com.solvoria.message.agent.user.GetSelfRoleInfoRequest;
import com.solvoria.message.agent.user.GetSelfRoleInfoResponse;
import com.solvoria.message.agent.user.LogonRequest;
import com.solvoria.message.agent.user.LogonResponse;
import com.dorlavex.hostel.ConnectionAgent;
import com.dorlavex.hostel.MyBaseApplication;
import com.dorlavex.hostel.MyDialog;
import com.dorlavex.hostel.Preferences;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.messenger.IServerAgentMessageListener;
import com.dorlavex.hostel.providers.PeopleManager;
import com.dorlavex.hostel.util.AesCrypt;

import org.apache.log4j.Logger;

public class LoginActivity extends Activity {

	/**
	 * One key serves both directions: it encrypts the password sent in sendLoginRequest (the value
	 * later saved to preferences) and decrypts the password read back from preferences in
	 * ensureUi.
	 */
	private static final String AES_CRYPT_KEY = "AES_KEY_PLACEHOLDER";
	private final Logger logger = Logger.getLogger(LoginActivity.class);

	// preference
	private SharedPreferences prefs;

	/**
	 * Both fields are set in sendLoginRequest and persisted only by processLogonResponse on result
	 * 0; mLogonPassword holds the encrypted form, never the typed text.
	 */
	private String mLogonUserName;
	private String mLogonPassword;

	private EditText mId;
	private EditText mPasswordEditText;
	private View mRememberPwdLayout;
	/**
	 * Mirrors the persisted remember-password flag; each click on mRememberPwdLayout flips it and
	 * saves it at once.
	 */
	private boolean mRememberPwdFlag;
	private ImageView mCheckedImgView;
	private ImageView mUnCheckedImgView;
	private View mRegister;

	/**
	 * Sent with every logon and saved with the user; nothing in this class reassigns it.
	 */
	private RoleType mRole = RoleType.E_Role_Tourist;

	// network listener
	private IServerAgentMessageListener listener;

	private MyBaseApplication appInstance;

	// progress dialog
	private MyDialog mProgressDialog;
	
	/**
	 * Role version reported by the logon response; SyncRoleTask.onPostExecute compares the locally
	 * stored role against it.
	 */
	private int mLatestRoleVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.debug("onCreate");
		// hide title on screen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Window features must be requested before setContentView adds content, so both calls come
		// first.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.login);
		appInstance = (MyBaseApplication) getApplication();
		// getting preference
		prefs = Preferences.getDefaultSharedPrefs(this);

		// The anonymous listener forwards decoded server messages to repsonseHandler and error
		// messages to errorHandler; serviceConnected is ignored.
		listener = new IServerAgentMessageListener(this) {

			@Override
			public void serviceConnected(boolean status) {
			}

			@Override
			public void errorMessageHandler(Message msg) {
				errorHandler(msg);
			}

			@Override
			public void MessageHandler(MessageBase justTouchResponse) {
				repsonseHandler(justTouchResponse);
			}
		};

		// update ui
		ensureUi();
	}

	@Override
	protected void onDestroy() {
		logger.debug("onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		logger.debug("onStart");
		// register listener
		ConnectionAgent.getInstance().doBindServerAgent(listener);
	}

	@Override
	protected void onStop() {
		logger.debug("onStop");
		ConnectionAgent.getInstance().doUnbindServerAgent(listener);
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		logger.debug("onResume");
	}

	@Override
	public void onPause() {
		logger.debug("onPause");
		super.onPause();
	}

	/**
	 * Wires the buttons and fills the form from preferences; onCreate calls it once, after
	 * setContentView, because every findViewById here needs the inflated layout.
	 */
	private void ensureUi() {

		Button login = (Button) findViewById(R.id.login);
		login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// validate shows its own error dialog, so a failed check just sends nothing.
				if (validate()) {
					sendLoginRequest();
				}
			}
		});

		Button cancelBtn = (Button) findViewById(R.id.cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// phone number
		mId = (EditText) findViewById(R.id.login_phoneEditText);
		// The stored user name goes into the field as stored, with no decryption, unlike the
		// password below.
		String crypt = Preferences.getLogonUserName(prefs);
		String username = crypt;
		try {
			if (!TextUtils.isEmpty(username)) {
				mId.setText(username);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// password
		mPasswordEditText = (EditText) findViewById(R.id.login_passwordEditText);

		mRememberPwdLayout = findViewById(R.id.remember_pwd);
		mRememberPwdLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				mRememberPwdFlag = !mRememberPwdFlag;
				Preferences.saveRememberPwdFlag(prefs, mRememberPwdFlag);
				updateCheckBox();
			}
		});
		mCheckedImgView = (ImageView) findViewById(R.id.checked);
		mUnCheckedImgView = (ImageView) findViewById(R.id.unchecked);
		
		// Defaults to true when nothing is stored, so a first run shows the box checked and tries
		// to restore a password; any decryption exception is caught and leaves the field empty.
		mRememberPwdFlag = Preferences.getRememberPwdFlag(prefs, true);
		if (mRememberPwdFlag) {
			String crypt_password = Preferences.getUserPassword(prefs);
			try {
				String text = AesCrypt.decrypt(AES_CRYPT_KEY, crypt_password);
				if (!TextUtils.isEmpty(text)) {
					mPasswordEditText.setText(text);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// update checkbox ui
		updateCheckBox();

		// register
		mRegister = findViewById(R.id.register);
		mRegister.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Register replaces this screen rather than stacking on it, because the activity
				// finishes right after starting RegisterActivity.
				Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
				intent.setAction(Intent.ACTION_MAIN);
				startActivity(intent);
				finish();
			}
		});
		
		// underline quick login text
		TextView quickLogin = (TextView) findViewById(R.id.quick_login_tv);
		// Wraps the label's existing text in <u> tags and parses it with Html.fromHtml so it
		// displays underlined.
		String htmlString="<u>" + quickLogin.getText().toString() + "</u>";
		quickLogin.setText(Html.fromHtml(htmlString));
	}

	/**
	 * Checks run in order and only the first failure is reported; for example, id "12345" (5
	 * characters) shows phone_number_error whatever the password is. The password message is
	 * formatted with the minimum of 6.
	 */
	private boolean validate() {
		logger.debug("validate()");
		boolean valid = true;
		// create alert dialog builder
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.app_logo_small);
		builder.setTitle(R.string.error);

		// phone number length
		if (mId.getText().length() < 6) {
			valid = false;
			builder.setMessage(R.string.phone_number_error);
		} else if (mPasswordEditText.getText().length() < 6) {
			valid = false;
			builder.setMessage(getResources().getString(R.string.password_error, 6));
		}

		if (!valid) {
			// The only button is Cancel with a null listener, which just closes the dialog, and
			// setCancelable(false) blocks dismissing it with back.
			builder.setNegativeButton(R.string.btn_cancel, null);
			builder.setCancelable(false);
			builder.create().show();
		}

		return valid;
	}

	/**
	 * Two image views act as one checkbox: exactly one of them is visible, chosen by
	 * mRememberPwdFlag.
	 */
	private void updateCheckBox() {
		logger.debug("updateCheckBox()");
		if (mRememberPwdFlag) {
			mCheckedImgView.setVisibility(View.VISIBLE);
			mUnCheckedImgView.setVisibility(View.GONE);
		} else {
			mUnCheckedImgView.setVisibility(View.VISIBLE);
			mCheckedImgView.setVisibility(View.GONE);
		}
	}

	/**
	 * send logon request
	 */
	private void sendLoginRequest() {
		logger.debug("sendLoginRequest() ");

		try {
			// Both values are trimmed, so "  abc123 " is encrypted and sent as "abc123".
			String plainText = mId.getText().toString().trim();
			mLogonUserName = plainText;
			plainText = mPasswordEditText.getText().toString().trim();
			mLogonPassword = AesCrypt.encrypt(AES_CRYPT_KEY, plainText);

			// If encryption yields an empty string or the name is empty, no request is sent and no
			// dialog appears.
			if (!TextUtils.isEmpty(mLogonPassword) && !TextUtils.isEmpty(mLogonUserName)) {
				LogonRequest logon = new LogonRequest();
				logon.setUsername(mLogonUserName);
				logon.setPassword(mLogonPassword);
				logon.setSoftversion(appInstance.getSoftversion());
				logon.setRoleType(mRole);
				boolean ret = ConnectionAgent.getInstance().sendMessage(logon);
				// The progress dialog appears only when sendMessage reports the message went out;
				// the matching response handler dismisses it.
				if (ret) {
					// show progress dialog
					mProgressDialog = appInstance.customizeProgressDialog(this);
					mProgressDialog.setMessage(getString(R.string.login_dialog_message));
					mProgressDialog.show();
				}
			}
		} catch (Exception e) {
			// Failures while encrypting or sending are only logged; the user gets no dialog.
			logger.error("@ERROR#Caught Exception logging in.", e);
		}
	}
	
	/**
	 * send get self role info request
	 */
	private void sendGetSelfInfoRequest() {
		logger.debug("sendGetSelfInfoRequest()");
		try {
			GetSelfRoleInfoRequest getRoleRequest = new GetSelfRoleInfoRequest();
			 getRoleRequest.setEager(true);
			 boolean ret = ConnectionAgent.getInstance().sendMessage(getRoleRequest);
			// Same pattern as the logon request; processRoleResponse dismisses this dialog.
			if (ret) {
				// show progress dialog
				mProgressDialog = appInstance.customizeProgressDialog(this);
				mProgressDialog.setMessage(getString(R.string.loading));
				mProgressDialog.show();
			}
		} catch (Exception e) {
			logger.error("@ERROR#Caught Exception to get user detail info.", e);
		}
	}

	/**
	 * message handler
	 * 
	 * @param response
	 */
	private void repsonseHandler(MessageBase response) {
		logger.debug("repsonseHandler");
		// Message codes other than these two are ignored.
		switch (response.getMessageCode()) {
		// logon response
		case MessageCode.LOGON_RESPONSE:
			logger.debug("Logon response received!");
			processLogonResponse((LogonResponse) response);
			break;
		
		// get self role info response
		case MessageCode.GET_ROLE_INFO_RESPONSE:
			logger.debug("GetSelfRoleInfoResponse received!");
			processRoleResponse((GetSelfRoleInfoResponse) response);
			break;
			
		default:
			break;
		}
	}

	/**
	 * Whatever the error, it only closes any open progress dialog; the contents of msg are not
	 * used.
	 */
	private void errorHandler(Message msg) {
		logger.debug("errorHandler ");
		// dismiss progress dialog
		if (mProgressDialog != null) mProgressDialog.dismiss();
	}

	private void processLogonResponse(LogonResponse response) {
		logger.debug("processLogonResponse " + response.toString());
		mProgressDialog.dismiss();
		// A result of 0 means success. mLatestRoleVersion is assigned after execute(), but
		// onPostExecute runs later on this same UI thread, so the task sees the new value.
		if (response.getResult() == 0) {
			PeopleManager.setLogonUser(response.getUserId());
			AsyncTask<Object, Void, Role> syncRoleTask = new SyncRoleTask();
			syncRoleTask.execute(response.getUserId());
			mLatestRoleVersion = response.getRoleVersion();
			
			// save username to preference
			Preferences.saveLogonUser(prefs, mLogonUserName, mLogonPassword, mRole);
		} else {
			// Falls back to fail_null_reason when the server gives no indication text.
			String s = TextUtils.isEmpty(response.getIndication()) ? getResources()
					.getString(R.string.fail_null_reason) : response.getIndication();
			new AlertDialog.Builder(this).setIcon(R.drawable.app_logo_small)
					.setTitle(R.string.info).setMessage(s)
					.setCancelable(false)
					.setPositiveButton(R.string.register, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							// close this dialog
							dialog.cancel();

							// go to register screen
							Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
							// With FLAG_ACTIVITY_CLEAR_TOP, an existing RegisterActivity in the
							// task is brought forward and the activities above it are cleared.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							finish();
						}
					}).setNegativeButton(R.string.btn_cancel,
							new DialogInterface.OnClickListener() {

								// Cancel only closes the dialog, leaving the form filled for
								// another attempt.
								public void onClick(DialogInterface dialog, int id) {
									// do nothing
								}
							}).create().show();
		}
	}

	private void processRoleResponse(GetSelfRoleInfoResponse response) {
		logger.debug("processRoleResponse " + response.toString());
		mProgressDialog.dismiss();
		// On success the role is handed to the application for background saving and login state
		// before the screen finishes; on failure an OK-only dialog keeps the user here.
		if (response.getResult() == 0) {
			Role role = response.getRole();

			// set role info
			appInstance.saveRoleInBackground(role);
			appInstance.setLogin(role);

			// finish
			finish();
		} else {
			String s = TextUtils.isEmpty(response.getIndication()) ? getResources()
					.getString(R.string.fail_null_reason) : response.getIndication();
			new AlertDialog.Builder(this).setIcon(R.drawable.app_logo_small)
					.setTitle(R.string.info).setCancelable(false).setMessage(s)
					.setPositiveButton(R.string.btn_ok, null).create().show();
		}
	}
	
	/**
	 * Runs the local role lookup: onPreExecute shows a loading dialog on the UI thread,
	 * doInBackground reads the role off it, and onPostExecute picks local login or a server fetch.
	 */
	private class SyncRoleTask extends AsyncTask<Object, Void, Role> {

		@Override
		protected void onPreExecute() {
			logger.debug("onPreExecute()");
			// show progress dialog
			mProgressDialog = appInstance.customizeProgressDialog(LoginActivity.this);
			mProgressDialog.setMessage(getResources().getString(R.string.loading));
			mProgressDialog.show();
		}

		@Override
		protected Role doInBackground(Object... params) {
			logger.debug("rebuild role info");
			long userId = -1;
			// The user id is expected as the single parameter; any other parameter count leaves -1
			// for PeopleManager.getRole.
			if (params != null && params.length == 1) {
				userId = (Long) params[0];
			}
			return PeopleManager.getRole(LoginActivity.this, userId);
		}

		@Override
		protected void onPostExecute(Role role) {
			mProgressDialog.dismiss();
			// Example: local version 5 against server version 5 logs in from the local role; local
			// version 4, or no local role, falls through to the server request.
			if (role != null && role.getVersion() == mLatestRoleVersion) {
				// if role version in database ==
				// the version on server side, do not
				// need to synchronize again
				logger.debug("role info rebuit success");
				appInstance.setLogin(role);
				finish();
			} else {
				logger.debug("role info rebuit failed, download latest role from server.");
				if (role != null) {
					logger.debug("role version in db:" + role.getVersion() + ", ver on server:" + mLatestRoleVersion);
				}
				// sendGetSelfInfoRequest shows a fresh progress dialog, which processRoleResponse
				// later dismisses.
				sendGetSelfInfoRequest();
			}
		}

		@Override
		protected void onCancelled() {
			logger.debug("role info rebuit cancelled");
			// Cancellation only closes the dialog; no server fetch follows.
			mProgressDialog.dismiss();
		}
	}
}
