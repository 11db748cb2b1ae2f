/*
 * Lists the guest rooms of the hotel held by ShowOtaHotelActivity, with a check-in date and a
 * count of days, and opens BookHotelsActivity for bookable rooms. Changing the date through a
 * DatePickerDialog or the count through the minus and plus views removes any pending mRunnable and
 * posts it again after one second. Quick changes therefore send a single sendRatePlanRequest
 * carrying the latest date in milliseconds and the latest count. onStop cancels a pending run.
 * Room data comes back through updateList, and initUi sets the date to today before asking for
 * rate plans without arguments.
 */
package com.dorlavex.hostel.ui.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.solvoria.interface2.tourism.OtaGuestRoom;
import com.solvoria.interface2.tourism.OtaHotel;
import com.dorlavex.hostel.MyBaseApplication;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.ui.BookHotelsActivity;
import com.dorlavex.hostel.ui.ShowOtaHotelActivity;

import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

public class OtaGuestRoomDetailFragment extends ListFragment {
	private final Logger logger = Logger.getLogger(OtaGuestRoomDetailFragment.class);

	private ShowOtaHotelActivity mActivity;
	private MyBaseApplication appInstance;

	private View mView;

	private OtaGuestRoomListAdapter mListAdapter;
	private ListView mListView;

	private View mDateLayout;
	private TextView mCheckInDateTv;
	private TextView mYearTv;
	private TextView mWeekTv;

	private TextView mMinusTv;
	private TextView mPlusTv;
	private TextView mNumberTv;
	
	/**
	 * Today's date is captured once by initDate and serves as the lower bound in dateValid.
	 */
	private int thisYear;
	private int thisMonth;
	private int thisDay;
	private String thisWeekDay;
	
	/**
	 * Selected check-in date; the month is 0-based, as in Calendar.
	 */
	private int mSelYear;
	private int mSelMonth;
	private int mSelDay;
	private String mSelWeekDay;
	
	/**
	 * Number of days, kept between 1 and 30 because onNumberSet disables the minus view at 1 and
	 * the plus view at 30.
	 */
	private int mNumber = 1;
	
	private Handler mHandler;
	
