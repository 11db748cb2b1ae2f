/*
 * Collects the guest, contact and arrival details for booking one room type at one hotel, then
 * books it in two network steps: an availability check, then a reservation. Callers launch it
 * through selfStartWithIntent, which packs the hotel, room, stay dates, hold limit and per-room
 * price as extras that onCreate reads into fields. The submit button runs HotelAvailRequestTask,
 * and only when its parsed error code is 0 does HotelResRequestTask follow. That second parse
 * stores the order and opens the result screen. The room count, arrival time and latest arrival
 * time are fields shared by the UI handlers, the validators, both tasks and both parsers.
 */
package com.dorlavex.hostel.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solvoria.common.CSoapUtils;
import com.dorlavex.hostel.MyBaseApplication;
import com.dorlavex.hostel.MyDialog;
import com.dorlavex.hostel.Preferences;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.providers.OtaOrderDbManager;
import com.dorlavex.hostel.service.ActivityLogoutReceiver;
import com.dorlavex.hostel.ui.fragment.HeaderFragment;
import com.dorlavex.hostel.util.StringFormatters;
import com.dorlavex.hostel.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Error codes from the two parsers go to Utils.showError: -1 null or failed response, -2 failed
 * header or Error element, -3 not for sale, -4 prepaid, -5 guarantee required, -6 price changed,
 * -8 error type 3, and -9 error type 3 with code 427.
 */
public class BookHotelsActivity extends FragmentActivity  {

	private static final String EXTRA_HOTEL = "hotel";
	private static final String EXTRA_ROOMTYPE = "roomtype";
	private static final String EXTRA_PRICE = "price";
	private static final String EXTRA_HOLDTIME = "holdtime";
	private static final String EXTRA_START = "start";
	private static final String EXTRA_END = "end";
	private static final String EXTRA_HOTEL_NAME = "hotel_name";
	private static final String EXTRA_ROOM_NAME = "room_name";

	private final Logger logger = Logger.getLogger(BookHotelsActivity.class);
	private FragmentManager mFm;

	private TextView mHotelNameTv;
	private TextView mDateTv;

	private MyDialog mProgressDialog;

	private TextView mRoomNameTv;
	private View mRoomNumberLayout;
	private TextView mRoomNumberTv;

	private EditText mCheckInPersonEt;
	private EditText mContactEt;
	private TextView mPhonebookTv;
	private EditText mPhoneEt;

	private View mArrivalLayout;
	private TextView mArrivalTv;
	private TextView mLatestArrivalTv;
	private TextView mHoldTimeTv;
	private EditText mOtherEt;

	private TextView mSubmitTv;

	/**
	 * Number of rooms booked, set from the room dialog as list index plus one, so it starts at 1.
	 * It multiplies the per-room price everywhere the total is shown, checked or sent.
	 */
	private int mNumber = 1;
	private TextView mTotalPriceTv;
	private MyBaseApplication appInstance;
	private SharedPreferences mPrefs;
	
	/**
	 * Chosen arrival time, and the latest arrival time sent to the server. The latest time
	 * defaults to three hours after arrival and must not pass mHoldTime when a hold limit is set.
	 */
	private Date mArrivalDate;
	private Date mLatestArrivalDate;

	/**
	 * Filled by parsehotelResResponse from the reservation reply, then read by saveOrderInDb and
	 * passed to the result screen.
	 */
	private String mOrderId = null;
	private String mOrderPrice = null;

	private String mResStatus=null;
	
	private String mHotelName;
	private String mHotelCode;
	private String mRoomName;
	private String mRoomTypeCode;
	/**
	 * Stay dates in epoch milliseconds. adjustStartDate can move both forward before each request
	 * is built.
	 */
	private long mStartDateInMilliSeconds;
	private long mEndDateInMilliSeconds;
	private int mPricePerRoom;
	/**
	 * Absolute time in milliseconds that the latest arrival may not exceed. A value of 0 or less
	 * turns the check off.
	 */
	private long mHoldTime;

	private ActivityLogoutReceiver mLoggedOutReceiver;

