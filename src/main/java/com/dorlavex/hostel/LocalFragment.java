/*
 * Shows the user's current location and a set of tiles that open hotel, scenic spot, ticket,
 * specialty and food screens for that place. The location reaches the fragment by two paths: a
 * reverse-geocoded result delivered to mGeocoderObserver, or an address picked on a map and passed
 * to manualAddress. Both store the address in the shared MyApplication and end in locationFix,
 * which updates the underlined label and, the first time only, marks the location fixed and
 * notifies MainActivity. Until then every tile only shows MainActivity's waiting dialog.
 * bManualLocation decides whether onResume listens for automatic results, and tapping the label
 * switches between the two modes.
 */
package com.dorlavex.hostel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKAddrInfo;
import com.solvoria.common.ObjectType;
import com.dorlavex.hostel.ui.HotelsActivity;
import com.dorlavex.hostel.ui.LocalSpecialtiesActivity;
import com.dorlavex.hostel.ui.NearbyXiaoYaoActivity;
import com.dorlavex.hostel.ui.SelectOnMapActivity;
import com.dorlavex.hostel.util.Utils;

import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

public class LocalFragment extends Fragment {

    private final Logger logger = Logger.getLogger(LocalFragment.class);

    private MainActivity mActivity;
    private ViewGroup mHostelLayout;
    private ViewGroup mSceneryLayout;
    private ViewGroup mTicketAgentLayout;
    private ViewGroup mLocalSpecialtyLayout;
    private ViewGroup mTraditionalFoodLayout;
    private TextView mLocationTv;
    private ImageView mSceneryTicketImg;

    /**
     * Set true only by locationFix, and set back to false only when leaving manual mode, so it
     * gates every tile's click handler.
     */
    private boolean mIsLocationFixed;
    private MyApplication appInstance;
    /**
     * True after manualAddress. While it is set, onResume does not register the observer, so
     * automatic results cannot overwrite the chosen address. Option 1 of the location dialog
     * clears it.
     */
    private boolean bManualLocation = false;

    /**
     * Does nothing when the address or its text is null. The label is refreshed on every call, but
     * locationFixed and dismissWaitingDialog run only on the false-to-true transition, so repeated
     * geocoder results just rewrite the text.
     */
    private void locationFix(MyAddress address){
        if(address != null && address.getAddress() != null){
            setLocation(mActivity.getResources().getString(R.string.curr_location, address.getAddress()));
            if(!mIsLocationFixed){
                mIsLocationFixed = true;
                mActivity.locationFixed();
                mActivity.dismissWaitingDialog();
            }
        }
    }

    /**
     * Receives reverse-geocoding results while registered between onResume and onPause. The stored
     * point and address are replaced before locationFix reads them back, so the click handlers and
     * MainActivity.locationFixed see the newest city, even before the application's own observer.
     */
    private Observer mGeocoderObserver = new Observer(){
        @Override
        public void update(Observable observable, Object data){
            logger.debug("Observer.update");
            if(data == null){
                logger.error("mGeocoderObserver.update not found data.");
            }else{
                MKAddrInfo result = (MKAddrInfo)data;

                MyAddress addr = new MyAddress();
                addr.setProvince(result.addressComponents.province);
                addr.setCity(result.addressComponents.city);
                addr.setXian(result.addressComponents.district);

                // If resolveAddress yields null, locationFix below ignores the result and the
                // tiles stay gated.
                addr.setAddress(Utils.resolveAddress(result));

                appInstance.setLocation(result.geoPt);
                appInstance.setCurrentAddress(addr);
                locationFix(appInstance.getCurrentAddress());
            }
        }
    };

    public static LocalFragment newInstance(){
        LocalFragment f = new LocalFragment();

        return f;
    }