	/**
	 * The Calendar keeps the current time of day, because only year, month and day are set.
	 */
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			Calendar c = Calendar.getInstance();
			c.set(mSelYear, mSelMonth, mSelDay);
			mActivity.sendRatePlanRequest(c.getTime().getTime(),mNumber);

		}		
	};
	
	public static OtaGuestRoomDetailFragment newInstance() {
		OtaGuestRoomDetailFragment f = new OtaGuestRoomDetailFragment();
		return f;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		logger.debug("onActivityCreated");
		setRetainInstance(true);
		
		mActivity = (ShowOtaHotelActivity)getActivity();
		appInstance = (MyBaseApplication)mActivity.getApplication();
		
		mHandler = new Handler();
		
	    initUi();
	    
	    // Draws the starting count of 1, with minus disabled and its gray icon.
	    onNumberSet();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		logger.debug("onCreateView");

		mView = inflater.inflate(R.layout.ota_guestroom_fragment_layout, container, false);
		
		mDateLayout = (View)mView.findViewById(R.id.date_layout);
		mDateLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				datePicker();
			}
		});
		mCheckInDateTv = (TextView)mView.findViewById(R.id.checkin_date);
		mYearTv = (TextView)mView.findViewById(R.id.year);
		mWeekTv = (TextView)mView.findViewById(R.id.week);

		mMinusTv = (TextView)mView.findViewById(R.id.minus_tv);
		mMinusTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logger.debug("minus button clicked.");
				mNumber--;
				onNumberSet();				
				// Removing before posting restarts the one-second delay, so only the last of
				// several rapid taps sends a request.
				mHandler.removeCallbacks(mRunnable);
				mHandler.postDelayed(mRunnable, 1000);
			}			
		});
		mPlusTv = (TextView)mView.findViewById(R.id.plus_tv);
		mPlusTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logger.debug("plus button clicked.");
				mNumber++;				
				onNumberSet();				
				mHandler.removeCallbacks(mRunnable);
				mHandler.postDelayed(mRunnable, 1000);
			}			
		});
		
		mNumberTv = (TextView)mView.findViewById(R.id.sel_number);
		
		return mView;
	}

	private void initDate() {
		logger.debug("initDate");

		mSelYear = thisYear = Calendar.getInstance().get(Calendar.YEAR);
		mSelMonth = thisMonth = Calendar.getInstance().get(Calendar.MONTH);
		mSelDay   = thisDay   = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

		mSelWeekDay = thisWeekDay = getWeekOfDate(Calendar.getInstance().getTime());

		showDateUi();
	}

	public String getWeekOfDate(Date dt) {
		logger.debug("getWeekOfDate");

		String[] weekDays = mActivity.getResources().getStringArray(R.array.week_day);
		Calendar cal = Calendar.getInstance();
		cal.setTime(dt);
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, giving indexes 0 to 6. The week_day array needs
		// seven entries, starting with Sunday.
		int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
		if (w < 0) w = 0;
		return weekDays[w];
	}

	/**
	 * Returns 0 for an allowed date. It returns -1 for an earlier year, -2 for an earlier month in
	 * this year, -3 for an earlier day in this month, and -4 for a date past today plus six
	 * months. For example, if today is month 3 day 10, then month 9 day 11 gives -4 and month 9
	 * day 10 gives 0.
	 */
	private int dateValid(int year,int monthOfYear,int dayOfMonth) {
		logger.debug("dateValid ");

		if(thisYear>year) {
			return -1;
		} else if (thisYear==year && thisMonth>monthOfYear) {
			return -2;
		} else if(thisYear==year && thisMonth==monthOfYear && thisDay>dayOfMonth) {
			return -3;
		} else {
			Calendar sel = Calendar.getInstance();
			sel.set(year, monthOfYear, dayOfMonth);

			// Dates more than six months after today are not selectable.
			Calendar halfYearLater = Calendar.getInstance();
			halfYearLater.set(thisYear, thisMonth, thisDay);
			halfYearLater.add(Calendar.MONTH, 6);

			if(sel.after(halfYearLater)) {
				return -4;
			}
		}
		return 0;
	}

	private void onNumberSet() {
		logger.debug("onNumberSet "+mNumber);

		mPlusTv.setEnabled(mNumber<30);
		mMinusTv.setEnabled(mNumber>1);
		mNumberTv.setText(String.valueOf(mNumber));
		
		Drawable btnBgrdDrawable;
		if(mNumber==1) {
			btnBgrdDrawable = getResources().getDrawable(R.drawable.minus_gray);
		} else {
			btnBgrdDrawable = getResources().getDrawable(R.drawable.minus_btn_bg);
		}
		// setCompoundDrawables draws a drawable only with bounds set, so bounds are set to its
		// minimum size.
		btnBgrdDrawable.setBounds(0, 0, btnBgrdDrawable.getMinimumWidth(), btnBgrdDrawable.getMinimumHeight());
		mMinusTv.setCompoundDrawables(null, null, btnBgrdDrawable, null);
		
		if(mNumber>=30) {
			btnBgrdDrawable = getResources().getDrawable(R.drawable.plus_gray);
		} else {
			btnBgrdDrawable = getResources().getDrawable(R.drawable.plus_btn_bg);
		}
		btnBgrdDrawable.setBounds(0, 0, btnBgrdDrawable.getMinimumWidth(), btnBgrdDrawable.getMinimumHeight());
		mPlusTv.setCompoundDrawables(null, null, btnBgrdDrawable, null);
	}
	
	/**
	 * The arguments repeat the fields already stored; the display is refreshed from the fields,
	 * and the delayed request is restarted.
	 */
	private void onDateChange(int year,int month,int day,String weekday) {
		logger.debug("onDateChange");
		showDateUi();
		mHandler.removeCallbacks(mRunnable);
		mHandler.postDelayed(mRunnable, 1000);
	}
	
	private void showDateUi() {		
		
		// Calendar months are 0-based, so 1 is added for display.
		mCheckInDateTv.setText(mActivity.getResources().getString(R.string.date_format_ticket_order,
				mSelYear,mSelMonth+1,mSelDay));
		mYearTv.setText(String.valueOf(mSelYear));	
		mWeekTv.setText(mSelWeekDay);
	}
	
	private void datePicker() {
		// The dialog opens at the current selection.
		DatePickerDialog dialog = new DatePickerDialog(mActivity,
				new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year,
					int monthOfYear, int dayOfMonth) {
				int err = dateValid(year,monthOfYear,dayOfMonth);
				// A rejected date shows an error and leaves the previous selection unchanged.
				if(err<0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					builder.setTitle(R.string.error);
					switch(err) {
					case -4:
						builder.setMessage(R.string.wrong_chosen_date);
						break;
					case -3:
						builder.setMessage(R.string.wrong_day);
						break;
					case -2:
						builder.setMessage(R.string.wrong_month);
						break;
					case -1:
						builder.setMessage(R.string.wrong_year);
						break;
					default:
						break;
					}
					builder.setPositiveButton(R.string.btn_ok, null);
					builder.create().show();
				} else {
					mSelYear = year;
					mSelMonth = monthOfYear;
					mSelDay = dayOfMonth;


					Calendar sel = Calendar.getInstance();
					sel.set(mSelYear, mSelMonth, mSelDay);
					mSelWeekDay = getWeekOfDate(sel.getTime());

					onDateChange(mSelYear,mSelMonth,mSelDay,mSelWeekDay);
				}
			}
		},
		mSelYear,mSelMonth,mSelDay);

		dialog.show();
	}

	@Override
	public void onStart() {
		super.onStart();

		logger.debug("onStart");
	}

	@Override
	public void onStop() {
		logger.debug("onStop");
		
		// Stops a pending rate plan request from running after the fragment stops.
		mHandler.removeCallbacks(mRunnable);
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

	@Override
	public void onDestroy() {
		logger.debug("onDestroy");
		super.onDestroy();
	}

	private void initUi() {
		logger.debug("initUi");
		
	    // The date is set before the list is built, so today is shown from the start.
	    initDate();

		mListAdapter = new OtaGuestRoomListAdapter(mActivity);

		mListView = getListView();
		mListView.setSmoothScrollbarEnabled(true);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				logger.debug("onItemClick "+position);
				OtaGuestRoom room = (OtaGuestRoom)(mListAdapter.getItem(position));
				// only rooms with status 0 can be booked
				if(room.getStatus()==0) {
					Calendar sel = Calendar.getInstance();
					sel.set(mSelYear, mSelMonth, mSelDay);					
					// Zeroing the time makes start and end fall at midnight. With mNumber 3, end
					// is midnight three days after start.
					sel.set(Calendar.HOUR_OF_DAY, 0);
					sel.set(Calendar.MINUTE, 0);
					sel.set(Calendar.SECOND, 0);

					Date start = sel.getTime();
					sel.add(Calendar.DATE, mNumber);
					Date end   = sel.getTime();

					// Rooms with other guarantee codes pass 0.
					long holdTime = 0;
					// guarantee code 3 carries a hold time
					if(room.getGuaranteeCode()==3) {
						holdTime = room.getHoldTime().getTime();
					}
					// The total price is mNumber times the room price; for example, 2 days at 300
					// gives 600.
					BookHotelsActivity.selfStartWithIntent(mActivity,
							mActivity.getOtaHotel().getName(),
							mActivity.getOtaHotel().getHotelCode(),
							room.getRoomTypeCode(),room.getName(),
							start.getTime(),end.getTime(),
							holdTime,
							mNumber*room.getPrice());
				}
			}			
		});
		mListView.setAdapter(mListAdapter);	
		
		mActivity.sendRatePlanRequest();
	}

	/**
	 * A null hotel or a null room list leaves the current list unchanged.
	 */
	public synchronized void updateList(OtaHotel st) {
		logger.debug("updateList");
		if(st!=null && st.getGuestRooms()!=null) {
			mListAdapter.setDataSource(st.getGuestRooms());
		}
	}


}