	/**
	 * Every extra written here is read back in onCreate under the same key. The price goes in as
	 * an int and the three times as longs, and the getters must use those same types.
	 */
	public static void selfStartWithIntent(Context context, String hotelName, String hotel, String roomType, 
            String room, long start, long end, long holdTime, int price){

        Intent it = new Intent(context, BookHotelsActivity.class);
        it.putExtra(EXTRA_HOTEL_NAME, hotelName);
        it.putExtra(EXTRA_HOTEL, hotel);
        it.putExtra(EXTRA_ROOM_NAME, room);
        it.putExtra(EXTRA_ROOMTYPE, roomType);
        it.putExtra(EXTRA_START, start);
        it.putExtra(EXTRA_END, end);
        it.putExtra(EXTRA_PRICE, price);
        it.putExtra(EXTRA_HOLDTIME, holdTime);
        context.startActivity(it);

    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.debug("onCreate");

		// Window features must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.book_hotels_activity_layout);

		// Registered here and unregistered in onDestroy, so the two calls stay paired over the
		// activity's life.
		mLoggedOutReceiver = new ActivityLogoutReceiver(this).register();

		mFm = getSupportFragmentManager();

		appInstance = (MyBaseApplication) getApplication();
		mPrefs = Preferences.getDefaultSharedPrefs(this);
		// Assumes the extras bundle set by selfStartWithIntent is present; launching with no
		// extras makes getExtras return null and these reads throw.
		mHotelName= getIntent().getExtras().getString(EXTRA_HOTEL_NAME);
		mHotelCode= getIntent().getExtras().getString(EXTRA_HOTEL);
		mRoomName= getIntent().getExtras().getString(EXTRA_ROOM_NAME);
		mRoomTypeCode=getIntent().getExtras().getString(EXTRA_ROOMTYPE);
		mStartDateInMilliSeconds=getIntent().getExtras().getLong(EXTRA_START);
		mEndDateInMilliSeconds=getIntent().getExtras().getLong(EXTRA_END);
		mPricePerRoom= getIntent().getExtras().getInt(EXTRA_PRICE);
		mHoldTime= getIntent().getExtras().getLong(EXTRA_HOLDTIME);
		// Order matters: initUi finds the views that the display methods write to, and the latest
		// arrival date must exist before restoreLastPrefs. Restoring text fires the text watcher,
		// which calls updateSubmitBtn and then validArrivalDate, and that reads
		// mLatestArrivalDate.
		initUi();

		initArrivalDate();
		initLatestArrivalDate();
		
		restoreLastPrefs();
		updateRoomNumber();
		updateSubmitBtn();

		updateHeaderFragmentName();

		// When no OTA user id is stored yet, a SendOtaUserRequest is built from the preferences
		// and the application's unique user id, then started; the reservation request later reads
		// that stored id.
		String uniqUserId = Preferences.getOtaUniqUserId(mPrefs);
		if (TextUtils.isEmpty(uniqUserId))
		{
			SendOtaUserRequest otaUserCreateRequest= new SendOtaUserRequest(
					mPrefs, appInstance.getUniqUserId());
			otaUserCreateRequest.start();
		}
	}

