/*
 * Shows a booking form for one ticket type and stores who booked it. selfStartWithIntent packs the
 * ticket's id, unit price, type name and a notice into extras, and onCreate reads them back before
 * initUi wires the views. The plus and minus controls change mTicketNumber, and onNumberChange
 * redraws the count, the total and the button states. A date picker dialog sets the selected date,
 * with an upper limit. The book button runs valid() and then saveSubscribers, which writes
 * comma-joined name and phone lists to shared preferences; initNameList reads those lists back to
 * fill the name autocomplete.
 */
package com.dorlavex.hostel.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solvoria.interface2.tourism.Ticket;
import com.dorlavex.hostel.Preferences;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.service.ActivityLogoutReceiver;
import com.dorlavex.hostel.ui.fragment.HeaderFragment;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;

import org.apache.log4j.Logger;

public class BookSceneryTicketActivity extends FragmentActivity {
	
	private final Logger logger = Logger.getLogger(BookSceneryTicketActivity.class);
	
	/**
	 * Id passed to showDialog from the date text view and matched in onCreateDialog.
	 */
	private static final int DATE_DIALOG_ID = 0;
	
	/**
	 * Extra keys written by selfStartWithIntent and read in onCreate; both sides must use the same
	 * constants.
	 */
	private static final String EXTRA_ID = "id";
	private static final String EXTRA_PRICE = "price";
	private static final String EXTRA_TICKET_NAME = "ticket_name";
	private static final String EXTRA_SCENERY_NOTICE = "notice";
	
	/**
	 * Holds -1 only until onCreate overwrites it with the extra; Bundle.getLong yields 0 when the
	 * key is absent.
	 */
	private long mBookTicketId = -1;
	private int mPerPrice;
	private String mTicketName;
	/**
	 * Kept within 0..99 because onNumberChange disables minus at 0 and plus at 99.
	 */
	private int mTicketNumber;

	/**
	 * Today's date, captured once by initDate; the month is zero-based as Calendar.MONTH returns
	 * it.
	 */
	private int thisYear;
	private int thisMonth;
	private int thisDay;
	
	/**
	 * Selected date, equal to today until the picker accepts another day; dateValid compares it
	 * with the fields above.
	 */
	private int mSelYear;
	private int mSelMonth;
	private int mSelDay;
	
	private TextView mDateTv;
	private TextView mTicketNumberTv;
	private TextView mTotalPriceTv;
	private TextView mTicketNameTv;
	private TextView mPerPriceTv;
	private TextView mSelDateTv;
	private TextView mMinusTv;
	private TextView mPlusTv;
	private TextView mSelectNumberTv;
	private Button mYudingBtn;
	private TextView mNoticeTv;
	
	private AutoCompleteTextView mPersonNameTv;
	private EditText mPhoneNumberEditText;

	private String mNotice;
	
    private FragmentManager mFm;

    /**
     * Parallel arrays loaded by initNameList: the phone at index i belongs to the name at index i.
     */
    private String[] mSubscriberNames;
    private String[] mSubscriberNumbers;
    private SharedPreferences mPrefs;

    private ActivityLogoutReceiver mLoggedOutReceiver;
	
	public static void selfStartWithIntent(final Context context, final Ticket ticket,
			final String notice) {
		Intent intent = new Intent(context, BookSceneryTicketActivity.class);
		intent.putExtra(EXTRA_ID, ticket.getPersistentId());
		intent.putExtra(EXTRA_PRICE, ticket.getPrice());
		intent.putExtra(EXTRA_TICKET_NAME, ticket.getTypeName());
		intent.putExtra(EXTRA_SCENERY_NOTICE, notice);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.debug("onCreate");
		
		// Window features must be requested before setContentView, or Android throws an
		// AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	    setContentView(R.layout.book_scenery_ticket_activity_layout);
	    
	    mLoggedOutReceiver = new ActivityLogoutReceiver(this).register();
	    
	    mFm = getSupportFragmentManager();
	    mPrefs = Preferences.getDefaultSharedPrefs(this);

		mBookTicketId = getIntent().getExtras().getLong(EXTRA_ID);
		mPerPrice = getIntent().getExtras().getInt(EXTRA_PRICE);
		mTicketName = getIntent().getExtras().getString(EXTRA_TICKET_NAME);
		mNotice = getIntent().getExtras().getString(EXTRA_SCENERY_NOTICE);
		
		// initUi shows mTicketName, mPerPrice and mNotice, so the extras must be read first.
		initUi();
		updateHeaderFragmentName();
	}
	
	private void updateHeaderFragmentName() {
		HeaderFragment f = HeaderFragment.newInstance(getResources().getString(R.string.order));
		FragmentTransaction ft = mFm.beginTransaction();
		ft.disallowAddToBackStack();
		ft.replace(R.id.header_fragment, f);
		ft.commit();
	}
	
