/*
 * Collects free-text feedback and uploads it off the UI thread as a text report through
 * Utils.save2FtpDir, once the entry is at least ten characters long. The send button's click
 * handler starts FtpStoreTask, which disables the button until onPostExecute re-enables it. The
 * task builds the report from the typed text, the signed-in user or a not-signed-in marker,
 * today's date and the package version, then toasts success or failure. The back key is
 * intercepted so that leaving goes through a confirmation dialog. A logout receiver is registered
 * in onCreate and unregistered in onDestroy.
 */
package com.dorlavex.hostel.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dorlavex.hostel.MyBaseApplication;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.service.ActivityLogoutReceiver;
import com.dorlavex.hostel.ui.fragment.HeaderFragment;
import com.dorlavex.hostel.util.StringFormatters;
import com.dorlavex.hostel.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;

import org.apache.log4j.Logger;

public class FeedbackActivity extends FragmentActivity {
	private final Logger logger = Logger.getLogger(FeedbackActivity.class);
	private EditText mFeedBack;
	private Button mSendViaEmailBtn;
	private MyBaseApplication appInstance;
	private ActivityLogoutReceiver mLoggedOutReceiver;

	/**
	 * Starts the screen with no extras, since nothing is read from its intent.
	 */
	public static void selfStartWithIntent(Context context) {
		Intent intent = new Intent(context, FeedbackActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.debug("onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.feedback_activity_layout);
		// register() returns the receiver itself so it can be kept for the matching unregister
		// call in onDestroy.
		mLoggedOutReceiver = new ActivityLogoutReceiver(this).register();
		appInstance = (MyBaseApplication) getApplication();
		updateHeaderFragmentName();

		mFeedBack = (EditText) findViewById(R.id.feedback_et);
		mSendViaEmailBtn = (Button) findViewById(R.id.feedback_btn);
		mSendViaEmailBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Entries shorter than 10 characters get a dialog with only a cancel button;
				// exactly 10 already passes, e.g. a 9-character entry is blocked and a
				// 10-character one starts the upload.
				int limitLength = 10;
				if (mFeedBack.getText().length() < limitLength) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							FeedbackActivity.this);
					builder.setMessage(getResources().getString(
							R.string.feedback_length, limitLength));
					builder.setNegativeButton(R.string.btn_cancel, null);
					builder.setCancelable(false);
					builder.create().show();
				} else {
					// A fresh task object is created on each click, since an AsyncTask instance
					// can be executed only once.
					new FtpStoreTask().execute();
				}
			}
		});
	}

	/**
	 * Replaces whatever sits in the header container with a new HeaderFragment titled with the
	 * feedback string, without a back-stack entry so Back does not pop it.
	 */
	private void updateHeaderFragmentName() {
		HeaderFragment fragment = HeaderFragment
				.newInstance(getResources().getString(
						R.string.feedback_activity));
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.disallowAddToBackStack();
		ft.replace(R.id.header_fragment, fragment);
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
	}

	@Override
	protected void onStop() {
		logger.debug("onStop");
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		logger.debug("onResume");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		logger.debug("onPause");
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Cancel is a neutral button with no listener, so it only dismisses the dialog and the
			// typed text stays.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.app_logo_small);
			builder.setTitle(R.string.info);
			builder.setMessage(R.string.exit_when_editting);
			builder.setPositiveButton(R.string.btn_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							finish();
						}
					})
					.setNeutralButton(R.string.btn_cancel, null)
					.create().show();
			// the activity is closed only from the confirmation dialog
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Reads versionName and versionCode of this app's own package; if the lookup throws, it falls
	 * back to a fixed unknown-version message so the report always ends with a version line.
	 */
	private String getVersionInfo() {
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			return "Version:" + info.versionName + ", VersionCode:"
					+ info.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "Unknown package version information.";
	}
	
	private class FtpStoreTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			logger.debug("onPreExecute()");
			// Disabling the button on the UI thread before the background work blocks a second
			// upload from being started while this one runs.
			mSendViaEmailBtn.setEnabled(false);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			logger.debug("doInBackground");
			// Each section ends with CRLF except the version line, which is appended last with no
			// trailing break.
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("Feedback:");sbuf.append("\r\n");
			sbuf.append(mFeedBack.getText().toString());sbuf.append("\r\n");
			
			sbuf.append("Feedback from: ");
			if (appInstance.isUserSignedIn()){
				 sbuf.append("Id:" + appInstance.getCurrentRole().getUserId() + ", "+ appInstance.getCurrentRole().getUser().getPersonName());
			}else {
				sbuf.append("Not-Sign-In-User.");
			}
			sbuf.append("\r\n");
			sbuf.append("Feedback time: " + StringFormatters.formatDateOnly(Calendar.getInstance().getTime()));
			sbuf.append("\r\n");
			sbuf.append(getVersionInfo());
			// The file name varies by millisecond, as FB_ followed by the current epoch
			// milliseconds and .xml; the Boolean from save2FtpDir is what onPostExecute receives.
			return Utils.save2FtpDir("FB_"+System.currentTimeMillis()+".xml", sbuf.toString());
		}

		@Override
		protected void onPostExecute(Boolean result) {
			mSendViaEmailBtn.setEnabled(true);
			// The text is cleared only on success, so a failed upload leaves it in place for
			// another try; the button is re-enabled in both cases.
			if (result) {
				mFeedBack.getText().clear();
				Toast.makeText(FeedbackActivity.this, R.string.thanks_feedback, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(FeedbackActivity.this, R.string.upload_fail, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