	/**
	 * Clears hours, minutes and seconds but leaves milliseconds, so 15:42:17.250 becomes
	 * 00:00:00.250 on the same day.
	 */
	private long initDateToMidnight(long millseconds) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millseconds);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		return cal.getTimeInMillis();
	}
	
	/**
	 * Runs at the start of each background request. If the stay start has passed, it moves to one
	 * hour from now and keeps the stay at least one day long. For example, with the time now 10:00
	 * and an end of 20:00 today, start becomes 11:00 and end becomes 11:00 tomorrow.
	 */
	private void adjustStartDate() {
		Calendar now= Calendar.getInstance();
		Calendar startDate= Calendar.getInstance();
		startDate.setTimeInMillis(mStartDateInMilliSeconds);
		if (startDate.before(now)){
			mStartDateInMilliSeconds=now.getTime().getTime()+3600*1000; 
			if (mEndDateInMilliSeconds-mStartDateInMilliSeconds<24*3600*1000L){
				mEndDateInMilliSeconds=mStartDateInMilliSeconds+24*3600*1000L;
			}
		}
	}

	/**
	 * The phone check runs first; the arrival checks run only on a valid number, so one red field
	 * is flagged at a time.
	 */
	private boolean validate() {
		if (!Utils.isMobilePhoneNumber(mPhoneEt.getText().toString())) {
			mPhoneEt.setTextColor(getResources().getColor(R.color.red));
			return false;
		}
		else {
			mPhoneEt.setTextColor(getResources().getColor(R.color.skyblue));
			return validArrivalDate();
		}
	}
	
	/**
	 * Resets both arrival colours and hides the hint first, so a check that passes clears the
	 * marks left by an earlier failure. The hold-limit rule is tested before the past-time rule,
	 * and only the first failure is shown.
	 */
	private boolean validArrivalDate() {
		mLatestArrivalTv.setTextColor(getResources().getColor(R.color.grey));
		mArrivalTv.setTextColor(getResources().getColor(R.color.skyblue));
		
		mHoldTimeTv.setVisibility(View.GONE);
		if ((mHoldTime > 0) && (mLatestArrivalDate.getTime()>mHoldTime)) {
			mLatestArrivalTv.setTextColor(getResources().getColor(R.color.red));
			mHoldTimeTv.setVisibility(View.VISIBLE);
			mHoldTimeTv.setText(getResources().getString(R.string.ota_gurantee_holdtime, 
					StringFormatters.formatMinutes(new Date(mHoldTime))));
			return false;
		}
		else if (this.mArrivalDate.getTime()<=Calendar.getInstance().getTimeInMillis()) {
			mHoldTimeTv.setText(R.string.latest_arrival_time_past);
			mHoldTimeTv.setVisibility(View.VISIBLE);
			mArrivalTv.setTextColor(getResources().getColor(R.color.red));
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * Replaces the header fragment with no back-stack entry, so Back does not step back to an
	 * empty header.
	 */
	private void updateHeaderFragmentName() {
		HeaderFragment f = HeaderFragment.newInstance(getResources().getString(R.string.order));
		FragmentTransaction ft = mFm.beginTransaction();
		ft.disallowAddToBackStack();
		ft.replace(R.id.header_fragment, f);
		ft.commit();
	}

	private void initUi() {
		logger.debug("initUi");

		mTotalPriceTv=(TextView) findViewById(R.id.total);
		mSubmitTv=(TextView) findViewById(R.id.submit);
		mSubmitTv.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Any failed check, phone or date, shows the same toast. On success, the inputs
				// are saved to preferences right after the availability task is queued.
				if (validate()) {
					new HotelAvailRequestTask().execute();
					saveInputToPrefs();
				} else {
					Toast.makeText(BookHotelsActivity.this,R.string.date_error,
							Toast.LENGTH_SHORT).show();
				}
			}    		
		});


		mHotelNameTv = (TextView) findViewById(R.id.name_tv);
		mHotelNameTv.setText(mHotelName);

		mDateTv = (TextView) findViewById(R.id.date_tv);
		String start = StringFormatters.formatDateOnly(new Date(mStartDateInMilliSeconds));
		String end   = StringFormatters.formatDateOnly(new Date(mEndDateInMilliSeconds));
		mDateTv.setText(start + " ~ " + end);

		mRoomNameTv = (TextView) findViewById(R.id.room);
		mRoomNameTv.setText(mRoomName);
		
		mRoomNumberTv = (TextView) findViewById(R.id.number);
		mRoomNumberLayout = (View) findViewById(R.id.room_layout);
		mRoomNumberLayout.setOnClickListener(new View.OnClickListener() {        	
			@Override
			public void onClick(View view) {
				AlertDialog.Builder builder;
				builder = new AlertDialog.Builder(BookHotelsActivity.this);
				builder.setTitle(R.string.select_room_number);
				builder.setItems(R.array.book_room_number, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item){
						// Dialog items are 0-based, so picking the first entry of book_room_number
						// sets one room; the total price refreshes at once.
						mNumber = item + 1;
						updateRoomNumber();
					} 
				});
				builder.setNegativeButton(R.string.btn_cancel, null);		
				AlertDialog dialog= builder.create();
				dialog.show();
			}        	
		});

		mCheckInPersonEt = (EditText) findViewById(R.id.person);
		// One watcher is shared by the three required fields, so editing any of them, or filling
		// them from the phonebook result, re-evaluates whether submit is enabled.
		final TextWatcher fieldValidatorTextWatcher = new TextWatcher(){
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				updateSubmitBtn();
			}
			public void afterTextChanged(Editable arg0) {}   		
		};
		mCheckInPersonEt.addTextChangedListener(fieldValidatorTextWatcher);
		
		mContactEt = (EditText) findViewById(R.id.contact);
		mContactEt.addTextChangedListener(fieldValidatorTextWatcher);

		mPhoneEt= (EditText) findViewById(R.id.phone_number);
		mPhoneEt.addTextChangedListener(fieldValidatorTextWatcher);

		mPhonebookTv = (TextView) findViewById(R.id.phonebook);
		mPhonebookTv.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				SelectPhonebookActivity.selfStartForResult(BookHotelsActivity.this, SelectPhonebookActivity.REQUEST_CODE_SELECT_CONTACT);
			}
		});

		mArrivalTv= (TextView) findViewById(R.id.arrival);
		mArrivalLayout = (View) findViewById(R.id.arrival_layout);
		mArrivalLayout.setOnClickListener(new View.OnClickListener() {        	
			public void onClick(View view) {
				// Choices start from midnight of the stay's start day. The list for the first day
				// does not move forward if adjustStartDate later shifts the start.
				final long baseTimeInMilliSeconds = initDateToMidnight(mStartDateInMilliSeconds);				
				final SimpleDateFormat formatter = new SimpleDateFormat("HH:mm   yyyy-MM-dd");
				AlertDialog.Builder builder = new AlertDialog.Builder(BookHotelsActivity.this);
				builder.setTitle(R.string.arrival_time);

				// hourly choices from 08:00 to 23:59 of the start day
				final String [] arrivalTimes = new String [17];
				// Index i gives hour i+8, from 08:00 to 23:00. At i=16 the time would be 24:00,
				// which is midnight of the next day, so one minute is taken off to show 23:59 on
				// the start day. The largest product, 24*3600*1000 = 86,400,000, still fits in an
				// int.
				for (int i=0; i<17; i++){
					int adjust=0;
					if (i+8==24){
						adjust=60*1000;
					}
					arrivalTimes[i]=formatter.format(new Date((i+8)*3600*1000 + baseTimeInMilliSeconds - adjust));
				}
				builder.setItems(arrivalTimes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item){
						try {
							String arrivalTime = arrivalTimes[item];
							// Parses the string back with the same formatter, so the arrival time
							// is whole minutes and holds no seconds. Picking an arrival also
							// resets the latest arrival to three hours later.
							mArrivalDate=formatter.parse(arrivalTime);
							mLatestArrivalDate= getLatestArrivalDate();
							displayArrivalTime();
							displayLatestArrivalTime();
							updateSubmitBtn();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} 
				});
				builder.setNegativeButton(R.string.btn_cancel, null);		
				AlertDialog dialog= builder.create();
				dialog.show();
			}        	
		});
		
		mLatestArrivalTv = (TextView) findViewById(R.id.latest_arrival_tv);
		mLatestArrivalTv.setOnClickListener(new View.OnClickListener() {        	
			public void onClick(View view) {
				final SimpleDateFormat formatter = new SimpleDateFormat("HH:mm   yyyy-MM-dd");
				AlertDialog.Builder builder = new AlertDialog.Builder(BookHotelsActivity.this);
				builder.setTitle(R.string.latest_arrival_time);
				final String [] arrivalTimes = new String [6];
				// Offers six steps of 30 minutes after the current arrival: i=0 gives +30 minutes
				// and i=5 gives +180 minutes. The list is rebuilt from mArrivalDate each time it
				// opens.
				for (int i=0; i<6; i++){
					arrivalTimes[i]=formatter.format(new Date(mArrivalDate.getTime() + (i+1)*30*60*1000));
				}
				builder.setItems(arrivalTimes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item){
						try {
							String arrivalTime = arrivalTimes[item];
							mLatestArrivalDate=formatter.parse(arrivalTime);
							displayLatestArrivalTime();
							updateSubmitBtn();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} 
				});
				builder.setNegativeButton(R.string.btn_cancel, null);		
				AlertDialog dialog= builder.create();
				dialog.show();
			}        	
		});

		mHoldTimeTv = (TextView) findViewById(R.id.holdtime_tv);
		mHoldTimeTv.setVisibility(View.GONE);

		mOtherEt= (EditText) findViewById(R.id.other);
	}

	/**
	 * Defaults arrival to 14:00 on the start day. If that has passed, it moves to the next whole
	 * hour: with the time now 14:25, adding 60 minutes gives 15:25 and clearing minutes gives
	 * 15:00. Milliseconds are left as they were.
	 */
	private void initArrivalDate(){
		long midNight = initDateToMidnight(mStartDateInMilliSeconds);			
		mArrivalDate = new Date(midNight + 14*3600*1000L);
		Calendar now= Calendar.getInstance();
		if (mArrivalDate.getTime() <= now.getTimeInMillis()){
			now.add(Calendar.MINUTE, 60);
			now.set(Calendar.MINUTE, 0);
			now.set(Calendar.SECOND, 0);
			mArrivalDate = now.getTime();
		}
		displayArrivalTime();
	}

	private void displayArrivalTime(){
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
		Calendar cal = Calendar.getInstance();
		cal.setTime(mArrivalDate);
		String text= "";
		// Hours 00 to 03 are treated as the night after the start day, so a time such as 02:00
		// gets the next-day prefix.
		if(cal.get(Calendar.HOUR_OF_DAY)<=3)
			text = getResources().getString(R.string.next_day);
		text += formatter.format(mArrivalDate);
		mArrivalTv.setText(text);
	}
	
	private void initLatestArrivalDate(){
		// The default latest arrival is three hours after arrival, matching the value
		// getLatestArrivalDate gives when an arrival is picked.
		mLatestArrivalDate = new Date(mArrivalDate.getTime() + 3*3600*1000L);
		displayLatestArrivalTime();
	}

	private void displayLatestArrivalTime(){		
		Calendar cal = Calendar.getInstance();
		cal.setTime(mLatestArrivalDate);
		String text= "";
		if(cal.get(Calendar.HOUR_OF_DAY)<=3)
			text = getResources().getString(R.string.next_day);
		final SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
		text += formatter.format(mLatestArrivalDate);
		mLatestArrivalTv.setText(text);
	}

	/**
	 * An empty stored value leaves the field as the layout set it. Each setText here fires the
	 * shared text watcher.
	 */
	private void restoreLastPrefs(){
		String pref = Preferences.getLastBookCheckInPerson(mPrefs);
		if (!TextUtils.isEmpty(pref))
			mCheckInPersonEt.setText(pref);
		pref = Preferences.getLastBookContactPerson(mPrefs);
		if (!TextUtils.isEmpty(pref))
			mContactEt.setText(pref);
		pref = Preferences.getLastBookContactPhone(mPrefs);
		if (!TextUtils.isEmpty(pref))
			mPhoneEt.setText(pref);
		pref = Preferences.getLastBookSpecialRequests(mPrefs);
		if (!TextUtils.isEmpty(pref))
			mOtherEt.setText(pref);
	}
	
	/**
	 * Stores all four inputs, including empty ones, so a later restoreLastPrefs skips the fields
	 * that were cleared.
	 */
	protected void saveInputToPrefs() {
		Preferences.setLastBookContactPerson(mPrefs, mContactEt.getText().toString());
		Preferences.setLastBookCheckInPerson(mPrefs, mCheckInPersonEt.getText().toString());
		Preferences.setLastBookContactPhone(mPrefs, mPhoneEt.getText().toString());
		Preferences.setLastBookSpecialRequests(mPrefs, mOtherEt.getText().toString());
	}

	private void updateRoomNumber() {
		logger.debug("updateRoomNumber ");
		// Total = per-room price × rooms, for example 298 × 3 shows 894 with the price symbol. The
		// same product is checked against the server totals.
		mTotalPriceTv.setText(getResources().getString(R.string.sym_price, String.valueOf(mPricePerRoom*mNumber)));
		mRoomNumberTv.setText(String.valueOf(mNumber));
	}

	/**
	 * Besides enabling submit, this calls validArrivalDate, which recolours the arrival views and
	 * shows or hides the hold-time hint as a side effect.
	 */
	private void updateSubmitBtn() {
		logger.debug("updateSubmitBtn");
		if ((!TextUtils.isEmpty(mCheckInPersonEt.getText()))
				&& (!TextUtils.isEmpty(mContactEt.getText()))
				&& (!TextUtils.isEmpty(mPhoneEt.getText()))
				&& validArrivalDate()) {
			mSubmitTv.setEnabled(true);
		} else {
			mSubmitTv.setEnabled(false);
		}
	}

	private Date getLatestArrivalDate() {
		Calendar latestCal= Calendar.getInstance();
		latestCal.setTime(mArrivalDate);
		latestCal.add(Calendar.HOUR_OF_DAY, 3);	
		return latestCal.getTime();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		logger.debug("onActivityResult " + requestCode + "," + resultCode);
		// Only the contact-picker request code is handled. A cancelled pick, or any other request,
		// leaves the fields unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// for phonebook
			case SelectPhonebookActivity.REQUEST_CODE_SELECT_CONTACT:
				String contactName = data
				.getStringExtra("phonebook_name");
				String contactNumber = data
				.getStringExtra("phonebook_number");
				mContactEt.setText(contactName);
				mPhoneEt.setText(contactNumber);
				return;
			}
		}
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
	public void onResume() {
		super.onResume();
		logger.debug("onResume");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		logger.debug("onPause");
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private class HotelAvailRequestTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			logger.debug("onPreExecute()");

			// Both tasks store their dialog in the same field, so the one shown last is the one
			// dismissed.
			mProgressDialog = appInstance.customizeProgressDialog(BookHotelsActivity.this);
			mProgressDialog.setMessage(getResources().getString(R.string.verifying));
			mProgressDialog.show();
		}

		@Override
		protected String doInBackground(String... arg) {
			logger.debug("doInBackground");
			String response = null;
			// Sends the request up to three times. A reply containing ResultCode="Fail" counts as
			// a try and waits 500 ms, and any other reply ends the loop at once. After the third
			// failure, the request and reply are passed to Utils.save2FtpDir under a shared
			// time-based id, and null is returned.
			int MAX_RETRY_COUNT=3;
			try {
				adjustStartDate();
				CSoapUtils mSoapUtils = new CSoapUtils();
				long timestamp = mSoapUtils.GetTimeStamp();
				// The signature is built over the same timestamp that goes into the request, and
				// over the request type that OTA_HotelAvail reports.
				String HashCode = mSoapUtils.CalculationSignature(String.valueOf(timestamp),
						"YOUR_SUPPLIER_ID",
						"YOUR_API_KEY",
						"YOUR_REQUESTOR_ID",
						OTA_HotelAvail.getRequestType());
				String hotelAvail= OTA_HotelAvail.construct(String.valueOf(timestamp),
						HashCode,
						mHotelCode,
						new Date(mStartDateInMilliSeconds),
						new Date(mEndDateInMilliSeconds),
						mRoomTypeCode,
						mNumber,
						true,
						1,
						mLatestArrivalDate);
				String url= OTA_HotelAvail.getApiUrl();
				String paramName= "requestXML";
				int retryCounter=0;
				do {
					response= mSoapUtils.SendRequestToUrl(hotelAvail,url,paramName);
					if (response.contains("ResultCode=\"Fail\"")) {
						retryCounter++;
						if (retryCounter>=MAX_RETRY_COUNT){
							long id= System.currentTimeMillis();
							Utils.save2FtpDir("OTA_HotelAvail_" + id + "_req.xml", hotelAvail);
							Utils.save2FtpDir("OTA_HotelAvail_" + id + "_response.xml", 
									mHotelCode+","+mRoomTypeCode+ "," + response);
							response=null;
							break;
						} else {
							Thread.sleep(500);
						}
					}
					else
						break;
				} while (retryCounter < MAX_RETRY_COUNT);
			} catch (Exception e) {
				e.printStackTrace();
				response = null;
			}
			return response;
		}

		@Override
		protected void onPostExecute(String hotelAvailResponse) {
			mProgressDialog.dismiss();
			int err=0;
			try {
				err= parseHotelAvailResponse(hotelAvailResponse);
			} catch(Exception e) {
				e.printStackTrace();
				err=-1;
			}
			// The reservation is sent only when availability parsing returns exactly 0. Every
			// other code, including -1 from a parse exception, is shown through Utils.showError.
			if (err==0){
				new HotelResRequestTask().execute();
			} else {
				Utils.showError(BookHotelsActivity.this, err);
			}
		}

		@Override
		protected void onCancelled() {
			logger.debug("role info rebuit cancelled");
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Walks the reply with a pull parser and stops at the first element that sets a nonzero code.
	 * Only start tags are examined, and a null reply returns -1 without parsing.
	 */
	public int parseHotelAvailResponse(String hotelAvailResponse) throws XmlPullParserException, IOException {
		logger.debug("parseHotelAvailResponse");

		int err=0;
		if (hotelAvailResponse == null) {
			logger.error("Error!null response.");
			err = -1;
		} else {
			ByteArrayInputStream xml= new ByteArrayInputStream(hotelAvailResponse.getBytes()); 
			XmlPullParserFactory pullParserFactory = null;
			pullParserFactory = XmlPullParserFactory.newInstance();
			XmlPullParser pullParser = null;
			pullParser = pullParserFactory.newPullParser();
			pullParser.setInput(xml, "UTF-8");

			int eventType= pullParser.getEventType();
			while (err == 0 && eventType != XmlPullParser.END_DOCUMENT) {
				String nodeName= pullParser.getName();
				String tmpStr=null;
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if("Header".equalsIgnoreCase(nodeName)) {
						tmpStr= pullParser.getAttributeValue(null, "ResultCode");
						logger.debug("result " + tmpStr);
						if (!"Success".equalsIgnoreCase(tmpStr)) {
							logger.error("ERROR! fetch rate plan failed.");
							err = -2;
						}						
					} else if("RoomStay".equalsIgnoreCase(nodeName)) {
						String availForSale= pullParser.getAttributeValue(null, "AvailabilityStatus");
						logger.debug("availForSale:"+availForSale);
						if (!"AvailableForSale".equalsIgnoreCase(availForSale)) {
							logger.error("Error!ERR_BOOK_RESPONSE_NOT_AVAIL_FOR_SALE.");
							err = -3;
						}
					} else if("RatePlan".equalsIgnoreCase(nodeName)) {
						String prePaied= pullParser.getAttributeValue(null, "PrepaidIndicator");
						logger.debug("prePaid:"+prePaied);
						if ("true".equalsIgnoreCase(prePaied)) {
							logger.error("ERROR! currently not support to pre-paid.");
							err = -4;
						}						
					} else if("GuaranteePayment".equalsIgnoreCase(nodeName)) {
						String guaranteePayment= pullParser.getAttributeValue(null, "GuaranteeCode");
						logger.debug("guarantee :"+guaranteePayment);
						if (!TextUtils.isEmpty(guaranteePayment)) {
							logger.error("ERROR! currently not support guarantee.");
							err = -5;
						}				
					} else if("Total".equalsIgnoreCase(nodeName)) {
						// Truncates the amount before comparing, so "894.00" and "894.99" both
						// become 894 and match 3 rooms at 298. A missing attribute makes
						// parseDouble throw, and the caller turns that into -1.
						String price = tmpStr=pullParser.getAttributeValue(null, "AmountBeforeTax");
						logger.debug("total price :"+ price);
						int priceInt= (int)Double.parseDouble(price);
						if (priceInt!= (mPricePerRoom*mNumber)) {
							logger.error("Error!ERR_BOOK_RESPONSE_PRICE_UPDATED.");
							err = -6;
						}							
					} else if("Error".equalsIgnoreCase(nodeName)){
						String errortType = pullParser.getAttributeValue(null, "Type");
						logger.debug("Error type :"+errortType);
						err = -2;
						if ("3".equals(errortType)){
							String errorCode = pullParser.getAttributeValue(null, "Code");
							if ("427".equals(errorCode))
								err = -9;
							else
								err = -8;
						}
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				eventType = pullParser.next();
			}                

			logger.debug("Parse hotel available completed.");

			// A failed reply is saved together with its code under a time-based name before the
			// code is returned.
			if (err != 0) {
				Utils.save2FtpDir("OTA_HotelAvail_" + System.currentTimeMillis() + "_FAIL_response.xml",
						"ErrCode:" + err + "\r\n" + hotelAvailResponse);
			}
		}
		return err;
	}

	private class HotelResRequestTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			logger.debug("onPreExecute()");

			mProgressDialog = appInstance.customizeProgressDialog(BookHotelsActivity.this);
			mProgressDialog.setMessage(getResources().getString(R.string.submitting));
			mProgressDialog.show();
		}

		@Override
		protected String doInBackground(Void... arg) {
			logger.debug("doInBackground");
			String response = null;
			final int MAX_RETRY_COUNT=3;

			try {
				adjustStartDate();
				CSoapUtils mSoapUtils = new CSoapUtils();
				long timeStamp=mSoapUtils.GetTimeStamp();
				String HashCode = mSoapUtils.CalculationSignature(String.valueOf(timeStamp),
						"YOUR_SUPPLIER_ID",
						"YOUR_API_KEY",
						"YOUR_REQUESTOR_ID",
						OTA_HotelRes.getRequestType());

				// Sends one name per room: the check-in name as entered, then the same name with
				// 1, 2, and so on appended. For three rooms and the name "X", that is "X", "X1",
				// "X2".
				ArrayList<String> guestNames = new ArrayList<String>();
				String guest = mCheckInPersonEt.getText().toString();
				guestNames.add(guest);
				for(int i=1; i<mNumber; i++){
					guestNames.add(guest +String.valueOf(i));
				}

				String specialRequests= "";
				if (mOtherEt.getText().length()>0)
					specialRequests = mOtherEt.getText().toString();
				
				// Sends both arrival times, the room count, the expected total and the stored OTA
				// user id. The user id may still be empty if the request started in onCreate has
				// not stored one yet.
				String hotelResReq= OTA_HotelRes.construct(String.valueOf(timeStamp),
						HashCode,
						mHotelCode,
						new Date(mStartDateInMilliSeconds),
						new Date(mEndDateInMilliSeconds),
						mRoomTypeCode,
						mNumber,
						true,
						1,
						mArrivalDate,
						mLatestArrivalDate,
						guestNames,
						mContactEt.getText().toString(),
						mPhoneEt.getText().toString(),
						specialRequests,
						mNumber*mPricePerRoom,
						Preferences.getOtaUniqUserId(mPrefs));
				String url = OTA_HotelRes.getApiUrl();
				String paramName= "requestXML";
				int retryCounter=0;
				do {
					response= mSoapUtils.SendRequestToUrl(hotelResReq, url, paramName);
					if (response.contains("ResultCode=\"Fail\"")) {
						retryCounter++;
						if (retryCounter>=MAX_RETRY_COUNT){
							long id= System.currentTimeMillis();
							Utils.save2FtpDir("OTA_HotelRes_" + id + "_req.xml", hotelResReq);
							Utils.save2FtpDir("OTA_HotelRes_" + id + "_response.xml", response);
							response=null;
							break;
						} else {
							Thread.sleep(500);
						}
					}
					else
						break;
				} while (retryCounter < MAX_RETRY_COUNT);
			} catch (Exception e) {
				e.printStackTrace();
				response = null;
			}

			return response;
		}

		@Override
		protected void onPostExecute(String hotelResResponse) {
			mProgressDialog.dismiss();
			int err;
			try {
				err= parsehotelResResponse(hotelResResponse);
			} catch (Exception e) {
				e.printStackTrace();
				err= -1;
			}
			// The parsed code goes to Utils.showError in every case, 0 on success included.
			Utils.showError(BookHotelsActivity.this, err);
		}

		@Override
		protected void onCancelled() {
			logger.debug("role info rebuit cancelled");
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Follows the same walk as the availability parser, but records reservation status, order id
	 * and after-tax total into fields as it goes. Any nonzero code is saved with the reply and
	 * then collapsed to -1.
	 */
	public int parsehotelResResponse(String hotelResResponse) throws XmlPullParserException, IOException {
		logger.debug("parsehotelResResponse");
		
		int err= 0;
		if (hotelResResponse == null) {
			logger.error("Error!null response.");
			err = -1;
		} else {
			ByteArrayInputStream xml= new ByteArrayInputStream(hotelResResponse.getBytes()); 
			XmlPullParserFactory pullParserFactory = null;
			pullParserFactory = XmlPullParserFactory.newInstance();
			XmlPullParser pullParser = pullParserFactory.newPullParser();
			pullParser.setInput(xml, "UTF-8");

			int eventType= pullParser.getEventType();
			while (err == 0 && eventType != XmlPullParser.END_DOCUMENT) {
				String nodeName= pullParser.getName();
				String tmpStr=null;
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if("Header".equalsIgnoreCase(nodeName)) {
						tmpStr= pullParser.getAttributeValue(null,"ResultCode");
						logger.debug("result " + tmpStr);
						if (!"Success".equalsIgnoreCase(tmpStr)) {
							logger.error("ERROR! fetch HotelResReponse failed.");
							err = -2;
						}
					} else if("HotelReservation".equalsIgnoreCase(nodeName)) {
						// The status is kept even when a later element fails the parse; it is only
						// used on the success path.
						mResStatus= tmpStr=pullParser.getAttributeValue(null, "ResStatus");
						logger.debug("resStatus:"+tmpStr);
					} else if("HotelReservationID".equalsIgnoreCase(nodeName)) {
						String resIdType= tmpStr=pullParser.getAttributeValue(null, "ResID_Type");
						logger.debug("resIdType:"+resIdType);
						mOrderId=pullParser.getAttributeValue(null, "ResID_Value");
						logger.debug("resIdValue:"+mOrderId);
					} else if("Total".equalsIgnoreCase(nodeName)) {
						mOrderPrice= pullParser.getAttributeValue(null, "AmountAfterTax");
						logger.debug("price :"+mOrderPrice);
						int priceInt= (int)Double.parseDouble(mOrderPrice);
						// The after-tax total is truncated and compared with rooms × per-room
						// price, in the same way as the availability check.
						if (priceInt!=(mNumber*mPricePerRoom)) 
							err = -6;
					} else if("Error".equalsIgnoreCase(nodeName)){
						String errortType = pullParser.getAttributeValue(null, "Type");
						logger.debug("Error type :"+errortType);
						err = -2;
						if ("3".equals(errortType)){
							err = -8;
						}
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				eventType = pullParser.next();
			}

			logger.debug("Parse hotel reservation response completed.");

			// On success the order is saved before the result screen is started, so the stored
			// record exists when that screen opens.
			if (err==0) {
				saveOrderInDb();
				ShowOtaReservationResultActivity.selfStartWithIntent(this,
						mHotelName, mRoomName, mOrderId, mOrderPrice, getResources().getString(R.string.onhotel_pay), mPhoneEt.getText().toString(), mResStatus);
			} else {
				Utils.save2FtpDir("OTA_HotelRes_" + System.currentTimeMillis() + "_FAIL_response.xml",
						"ErrCode:" + err + "\r\n" + hotelResResponse);
				err= -1;
			}
		}
		
		return err;
	}
	
	/**
	 * Updates the stored record for this order id, or creates one if none exists. Create time and
	 * start date are stored as yyyy-MM-dd text, and any failure is logged and dropped, with no
	 * effect on the result screen.
	 */
	private void saveOrderInDb(){
		logger.debug("saveOrderInDb");
		try {
			SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
			OtaHotelReservation ohr= OtaOrderDbManager.getInstance(this).find(mOrderId);
			if (ohr == null){
				ohr= new OtaHotelReservation();
				ohr.setOrderId(mOrderId);
			}
			ohr.setHotelName(mHotelName);
			ohr.setRoomName(mRoomName);
			ohr.setPrice(mOrderPrice);
			ohr.setCreateTime(dateFormatter.format(Calendar.getInstance().getTime()));
			ohr.setStartDate(dateFormatter.format(new Date(mStartDateInMilliSeconds)));
			ohr.setResStatus(mResStatus);
			OtaOrderDbManager.getInstance(this).save(ohr);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

    	// Back asks for confirmation instead of leaving. Returning true consumes the key, so the
    	// activity finishes only from the dialog's OK button.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setIcon(R.drawable.app_logo_small);
    		builder.setTitle(R.string.info);
    		builder.setMessage(R.string.exit_when_editting);
    		builder.setPositiveButton(R.string.btn_ok, 
    				new DialogInterface.OnClickListener(){
    					@Override
    					public void onClick(DialogInterface dialog, int whichButton) {
    						finish();
    					}
    				}).setNeutralButton(R.string.btn_cancel, null).create().show();
    		return true;
    	}

    	return super.onKeyDown(keyCode, event);
    }
    
}
