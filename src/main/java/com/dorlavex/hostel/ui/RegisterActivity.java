/*
 * Registers a new tourist account with the server agent and then signs the user in. onCreate
 * builds a listener that routes server messages into repsonseHandler and errors into errorHandler;
 * onStart binds it to ConnectionAgent and onStop unbinds it, so replies arrive only while the
 * screen is started. The register button runs validate and then sendRegisterRequest. A successful
 * RegisterResponse stores the user id, saves the credentials to preferences and sends a
 * GetSelfRoleInfoRequest; a successful answer to that records the role as the logged-in role and
 * closes the screen. mProgressDialog is shared by both requests and is dismissed by each response
 * handler or by errorHandler.
 */
package com.dorlavex.hostel.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.solvoria.common.MessageBase;
import com.solvoria.common.MessageCode;
import com.solvoria.common.RoleType;
import com.solvoria.interface2.roles.Role;
import com.solvoria.message.agent.user.GetSelfRoleInfoRequest;
import com.solvoria.message.agent.user.GetSelfRoleInfoResponse;
import com.solvoria.message.agent.user.RegisterRequest;
import com.solvoria.message.agent.user.RegisterResponse;
import com.dorlavex.hostel.ConnectionAgent;
import com.dorlavex.hostel.MyBaseApplication;
import com.dorlavex.hostel.MyDialog;
import com.dorlavex.hostel.Preferences;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.messenger.IServerAgentMessageListener;
import com.dorlavex.hostel.providers.PeopleManager;
import com.dorlavex.hostel.util.AesCrypt;

import org.apache.log4j.Logger;

public class RegisterActivity extends Activity {
	private final Logger logger = Logger.getLogger(RegisterActivity.class);
	private MyBaseApplication appInstance;
	private IServerAgentMessageListener listener;
	private MyDialog mProgressDialog;
	
	private SharedPreferences prefs;
	/**
	 * Kept between sending the register request and handling its response, because
	 * processRegisterResponse saves both once the server accepts the account.
	 */
	private String mLogonUserName;
	private String mLogonPassword;
	
	private EditText mId;
	private EditText mPasswordEditText;
	private EditText mRepeatPasswordEditText;
	private EditText mPersonNameEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.debug("onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(android.view.Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.register);
		
		appInstance = ((MyBaseApplication) getApplication());
		prefs = Preferences.getDefaultSharedPrefs(this);
		
		// The listener is created once here but receives messages only between the bind in onStart
		// and the unbind in onStop.
		listener = new IServerAgentMessageListener(RegisterActivity.this) {
			@Override
			public void MessageHandler(MessageBase message) {
				repsonseHandler(message);
			}
			@Override
			public void errorMessageHandler(Message msg) {
				errorHandler(msg);
			}
			@Override
			public void serviceConnected(boolean bSuccess) {
			}
		};
		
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
		ConnectionAgent.getInstance().doBindServerAgent(listener);
	}
	@Override
	protected void onStop() {
		logger.debug("onStop");
		ConnectionAgent.getInstance().doUnbindServerAgent(listener);
		super.onStop();
	}

