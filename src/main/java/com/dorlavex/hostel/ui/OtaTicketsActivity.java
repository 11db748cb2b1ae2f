/*
 * Shows vacation ticket packages for a city by chaining three signed SOAP requests, each run in
 * its own AsyncTask. onCreate starts the city lookup, and the parsed city id triggers the address
 * selector request. The selector's parsed search id and value then trigger creation of the list
 * fragment. Package pages are fetched through sendVacationPackageList, and each parsed page is
 * appended to mTickets and handed, with the total count, to that fragment. The tasks share the
 * activity's fields and one progress dialog, so each step relies on what the previous step set,
 * and a step that yields nothing shows a not-found toast and the chain stops there.
 */
package com.dorlavex.hostel.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.widget.Toast;

import com.solvoria.common.CSoapUtils;
import com.dorlavex.hostel.MyBaseApplication;
import com.dorlavex.hostel.MyDialog;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.service.ActivityLogoutReceiver;
import com.dorlavex.hostel.ui.fragment.HeaderFragment;
import com.dorlavex.hostel.ui.fragment.OtaTicketsListFragment;
import com.dorlavex.hostel.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class OtaTicketsActivity extends FragmentActivity 
{
	private final Logger logger = Logger.getLogger(OtaTicketsActivity.class);
	
	/**
	 * Extra keys shared by selfStartWithIntent when writing the start intent and by onCreate when
	 * reading it back.
	 */
	private static final String CITY_NAME = "city";
	private static final String GEO_LAT = "lat";
	private static final String GEO_LON = "lon";
	
	private FragmentManager mFm;	
	
	private ActivityLogoutReceiver mLoggedOutReceiver;
	private OtaTicketsListFragment mOtaTicketsListFragment;
	
	// to parse the city which we want to search, will send it to SOAP request
	private String mCityName;
	/**
	 * City id parsed from the city response; it stays null until that request succeeds and is then
	 * sent in both later requests.
	 */
	public String mCityId;
	
	/**
	 * Parsed packages; each successful page parse appends to this list and nothing here clears it,
	 * so it holds every page loaded so far.
	 */
	private ArrayList<OtaTicketAbstract> mTickets = new ArrayList<OtaTicketAbstract>();
	/**
	 * Total row count taken from the last PagingRowCount element read; hasNextPage compares
	 * against it.
	 */
	private int mTicketsCount;
	
	/**
	 * Set only by parseAddSelectorResponse; both must be non-null before a package list request is
	 * sent.
	 */
	private String mSearchId; 
	private String mSearchValue;
		
	private MyBaseApplication appInstance;
	/**
	 * Shared by the tasks: created by the city and package list tasks, and dismissed by whichever
	 * task ends that step.
	 */
	private MyDialog mProgressDialog;
	
	// location passed in through the start intent
	private double mLat;
	private double mLon;
	
	/**
	 * Coordinates are added only when both are strictly positive; for example lat 48.1 with lon
	 * -1.7 adds neither, and onCreate then reads -1 for both.
	 */
	public static void selfStartWithIntent(Context ctx, String cityName, double lat, double lon) 
	{		
		Intent intent = new Intent(ctx, OtaTicketsActivity.class); 
		
		intent.putExtra(CITY_NAME, cityName);
		if (lat > 0.0 && lon > 0.0)	
		{
			intent.putExtra(GEO_LAT, lat);
			intent.putExtra(GEO_LON, lon);
		}	
		
		ctx.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		logger.debug("onCreate");
		
		// Window features must be requested before setContentView, otherwise the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		setContentView(R.layout.ota_tickets_activity_layout);		
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		mLoggedOutReceiver = new ActivityLogoutReceiver(this).register();
		
		mFm = getSupportFragmentManager();		
		appInstance = (MyBaseApplication) getApplication();
		
		Intent intent = getIntent();
		mCityName = intent.getStringExtra(CITY_NAME);
		mLat = intent.getDoubleExtra(GEO_LAT, -1);
		mLon = intent.getDoubleExtra(GEO_LON, -1);
		
		// now need to start an AsyncTask to request Vacation City
		new OTAVacationCityTask().execute();
		
		// The header is placed right away while the city lookup is still running in the
		// background.
		updateHeaderFragmentName();
	}
	
	private void updateHeaderFragmentName() 
	{
		HeaderFragment headerFrag = HeaderFragment.newInstance(
				getResources().getString(R.string.ota_tickets));
		FragmentTransaction ft = mFm.beginTransaction();
		ft.disallowAddToBackStack();
		ft.replace(R.id.header_fragment, headerFrag);
		ft.commit();
	}

	/**
	 * Called only after the selector step has set mSearchId and mSearchValue; the new fragment is
	 * kept in mOtaTicketsListFragment so the package list task can pass it data.
	 */
	private void updateTagFragment() 
	{
		logger.debug("updateTagFragment");
		mOtaTicketsListFragment = OtaTicketsListFragment.newInstance(mCityName);
		FragmentTransaction ft = mFm.beginTransaction();
		ft.disallowAddToBackStack();
		ft.replace(R.id.tab_fragment, mOtaTicketsListFragment);
		// This runs from an AsyncTask callback that can arrive after the activity saved its state,
		// where a plain commit would throw.
		ft.commitAllowingStateLoss();
	}
	
	@Override
	protected void onDestroy() 
	{
		logger.debug("onDestroy");
		mLoggedOutReceiver.unregister();
		super.onDestroy();
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		logger.debug("onStart");
	}

	@Override
	protected void onStop() 
	{
		logger.debug("onStop");
		super.onStop();
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		logger.debug("onResume");
		// Analytics session calls are paired: started in onResume and ended in onPause.
		MobclickAgent.onResume(this);  
	}

	@Override
	public void onPause() 
	{
		logger.debug("onPause"); 
		super.onPause();
		MobclickAgent.onPause(this);   
	}
	
	/**
	 * Returns the text of a City element, or null on null input, on a parse exception, or when no
	 * City element is read. A Header whose ResultCode is not Success ends the scan, though a City
	 * read before it is still returned. Each City overwrites ret, so with several the last one
	 * read wins.
	 */
	public String parseCityResponse(String responseXML)
	{
		logger.debug("parseCityResponse ");
		
		String ret = null;
		if (responseXML == null) 
		{
			return ret;
		}
		
		String mTagNode = "";
		try
		{
			ByteArrayInputStream stream = new ByteArrayInputStream(responseXML.getBytes());
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser mParser = factory.newPullParser();	

			mParser.setInput(stream,"UTF-8");
			int mEventCode = mParser.getEventType();
			
			// The loop advances with next() after each pass and stops at END_DOCUMENT or as soon
			// as check is cleared.
			for (boolean check=true; (check && mEventCode != XmlPullParser.END_DOCUMENT); mEventCode=mParser.next())
			{
				// get the Tag Name
				mTagNode = mParser.getName();
				
				// getName() is null for non-tag events, so the equalsIgnoreCase checks below
				// simply fail for text and document events.
				switch(mEventCode)
				{
				case XmlPullParser.START_TAG:
					if ("Header".equalsIgnoreCase(mTagNode)) 
					{
						String result = mParser.getAttributeValue(null, "ResultCode");
						logger.debug("result " + result);
						if (!"Success".equalsIgnoreCase(result))
						{
							logger.error("ERROR! get CityId failed.");
							check = false;
						}				
					}
					else if ("City".equalsIgnoreCase(mTagNode)) 
					{
						ret = mParser.nextText();
					}
					break;
				}
			}
			logger.debug("Parse City Id completed.");
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			ret = null;
		}		
		return ret;
	}
	
	/**
	 * Sends one page request for startIndex, which becomes the page number, or shows the not-found
	 * toast when the selector step has not supplied both search values.
	 */
	public void sendVacationPackageList(int startIndex)
	{
		if (mSearchId == null || mSearchValue == null)
		{
			Toast.makeText(this, getResources().getString(R.string.not_found_vacation_info_in_city, mCityName), Toast.LENGTH_SHORT).show();
		}
		else 
		{
			new OTAVacationPackageList().execute(startIndex);
		}		
	}
	
	private void parseAddSelectorResponse(String responseXML)
	{
		logger.debug("parseAddSelectorResponse ");
		
		// Cleared first so a failed or empty response never leaves values from an earlier parse
		// behind.
		mSearchId = null;
		mSearchValue = null;
		
		if (responseXML == null) 
		{
			return;
		}
		
		String mTagNode = "";
		// Hold the latest child values read inside the current AddressSelector until its end tag
		// decides whether to keep them.
		String searchId = null;
		String searchType = null;
		String searchValue = null; 
		try
		{
			ByteArrayInputStream stream = new ByteArrayInputStream(responseXML.getBytes());
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser mParser = factory.newPullParser();	

			mParser.setInput(stream,"UTF-8");
			int mEventCode = mParser.getEventType();
			
			for (boolean check=true; (check && mEventCode != XmlPullParser.END_DOCUMENT); mEventCode=mParser.next())
			{
				// get the Tag Name
				mTagNode = mParser.getName();
				
				switch(mEventCode)
				{
				case XmlPullParser.START_TAG:
					if ("Header".equalsIgnoreCase(mTagNode)) 
					{
						String result = mParser.getAttributeValue(null, "ResultCode");
						logger.debug("result " + result);
						if (!"Success".equalsIgnoreCase(result))
						{
							logger.error("ERROR! get Address Selector failed.");
							check = false;
						}				
					}
					else if ("SearchID".equalsIgnoreCase(mTagNode)) 
					{
						searchId = mParser.nextText();
					}
					else if ("SearchType".equalsIgnoreCase(mTagNode)) 
					{
						searchType = mParser.nextText();
					}
					else if ("SearchValue".equalsIgnoreCase(mTagNode)) 
					{
						searchValue = mParser.nextText();
					}
					break;
					
				case XmlPullParser.END_TAG:
					if("AddressSelector".equalsIgnoreCase(mTagNode))
					{
						// Only a selector of type D is kept, compared case-insensitively; the
						// first match ends the scan, so later selectors are ignored, and if none
						// matches both fields stay null.
						if ("D".equalsIgnoreCase(searchType))
						{
							mSearchId = searchId;
							mSearchValue = searchValue;
							check = false;
						}
					}
					break;				
				default:
					break;
				}
			}
			logger.debug("Parse Address Selector completed.");
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			mSearchId = null;
			mSearchValue = null;
		}		
	}
	
	/**
	 * Appends each valid VacationBaseInfo entry to mTickets and updates mTicketsCount. Returns
	 * false on null input or a parse exception, and true otherwise, including when a non-Success
	 * header ends the scan early, in which case nothing further is added.
	 */
	private boolean parsePkgListResponse(String responseXML)
	{
		logger.debug("parsePkgListResponse ");
		
		if (responseXML == null) 
		{
			return false;
		}
		
		String mTagNode = "";
		OtaTicketAbstract ota = null;
		try
		{
			ByteArrayInputStream stream = new ByteArrayInputStream(responseXML.getBytes());
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser mParser = factory.newPullParser();	

			mParser.setInput(stream,"UTF-8");
			int mEventCode = mParser.getEventType();
			
			for (boolean check=true; (check && mEventCode != XmlPullParser.END_DOCUMENT); mEventCode=mParser.next())
			{
				// get the Tag Name
				mTagNode = mParser.getName();
				
				switch(mEventCode)
				{
				case XmlPullParser.START_TAG:
					if ("Header".equalsIgnoreCase(mTagNode)) 
					{
						String result = mParser.getAttributeValue(null, "ResultCode");
						logger.debug("result " + result);
						if (!"Success".equalsIgnoreCase(result))
						{
							logger.error("ERROR! get Address Selector failed.");
							check = false;
						}				
					}
					else if ("PagingRowCount".equalsIgnoreCase(mTagNode)) 
					{
						String count = mParser.nextText();
						if (count != null)
						{
    						try
    						{
    							// A non-numeric count is logged and leaves mTicketsCount at its
    							// previous value.
    							mTicketsCount = Integer.parseInt(count);
    						}
    						catch (Exception e) 
    	    				{
    							e.printStackTrace();
    	    				}
						}
					}
					else if ("VacationBaseInfo".equalsIgnoreCase(mTagNode))
					{
						// Starts a new entry; the Pkg, PkgName, CharacteristicDesc, MinPrice and
						// Img tags that follow fill it in.
						ota = new OtaTicketAbstract();
					}
					else if ("Pkg".equalsIgnoreCase(mTagNode))
					{
						ota.setPkgId(mParser.nextText());
					}
					else if ("PkgName".equalsIgnoreCase(mTagNode))
					{
						ota.setName(mParser.nextText());
					}
					else if ("CharacteristicDesc".equalsIgnoreCase(mTagNode))
					{
						ota.setDescription(mParser.nextText());
					}
					else if ("MinPrice".equalsIgnoreCase(mTagNode))
					{
						ota.setPrice(mParser.nextText());
					}
					else if ("Img".equalsIgnoreCase(mTagNode))
					{
						ota.setPicUrl(mParser.nextText());
					}
					break;
					
				case XmlPullParser.END_TAG:
					if("VacationBaseInfo".equalsIgnoreCase(mTagNode))
					{
						// Entries failing valid() are dropped; ota is reset so each
						// VacationBaseInfo builds a fresh object.
						if (ota.valid())
						{
							mTickets.add(ota);
						}
						ota = null;
					}
					break;				
				default:
					break;
				}
			}
			logger.debug("Parse Package List completed.");
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return false;
		}		
		return true;
	}
		
	//-------------------------------------------------------------------------------
	// Loadmore
	//-------------------------------------------------------------------------------	
	public boolean hasNextPage(int startIndex)
	{
		// For example with 45 rows, startIndex 2 gives 40 < 45 so true, and startIndex 3 gives 60
		// < 45 so false.
		boolean bRes = (startIndex * 20 < mTicketsCount);
		return bRes;
	}
	
	/**
	 * Returns mCityId, which is null until the city request has been parsed successfully.
	 */
	public String getStartCityId()
	{
		return mCityId;
	}
	
	
	//-------------------------------------------------------------------------------
	// Send Request--response--xml--parse--data
	//-------------------------------------------------------------------------------
	
	
	private class OTAVacationCityTask extends AsyncTask<Void, Void, String>
	{
		/**
		 * First step of the chain: shows the loading dialog, which stays up until this task fails
		 * or the address selector task finishes.
		 */
		@Override
		protected void onPreExecute() 
		{
			logger.debug("onPreExecute()");
			mProgressDialog = appInstance.customizeProgressDialog(OtaTicketsActivity.this);
			mProgressDialog.setMessage(getResources().getString(R.string.loading));
			mProgressDialog.show();
		}
		
		@Override
		protected String doInBackground(Void... params) 
		{
			logger.debug("doInBackground send OTA_VacationCity");
			try
			{
				CSoapUtils mSoapUtils = new CSoapUtils();
				// The timestamp is signed together with the request type, and the same timestamp
				// string goes into the request body.
				long lDate = mSoapUtils.GetTimeStamp();		 
				String sign = mSoapUtils.CalculationSignature(String.valueOf(lDate), "YOUR_APP_KEY", 
						"YOUR_APP_SECRET", "YOUR_TRAVEL_ID", 
						OTA_VacationCity.getRequestType());
						
				String strRequest = OTA_VacationCity.construct(String.valueOf(lDate), sign, mCityName);
				
				String refRequestPara = "requestXML";
    
		    	String result = null;
			    int count = 0;
		    	// Sends up to three times: each response containing ResultCode="Fail" waits 500 ms
		    	// and retries, and after the third failure the request and response are saved
		    	// under a timestamped name and the failed response is returned. For example,
		    	// counts 1 and 2 sleep and retry, while count 3 saves and breaks.
		    	while(true) 
		    	{
		    		// invoke http call to send xml
		    		result = mSoapUtils.SendRequestToUrl(strRequest, OTA_VacationCity.getApiUrl(), refRequestPara);
		    		if (result.contains("ResultCode=\"Fail\"")) 
		    		{
		    			if (++count >= 3) 
		    			{
		    				long n = System.currentTimeMillis();
		    				Utils.save2FtpDir("OTA_VacationCity_" + n + "_req.xml", strRequest);
		    				Utils.save2FtpDir("OTA_VacationCity_" + n + "_response.xml", result);
		    				break;
		    			}
		    			Thread.sleep(500);
		    		} 
		    		else 
		    		{
		    			break;
		    		}
		    	}
				// Any exception, including an interrupted sleep, makes the task return null, which
				// the parser treats as no city.
				return result;
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(String responseXML) 
		{
			//parse response xml
			mCityId = parseCityResponse(responseXML);	
			// A missing city id ends the chain here, so the dialog is dismissed now; on success it
			// stays up for the selector task.
			if (mCityId == null) 
			{
				if (mProgressDialog.isShowing()) 
				{
					mProgressDialog.dismiss();
				}
				Toast.makeText(OtaTicketsActivity.this, getResources().getString(R.string.not_found_vacation_info_in_city, mCityName), Toast.LENGTH_SHORT).show();
			} 
			else 
			{
				new OTAVacationAddressSelector().execute();
			}			
		}
	}
	
	/**
	 * Second step: requests the address selector for mCityId and mCityName; it shows no dialog of
	 * its own and relies on the one the city task left open.
	 */
	private class OTAVacationAddressSelector extends AsyncTask<Void, Void, String>
	{
		@Override
		protected void onPreExecute() 
		{
			logger.debug("onPreExecute()");
		}
		
		@Override
		protected String doInBackground(Void... params) 
		{
			logger.debug("doInBackground send OTA_VacationAddressSelector");
			try
			{
				CSoapUtils mSoapUtils = new CSoapUtils();
				long lDate = mSoapUtils.GetTimeStamp();		 
				String sign = mSoapUtils.CalculationSignature(String.valueOf(lDate), "YOUR_APP_KEY", 
						"YOUR_APP_SECRET", "YOUR_TRAVEL_ID", 
						OTA_VacationAddressSelector.getRequestType());
				
				String strRequest = OTA_VacationAddressSelector.construct(String.valueOf(lDate), sign, mCityId, mCityName);
	            
				String refRequestPara = "requestXML";
				String result = null;
				int count = 0;
		    	while(true) 
		    	{
		    		// invoke http call to send xml
		    		result = mSoapUtils.SendRequestToUrl(strRequest, OTA_VacationAddressSelector.getApiUrl(), refRequestPara);
		    		// Same retry rule as the city request: three tries 500 ms apart, then the
		    		// failed exchange is saved.
		    		if (result.contains("ResultCode=\"Fail\"")) 
		    		{
		    			if (++count >= 3) 
		    			{
		    				long n = System.currentTimeMillis();
		    				Utils.save2FtpDir("OTA_VacationAddressSelector_" + n + "_req.xml", strRequest);
		    				Utils.save2FtpDir("OTA_VacationAddressSelector_" + n + "_response.xml", result);
		    				break;
		    			}
		    			Thread.sleep(500);
		    		} 
		    		else 
		    		{
		    			break;
		    		}
		    	}
				return result;
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(String responseXML) 
		{
			// Dismissed before parsing so the dialog closes on both the toast path and the
			// fragment path.
			if (mProgressDialog.isShowing()) 
			{
				mProgressDialog.dismiss();
			}
			// parse response xml
			parseAddSelectorResponse(responseXML);
			
			if (mSearchId == null || mSearchValue == null)
			{
				Toast.makeText(OtaTicketsActivity.this, getResources().getString(R.string.not_found_vacation_info_in_city, mCityName), Toast.LENGTH_SHORT).show();
			}
			else 
			{
				updateTagFragment();	
			}			
		}
	}
	
	/**
	 * Fetches one page of packages; the single Integer parameter is the page number and defaults
	 * to 0 when absent.
	 */
	private class OTAVacationPackageList extends AsyncTask<Integer, Void, String>
	{
		@Override
		protected void onPreExecute() 
		{
			logger.debug("onPreExecute()");
			// A fresh dialog replaces the shared one for each page request.
			mProgressDialog = appInstance.customizeProgressDialog(OtaTicketsActivity.this);
			mProgressDialog.setMessage(getResources().getString(R.string.searching));
			mProgressDialog.show();
		}
		
		@Override
		protected String doInBackground(Integer... params) 
		{
			logger.debug("doInBackground send OTA_VacationPackageList");
			try
			{   
				int mPageNo = 0;
				if (params != null && params.length == 1)
				{
					mPageNo = params[0];
				}
				
				CSoapUtils mSoapUtils = new CSoapUtils();
				long lDate = mSoapUtils.GetTimeStamp();		 
				String sign = mSoapUtils.CalculationSignature(String.valueOf(lDate), "YOUR_APP_KEY", 
						"YOUR_APP_SECRET", "YOUR_TRAVEL_ID", 
						OTA_VacationPackageList.getRequestType());
				
				// mCityId, mSearchId and mSearchValue are read here on the background thread, as
				// left by the earlier steps.
				String strRequest = OTA_VacationPackageList.construct(String.valueOf(lDate), sign, mCityId, mSearchId, mSearchValue, mPageNo);
		            
				String refRequestPara = "requestXML";
		    
				String result = null;
				int count = 0;
				while(true) 
		    	{
		    		// invoke http call to send xml
		    		result = mSoapUtils.SendRequestToUrl(strRequest, OTA_VacationPackageList.getApiUrl(), refRequestPara);
		    		if (result.contains("ResultCode=\"Fail\"")) 
		    		{
		    			if (++count >= 3) 
		    			{
		    				long n = System.currentTimeMillis();
		    				Utils.save2FtpDir("OTA_VacationPackageList_" + n + "_req.xml", strRequest);
		    				Utils.save2FtpDir("OTA_VacationPackageList_" + n + "_response.xml", result);
		    				break;
		    			}
		    			Thread.sleep(500);
		    		} 
		    		else 
		    		{
		    			break;
		    		}
		    	}
				Utils.writeXml("OTA_VacationPackageList_response.xml", result);
				return result;
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(String responseXML) 
		{
			if (mProgressDialog.isShowing()) 
			{
				mProgressDialog.dismiss();
			}
			// parse response xml
			boolean bRes = parsePkgListResponse(responseXML);
			// On success the fragment gets the whole accumulated list and the total; on failure it
			// gets null and 0.
			if (bRes)
			{
				// start to show package list, and set loadmore flag
				mOtaTicketsListFragment.setData(mTickets, mTicketsCount);
			}
			else 
			{
				mOtaTicketsListFragment.setData(null, 0);
			}
		}
	}
	
}
