/*
 * Shows one hotel on a two-tab screen, with a hotel-detail tab and a guest-room tab, and swaps
 * fragments in a single container as the tabs are tapped. Fragments can store the loaded hotel
 * with setOtaHotel and reveal the tab bar with showTab. sendRatePlanRequest starts a background
 * task that posts a signed rate-plan request and retries when the response reports failure. When
 * the task finishes, parseRatePlanResponse runs on the main thread and merges the XML into the
 * hotel's guest rooms: price, booking rules, hold time, meals and status. Parsing takes matched
 * rooms out of the shared mOtaHotel room list and appends them again, so setOtaHotel must come
 * before any request.
 */
package com.dorlavex.hostel.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.solvoria.common.CSoapUtils;
import com.solvoria.interface2.tourism.OtaGuestRoom;
import com.solvoria.interface2.tourism.OtaHotel;
import com.dorlavex.hostel.MyBaseApplication;
import com.dorlavex.hostel.MyDialog;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.service.ActivityLogoutReceiver;
import com.dorlavex.hostel.ui.fragment.HeaderFragment;
import com.dorlavex.hostel.ui.fragment.OtaGuestRoomDetailFragment;
import com.dorlavex.hostel.ui.fragment.OtaHotelDetailFragment;
import com.dorlavex.hostel.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ShowOtaHotelActivity extends FragmentActivity {

	private final Logger logger = Logger
			.getLogger(ShowOtaHotelActivity.class);

	private ActivityLogoutReceiver mLoggedOutReceiver; // 用户退回broadcast
	private static final String EXTRA_ID = "id";
	
	private FragmentManager mFm;

	private OtaHotel mOtaHotel;
	/**
	 * Stays -1 until onCreate reads the id extra; the hotel detail fragment is built with this id.
	 */
	private long mCurrentId = -1L;
	/**
	 * Counts the nightly prices that parsed inside the current RatePlan element. It is reset at
	 * each RatePlan start and is the divisor for the average price.
	 */
	private int mDaysInCurrRatePlan = 0;

	private View mHotelDetailTab;
	private View mGuestRoomDetailTab;
	/**
	 * The highlighted tab; changeTab compares against it, so tapping the tab that is already
	 * selected does nothing.
	 */
	private View mCurrentTab;
	private LinearLayout mTabLayout;
	private OtaHotelDetailFragment mOtaHotelDetailFragment;
	private OtaGuestRoomDetailFragment mOtaGuestRoomDetailFragment;
	private MyBaseApplication appInstance;
	private MyDialog mProgressDialog;

	/**
	 * onCreate reads the hotel id back under the same EXTRA_ID key.
	 */
	public static void selfStartWithIntent(final Context context,
			long id) {

		final Intent intent = new Intent(context, ShowOtaHotelActivity.class);
		intent.putExtra(EXTRA_ID, id);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.debug("onCreate");

		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.show_ota_hotel_activity_layout);

		mLoggedOutReceiver = new ActivityLogoutReceiver(ShowOtaHotelActivity.this)
				.register();

		mFm = getSupportFragmentManager();
		appInstance = (MyBaseApplication) getApplication();
		initUi();
		
		// Expects the extras set by selfStartWithIntent; if the id key is absent, getLong returns
		// 0.
		Bundle args = getIntent().getExtras();
		mCurrentId = args.getLong(EXTRA_ID);
		// initUi painted both tabs grey, so the hotel tab is made white here as the selected one.
		// changeTab relies on mCurrentTab being non-null.
		mCurrentTab = mHotelDetailTab;
		mCurrentTab.setBackgroundColor(getResources().getColor(
				R.color.white));
		mOtaHotelDetailFragment = OtaHotelDetailFragment.newInstance(mCurrentId);
		updateTagFragment(mOtaHotelDetailFragment);
		updateHeaderFragmentName();
		
	}
	private void updateHeaderFragmentName() {
		Fragment f = HeaderFragment.newInstance(getResources()
				.getString(R.string.ota_hotel_detail));
		final FragmentTransaction ft = mFm.beginTransaction();
		// The header is kept off the back stack, so Back leaves the activity instead of undoing
		// the transaction.
		ft.disallowAddToBackStack();
		ft.replace(R.id.header_fragment, f);
		ft.commit();
	}

	private void initUi() {
		logger.debug("initUi");

		mHotelDetailTab = findViewById(R.id.detail_tab);
		mHotelDetailTab.setBackgroundColor(getResources().getColor(
				R.color.vlgrey));
		mHotelDetailTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (changeTab(mHotelDetailTab)) {
					if (mOtaHotelDetailFragment == null) {
						mOtaHotelDetailFragment = OtaHotelDetailFragment
								.newInstance(mCurrentId);
					}
					updateTagFragment(mOtaHotelDetailFragment);
				}
			}
		});

		mGuestRoomDetailTab = findViewById(R.id.book_tab);
		mGuestRoomDetailTab.setBackgroundColor(getResources().getColor(
				R.color.vlgrey));
		mGuestRoomDetailTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The room tab responds only once the hotel fragment exists; otherwise the tap is
				// just logged.
				if (mOtaHotelDetailFragment == null) {
					logger.error("Fragment not ready.");
				} else {
					showGuestRoomFragment();
				}
			}
		});

		mTabLayout = (LinearLayout) findViewById(R.id.tab_layout);
		// The tab bar stays hidden until showTab is called.
		mTabLayout.setVisibility(View.GONE);
	}

	public void showGuestRoomFragment() {
		if (changeTab(mGuestRoomDetailTab)) {
			// A new room fragment is built on every switch to this tab. The field keeps the latest
			// one so onPostExecute can refresh its list.
			mOtaGuestRoomDetailFragment = OtaGuestRoomDetailFragment
					.newInstance();
			updateTagFragment(mOtaGuestRoomDetailFragment);
		}
	}

	private void updateTagFragment(Fragment fragment) {
		logger.debug("updateTagFragment");

		final FragmentTransaction ft = mFm.beginTransaction();
		// Tab swaps are not added to the back stack, so Back closes the screen rather than
		// stepping back through tabs.
		ft.disallowAddToBackStack();
		ft.replace(R.id.tab_fragment, fragment);
		// Allowing state loss lets the swap go ahead after the state has been saved, but such a
		// change is not kept if the activity is restored.
		ft.commitAllowingStateLoss();
	}

	@Override
	protected void onDestroy() {
		logger.debug("onDestroy");
		mLoggedOutReceiver.unregister(); //取消注册用户退出的广播接收器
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
		// Analytics session tracking, paired with MobclickAgent.onPause in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		logger.debug("onPause");
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Returns true only when the tab differs from the current one; the old tab turns grey and the
	 * new one white. For example, tapping the hotel tab while it is selected returns false, so the
	 * caller does not replace the fragment.
	 */
	private boolean changeTab(View tab) {
		logger.debug("changeTab");

		boolean result = false;
		if (mCurrentTab != tab) {
			mCurrentTab.setBackgroundColor(getResources().getColor(
					R.color.vlgrey));
			mCurrentTab = tab;
			mCurrentTab.setBackgroundColor(getResources().getColor(
					R.color.white));
			result = true;
		}
		return result;
	}

	public void showTab() {
		logger.debug("showTab");
		mTabLayout.setVisibility(View.VISIBLE);
	}

	public void setOtaHotel(OtaHotel hotel) {
		logger.debug("setOtaHotel");

		mOtaHotel = hotel;
	}

	public OtaHotel getOtaHotel() {
		return mOtaHotel;
	}

	/**
	 * Passes only the hotel code, so the task queries from now for one day. Nothing is sent if
	 * there is no hotel or its code is empty.
	 */
	public void sendRatePlanRequest() {
		logger.debug("sendRatePlanRequest");

		if (mOtaHotel != null && !TextUtils.isEmpty(mOtaHotel.getHotelCode()))
			new RatePlanRequestTask().execute(mOtaHotel.getHotelCode());
	}

	/**
	 * checkIn is in epoch milliseconds and days is the span length. For example, days=3 asks for
	 * rates from checkIn to three calendar days later.
	 */
	public void sendRatePlanRequest(long checkIn, int days) {
		logger.debug("sendRatePlanRequest " + days);

		if (mOtaHotel != null && !TextUtils.isEmpty(mOtaHotel.getHotelCode())) {
			new RatePlanRequestTask().execute(mOtaHotel.getHotelCode(),
					String.valueOf(checkIn), String.valueOf(days));
		}
	}

	public void parseRatePlanResponse(String rateplan)
			throws XmlPullParserException, IOException {

		logger.debug("parseRatePlanResponse ");

		if (mOtaHotel == null) {
			logger.error("ERROR!! ota hotel invalid.");
			return;
		}		
		final InputStream is = new ByteArrayInputStream(rateplan.getBytes());

		double price = 0.0;
		double retailPrice = 0.0;
		
		boolean roomOpenForSale = false;
		String dateString = null;

		OtaGuestRoom currRoom = null;

		final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		final XmlPullParser parser = factory.newPullParser();
		parser.setInput(is, "UTF-8");
		int eventType = parser.getEventType();
		boolean success = true;
		while (success && eventType != XmlPullParser.END_DOCUMENT) {
			final String name = parser.getName();
			switch (eventType) {
			case XmlPullParser.START_TAG:

				// A Header whose ResultCode is anything other than Success, including a missing
				// one, ends the loop at once.
				if ("Header".equalsIgnoreCase(name)) {
					final String result = parser.getAttributeValue(null,
							"ResultCode");

					logger.debug("result " + result);
					if (!"Success".equalsIgnoreCase(result)) {
						logger.error("ERROR! fetch rate plan failed.");
						success = false;
					}
				} else if ("RatePlans".equalsIgnoreCase(name)) {
					final String code = parser.getAttributeValue(null,
							"HotelCode");

					logger.debug("Hotel code:" + code);
					if (!TextUtils.isEmpty(code)
							&& !code.equalsIgnoreCase(mOtaHotel.getHotelCode())) {
					}
				} else if ("RatePlan".equalsIgnoreCase(name)) {
					// Each RatePlan starts with fresh totals. A matched room is reset so values
					// from a previous parse do not carry over.
					mDaysInCurrRatePlan = 0;
					price = 0.0;
					retailPrice = 0.0;
					roomOpenForSale = false;

					String ratePlanCode = parser.getAttributeValue(null,
							"RatePlanCode");
					// RatePlanCode is matched against room type codes. An unmatched plan still
					// adds up prices, but nothing is stored when it closes.
					currRoom = this.findRoom(ratePlanCode);
					if (currRoom != null) {
						currRoom.reset();
					}

				} else if ("BookingRules".equalsIgnoreCase(name) && currRoom != null) {
					// nextText reads the element's text and moves the parser to its end tag.
					final String bookingRules = parser.nextText();
					currRoom.setBookingRules(bookingRules);

				} else if ("Rate".equalsIgnoreCase(name)) {
					final String status = parser
							.getAttributeValue(null, "Status");

					// Only Status="Close", in any case, closes the room. Each Rate overwrites the
					// flag, so the last Rate in a plan decides whether it is open. Its Start
					// attribute is kept for the hold-time date.
					if ("Close".equalsIgnoreCase(status)) {
						roomOpenForSale = false;
					} else {
						// default open for sale, if no attribute "Status"
						roomOpenForSale = true;
					}

					dateString = parser.getAttributeValue(null, "Start");

				} else if ("BaseByGuestAmt".equalsIgnoreCase(name)) {
					final String base = parser.getAttributeValue(null,
							"AmountBeforeTax");

					final String listPrice = parser.getAttributeValue(null,
							"ListPrice");

					// If either attribute is missing or not a number, the night is skipped and not
					// counted. The average then covers only valid nights. For example, 300 and 320
					// over two nights give price 620 and a count of 2.
					try {
						final double basePrice = Double.parseDouble(base);
						final double listPriceDouble = Double.parseDouble(listPrice);

						mDaysInCurrRatePlan++;
						price += basePrice;
						retailPrice += listPriceDouble;

					} catch (Exception e) {
						logger.error("parse price failed");
						e.printStackTrace();
					}
					logger.debug("price:" + price + ", retail price:" +retailPrice );

				} else if ("GuaranteePolicy".equalsIgnoreCase(name) && currRoom != null) {
					final String guaranteeCode = parser.getAttributeValue(null,
							"GuaranteeCode");
					if (!TextUtils.isEmpty(guaranteeCode)) {
						final byte code = Byte.parseByte(guaranteeCode);
						currRoom.setGuaranteeCode(code);
					}
					
					String guaranteeTime = parser.getAttributeValue(null, "HoldTime");
					if (!TextUtils.isEmpty(guaranteeTime)) {
						// The date comes from Start up to its first space, and the clock time from
						// HoldTime up to its first dot. They are joined with a space to fit the
						// pattern below.
						int index = guaranteeTime.indexOf(".");
						if (index > 0) {
							guaranteeTime = guaranteeTime.substring(0, index);
						}
						
						index = dateString.indexOf(" ");
						if (index > 0) {
							dateString = dateString.substring(0, index);
						}
						
						dateString = dateString.trim() + " " + guaranteeTime.trim();
						final SimpleDateFormat formatter = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");

						try {
							final Date date = formatter.parse(dateString);
							// keep the earliest hold time of the rate plan
							if (currRoom.getHoldTime() != null) {
								// This break leaves the switch without calling setHoldTime, so a
								// later or equal hold time never replaces an earlier one. The
								// parser still advances after the switch.
								if (date.getTime() >= currRoom.getHoldTime().getTime()) {
									break;
								}
							}
							currRoom.setHoldTime(date);
						} catch (ParseException e) {
							// An unparseable date leaves the room's hold time unchanged.
							e.printStackTrace();
						}
					}
				} else if ("MealsIncluded".equalsIgnoreCase(name) && currRoom != null) {
					final String breakfast = parser.getAttributeValue(null,
							"Breakfast");
					// Only "true", in any case, sets meals included; a missing or other value
					// clears the flag.
					if ("true".equalsIgnoreCase(breakfast)) {
						currRoom.setMealsIncluded(true);
					} else {
						currRoom.setMealsIncluded(false);
					}
				}

				break;
			case XmlPullParser.END_TAG:
				if ("RatePlan".equalsIgnoreCase(name)) {
					logger.debug("Parse rate plan complete.");
					if (currRoom != null) {
						if (mDaysInCurrRatePlan > 0) {
							// Integer casts truncate the averages. For example, 601.5 over 2
							// nights gives 300. With no valid nights the room keeps the price left
							// by reset.
							currRoom.setPrice((int) (price / mDaysInCurrRatePlan));
							currRoom.setRetailPrice((int)(retailPrice / mDaysInCurrRatePlan));
						}
						// The room is unavailable (-1) when its price is not positive, when a
						// guarantee is needed as of now, or when the last Rate was closed;
						// otherwise its status is 0.
						if (currRoom.getPrice() <= 0
								|| currRoom.isGuaranteeNeededSofar(Calendar
										.getInstance().getTime())
								|| !roomOpenForSale) {
							currRoom.setStatus((byte) -1);
						} else {
							currRoom.setStatus((byte) 0);
						}
						// The room goes back at the end of the list, so rooms end up in the order
						// their rate plans were parsed.
						mOtaHotel.getGuestRooms().add(currRoom);

						logger.debug("room num:"+mOtaHotel.getGuestRooms().size());
						logger.debug("room price:"+ currRoom.getPrice());
					}

					// Clearing these stops elements after this plan from changing the room or
					// reusing its Start date.
					currRoom = null;
					dateString = null;
				}
				break;
			default:
				break;
			}

			eventType = parser.next();
		}

		logger.debug("Parse hotel completed.");
		return;
	}

	/**
	 * Returns the room whose room type code matches the rate plan code. Returns null for an empty
	 * code, when no hotel is set, or when no room matches.
	 */
	private OtaGuestRoom findRoom(String ratePlanCode) {
		logger.debug("findRoom " + ratePlanCode);

		OtaGuestRoom room = null;
		if (TextUtils.isEmpty(ratePlanCode) || mOtaHotel == null) {
			return room;
		}
		// a matched room is taken out of the list and added back once its rate plan is parsed
		final Iterator<OtaGuestRoom> it = mOtaHotel.getGuestRooms().iterator();
		while (it.hasNext()) {
			final OtaGuestRoom candidate = it.next();

			if (ratePlanCode.equalsIgnoreCase(candidate.getRoomTypeCode())) {
				it.remove();
				room = candidate;
				break;
			}
		}
		return room;
	}

	private class RatePlanRequestTask extends
			AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			logger.debug("onPreExecute()");
			// A dialog is created on each run and held in the field so onPostExecute or
			// onCancelled can dismiss it.
			mProgressDialog = appInstance
					.customizeProgressDialog(ShowOtaHotelActivity.this);
			mProgressDialog.setMessage(getResources().getString(
					R.string.syncing_price));
			mProgressDialog.show();
		}

		@Override
		protected String doInBackground(String... paramString) {
			logger.debug("doInBackground send OTA_HotelRatePlan");
			
			// Parameters are hotel code, check-in millis and day count. Missing later ones default
			// to now and one day; a missing code returns null.
			if (paramString == null) {
				return null;
			}

			try {
				String hotelCode = null;
				
				if (paramString.length > 0) {
					hotelCode = paramString[0];
				}

				if (TextUtils.isEmpty(hotelCode)) {
					return null;
				}	
				
				final Calendar start = Calendar.getInstance();
				if (paramString.length > 1) {
					final long checkIn = Long.parseLong(paramString[1]);
					final Date d = new Date(checkIn);
					start.setTime(d);
				}
				
				final Calendar end = Calendar.getInstance();
				// The end date copies the start date and then moves forward by the day count, for
				// example two days after a check-in for days=2.
				end.setTime(start.getTime());
				if (paramString.length > 2) {
					final int days = Integer.parseInt(paramString[2]);			
					end.add(Calendar.DATE, days);
				} else {
					end.add(Calendar.DATE, 1);
				}
				logger.debug("from: "+start.getTime().toString());
				logger.debug("to: "+end.getTime().toString());

				
				// The signature is computed over the same timestamp that goes into the request
				// XML.
				final CSoapUtils mSoapUtils = new CSoapUtils();
				final long timeStamp = mSoapUtils.GetTimeStamp();
				final String sign = mSoapUtils.CalculationSignature(String
						.valueOf(timeStamp), "YOUR_ALLIANCE_ID",
						"YOUR_API_KEY", "YOUR_SID",
								OTA_HotelRatePlan.getRequestType());
				
				List<String> hotelCodeList = new ArrayList<String>();
				hotelCodeList.add(hotelCode);
				final String exeXmlString = OTA_HotelRatePlan.construct(String
						.valueOf(timeStamp), sign, hotelCodeList, start, end);

				final String paramName = "requestXML";

				int count = 0;

				// Makes at most three attempts. A response containing ResultCode="Fail" is retried
				// after 500 ms; on the third failure, the request and response are saved through
				// Utils.save2FtpDir and the failing response is returned. Any other response
				// returns at once, and an exception makes the method return null.
				while (true) {
					final String response = mSoapUtils.SendRequestToUrl(
							exeXmlString, OTA_HotelRatePlan.getApiUrl(), paramName);
					
					if (response.contains("ResultCode=\"Fail\"")) {
						count++;
						if (count >= 3) {
							final long time = System.currentTimeMillis();

							Utils.save2FtpDir("OTA_HotelRatePlan_"+time+"_req.xml", exeXmlString);
							Utils.save2FtpDir("OTA_HotelRatePlan_"+time+"_response.xml", response);
							return response;
						}

						Thread.sleep(500);
					} else {
						return response;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String response) {
			mProgressDialog.dismiss();

			// All rooms are marked unavailable first, so rooms with no rate plan in the response
			// stay at -1.
			Iterator<OtaGuestRoom> it = mOtaHotel.getGuestRooms().iterator();
			while (it.hasNext()) {
				it.next().setStatus((byte) -1);
			}
			// The copy is taken before parsing, while findRoom has not yet removed anything.
			final List<OtaGuestRoom> rooms = new ArrayList<OtaGuestRoom>(
					mOtaHotel.getGuestRooms());
			try {
				parseRatePlanResponse(response);
			} catch (Exception e) {
				e.printStackTrace();
				// Rooms taken out by findRoom come back, so a failed parse loses none.
				mOtaHotel.getGuestRooms().clear();
				mOtaHotel.getGuestRooms().addAll(rooms);
			}
			
			// The list is refreshed only if the room tab has been opened.
			if (mOtaGuestRoomDetailFragment != null) {
				mOtaGuestRoomDetailFragment.updateList(mOtaHotel);
			}
		}

		@Override
		protected void onCancelled() {
			// The dialog is dismissed here too, because onPostExecute does not run after
			// cancellation.
			logger.debug("role info rebuit cancelled");

			mProgressDialog.dismiss();
		}
	}
}
