/*
 * Lets the user pick a city from a locally stored list and returns that city's coordinates and
 * reverse-geocoded address to the caller. On create, a background task loads every city into
 * listBasicData, and list is the copy the adapter shows, rebuilt as the user types pinyin
 * initials, full pinyin or part of a name. Tapping a row asks the application for a reverse
 * geocode. The observer, registered only between onResume and onPause, receives the address, sets
 * the result intent and finishes the activity. While the unfiltered list scrolls, a floating
 * window shows the first letter of the top visible city and hides itself one second after the last
 * scroll.
 */
package com.dorlavex.hostel.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.MKAddrInfo;
import com.dorlavex.hostel.CityInfo;
import com.dorlavex.hostel.MyBaseApplication;
import com.dorlavex.hostel.MyDialog;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.providers.CityDbManager;
import com.dorlavex.hostel.service.ActivityLogoutReceiver;
import com.dorlavex.hostel.ui.fragment.HeaderFragment;
import com.dorlavex.hostel.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

public class CitySelectActivity extends FragmentActivity implements AbsListView.OnScrollListener {
	private final Logger logger = Logger.getLogger(CitySelectActivity.class);
	private MyDialog mProgressDialog;
	/**
	 * listBasicData keeps every loaded city while list holds only what the adapter displays, so
	 * filtering rewrites list and never loses the full set.
	 */
	private ArrayList<CityInfo> listBasicData = new ArrayList<CityInfo>();
	private ArrayList<CityInfo> list = new ArrayList<CityInfo>();
	private ListView listView;
	private myAdapter adapter;
	private TextView mDialogText;
	private LayoutInflater mInflater;
	private WindowManager mWindowManager;
	/**
	 * Hides the letter overlay when posted through mHandler; the same instance is removed and
	 * reposted on each scroll, so only the latest one-second timer fires.
	 */
	private RemoveWindow mRemoveWindow = new RemoveWindow();
	/**
	 * Holds the letter last passed to showLetterOnIndex; the hidden overlay only becomes visible
	 * when the same letter arrives twice in a row.
	 */
	private String mPrevLetter = "";
	private Handler mHandler = new Handler();
	/**
	 * Gates the letter overlay in onScroll. It is set true after loading, on resume and when the
	 * filter is emptied, and false when the filter has text, on pause and on destroy.
	 */
	private boolean mReady;
	private LinearLayout mIndexLayout;
	/**
	 * Holds 23 letters, A to Z without I, U and V; initIndexPosition maps pinyin initials onto
	 * these slots.
	 */
	private char[] mIndexChar = new char[] { 'A', 'B', 'C', 'D', 'E', 'F', 'G',
			'H', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'W',
			'X', 'Y', 'Z' };
	/**
	 * For each index letter, holds the position in listBasicData of the first city with that
	 * initial, or -1 when no city has it; initIndexPosition fills it.
	 */
	private int[] mIndexPosition = new int[mIndexChar.length];
	private boolean mShowing;
	private EditText filterEdit;
	private ImageView mClearIv;
	private MyBaseApplication appInstance;
	private ActivityLogoutReceiver mLoggedOutReceiver;
	protected double mLat;
	protected double mLon;

	private String mShen;

	private String mShi;

	private String mXian;

	/**
	 * Receives reverse-geocoding results from the application. An MKAddrInfo result returns lat,
	 * lon, city, xian and province to the caller with RESULT_OK and closes the screen. Any other
	 * data, including null, only shows a toast, and the user stays on the list to try again.
	 */
	private Observer mGeocoderObserver = new Observer() {

		@Override
		public void update(Observable observable, Object data) {
			logger.debug("mGeocoderObserver.update");
			if (null != data && MKAddrInfo.class.isInstance(data)) {
				MKAddrInfo result = (MKAddrInfo) data;
				mShi = result.addressComponents.city.trim();
				mXian = result.addressComponents.district.trim();
				mShen = result.addressComponents.province.trim();

				Intent intent = new Intent();
				intent.putExtra("lat", mLat);
				intent.putExtra("lon", mLon);
				intent.putExtra("city", mShi);
				intent.putExtra("xian", mXian);
				intent.putExtra("province", mShen);

				setResult(RESULT_OK, intent);
				CitySelectActivity.this.finish();
			} else {
				Toast.makeText(
						CitySelectActivity.this,
						getResources().getString(R.string.city_not_found),
						Toast.LENGTH_SHORT).show();
			}

		}

	};
	/**
	 * Is set just before the overlay view is added to the window manager, so onDestroy removes the
	 * view only when it was added.
	 */
	private boolean mFloatWindowAdded = false;