	private void initUi() {
		logger.debug("initUi");
	    mTicketNumber = 0;
	    mYudingBtn = (Button)findViewById(R.id.book);
	    mYudingBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// An invalid form is ignored with no message; a valid one only records the name
				// and phone.
				if (valid()) {
					saveSubscribers();
				}
			}
	    });
	    mDateTv = (TextView)findViewById(R.id.date);
	    mTicketNumberTv = (TextView)findViewById(R.id.ticket_number);
	    mTotalPriceTv = (TextView)findViewById(R.id.total_price);
	    mTicketNameTv = (TextView)findViewById(R.id.name);
	    mTicketNameTv.setText(mTicketName);
	    mPerPriceTv = (TextView)findViewById(R.id.per_price);
	    mPerPriceTv.setText(getResources().getString(R.string.sym_price, mPerPrice));
	    mSelDateTv = (TextView)findViewById(R.id.select_date);
	    mSelDateTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showDialog(DATE_DIALOG_ID);
			}
	    	
	    });
	    mMinusTv = (TextView)findViewById(R.id.minus_tv);
	    mMinusTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logger.debug("minus button clicked.");
				mTicketNumber--;
				onNumberChange();
			}
	    });
	    mPlusTv = (TextView)findViewById(R.id.plus_tv);
	    mPlusTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logger.debug("plus button clicked.");
				mTicketNumber++;
				onNumberChange();
			}
	    });
	    mSelectNumberTv = (TextView)findViewById(R.id.sel_number);
	    mPersonNameTv = (AutoCompleteTextView)findViewById(R.id.person_name_tv);
	    mPhoneNumberEditText = (EditText)findViewById(R.id.phone_number_et);
	    
	    mNoticeTv = (TextView)findViewById(R.id.notice);
	    mNoticeTv.setText(mNotice);
	    
	    // Runs after every view is found because onNumberChange touches the count views and both
	    // buttons; with a count of 0 it disables minus and book.
	    onNumberChange();
	    initDate();
	    initNameList();
	}
	
	/**
	 * Fails on an empty name, an empty phone or a count of zero, then defers to the date check.
	 */
	private boolean valid() {
		logger.debug("valid");
		if (mPersonNameTv.getText().length() == 0
				|| mPhoneNumberEditText.getText().length() == 0
				|| mTicketNumber == 0) {
			
			return false;
		}
		return dateValid();
	}
	
	/**
	 * Compares year, then month, then day, so any selected date before today fails and today or
	 * later passes; for example, the same year with thisMonth 5 and mSelMonth 4 returns false.
	 */
	private boolean dateValid() {
		logger.debug("dateValid ");
		if (thisYear > mSelYear) {
			return false;
		}
		if (thisYear == mSelYear) {
			if (thisMonth > mSelMonth) {
				return false;
			}
			if (thisMonth == mSelMonth) {
				if (thisDay > mSelDay) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * The current entry goes first, followed by each stored pair whose name differs from it
	 * ignoring case, so a repeated name moves to the front with its new phone; stored "x,y" with
	 * "1,2", then booking "Y" with "3", saves "Y,x" and "3,1".
	 */
	private void saveSubscribers() {
		logger.debug("saveSubscribers");
		
		String names = mPersonNameTv.getText().toString();
		String numbers = mPhoneNumberEditText.getText().toString();
		// The merge is skipped when the arrays are missing or of unequal length, and only the
		// current pair is saved.
		if (mSubscriberNames != null &&
				mSubscriberNumbers != null &&
				mSubscriberNames.length == mSubscriberNumbers.length) {
			for (int i = 0; i < mSubscriberNames.length; i++) {
				if (!mSubscriberNames[i].equalsIgnoreCase(mPersonNameTv.getText().toString())) {
					names += ("," + mSubscriberNames[i]);
					numbers += ("," + mSubscriberNumbers[i]);
				}
			}
		}
		
		Preferences.setTicketSubscriberNames(mPrefs, names);
		Preferences.setTicketSubscriberNumbers(mPrefs, numbers);
		
		logger.debug("saveSubscribers " + names);
		logger.debug("saveSubscribers " + numbers);
	}
	
	private void initNameList() {
		logger.debug("initNameList");
		// A null names string leaves both arrays null, and saveSubscribers then saves just the new
		// pair.
		String text = Preferences.getTicketSubscriberNames(mPrefs);
		logger.debug("text = " + text);
		if (text != null) {
			mSubscriberNames = text.split(",");
			if (mSubscriberNames == null) {
				logger.debug("not found subscribers in prefence file.");
				return;
			}
			
			text = Preferences.getTicketSubscriberNumbers(mPrefs);
			mSubscriberNumbers = text.split(",");
			if (mSubscriberNumbers == null) {
				logger.error("not found numbers in prefence file.");
				return;
			}
			
			// Mismatched lists are wiped in preferences; the arrays stay set, but with unequal
			// lengths the merge in saveSubscribers is skipped.
			if (mSubscriberNames.length != mSubscriberNumbers.length) {
				Preferences.setTicketSubscriberNames(mPrefs, "");
				Preferences.setTicketSubscriberNumbers(mPrefs, "");
				logger.error("preference error.");
				return;
			}
			
			// String.split on an empty string returns one empty element, so after a wipe this
			// branch still runs with one blank entry.
			if (mSubscriberNames.length != 0) {
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				        android.R.layout.simple_dropdown_item_1line, mSubscriberNames);
				mPersonNameTv.setAdapter(adapter);
				mPersonNameTv.setDropDownHeight(350);
				mPersonNameTv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The bounds check keeps a position past the end of the phone array from
						// throwing.
						if (mSubscriberNumbers != null && mSubscriberNumbers.length > position) {
							mPhoneNumberEditText.setText(
									BookSceneryTicketActivity.this.mSubscriberNumbers[position]);
						}
					}
				});
				// Prefills the form with the first stored pair, which saveSubscribers always
				// writes as the latest booking.
				mPersonNameTv.setText(mSubscriberNames[0]);
				mPhoneNumberEditText.setText(mSubscriberNumbers[0]);
			}
		}
	}
	
	private void initDate() {
		// Each field comes from a fresh Calendar instance; MONTH is zero-based, so onDateChange
		// adds one for display.
		mSelYear = thisYear = Calendar.getInstance().get(Calendar.YEAR);
		mSelMonth = thisMonth = Calendar.getInstance().get(Calendar.MONTH);
		mSelDay = thisDay = Calendar.getInstance().get(Calendar.DATE);
		onDateChange(thisYear, thisMonth, thisDay);	
	}
	
	/**
	 * Both text views show the same formatted date; the month is shifted from zero-based to
	 * one-based only in the text.
	 */
	private void onDateChange(int year, int month, int day) {
		mSelDateTv.setText(getResources().getString(R.string.date_format_ticket_order, 
				year, month + 1, day));
		mDateTv.setText(mSelDateTv.getText());
	}
	
	/**
	 * Plus stays enabled below 99 and minus above 0. The total is count times unit price, so 3
	 * tickets at 45 show 135.
	 */
	private void onNumberChange() {
		logger.debug("onNumberChange " + mTicketNumber);
		mPlusTv.setEnabled(mTicketNumber < 99);
		mMinusTv.setEnabled(mTicketNumber > 0);
		mTotalPriceTv.setText(String.valueOf(mTicketNumber * mPerPrice));
		
		mYudingBtn.setEnabled(mTicketNumber != 0);
		
		mTicketNumberTv.setText(String.valueOf(mTicketNumber));
		mSelectNumberTv.setText(String.valueOf(mTicketNumber));
		Drawable btnBgrdDrawable = null;
		// The icon choice mirrors the enabled state set above. setCompoundDrawables draws using
		// the drawable's bounds, so setBounds must come first or nothing appears.
		if (mTicketNumber == 0) {
			btnBgrdDrawable = getResources().getDrawable(R.drawable.minus_gray);
		} else {
			btnBgrdDrawable = getResources().getDrawable(R.drawable.minus_btn_bg);
		}
		btnBgrdDrawable.setBounds(0, 0, btnBgrdDrawable.getMinimumWidth(), 
				btnBgrdDrawable.getMinimumHeight());
		mMinusTv.setCompoundDrawables(null, null, btnBgrdDrawable, null);
	
		// The gray plus icon appears at 99 or more, the count at which the plus control is
		// disabled.
		if (mTicketNumber >= 99) {
			btnBgrdDrawable = getResources().getDrawable(R.drawable.plus_gray);
		} else {
			btnBgrdDrawable = getResources().getDrawable(R.drawable.plus_btn_bg);
		}
		btnBgrdDrawable.setBounds(0, 0, btnBgrdDrawable.getMinimumWidth(), 
				btnBgrdDrawable.getMinimumHeight());
		mPlusTv.setCompoundDrawables(null, null, btnBgrdDrawable, null);
	}

	@Override
	protected void onDestroy() {
		logger.debug("onDestroy");
		// Releases the receiver registered in onCreate so it does not outlive the activity.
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
		// MobclickAgent.onResume is paired with MobclickAgent.onPause below to mark the analytics
		// session for this screen.
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		logger.debug("onPause");
		super.onPause();
	    MobclickAgent.onPause(this);
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DATE_DIALOG_ID:
            return new DatePickerDialog(this, 
                        new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							// The selected fields and the text views change only when the date is
							// accepted.
							Calendar end = Calendar.getInstance();
							// The latest accepted date is built from today's fields plus one month
							// and two days. Day values past the end of a month roll into the next
							// month because Calendar is lenient, so set(y, 1, 32) in a non-leap year
							// lands on 4 March.
							end.set(thisYear, thisMonth + 1, thisDay + 2);
							Calendar sel = Calendar.getInstance();
							sel.set(year, monthOfYear, dayOfMonth);
							// A later date only shows a toast and keeps the previous selection.
							// Dates before today pass here, and dateValid rejects them when
							// booking.
							if (sel.after(end)) {
								Toast.makeText(BookSceneryTicketActivity.this, "Wrong time.", 
										Toast.LENGTH_SHORT).show();
							} else {
								mSelYear = year;
								mSelMonth = monthOfYear;
								mSelDay = dayOfMonth;
								onDateChange(mSelYear, mSelMonth, mSelDay);
							}
						}
                    }, thisYear, thisMonth, thisDay);
        }
        return null;
    }
}