	public void onResume() {
		super.onResume();
		logger.debug("onResume");
	}
	@Override
	public void onPause() {
		logger.debug("onPause");
		super.onPause();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the OK button of this dialog finishes the activity; the cancel button just closes
        // the dialog and leaves the typed fields as they are.
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
            builder.setIcon(R.drawable.app_logo_small);
            builder.setTitle(R.string.info);
            builder.setMessage(R.string.exit_when_editting);
            builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
 				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
 					RegisterActivity.this.finish();
 				}
 			}).setNeutralButton(R.string.btn_cancel, null).create().show();
            // Consume the key so the activity stays open until the user confirms.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	

	// ***********************************
	// UI code
	// ***********************************
	private void ensureUi() {
		logger.debug("ensureUi()");
        
		// The request is sent only when validate passes; on failure validate has already shown its
		// own error dialog.
		Button registerBtn = (Button) findViewById(R.id.register);
        registerBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (validate()) {
                    sendRegisterRequest();
                }
            }//end onClick
        });//end setOnClickListener

        Button cancelBtn = (Button) findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();
            }//end onClick
        });//end setOnClickListener

        mId = (EditText) findViewById(R.id.register_phoneEditText);
        mPasswordEditText = (EditText) findViewById(R.id.register_passwordEditText);
        // If the id field already holds text when the screen is built, focus moves to the password
        // field.
        if (!TextUtils.isEmpty(mId.getText())) {
        	mPasswordEditText.requestFocus();
        }

        mRepeatPasswordEditText = (EditText) findViewById(R.id.repeat_passwordEditText);
        mPersonNameEditText = (EditText) findViewById(R.id.register_personNameEditText);
	}


	// Validate the phone number, "Password" and "Repeat Password"
	// fields.  If everything is good then return true, otherwise
	// create an error dialog to display problem and return false.	
	private boolean validate() {
		logger.debug("validate()");
		boolean retVal = true;
		AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
        builder.setIcon(R.drawable.app_logo_small);
        builder.setTitle(R.string.error);

		// Checks run in order and only the first failure is reported: an id shorter than 6
		// characters stops here, so a bad password is not mentioned until the id is long enough.
		if (mId.getText().length() < 6) {
			// Phone number must have at least 6 characters.
			retVal = false;
			builder.setMessage(R.string.phone_number_error);
		} else if (mPasswordEditText.getText().length() == 0 
				|| mRepeatPasswordEditText.getText().length() == 0
				|| mPasswordEditText.getText().length() < 6
				|| mPasswordEditText.getText().length() != mRepeatPasswordEditText.getText().length()
				|| !mPasswordEditText.getText().toString().trim()
				.equals(mRepeatPasswordEditText.getText().toString().trim())) {
			// Password must have at least 6 characters and equal the repeat password.
			retVal = false;
			// Length is compared on the raw text but equality on trimmed text, so "abc123" and
			// "abc123 " (lengths 6 and 7) are rejected even though they trim to the same value.
			// The 6 fills the format argument of the password_error string.
			builder.setMessage(getResources().getString(R.string.password_error, 6));
		} 
		
		// One non-cancelable dialog with a single cancel button carries whichever message was set
		// above; nothing is shown when both checks pass.
		if (retVal == false) {
			builder.setNegativeButton(R.string.btn_cancel, null);
			builder.setCancelable(false);
			builder.create().show();
		}

		return retVal;
	}
	
	// Send the "Register" request to the service.
	// A progress dialog is shown while waiting for the response.
	private void sendRegisterRequest() {
		logger.debug("sendRegisterRequest()");

		try {
			// Both fields are trimmed before use, so the id and password that are sent and later
			// saved have no surrounding spaces.
			mLogonUserName = mId.getText().toString().trim();
			mLogonPassword = mPasswordEditText.getText().toString().trim();
			// The trimmed password is replaced by the value AesCrypt.encrypt returns, and that
			// value is both sent in the request and written to preferences after success.
			mLogonPassword = AesCrypt.encrypt("AES_KEY_PLACEHOLDER", mLogonPassword);

			String personName = null;
			// An empty person name falls back to the trimmed id. A name made only of spaces is not
			// empty here, so it is sent as an empty string after trimming.
			if(mPersonNameEditText.getText().length() == 0){
				personName = mId.getText().toString().trim();
			} else {
				personName = mPersonNameEditText.getText().toString().trim();
			}
			// Create a register request.
			RegisterRequest register = new RegisterRequest();
			register.setLogonUserName(mLogonUserName);
			register.setPassword(mLogonPassword);
			// Accounts created here always get the tourist role, the same role that is saved with
			// the credentials after success.
			register.setRole(RoleType.E_Role_Tourist);
			register.setPersonName(personName);
			register.setSoftVerCode(appInstance.getSoftVerCode());
			register.setSoftversion(appInstance.getSoftversion());

			// The progress dialog appears only when sendMessage returns true; if it returns false,
			// no dialog is shown and the button can be pressed again.
			boolean ret = ConnectionAgent.getInstance().sendMessage(register);
			if (ret) {
				mProgressDialog = ((MyBaseApplication)getApplication()).
						customizeProgressDialog(this);
				mProgressDialog.setMessage(getString(R.string.register_dialog_message));
				mProgressDialog.show();
			}
		} catch (Exception e) {
			// Any exception while encrypting, building or sending is only logged; no dialog tells
			// the user.
			logger.error("@ERROR#Caught Exception logging in.", e);
		}
	}

	// Build and send a GetSelfRoleInfoRequest message.
	private void sendGetSelfInfoRequest() {
		logger.debug("sendGetSelfInfoRequest()");
		try {
			// Called only from processRegisterResponse after the server accepts the account; the
			// new progress dialog replaces the reference to the one that was just dismissed.
			GetSelfRoleInfoRequest getRoleRequest = new GetSelfRoleInfoRequest();
			getRoleRequest.setEager(true);

			boolean ret = ConnectionAgent.getInstance().sendMessage(getRoleRequest);
			if (ret) {
				mProgressDialog = ((MyBaseApplication)getApplication()).
						customizeProgressDialog(this);
				mProgressDialog.setMessage(
						getResources().getString(R.string.loading));
				mProgressDialog.show();
			}
		} catch (Exception e) {
			logger.error("@ERROR#Caught Exception to get user detail info.", e);
		}		
	}

	/**
	 * Routes each server message by its code and casts it to the matching response class; any
	 * other code is ignored, so this screen reacts only to its own two replies.
	 */
	private void repsonseHandler(MessageBase response) {
		logger.debug("repsonseHandler " + response.toString());
		switch (response.getMessageCode()) {

		case MessageCode.REGISTER_RESPONSE:
			logger.debug("REGISTER_RESPONSE received!");
			processRegisterResponse((RegisterResponse) response);
			break;
		case MessageCode.GET_ROLE_INFO_RESPONSE:
			logger.debug("GET_ROLE_INFO_RESPONSE received!");
			getSelfRoleResponse((GetSelfRoleInfoResponse) response);
			break;
		default:
			break;
		}
	}

	/**
	 * A connection error only closes an open progress dialog; no message is shown and the form
	 * stays editable.
	 */
	private void errorHandler(Message msg) {
		logger.debug("errorHandler ");
		if (mProgressDialog != null) mProgressDialog.dismiss();
	}

	private void processRegisterResponse(RegisterResponse response) {
		logger.debug("processRegisterResponse " + response.toString());
		mProgressDialog.dismiss();

		// On result 0 the user id is stored first, then the role request goes out, then the id and
		// encrypted password are saved with the tourist role. The screen stays open until the role
		// response arrives.
		if (response.getResult() == 0) {
			// Get user id.
			PeopleManager.setLogonUser(response.getUserId());
			//register success, so try get person self detail info from server  
			sendGetSelfInfoRequest();
			//Save the user name and password.
			Preferences.saveLogonUser(prefs, mLogonUserName, mLogonPassword, RoleType.E_Role_Tourist);
		} else {
			// A missing or empty indication from the server falls back to the generic
			// fail_null_reason text.
			String errorMessage = TextUtils.isEmpty(response.getIndication())
					? getResources().getString(R.string.fail_null_reason)
					: response.getIndication();
			new AlertDialog.Builder(this).
			setIcon(R.drawable.app_logo_small).
			setTitle(R.string.info).
			setMessage(errorMessage).
			setCancelable(false).
			setNegativeButton(R.string.btn_cancel, null).
			create().
			show();
		}
	}

	private void getSelfRoleResponse(GetSelfRoleInfoResponse response) {
		logger.debug("getSelfRoleResponse " + response.toString());
		
			mProgressDialog.dismiss();
			// On result 0 the role is saved, set as the logged-in role, and the screen closes. On
			// failure, registration has already succeeded and the credentials are already saved;
			// only this error dialog is shown.
			if (response.getResult() == 0) {
				Role role = response.getRole();
				appInstance.saveRoleInBackground(role);
				appInstance.setLogin(role);
				finish();
			} else {
				String errorMessage = TextUtils.isEmpty(response.getIndication())
						? getResources().getString(R.string.fail_null_reason)
						: response.getIndication();
				new AlertDialog.Builder(this).
				setIcon(R.drawable.app_logo_small).
				setTitle(R.string.info).
				setMessage(errorMessage).
				setCancelable(false).
				setPositiveButton(R.string.btn_cancel, null).
				create().
				show();
			}
	}
}