	/**
	 * The caller receives the chosen city in onActivityResult under requestCode, with the extras
	 * set in mGeocoderObserver.
	 */
	public static void selfStartForResult(Activity context, int requestCode) {
		Intent intent = new Intent(context, CitySelectActivity.class);
		context.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.debug("onCreate");
		// Window features have to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.city_select_activity_layout);
		mLoggedOutReceiver = new ActivityLogoutReceiver(this).register();
		appInstance = (MyBaseApplication) getApplication();
		updateHeaderFragmentName();
		// init must run before ReadCity starts, because onPostExecute uses the adapter, list view
		// and index layout that init creates.
		init();
		new ReadCity().execute();
	}

	private void init() {
		logger.debug("init");
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// 获取listview
		listView = (ListView) findViewById(R.id.list_view);
		adapter = new myAdapter();
		listView.setAdapter(adapter);
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View arg1,
					int position, long arg3) {
				// Parses the coordinates from the strings stored with the city. position indexes
				// the filtered list the adapter shows, and the point is kept in mLat and mLon so
				// the observer can return it together with the address.
				mLat = Double.parseDouble(list.get(position).getLat());
				mLon = Double.parseDouble(list.get(position).getLon());

				appInstance.reverseGeoCoderRequest(Utils.makeGeoPoint(mLat,
						mLon));

			}
		});
		mClearIv = (ImageView) findViewById(R.id.clear_btn);
		// Deletes the last typed character, or empties the field when one character or none is
		// left; for example "bj" becomes "b".
		mClearIv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (filterEdit.length() <= 1) {
					filterEdit.setText(null);
				} else {
					String text = filterEdit.getText().toString();
					filterEdit.setText(text.substring(0, text.length() - 1));
				}
			}
		});
		// Stays hidden until the filter has text, and afterTextChanged shows or hides it.
		mClearIv.setVisibility(View.GONE);
		filterEdit = (EditText) findViewById(R.id.edit_filter);
		filterEdit.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {
				// 输入框内容不为空时，显示清除按钮图标
				if (s.length() > 0) {
					mClearIv.setVisibility(View.VISIBLE);
				} else {
					mClearIv.setVisibility(View.GONE);
				}
				// The filter text is lowercased. A city passes if its pinyin initials or full
				// pinyin start with the text or its name contains it; for example "bj" matches the
				// initials "bj". Letters tapped on the index are appended in uppercase and matched
				// in lowercase here.
				String txt = s.toString().toLowerCase();
				if (list != null) {
					list.clear();
					if (listBasicData != null && listBasicData.size() > 0) {
						for (CityInfo mCity : listBasicData) {
							String pinyinHC = mCity.getPinyinHeadChar();
							String pinyin = mCity.getPinyin();
							String name = mCity.getName();
							if (pinyinHC.startsWith(txt)
									|| pinyin.startsWith(txt)
									|| name.indexOf(txt) != -1) {
								list.add(mCity);
							}
						}
						// With an empty filter every city already matches, and initShowData then
						// rebuilds list from listBasicData. mReady follows whether the filter is
						// empty, so the letter overlay only runs over the full list.
						if ("".equals(txt)) {
							initShowData();
						}
						if ("".equals(txt)) {
							mReady = true;
						} else {
							mReady = false;
						}
						adapter.notifyDataSetChanged();
					}
				}
			}
		});
		mWindowManager = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		// Inflates the overlay without a parent, because initIndexTextView later adds it to the
		// window manager as a window of its own.
		mDialogText = (TextView) mInflater.inflate(R.layout.list_position,
				null);
		mDialogText.setVisibility(View.INVISIBLE);
		mIndexLayout = (LinearLayout) findViewById(R.id.char_index_layout);
		// Adds one tappable view per entry of mIndexChar, in order, so child i shows
		// mIndexChar[i].
		mIndexLayout.removeAllViews();
		for (int i = 0; i < mIndexChar.length; i++) {
			addIndex(i);
		}
	}

	/**
	 * Walks from index toward Z and returns the first list position recorded there, skipping
	 * letters with no cities (-1); it returns 0 when every later slot is empty. For example, if no
	 * city starts with E, asking for E gives the position of the first F city.
	 */
	private int getFirstVisibleItemPosition(int index) {
		int result = 0;
		if ((index >= 0) || (index < mIndexPosition.length)) {
			for (int i = index; i < mIndexPosition.length; i++) {
				logger.debug("mIndexPosition " + i + " = " + mIndexPosition[i]);
				if (mIndexPosition[i] >= 0) {
					result = mIndexPosition[i];
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Each letter view gets height 0 and weight 1, so the letters split the layout's height
	 * equally. Tapping a letter appends it to the filter. The layout stays hidden until ReadCity
	 * succeeds.
	 */
	private void addIndex(int index) {
		final char ch = mIndexChar[index];
		TextView v = new TextView(CitySelectActivity.this);
		v.setText(String.valueOf(ch));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 0);
		params.weight = 1;
		v.setPadding(10, 0, 10, 0);
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				filterEdit.append("" + ch);
			}

		});
		mIndexLayout.addView(v, index, params);
		mIndexLayout.setVisibility(View.GONE);
	}

	/**
	 * Puts a header fragment titled with the city string into the header slot, replacing any
	 * fragment there, without a back-stack entry.
	 */
	private void updateHeaderFragmentName() {
		logger.debug("updateHeaderFragmentName");
		HeaderFragment f = HeaderFragment.newInstance(getResources()
				.getString(R.string.city));
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.disallowAddToBackStack();
		ft.replace(R.id.header_fragment, f);
		ft.commit();
	}

	@Override
	protected void onDestroy() {
		logger.debug("onDestroy");
		mLoggedOutReceiver.unregister();
		// The overlay is a separate window held by the window manager, so it has to be removed
		// here or it would stay attached after the activity ends.
		if ((mWindowManager != null) && mFloatWindowAdded) {
			mWindowManager.removeView(mDialogText);
		}
		mReady = false;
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
		mReady = true;
		// Attaches the observer only while the activity is resumed, so geocoding results that
		// arrive while it is paused don't reach this screen.
		appInstance.addGeoCoderObserver(mGeocoderObserver);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		logger.debug("onPause");
		super.onPause();
		// Hides the overlay and stops letter updates while the screen is not in front.
		removeWindow();
		mReady = false;
		appInstance.deleteGeoCoderObserver(mGeocoderObserver);
		MobclickAgent.onPause(this);
	}

	/**
	 * Adapts the filtered list into rows that show only the city name, reusing convertView through
	 * a ViewHolder tag.
	 */
	class myAdapter extends BaseAdapter {
		CityInfo city;

		private class ViewHolder {

			TextView nameTV;

		}

		View convertView;

		@Override
		public boolean isEnabled(int position) {
			logger.debug("isEnabled");
			CityInfo city = list.get(position);
			if (null == city || !city.getName().startsWith("-")) {
				return true;
			}
			return false;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			logger.debug("getView");
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.city_list_item_city, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.nameTV = (TextView) convertView
						.findViewById(R.id.city_list_item_city);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			city = list.get(position);

			holder.nameTV.setText(city.getName());

			return convertView;
		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		logger.debug("onScroll");
		// firstVisibleItem indexes list, which a filter matching nothing leaves empty; onResume
		// sets mReady again even then.
		if (mReady && firstVisibleItem < list.size()) {
			CityInfo city = list.get(firstVisibleItem);
			if (city != null) {
				// Shows the first character of the pinyin initials, or the second one when the
				// first is "-"; for example "-bj" shows "b".
				String firstLetter = city.getPinyinHeadChar().substring(0, 1);
				logger.debug("@" + firstLetter);
				if (firstLetter.equals("-")) {
					firstLetter = city.getPinyinHeadChar().substring(1, 2);
				}
				showLetterOnIndex(firstLetter);
			}
		}
	}

	/**
	 * The overlay turns visible only while it is hidden and the letter equals the previous one, so
	 * the first scroll event with a new letter just records it. Every call updates the text and
	 * moves the hide one second later, so the overlay stays up while scrolling continues.
	 */
	private void showLetterOnIndex(String firstLetter) {
		logger.debug("mShowing " + mShowing + ",mPrevLetter:" + mPrevLetter
				+ ",firstLetter:" + firstLetter);
		if (!mShowing && firstLetter.equals(mPrevLetter)) {
			mShowing = true;
			mDialogText.setVisibility(View.VISIBLE);
		}
		mDialogText.setTextSize(40);
		mDialogText.setText(firstLetter);
		mHandler.removeCallbacks(mRemoveWindow);
		mHandler.postDelayed(mRemoveWindow, 1000);
		mPrevLetter = firstLetter;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	private final class RemoveWindow implements Runnable {
		public void run() {
			logger.debug("RemoveWindow run");
			removeWindow();
		}
	}

	/**
	 * Hides the overlay only when it is showing; the delayed RemoveWindow and onPause both call
	 * it.
	 */
	private void removeWindow() {
		logger.debug("RemoveWindow");
		if (mShowing) {
			mShowing = false;
			mDialogText.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Refills the displayed list with every loaded city and redraws it; it runs after loading and
	 * when the filter becomes empty.
	 */
	public void initShowData() {
		logger.debug("initShowData");
		list.clear();
		if (listBasicData != null) {
			list.addAll(listBasicData);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Makes this activity the list's scroll listener and adds the letter overlay as a separate
	 * centred, translucent, wrap-sized window. The window can't be touched or focused, so touches
	 * pass through to the list below. Setting mReady here turns on the overlay updates.
	 */
	public void initIndexTextView() {
		logger.debug("initIndexTextView");
		listView.setOnScrollListener(this);
		mReady = true;
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.type = WindowManager.LayoutParams.TYPE_PHONE;
		lp.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		lp.x = 0;
		lp.y = 0;
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.CENTER;
		lp.format = PixelFormat.TRANSLUCENT;

		mFloatWindowAdded = true;
		mWindowManager.addView(mDialogText, lp);
	}

	/**
	 * Resets every slot to -1, then records for each letter slot the position of the first city in
	 * listBasicData whose initial maps there; later cities with the same initial leave it
	 * unchanged. Initials have to be lowercase letters other than i, u and v for the slot to fall
	 * inside the array.
	 */
	public void initIndexPosition() {
		for (int i = 0; i < mIndexPosition.length; i++) {
			mIndexPosition[i] = -1;
		}
		if ((listBasicData != null) && (listBasicData.size() > 0)) {
			for (int i = 0; i < listBasicData.size(); i++) {
				CityInfo city = listBasicData.get(i);
				char firstLetter = city.getPinyinHeadChar().charAt(0);
				if (firstLetter == '-') {
					firstLetter = city.getPinyinHeadChar().charAt(1);
				}
				// the index has no entries for i, u and v
				int index = firstLetter - 'a';
				// For example, 'w' is 22 after the subtraction, and one less for passing each of
				// i, u and v gives 19, the slot of W; 'j' gives 9 - 1 = 8, the slot of J.
				if (firstLetter > 'i') {
					index--;
				}
				if (firstLetter > 'u') {
					index--;
				}
				if (firstLetter > 'v') {
					index--;
				}
				if (mIndexPosition[index] == -1) {
					mIndexPosition[index] = i;
				}
			}
		}
	}

	/**
	 * Loads the city table off the main thread. Views are only touched in onPreExecute and
	 * onPostExecute, which run on the main thread.
	 */
	private class ReadCity extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			logger.debug("onPreExecute()");
			mProgressDialog = appInstance
					.customizeProgressDialog(CitySelectActivity.this);
			mProgressDialog
					.setMessage(getResources().getString(R.string.loading));
			mProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			logger.debug("doInBackground");
			// Any exception from the database read reports failure, which leaves the screen with
			// an empty list and a hidden index.
			boolean success = true;
			try {
				listBasicData = CityDbManager.getInstance(
						CitySelectActivity.this).get();
			} catch (Exception e) {
				success = false;
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			logger.debug("onPostExecute");
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			// The list is filled first, then the overlay and scroll listener are set up, which
			// also sets mReady, then the index positions are computed, and only then does the
			// index bar appear.
			if (success) {
				// init city list
				initShowData();

				// init char index text view
				initIndexTextView();

				initIndexPosition();

				mIndexLayout.setVisibility(View.VISIBLE);
			} else {
				logger.error("error initializing cities.");
			}
		}

		@Override
		protected void onCancelled() {
		}

	}
}
