/*
 * Lets a signed-in user change their password. The Change button first validates the three fields
 * on screen. It then sends a ChangePasswordRequest holding the AES-encrypted old and new passwords
 * through ConnectionAgent and shows a progress dialog. The server reply reaches repsonseHandler
 * through the listener bound in onStart, which closes the dialog and shows the result. A success
 * result finishes the activity once the user presses OK. The logout receiver is registered in
 * onCreate and released in onDestroy.
 */
package com.dorlavex.hostel.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solvoria.common.MessageBase;
import com.solvoria.common.MessageCode;
import com.solvoria.common.ResponseBase;
import com.solvoria.message.agent.user.ChangePasswordRequest;
import com.solvoria.message.agent.user.ChangePasswordResponse;
import com.dorlavex.hostel.ConnectionAgent;
import com.dorlavex.hostel.MyBaseApplication;
import com.dorlavex.hostel.MyDialog;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.messenger.IServerAgentMessageListener;
import com.dorlavex.hostel.service.ActivityLogoutReceiver;
import com.dorlavex.hostel.ui.fragment.HeaderFragment;
import com.dorlavex.hostel.util.AesCrypt;
import com.umeng.analytics.MobclickAgent;

import org.apache.log4j.Logger;

public class AccountActivity extends FragmentActivity {
	private final Logger logger = Logger.getLogger(AccountActivity.class);
    private IServerAgentMessageListener serverMessageListener;
    private MyDialog mProgressDialog;
    private TextView mLoginUsername;
    private EditText mOldPassword, mNewPassword, mRepeatPassword;
    private Button mChangeBtn;
    private ActivityLogoutReceiver mLoggedOutReceiver;
    private MyBaseApplication appInstance;  
	