    /**
     * mActivity and appInstance are first assigned here, and onResume and all click handlers
     * depend on them. The label already exists because onCreateView runs earlier in the fragment
     * lifecycle.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        logger.debug("onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
        mActivity = (MainActivity)getActivity();
        appInstance = (MyApplication)mActivity.getApplication();
        MyAddress address = appInstance.getCurrentAddress();

        // No address is stored yet, so the label shows the locating text and the GPS providers are
        // checked. Otherwise a stored address fixes the location at once, calling locationFixed
        // for this new instance.
        if(address == null){
            setLocation(mActivity.getResources().getString(R.string.locating));
            Utils.checkGpsProviders(mActivity);
        }else{
            locationFix(address);
        }
    }

    /**
     * Every tile follows one pattern: show the waiting dialog while no location is fixed,
     * otherwise start a screen with data read from appInstance at click time.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        logger.debug("onCreateView()");
        View view = inflater.inflate(R.layout.local_fragment_layout, container, false);

        mHostelLayout = (ViewGroup) view.findViewById(R.id.hostel_layout);
        mHostelLayout.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View arg0){
                if(!mIsLocationFixed){
                    mActivity.showWaitingDialog();
                }else{
                    // Hotels get the city plus latitude and longitude taken from
                    // getBestLastLocation, not from the stored address.
                    HotelsActivity.selfStartWithIntent(mActivity, appInstance.getCurrentAddress().getCity(), Utils.getLatitudeFromGeoPoint(appInstance.getBestLastLocation()),
                            Utils.getLontitudeFromGeoPoint(appInstance.getBestLastLocation()));
                }
            }
        });

        mSceneryLayout = (ViewGroup) view.findViewById(R.id.scenic_layout);
        mSceneryLayout.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View arg0){
                if(!mIsLocationFixed){
                    mActivity.showWaitingDialog();
                }else{
                    // The scenic layout, the ticket image and the ticket agent layout all open
                    // NearbyXiaoYaoActivity with the same city and coordinates. Only the
                    // ObjectType ordinal passed last differs.
                    NearbyXiaoYaoActivity.selfStartWithIntent(mActivity,
                            appInstance.getCurrentAddress().getCity(), Utils.getLatitudeFromGeoPoint(appInstance.getBestLastLocation()),
                            Utils.getLontitudeFromGeoPoint(appInstance.getBestLastLocation()), ObjectType.E_ScenicSpot.ordinal());
                }
            }
        });

        mSceneryTicketImg = (ImageView) view.findViewById(R.id.senery_ticket_img);
        mSceneryTicketImg.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View arg0){
                if(!mIsLocationFixed){
                    mActivity.showWaitingDialog();
                }else{
                    NearbyXiaoYaoActivity.selfStartWithIntent(mActivity,
                            appInstance.getCurrentAddress().getCity(), Utils.getLatitudeFromGeoPoint(appInstance.getBestLastLocation()),
                            Utils.getLontitudeFromGeoPoint(appInstance.getBestLastLocation()), ObjectType.E_SceneryTicket.ordinal());
                }
            }
        });

        mTicketAgentLayout = (ViewGroup) view.findViewById(R.id.ticket_agent_layout);
        mTicketAgentLayout.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View arg0){
                if(!mIsLocationFixed){
                    mActivity.showWaitingDialog();
                }else{
                    NearbyXiaoYaoActivity.selfStartWithIntent(mActivity,
                            appInstance.getCurrentAddress().getCity(), Utils.getLatitudeFromGeoPoint(appInstance.getBestLastLocation()),
                            Utils.getLontitudeFromGeoPoint(appInstance.getBestLastLocation()), ObjectType.E_TicketAgent.ordinal());
                }
            }
        });

        mLocalSpecialtyLayout = (ViewGroup) view.findViewById(R.id.specialty_layout);
        mLocalSpecialtyLayout.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View arg0){
                if(!mIsLocationFixed){
                    mActivity.showWaitingDialog();
                }else{
                    // Specialties and traditional food both open LocalSpecialtiesActivity with
                    // province, city and xian. The trailing number, 2 here and 1 below, is the
                    // only difference.
                    LocalSpecialtiesActivity.selfStartWithIntent(mActivity,
                            appInstance.getCurrentAddress().getProvince(),
                            appInstance.getCurrentAddress().getCity(),
                            appInstance.getCurrentAddress().getXian(),
                            2);
                }
            }
        });

        mTraditionalFoodLayout = (ViewGroup) view.findViewById(R.id.trditional_food_layout);
        mTraditionalFoodLayout.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View arg0){
                if(!mIsLocationFixed){
                    mActivity.showWaitingDialog();
                }else{
                    LocalSpecialtiesActivity.selfStartWithIntent(mActivity,
                            appInstance.getCurrentAddress().getProvince(),
                            appInstance.getCurrentAddress().getCity(),
                            appInstance.getCurrentAddress().getXian(),
                            1);
                }
            }
        });

        mLocationTv = (TextView) view.findViewById(R.id.location);
        mLocationTv.setSelected(true);
        mLocationTv.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View arg0){
                changeLocation();
            }
        });

        return view;
    }

    /**
     * The text is wrapped in u tags and parsed with Html.fromHtml, so the label renders
     * underlined. For example, the locating string becomes an underlined copy of itself.
     */
    private void setLocation(String location){
        String text = "<u>" + location + "</u>";
        mLocationTv.setText(Html.fromHtml(text));
        mLocationTv.setSelected(true);
    }

