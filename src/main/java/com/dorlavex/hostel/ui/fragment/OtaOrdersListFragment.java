/*
 * Shows the user's hotel orders in a list. onActivityCreated builds the adapter and list, then
 * starts GetOtaHotelResNotifTask. That task loads reservations from OtaOrderDbManager off the UI
 * thread behind a progress dialog, then fills the adapter, asks the host activity to show its tabs
 * when there is more than one order, and shows or hides the no-result text. The file also has
 * parseOtaResNotifResponse, which turns an XML reply into reservations in mHotelResversions, and
 * sendOtaResNotifRequest, which posts a signed request and retries failed replies. The filter
 * methods delegate to the adapter.
 */
package com.dorlavex.hostel.ui.fragment;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvoria.common.CSoapUtils;
import com.dorlavex.hostel.MyBaseApplication;
import com.dorlavex.hostel.MyDialog;
import com.dorlavex.hostel.Preferences;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.providers.OtaOrderDbManager;
import com.dorlavex.hostel.ui.OTA_HotelResNotif;
import com.dorlavex.hostel.ui.OtaHotelReservation;
import com.dorlavex.hostel.ui.OtaOrderDetailActivity;
import com.dorlavex.hostel.ui.OtaOrdersActivity;
import com.dorlavex.hostel.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class OtaOrdersListFragment extends ListFragment {

	private final Logger logger = Logger
			.getLogger(OtaOrdersListFragment.class);;

	private MyBaseApplication appInstance;

	private OtaOrdersListAdapter mListAdapter;
	private ListView mLocalXiaoYaoListView;

	private SharedPreferences mPrefs;
	private MyDialog mProgressDialog;

	private ArrayList<OtaHotelReservation> mHotelResversions;
	private TextView mNoResultTv;
	private View mView;
	public static OtaOrdersListFragment newInstance() {
		OtaOrdersListFragment f = new OtaOrdersListFragment();
		return f;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		logger.debug("onActivityCreated");
		// Keeps this fragment instance across configuration changes of the host activity.
		setRetainInstance(true);
		appInstance = (MyBaseApplication) getActivity().getApplication();
		// The list must exist before initUi clears it and before the task runs.
		mHotelResversions = new ArrayList<OtaHotelReservation>();
		mPrefs = Preferences.getDefaultSharedPrefs(getActivity());
		initUi();
		// Must follow initUi, because the task's onPostExecute uses mListAdapter and the no-result
		// view.
		refreshOtaHotelResNotif();
	}

	public void refreshOtaHotelResNotif() {
		logger.debug("sendOtaHotelResNotif");
		new GetOtaHotelResNotifTask().execute();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		logger.debug("onCreateView");
		mView = inflater.inflate(R.layout.local_xiaoyao_fragment_layout,
				container, false);
		// Hidden until a load finishes with zero orders.
		mNoResultTv=(TextView)mView.findViewById(R.id.no_result_tv);
		mNoResultTv.setVisibility(View.GONE);
		return mView;
	}

	@Override
	public void onStart() {
		super.onStart();
		logger.debug("onStart");
	}

	@Override
	public void onStop() {
		logger.debug("onStop");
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
		mListAdapter = new OtaOrdersListAdapter(getActivity());
		// As a ListFragment, this relies on the inflated layout having a ListView with id
		// android.R.id.list.
		mLocalXiaoYaoListView = getListView();
		mLocalXiaoYaoListView.setSmoothScrollbarEnabled(true);
		mLocalXiaoYaoListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The item comes from the adapter the list currently uses, so a click maps
						// to the right order even while a filter is showing.
						OtaHotelReservation ohr = (OtaHotelReservation) parent
								.getAdapter().getItem(position);
						OtaOrderDetailActivity.selfStartWithIntent(
								getActivity(), ohr.getOrderId(),
								ohr.getHotelName(), ohr.getRoomName());
					}
				});
		mLocalXiaoYaoListView.setAdapter(mListAdapter);
		mHotelResversions.clear();
	}

	/**
	 * Returns 0 on success, and -2 for a null reply, a Header whose ResultCode is not "Success",
	 * or an Error element. It returns -8 instead when the Error has Type "3". Parsing stops at the
	 * first non-zero code, and each completed HotelReservation is appended to mHotelResversions.
	 */
	public int parseOtaResNotifResponse(String replay)
			throws XmlPullParserException, IOException {
		logger.debug("parseOtaResNotifResponse");
		int err = -2;
		if (replay == null) {
			logger.error("Error!null response.");
		} else {
			err = 0;
			OtaHotelReservation currRes = null;
			ByteArrayInputStream xml = new ByteArrayInputStream(
					replay.getBytes());
			XmlPullParserFactory pullParserFactory = XmlPullParserFactory
					.newInstance();
			XmlPullParser pullParser = pullParserFactory.newPullParser();
			pullParser.setInput(xml, "UTF-8");
			int event = pullParser.getEventType();
			// parse until the document ends or an error is reported
			while (err == 0 && event != XmlPullParser.END_DOCUMENT) {
				// The name is null for text events, but it is only read in the tag cases.
				String nodeName = pullParser.getName();
				switch (event) {
				case XmlPullParser.START_TAG:
					if ("Header".equalsIgnoreCase(nodeName)) {
						String result = pullParser.getAttributeValue(null,
								"ResultCode");
						logger.debug("result " + result);
						if (!"Success".equalsIgnoreCase(result)) {
							logger.error("ERROR! fetch ota read response failed.");
							err = -2;
						}
						break;
					}
					// Each HotelReservation start tag begins a new reservation, and its end tag
					// adds it to the list. HotelReservationID elements are expected inside one,
					// because they write to currRes.
					if ("HotelReservation".equalsIgnoreCase(nodeName)) {
						currRes = new OtaHotelReservation();
						String resStatus = pullParser.getAttributeValue(null,
								"ResStatus");
						currRes.setResStatus(resStatus);
						break;
					}
					if ("HotelReservationID".equalsIgnoreCase(nodeName)) {
						String resID_Value = pullParser.getAttributeValue(null,
								"ResID_Value");
						currRes.setOrderId(resID_Value);
						break;
					}
					if ("Error".equalsIgnoreCase(nodeName)) {
						String type = pullParser.getAttributeValue(null, "Type");
						err=-2;
						// Type "3" overrides the generic -2 with -8; any other Type keeps -2.
						if("3".equals(type))
						{
							err=-8;
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if ("HotelReservation".equalsIgnoreCase(nodeName)) {
						mHotelResversions.add(currRes);
						currRes = null;
					}
					break;
				default:
					break;
				}
				// The loop condition is checked after advancing, so an error stops parsing before
				// any later reservation is added.
				event = pullParser.next();
			}
			logger.debug("Parse hotel read response completed.");
		}
		return err;
	}

	/**
	 * Signs the request with the current timestamp and posts it. A reply containing
	 * ResultCode="Fail" is retried, for at most 3 attempts with 500 ms pauses between them. After
	 * the third failure, the request and reply are saved under a shared millisecond id and null is
	 * returned. Any other reply is returned at once.
	 */
	public String sendOtaResNotifRequest() throws Exception {
		CSoapUtils mSoapUtils = new CSoapUtils();
		long seconds = mSoapUtils.GetTimeStamp();
		String signature = mSoapUtils.CalculationSignature(
				String.valueOf(seconds), "YOUR_USER_ID",
				"YOUR_USER_PASSWORD", "YOUR_APP_ID",
				OTA_HotelResNotif.getRequestType());
		String otaHotelResNotif = OTA_HotelResNotif.construct(
				String.valueOf(seconds), signature);
		String url = OTA_HotelResNotif.getApiUrl();
		String paraName = "requestXML";
		int repectCount = 0;
		// The loop repeats only through the continue on a failed attempt; every other path
		// returns.
		while (true) {
			String reply = mSoapUtils.SendRequestToUrl(otaHotelResNotif, url,
					paraName);
			if (reply.contains("ResultCode=\"Fail\"")) {
				repectCount++;
				if (repectCount < 3) {
					Thread.sleep(500);
					continue;
				}
				long id = System.currentTimeMillis();
				Utils.save2FtpDir("OTA_HotelResNotif_" + id + "_req.xml",
						otaHotelResNotif);
				Utils.save2FtpDir("OTA_HotelResNotif_" + id + "_response.xml",
						reply);
				reply = null;
			}
			return reply;
		}
	}

	private class GetOtaHotelResNotifTask extends
			AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			logger.debug("onPreExecute()");
			// The dialog is created and shown on the UI thread before the background work starts.
			mProgressDialog = appInstance
					.customizeProgressDialog(getActivity());
			mProgressDialog.setMessage(getResources().getString(
					R.string.loading));
			mProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			logger.debug("doInBackground");
			try {
				// Replaces the field with a new list from the database, dropping anything added to
				// the old list.
				mHotelResversions = OtaOrderDbManager.getInstance(getActivity())
						.get();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			// If get() throws, the task reports failure; a null list is also reported as failure.
			return mHotelResversions == null ? false : true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// The dialog is dismissed on both outcomes; on failure the list and the no-result text
			// stay as they were.
			mProgressDialog.dismiss();
			if (success) {
				mListAdapter.setDataSource(mHotelResversions);
				// Requires the host to be an OtaOrdersActivity; the tabs are only shown when there
				// are at least two orders.
				if(mHotelResversions.size()>1)
				{
					((OtaOrdersActivity)getActivity()).showTab();
				}
				if(mHotelResversions.size()==0)
				{
					mNoResultTv.setVisibility(View.VISIBLE);
				}
				else
				{
					mNoResultTv.setVisibility(View.GONE);
				}
			}
		}

		@Override
		protected void onCancelled() {
			// Cancellation also dismisses the dialog, so it is never left on screen.
			logger.debug("role info rebuit cancelled");
			mProgressDialog.dismiss();
		}
	}

	/**
	 * The filters need mListAdapter, so they work only after onActivityCreated has run initUi.
	 */
	public void showOther() {
		mListAdapter.showOther();
	}

	public void showCancel() {
		mListAdapter.showCancel();
	}

	public void showDeal() {
		mListAdapter.showDeal();
	}

	public void showAll() {
		mListAdapter.showAll();
	}
}
