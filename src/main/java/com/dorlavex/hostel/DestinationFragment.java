/*
 * Destination page of MainActivity. It holds the chosen province, city, county and GPS point, and
 * offers tiles that open hotel, scenic-spot, scenic-ticket, specialty, food and ticket screens for
 * that city. The destination comes from the newInstance arguments read in onCreateView, is checked
 * in onActivityCreated, and can later be replaced through move2City. With no destination, a
 * non-cancelable dialog sends the user to CitySelectActivity. onResume starts a Handler loop that
 * flips the change-city image and adds a change button to the header, and onPause removes both.
 */
package com.dorlavex.hostel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvoria.common.ObjectType;
import com.solvoria.interface2.tourism.City;
import com.solvoria.interface2.tourism.Gps;
import com.dorlavex.hostel.ui.CitySelectActivity;
import com.dorlavex.hostel.ui.HotXiaoYaoActivity;
import com.dorlavex.hostel.ui.HotelsActivity;
import com.dorlavex.hostel.ui.LocalSpecialtiesActivity;
import com.dorlavex.hostel.ui.NearbyXiaoYaoActivity;
import com.dorlavex.hostel.ui.OtaTicketsActivity;
import com.dorlavex.hostel.util.ImageUtils;

import org.apache.log4j.Logger;

public class DestinationFragment extends Fragment {
	private final Logger logger = Logger.getLogger(DestinationFragment.class);

	private MainActivity    mActivity;
	private MyApplication         appInstance;

	/**
	 * Argument keys written by newInstance and read back in onCreateView.
	 */
	private static final String ARG_SHENG = "sheng";
    private static final String ARG_SHI = "city";
    private static final String ARG_XIAN = "xian";
    private static final String ARG_LAT = "lat";
    private static final String ARG_LON = "lon";
    
    private Handler         mHandler;
    /**
     * The only message code that handleRotate acts on.
     */
    private static final int ROTATE_CITY_IMG = 1;

	/**
	 * Destination state: null until set from the arguments or by move2City; tile clicks check
	 * mDestShi before opening any screen.
	 */
	private String mDestShi;
	private String mDestXian;
	private String mDestSheng;
	private Gps		mDestPoint;
	
	private ViewGroup       mSceneryTicketLayout;
	private ViewGroup       mHostelLayout;
	private ViewGroup       mSceneryLayout;
	private ViewGroup       mChangeCityLayout;
	private ViewGroup       mLocalSpecialtyLayout;
	private ViewGroup       mTraditionalFoodLayout;
	private ViewGroup       mOtaTicketsLayout;
	
	private ImageView       mSceneryTicketImg;
	private ImageView       mHostelImage;
	private ImageView       mSceneryImage;
	private ImageView       mChangeCityImg;
	private ImageView       mLocalSpecialtyImg;
	private ImageView       mTraditionalFoodImg;
	private ImageView       mOtaTicketsImg;
	
	private TextView      mLocalSpecialtyTv;
	private TextView      mCityTv;
	private TextView      mXianTv;
	
	/**
	 * Single-image list handed to Rotate3dAnimationUtil for the change-city flip.
	 */
	private final static int[] PIC_RESOURCES = {
		R.drawable.ticket_agent,
	};
	    