    /**
     * The header title is reset on each resume. The observer is registered and an update requested
     * only in automatic mode.
     */
    @Override
    public void onResume(){
        logger.debug("onResume()");
        super.onResume();
        mActivity.getHeaderFragment().updateName(getResources().getString(R.string.app_name));
        if(!bManualLocation){
            appInstance.addGeoCoderObserver(mGeocoderObserver);
            appInstance.requestLocationUpdate();
        }
    }

    @Override
    public void onPause(){
        logger.debug("onPause()");
        // The observer is removed unconditionally, so no geocoder result reaches a paused
        // fragment.
        appInstance.deleteGeoCoderObserver(mGeocoderObserver);
        super.onPause();
    }

    /**
     * Item 0 starts SelectOnMapActivity for a result with request code 0. Item 1 returns to
     * automatic locating.
     */
    private void changeLocation(){
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setItems(R.array.set_address_on_map, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int item){
                switch(item){
                    case 0:
                        SelectOnMapActivity.selfStartForResult(mActivity, 0);
                        break;

                    case 1:
                        Utils.checkGpsProviders(mActivity);

                        // Only a switch from manual mode resets the fix flag, re-registers the
                        // observer, starts updates and shows the locating text. If the fragment is
                        // already automatic, choosing item 1 just rechecks the GPS providers.
                        if(bManualLocation){
                            mIsLocationFixed = false;

                            appInstance.addGeoCoderObserver(mGeocoderObserver);
                            appInstance.startLocationUpdate();
                            setLocation(mActivity.getResources().getString(R.string.locating));
                        }
                        bManualLocation = false;
                        break;
                }
            }
        });
        // Cancel has no listener, so it only closes the dialog.
        builder.setNegativeButton(R.string.btn_cancel, null);
        builder.create().show();
    }

    /**
     * Entry point for an address chosen on the map. The address and point are stored in
     * appInstance before locationFix, so the tile handlers then read the chosen place.
     */
    public void manualAddress(MyAddress addr, double lat, double lon){
        appInstance.setCurrentAddress(addr);

        GeoPoint selectedLocation = Utils.makeGeoPoint(lat, lon);
        appInstance.setLocation(selectedLocation);
        // When the user is signed in and the notification call returns true, the current role's
        // version is incremented and saved in the background, for example version 4 becomes 5. The
        // city is read only when isUserSignedIn is true.
        if(appInstance.isUserSignedIn() && appInstance.sendLocationChangeNotify(selectedLocation, addr.getCity())){
            appInstance.getCurrentRole().setVersion(appInstance.getCurrentRole().getVersion() + 1);
            appInstance.saveRoleInBackground(appInstance.getCurrentRole());
        }

        // Updates are stopped and the observer removed only when leaving automatic mode, so
        // repeated manual picks skip this.
        if(!bManualLocation){
            appInstance.stopLocationUpdate();
            appInstance.deleteGeoCoderObserver(mGeocoderObserver);
        }
        bManualLocation = true;

        // If an automatic fix already set the flag, only the label changes here. Otherwise this is
        // the first fix and notifies MainActivity.
        locationFix(addr);
    }

}