	public static void selfStartWithIntent(Context context) {
		Intent intent = new Intent(context, AccountActivity.class);
		context.startActivity(intent);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.debug("onCreate");
	    // Window features must be requested before setContentView, or Android throws.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);   
	    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	    setContentView(R.layout.account_activity_layout);
	    
	    mLoggedOutReceiver = new ActivityLogoutReceiver(this).register();
        appInstance = (MyBaseApplication) getApplication();
        
        // Server traffic for this screen goes through this listener while the activity is started.
        // Both replies and errors dismiss the progress dialog.
        serverMessageListener = new IServerAgentMessageListener(this) {
        	
        	@Override
			public void serviceConnected(boolean on) {
        		
			}			
			
			@Override
			public void MessageHandler(MessageBase message) {
				repsonseHandler(message);
			}
			
			@Override
			public void errorMessageHandler(Message msg) {
				if (mProgressDialog != null) mProgressDialog.dismiss();
			}
		};
		
		updateHeaderFragmentName();
		
		mLoginUsername = (TextView)this.findViewById(R.id.login_username);
		
		mOldPassword = (EditText)this.findViewById(R.id.old_password);
		mNewPassword = (EditText)this.findViewById(R.id.new_password);
		mRepeatPassword = (EditText)this.findViewById(R.id.repeat_password);
		
		mChangeBtn = (Button)this.findViewById(R.id.change_btn);
		
		mChangeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The request is sent only when every field check passes. Otherwise
				// passwordValidate has already shown the reason.
				if (passwordValidate()) {
					changePassword();
				}
			}
		});
	}
	
	private void fillUi() {
		// Runs on each resume. If reading the user fails, the label keeps its previous text.
		if (appInstance.isUserSignedIn()) {
			String crypt;
			try {
				crypt = appInstance.getCurrentRole().getUser().getLogonUserName();
				mLoginUsername.setText(crypt);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns whether the agent accepted the request. The progress dialog opens only in that case.
	 * Any exception, including one from encryption, yields false and no dialog.
	 */
	private boolean changePassword() {
		logger.debug("saveUserinfo ");
		String plaintext;
		ChangePasswordRequest change = new ChangePasswordRequest();
		boolean out = false;
		
		try {
	    	plaintext = mOldPassword.getText().toString();
			change.setOldPassword(AesCrypt.encrypt("AES_KEY_PLACEHOLDER", plaintext));
	    	plaintext = mNewPassword.getText().toString();
			// Only the new field is sent; validation has already made it equal to the repeat
			// field.
			change.setNewPassword(AesCrypt.encrypt("AES_KEY_PLACEHOLDER", plaintext));
			out = ConnectionAgent.getInstance().sendMessage(change);
	    	
	    	if (out) {
	    		mProgressDialog = appInstance.customizeProgressDialog(AccountActivity.this);
	    		mProgressDialog.setMessage(getResources().getString(R.string.saving));
	    		mProgressDialog.show();
	    	}
	    	
        } catch(Exception e) {
        	e.printStackTrace();
        	out = false;
        }
                
		return out;
	}
	
	/**
	 * Checks run in order, and the first failure sets the alert text. For example, old "abc123"
	 * with new and repeat both "abc123" passes the length and match checks. It then fails the last
	 * check, with password_not_changed.
	 */
	private boolean passwordValidate() {
		boolean out = true;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);;
		builder.setTitle(R.string.info);
		
		if (mOldPassword.getText().length() < 6) {
			out = false;
			builder.setMessage(R.string.old_password_error);
		} else if (mNewPassword.getText().length() == 0
				|| mRepeatPassword.getText().length() == 0
				|| mNewPassword.getText().length() < 6
				|| !mNewPassword.getText().toString().equals(mRepeatPassword.getText().toString())) {
			
			out = false;
			// The minimum length 6 is passed in as the format argument of the message string.
			builder.setMessage(getResources().getString(R.string.password_error
					, 6));
		} else if (mOldPassword.getText().toString().
				equals(mRepeatPassword.getText().toString())) {
			out = false;
			builder.setMessage(R.string.password_not_changed);
		}
		
		// A failure shows a non-cancelable alert with only a Cancel button and leaves the fields
		// as they are.
		if (!out) {
			builder.setCancelable(false);
			builder.setNegativeButton(R.string.btn_cancel, null);
			builder.create().show();
		}
		
		return out;
	}
	
    private void updateHeaderFragmentName() {
    	HeaderFragment f = HeaderFragment.newInstance(getResources().getString(R.string.xiaoyao_account));
    	FragmentManager fragmentManager = this.getSupportFragmentManager();
    	FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.disallowAddToBackStack();
        ft.replace(R.id.header_fragment, f);
        ft.commit();
    }
    
    @Override
    protected void onDestroy() {
    	logger.debug("onDestroy");
    	mLoggedOutReceiver.unregister();
    	super.onDestroy();
    }
    
    @Override
	protected void onStart() {
        super.onStart();
        logger.debug("onStart");
		// Binding in onStart and unbinding in onStop means replies that arrive while the activity
		// is stopped are not handled here.
		ConnectionAgent.getInstance().doBindServerAgent(serverMessageListener);
	}
	
    @Override
    protected void onStop() {
    	logger.debug("onStop");
    	ConnectionAgent.getInstance().doUnbindServerAgent(serverMessageListener);
        super.onStop();
    }
    
	@Override
    protected void onResume() {
    	super.onResume();
    	logger.debug("onResume");
    	fillUi();
        MobclickAgent.onResume(this);
    }
	
    @Override
    protected void onPause() {
    	logger.debug("onPause");
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
    private void repsonseHandler(MessageBase msg) {
    	logger.debug("repsonseHandler");
    	if (mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();
    	
    	// Every message delivered here is treated as a ResponseBase; only CHANGE_PASSWORD_RESPONSE
    	// is acted on.
    	ResponseBase response = (ResponseBase) msg;
    	
    	switch (response.getMessageCode()) {
    	case MessageCode.CHANGE_PASSWORD_RESPONSE: // change password response
    		changePasswordResponse((ChangePasswordResponse) response);
    		break;
    	default:
    		break;
    	}
    }
    
    private void changePasswordResponse(final ChangePasswordResponse response) {
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
 
    	// 0 means success; -7 and -8 map to the wrong-old-password and length messages. Any other
    	// code shows the server's own indication text.
    	switch (response.getResult()) {
    	case 0:{
    		builder.setTitle(R.string.info);
    		builder.setMessage(getResources().getString(R.string.change_password_success));
    		break;
    		}
    	case -7:{
    		builder.setTitle(R.string.error);
    		builder.setMessage(getResources().getString(R.string.old_password_error));
    		break;}
    	case -8:{
    		builder.setTitle(R.string.error);
    		builder.setMessage(getResources().getString(R.string.password_length_error));
    		break;}
    	default:{
    		builder.setTitle(R.string.error);
    		builder.setMessage(response.getIndication());
    		break;}
    	}
    	
    	builder.setCancelable(false);
    	builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// The activity closes only after a success is acknowledged, so after an error the
				// user can try again.
				if (response.getResult() == 0) finish(); // do finish operation when change password success
			}
		});
    	builder.create().show();
    }

}