	 /**
     * Use this factory method to create a new instance of this
     * fragment using the provided parameters.
     *
     * @return A new instance of fragment DestinationFragment.
     */
    public static DestinationFragment newInstance(String sheng, String shi, String xian, Gps point) {
        DestinationFragment fragment = new DestinationFragment();
        Bundle args = new Bundle();
        // Names and point are stored only when all three names are non-empty. Otherwise an empty
        // bundle is attached, and onCreateView then reads null names and a Gps of 0.0, 0.0,
        // because getDouble defaults to 0.0.
        if (!TextUtils.isEmpty(sheng) && !TextUtils.isEmpty(shi)&& !TextUtils.isEmpty(xian)){
            args.putString(ARG_SHENG, sheng);
            args.putString(ARG_SHI, shi);
            args.putString(ARG_XIAN, xian);
            args.putDouble(ARG_LAT, point.getLatitude());
            args.putDouble(ARG_LON, point.getLongitude());
        }
        fragment.setArguments(args);
        return fragment;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		logger.debug("onActivityCreated()");

		super.onActivityCreated(savedInstanceState);
		
        // mActivity is first set here, after onCreateView, so the click listeners and move2City
        // rely on this method having run.
        mActivity = ((MainActivity) getActivity());
		appInstance = (MyApplication) mActivity.getApplication();
		
		// Needs all three names plus a valid point; the empty-argument case from newInstance fails
		// the name checks and falls through to the dialog.
		if (!TextUtils.isEmpty(mDestSheng) && !TextUtils.isEmpty(mDestShi) && !TextUtils.isEmpty(mDestXian) && mDestPoint.valid()) {
			move2City(mDestSheng, mDestShi, mDestXian, mDestPoint);
			mActivity.getHeaderFragment().updateName(City.uniformName(mDestShi));
		}else{
	        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle(R.string.app_name);
			builder.setIcon(R.drawable.app_logo_small);
			builder.setMessage(R.string.select_city);
			// Not cancelable, so OK is the only way out; it opens city selection, whose result
			// reaches the activity under REQUEST_CODE_SELECT_ON_MAP.
			builder.setCancelable(false);
	        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					CitySelectActivity.selfStartForResult(mActivity, Constants.REQUEST_CODE_SELECT_ON_MAP);
				}	
	        });
	                		
	        builder.create().show();
			
			mActivity.getHeaderFragment().updateName(getResources().getString(R.string.city_not_selected));
		}
                
        // The image views are assigned in onCreateView, which the fragment lifecycle runs before
        // onActivityCreated, so they exist here.
        mSceneryTicketImg.setImageBitmap(ImageUtils.reversePicture(mActivity, R.drawable.scenery_ticket));
        mChangeCityImg.setImageBitmap(ImageUtils.reversePicture(mActivity,R.drawable.ticket_agent));
        mHostelImage.setImageBitmap(ImageUtils.reversePicture(mActivity, R.drawable.hostel));
        mSceneryImage.setImageBitmap(ImageUtils.reversePicture(mActivity, R.drawable.scenery));
        mLocalSpecialtyImg.setImageBitmap(ImageUtils.reversePicture(mActivity, R.drawable.specialty));
        mTraditionalFoodImg.setImageBitmap(ImageUtils.reversePicture(mActivity, R.drawable.food));
        mOtaTicketsImg.setImageBitmap(ImageUtils.reversePicture(mActivity, R.drawable.ota_tickets));
        
        mChangeCityLayout.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
	}

	/**
	 * Must be called after onActivityCreated, because it writes to views created in onCreateView
	 * and reads resources through mActivity.
	 */
	public void move2City(String sheng, String shi, String xian, Gps point) {
    	logger.debug("move2City ");

    	// Any empty name leaves the current destination unchanged; the point itself is not
    	// checked.
    	if (TextUtils.isEmpty(sheng) || TextUtils.isEmpty(shi)|| TextUtils.isEmpty(xian)){
    		return;
    	}
    	
    	mDestSheng = sheng;
    	mDestShi = shi;
    	mDestXian = xian;
    	mDestPoint = point;
    	
    	mCityTv.setText(mDestShi);
    	mXianTv.setText(mDestXian);
    	
    	String text = City.uniformName(mDestShi);
    	// Names longer than three characters are cut to three plus "..": a five-character name
    	// ABCDE becomes ABC.., while a three-character name is kept whole.
    	if (text!=null && text.length()>3){
    		text = text.substring(0,3);
    		text = text + "..";
    	}
    	mLocalSpecialtyTv.setText(mActivity.getResources().getString(R.string.local_specialty, text));
    	
    	mActivity.getHeaderFragment().updateName(City.uniformName(mDestShi));
    }
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	logger.debug("onCreateView()");

		View view = inflater.inflate(R.layout.destination_fragment_layout, container, false);
		
		// After newInstance the bundle is never null, but it may be empty, and then the names stay
		// null.
		if (getArguments() != null) {
			mDestSheng = getArguments().getString(ARG_SHENG);
			mDestShi = getArguments().getString(ARG_SHI);
			mDestXian = getArguments().getString(ARG_XIAN);
        	double lat = getArguments().getDouble(ARG_LAT);
        	double lon = getArguments().getDouble(ARG_LON);
        	mDestPoint = new Gps(lat, lon);
		}

		mHostelLayout = (ViewGroup) view.findViewById(R.id.hostel_layout2);
		mHostelLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Every tile except change-city shows a toast instead of navigating while no city
				// is set. Only mDestShi is checked, so mDestPoint is used exactly as loaded.
				if (TextUtils.isEmpty(mDestShi)) {
					Toast.makeText(mActivity, R.string.please_select_city, Toast.LENGTH_SHORT).show();
				} else {
					HotelsActivity.selfStartWithIntent(mActivity, mDestShi, mDestPoint.getLatitude(), mDestPoint.getLongitude());
				}
			}
		});	
		mHostelImage = (ImageView) view.findViewById(R.id.hostel_img2);
		
		mSceneryLayout = (ViewGroup) view.findViewById(R.id.scenery_layout2);
		mSceneryLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (TextUtils.isEmpty(mDestShi)) {
					Toast.makeText(mActivity, R.string.please_select_city, Toast.LENGTH_SHORT).show();
				} else {
					HotXiaoYaoActivity.selfStartWithIntent(mActivity, mDestSheng, mDestShi, mDestXian, mDestPoint, ObjectType.E_ScenicSpot);
				}
			}
		});
		mSceneryImage = (ImageView) view.findViewById(R.id.scenery_img2);

		mSceneryTicketLayout = (ViewGroup) view.findViewById(R.id.senery_ticket_layout2);
		mSceneryTicketLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (TextUtils.isEmpty(mDestShi)) {
					Toast.makeText(mActivity, R.string.please_select_city, Toast.LENGTH_SHORT).show();
				} else {
					// This screen takes the object type as an ordinal int, whereas the scenery
					// tile passes the ObjectType value itself.
					NearbyXiaoYaoActivity.selfStartWithIntent(mActivity, mDestShi, mDestPoint.getLatitude(), mDestPoint.getLongitude(), ObjectType.E_SceneryTicket.ordinal());
				}
			}
		});
		mSceneryTicketImg = (ImageView) view.findViewById(R.id.senery_ticket_img2);

		mChangeCityLayout = (ViewGroup) view.findViewById(R.id.set_city_layout2);
		mChangeCityLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				CitySelectActivity.selfStartForResult(mActivity, Constants.REQUEST_CODE_SELECT_ON_MAP);
			}
		});
		mChangeCityImg = (ImageView) view.findViewById(R.id.set_city_img2);

		mLocalSpecialtyLayout = (ViewGroup) view.findViewById(R.id.specialty_layout2);
		mLocalSpecialtyLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (TextUtils.isEmpty(mDestShi)) {
					Toast.makeText(mActivity, R.string.please_select_city, Toast.LENGTH_SHORT).show();
				} else {
					// The specialty and food tiles open the same activity and differ only in the
					// last argument: 2 here, 1 for food.
					LocalSpecialtiesActivity.selfStartWithIntent(mActivity, mDestSheng, mDestShi, mDestXian, 2);
				}
			}
		});
		mLocalSpecialtyImg = (ImageView) view.findViewById(R.id.specialty_img2);

		mLocalSpecialtyTv = (TextView) view.findViewById(R.id.local_specialty_tv);

		mTraditionalFoodLayout = (ViewGroup) view.findViewById(R.id.food_layout2);
		mTraditionalFoodLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0 ) {
				if (TextUtils.isEmpty(mDestShi)) {
					Toast.makeText(mActivity, R.string.please_select_city, Toast.LENGTH_SHORT).show();
				} else {
					LocalSpecialtiesActivity.selfStartWithIntent(mActivity, mDestSheng, mDestShi, mDestXian, 1);
				}
			}
		});
		mTraditionalFoodImg = (ImageView) view.findViewById(R.id.food_img2);

		mOtaTicketsLayout = (ViewGroup) view.findViewById(R.id.ota_tickets_layout2);
		mOtaTicketsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (TextUtils.isEmpty(mDestShi)) {
					Toast.makeText(mActivity, R.string.please_select_city, Toast.LENGTH_SHORT).show();
				} else {
					OtaTicketsActivity.selfStartWithIntent(mActivity, mDestShi, mDestPoint.getLatitude(), mDestPoint.getLongitude());
				}
			}
		});
		mOtaTicketsImg = (ImageView) view.findViewById(R.id.ota_tickets_img2);
		
		mCityTv = (TextView) view.findViewById(R.id.shi2);
		mXianTv = (TextView) view.findViewById(R.id.xian2);
		
        return view;
    }

	@Override
	public void onResume() {
		logger.debug("onResume()");
		
		super.onResume();

		// A new Handler is made on each resume and bound to the main thread's looper; onPause
		// removes its pending messages, so the flip loop stops while paused.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				handleRotate(msg);
			}
		};
		// The first flip comes 2000 ms after resume; each flip then schedules the next one.
		mHandler.sendMessageDelayed(android.os.Message.obtain(mHandler, ROTATE_CITY_IMG), 2000);

		TextView tv = new TextView(getActivity());
		tv.setBackgroundResource(R.drawable.title_bar_bg);
		tv.setText(R.string.change);
		tv.setTextColor(mActivity.getResources().getColor(R.color.white));
		tv.setPadding(5, 5, 5, 5);		
		// Adds a change-city button to the shared header; onPause removes it with removeView, so
		// buttons do not pile up across resumes.
		mActivity.getHeaderFragment().appendView(new View.OnClickListener(){
			@Override
			public void onClick( View arg0 ) {
				CitySelectActivity.selfStartForResult(mActivity, Constants.REQUEST_CODE_SELECT_ON_MAP);
			}
		}, tv);				
	}

	@Override
	public void onPause() {
		logger.debug("onPause()");
		
		// Undoes both things onResume added: the header button and the queued rotate message.
		mActivity.getHeaderFragment().removeView();

		mHandler.removeMessages(ROTATE_CITY_IMG);
		
		super.onPause();
	}

	/**
	 * Flips the change-city image in 3D and schedules the next flip.
	 */
	private void handleRotate(Message msg) {
		logger.debug("handleRotate " + msg.what);
		
		switch(msg.what) {
			case ROTATE_CITY_IMG:
				Rotate3dAnimationUtil rotation = new Rotate3dAnimationUtil(mChangeCityImg, PIC_RESOURCES);
				rotation.applyRotation(0, 180, 0);
				
				// The next flip comes after 5000 + 10*1000 = 15000 ms; the loop runs until onPause
				// removes the queued message.
				mHandler.sendMessageDelayed(android.os.Message.obtain(mHandler,  ROTATE_CITY_IMG), 5000 + 10*1000);
				break;
			default:
				break;
		}
	};
}
