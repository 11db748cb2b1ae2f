/*
 * Lets a user pick one or more kinds of error for an item and upload a text report about it. The
 * caller passes the item id and name through selfStartWithIntent, and onCreate reads them, sets
 * the header fragment and wires four selectable labels. Clicking a label toggles it in
 * mSelectedView and, for three of the labels, shows or hides an edit field; every toggle or edit
 * rebuilds mContentTV through updateErrors. The report button runs FtpStoreTask, which formats the
 * report in the background, stores it with Utils.save2FtpDir and, on success, thanks the user and
 * closes the screen.
 */
package com.dorlavex.hostel.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlavex.hostel.MyBaseApplication;
import com.dorlavex.hostel.MyDialog;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.service.ActivityLogoutReceiver;
import com.dorlavex.hostel.ui.fragment.HeaderFragment;
import com.dorlavex.hostel.util.StringFormatters;
import com.dorlavex.hostel.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class ReportErrorActivity extends FragmentActivity {
	private final Logger logger = Logger.getLogger(ReportErrorActivity.class);
	/**
	 * Intent extra keys written by selfStartWithIntent and read back in onCreate.
	 */
	public final static String EXTRA_NAME = "name";
	public final static String EXTRA_ID = "id";
	
	private MyBaseApplication appInstance;
	private FragmentManager mFm;
	
	private MyDialog mProgressDialog;
	private ActivityLogoutReceiver mLoggedOutReceiver;
	private Long mId;
	private String mName;
	
	private Button mReportBtn;
	
	// Error results:
	private TextView mNumberErr;
	private TextView mNameErr;
	private TextView mOtherErr;
	private TextView mClosed;
	
	private EditText mOtherErrET;
	private EditText mChgNumber;
	private EditText mChgName;
	
	private TextView mContentTV;
	
	/**
	 * Selected labels in the order they were clicked; updateErrors writes them into the report in
	 * this order. No label appears twice, because doClick removes a label that is already present.
	 */
	private ArrayList<TextView> mSelectedView;
	
	public static void selfStartWithIntent(Context context, long objectId, String name) {
		Intent intent = new Intent(context, ReportErrorActivity.class);
		intent.putExtra(ReportErrorActivity.EXTRA_ID, objectId);
		intent.putExtra(ReportErrorActivity.EXTRA_NAME, name);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		logger.debug("onCreate");
		//Remove title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE); 

		requestWindowFeature(android.view.Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.report_error_activity_layout);
		
		appInstance = ((MyBaseApplication) getApplication());
		
		mFm = getSupportFragmentManager();
		
		// Registered here and unregistered in onDestroy, so the receiver lives for the whole
		// activity.
		mLoggedOutReceiver = new ActivityLogoutReceiver(this).register();
		
		Intent intent = getIntent();
		// A missing id extra reads as -1, and that value then appears in the report text.
		mId = intent.getLongExtra(ReportErrorActivity.EXTRA_ID, -1);
		mName = intent.getStringExtra(ReportErrorActivity.EXTRA_NAME);
		
		updateHeaderFragmentName();
		
		mSelectedView = new ArrayList<TextView>();

		initUi();
	}

	@Override
	protected void onDestroy() {
		logger.debug("onDestroy");
		mLoggedOutReceiver.unregister();;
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
        // Only the OK button of this dialog finishes the activity; the cancel button keeps the
        // current selection and typed text.
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(ReportErrorActivity.this);
            builder.setIcon(R.drawable.app_logo_small);
            builder.setTitle(R.string.info);
            builder.setMessage(R.string.exit_when_editting);
            builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
 				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
 					ReportErrorActivity.this.finish();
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
	private void initUi() {
		logger.debug("initUi");
		mReportBtn = (Button) findViewById(R.id.report_btn);
		mReportBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// mContentTV is empty only when nothing is selected, because every selected label
				// adds at least its own text and a comma. Typing in an edit field alone therefore
				// cannot enable sending.
				if (mContentTV.getText().length() > 0) {
					new FtpStoreTask().execute();
				} else {
					Toast.makeText(ReportErrorActivity.this, R.string.report_error_null, 
							Toast.LENGTH_SHORT).show();;
				}
			}
		});
		mContentTV = (TextView)findViewById(R.id.content_tv);
		
		mOtherErr = (TextView)findViewById(R.id.other_error);
		initOnClickListener(mOtherErr);
		mOtherErrET = (EditText)findViewById(R.id.other_error_et);
		mOtherErrET.setVisibility(View.GONE);
		// One watcher is shared by all three edit fields; any keystroke rebuilds the whole report
		// text from mSelectedView.
		TextWatcher fieldValidatorTextWatcher = new TextWatcher() {
			public void afterTextChanged(Editable s) { }

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateErrors();
			}
		};
		
		mOtherErrET.addTextChangedListener(fieldValidatorTextWatcher);
		
		
		mNumberErr = (TextView)findViewById(R.id.number_error);
		initOnClickListener(mNumberErr);
		mChgNumber = (EditText)findViewById(R.id.change_number_et);
		mChgNumber.setVisibility(View.GONE);
		mChgNumber.addTextChangedListener(fieldValidatorTextWatcher);
		
		mNameErr = (TextView)findViewById(R.id.name_error);
		initOnClickListener(mNameErr);
		mChgName = (EditText)findViewById(R.id.change_name_et);
		mChgName.setVisibility(View.GONE);
		mChgName.addTextChangedListener(fieldValidatorTextWatcher);
		
		// The closed label has no edit field, so selecting it adds only its own text to the
		// report.
		mClosed = (TextView)findViewById(R.id.closed);
		initOnClickListener(mClosed);
	}
	
	private void initOnClickListener(TextView tv) {
		logger.debug("initOnClickListener");
		if (null != tv) {
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					doClick((TextView)view);
				}
			});
		}
	}
	private void doClick(TextView view) {
		logger.debug("doClick");
		TextView tv = (TextView)view;
		// A selected label is removed, turned black and its edit field hidden; an unselected one
		// is added, turned orange and its field shown. Hidden fields keep their text, and that
		// text returns to the report if the label is selected again.
		if (mSelectedView.contains(tv)) {
			mSelectedView.remove(tv);
			tv.setTextColor(getResources().getColor(R.color.black));
			if (tv == mNumberErr) {
				mChgNumber.setVisibility(View.GONE);
			} else if (tv == mNameErr) {
				mChgName.setVisibility(View.GONE);
			} else if (tv == mOtherErr) {
				mOtherErrET.setVisibility(View.GONE);
			}
		} else {
			mSelectedView.add(tv);
			tv.setTextColor(getResources().getColor(R.color.orange));
			if (tv == mNumberErr) {
				mChgNumber.setVisibility(View.VISIBLE);
			} else if (tv == mNameErr) {
				mChgName.setVisibility(View.VISIBLE);
			} else if (tv == mOtherErr) {
				mOtherErrET.setVisibility(View.VISIBLE);
			}
		}
		updateErrors();
	}
	
	      
	private void updateErrors() {
		logger.debug("updateErrors");
		// Each selected label becomes its text, then ':' plus its field's text for the three
		// labels that have a field, then a comma. Example: selecting the number label, typing 123,
		// then selecting closed gives "<number text>:123,<closed text>," with a trailing comma.
		Iterator<TextView> it = mSelectedView.iterator();
		StringBuffer sb = new StringBuffer();
		TextView tv;
	    while (it.hasNext()) {
	    	tv = it.next();
			sb.append(tv.getText().toString());
			if (tv == mNumberErr) {
				sb.append(":" + mChgNumber.getText().toString());
			} else if (tv == mNameErr) {
				sb.append(":" + mChgName.getText().toString());
			} else if (tv == mOtherErr) {
				sb.append(":" + mOtherErrET.getText().toString());
			}
			sb.append(",");
	    }
	    mContentTV.setText(sb.toString());
	}
	
	private void updateHeaderFragmentName() {
		logger.debug("updateHeaderFragmentName ");
		HeaderFragment mHeaderFragment = HeaderFragment.newInstance(getResources().getString(R.string.report_error));

		FragmentTransaction ft = mFm.beginTransaction();
		// The header is replaced without a back-stack entry, so pressing Back never pops it; the
		// Back key is handled by onKeyDown instead.
		ft.disallowAddToBackStack();
		ft.replace(R.id.header_fragment, mHeaderFragment);
		ft.commit();
	}
	/**
	 * Builds and uploads the report off the main thread; the returned flag decides in
	 * onPostExecute whether the screen closes.
	 */
	private class FtpStoreTask extends AsyncTask<Void, Void, Boolean>{

		@Override
		protected void onPreExecute() {
			logger.debug("onPreExecute()");
		}

		// Runs on a background worker thread.
		@Override
		protected Boolean doInBackground(Void... params) {
			logger.debug("doInBackground");


			StringBuffer sbuf = new StringBuffer();
			// The report has four sections, each ending in CRLF: the item id and name, the
			// selected errors from mContentTV, the reporter, and the date of the report.
			sbuf.append("Errors found on XiaoYao:"+ String.valueOf(mId) + "," + mName);
			sbuf.append("\r\n");
			sbuf.append(mContentTV.getText().toString());
			sbuf.append("\r\n");
			sbuf.append("Report by: ");
			// Signed-in users are identified by the user id and person name of the current role;
			// otherwise a fixed not-signed-in marker is written.
			if (appInstance.isUserSignedIn()) {
				sbuf.append("Id:" + appInstance.getCurrentRole().getUserId() 
						+ ", " + appInstance.getCurrentRole().getUser().getPersonName());
			} else {
				sbuf.append("Not-Sign-In-User.");
			}
			sbuf.append("\r\n");
			sbuf.append("Report time: " + StringFormatters.formatDateOnly(Calendar.getInstance().getTime()));
			sbuf.append("\r\n");

			// The file name is built from the current time in milliseconds, for example
			// Error_1000.xml for a time value of 1000.
			boolean bSuccess = Utils.save2FtpDir("Error_" + System.currentTimeMillis() + ".xml", 
					sbuf.toString());

			// Return whether the upload succeeded.
			return bSuccess;
		}


		@Override
		protected void onPostExecute(Boolean result) {
			// Failure only shows a toast and leaves the screen open with the selection intact, so
			// the user can press report again.
			if (result) {
				Toast.makeText(ReportErrorActivity.this, R.string.thanks_info, Toast.LENGTH_SHORT).show();
				ReportErrorActivity.this.finish();
			} else {
				Toast.makeText(ReportErrorActivity.this, R.string.upload_fail, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
