/*
 * Shows a destination point, passed in as intent extras, on a Baidu map and searches for
 * public-transit routes to it from a start point. The start point comes from the current or last
 * location fix, from the first fix, or from a tap on the map. searchBusRoute asks the application
 * to search, and the result comes back asynchronously through mTransitObserver, which is
 * registered only between onResume and onPause. The observer stores the result in mRoute and posts
 * DISPLAY_ROUTE to mHandler, which draws the plan at mCurrentRouteIndex. The previous and next
 * buttons cycle that index with wraparound, and a detail link lists the current plan's lines in a
 * dialog.
 */
package com.dorlavex.hostel.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKLine;
import com.baidu.mapapi.MKPoiInfo;
import com.baidu.mapapi.MKTransitRoutePlan;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.baidu.mapapi.TransitOverlay;
import com.solvoria.interface2.tourism.Gps;
import com.dorlavex.hostel.MyBaseApplication;
import com.dorlavex.hostel.MyDialog;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.maps.BaseItemizedOverlay;
import com.dorlavex.hostel.maps.CrashFixMyLocationOverlay;
import com.dorlavex.hostel.maps.MapTapOverlay;
import com.dorlavex.hostel.service.ActivityLogoutReceiver;
import com.dorlavex.hostel.util.Utils;

import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

public class ShowXiaoYaoOnMapActivity extends MapActivity {
    private final Logger logger = Logger.getLogger(ShowXiaoYaoOnMapActivity.class);

    /**
     * Message codes handled by mHandler: redraw the start marker, centre on the destination, show
     * a fresh transit result, or centre on the user's position.
     */
    private static final int TAP_ON_MAP = 0;
    private static final int SHOW_POINT = 1;
    private static final int DISPLAY_ROUTE = 2;
    private static final int SHOW_ME = 3;

    /**
     * Extra keys written by selfStartWithIntent and read back in onCreate; the lat key's presence
     * decides whether onCreate sets up a destination and searches.
     */
    private static final String EXTRA_LAT = "point.lat";
    private static final String EXTRA_LON = "point.lon";
    private static final String EXTRA_CITY = "city";

    private ImageView mNextRoute;
    private ImageView mPreviousRoute;
    private TextView mRouteDetail;

    private View mMyLocation;

    private MyBaseApplication appInstance;

    private MapView mMapView;

    private ActivityLogoutReceiver mLoggedOutReceiver;

    private MyDialog mProgressDialog;
    private View mActionLayout;

    private TextView mTitleBar;

    private TextView mBack;

    private RelativeLayout mContainerView;

    private MapController mMapController;

    private MyLocationOverlay mMyLocationOverlay = null;

    /**
     * Marker for the start point, replaced on every tap so at most one is on the map.
     */
    private BaseItemizedOverlay mFromOverlay;

    private BaseItemizedOverlay mXiaoYaoOverlay;
    /**
     * Start of the transit search; while it is null, searchBusRoute only logs and the Route button
     * shows an alert instead of searching.
     */
    private GeoPoint mFromPoint;

    private GeoPoint mXiaoYaoPoint;
    private TextView mUsage;
    private View mXiaoYaoLocation;
    private String mCity;

    /**
     * Receives transit search results from the application; it dismisses the progress dialog and
     * hands a valid result to mHandler rather than drawing it here.
     */
    private Observer mTransitObserver = new Observer() {

        @Override
        public void update(Observable observable, Object data) {
            logger.debug("TransitObserver.update");
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            // Anything that is not an MKTransitRouteResult, including null, counts as no result
            // and only shows a toast; the previous route stays on screen.
            if (null == data || !MKTransitRouteResult.class.isInstance(data)) {
                logger.error("not found MKTransitRouteResult.");
                Toast.makeText(ShowXiaoYaoOnMapActivity.this, R.string.no_found_transit_result, Toast.LENGTH_SHORT).show();
            } else {
                mRoute = (MKTransitRouteResult) data;
                Message msg = Message.obtain(mHandler, DISPLAY_ROUTE);
                mHandler.sendMessage(msg);
            }
        }
    };
    /**
     * Latest search result, null until the first valid one arrives; nextRoute, lastRoute,
     * displayRoute and showBusLineDetail all read it without a null check.
     */
    private MKTransitRouteResult mRoute;
    /**
     * Created on the first displayRoute and then reused, so only one transit overlay is ever
     * added.
     */
    private TransitOverlay transitOverlay;
    /**
     * Zero-based index of the plan on screen, reset to 0 for each new result.
     */
    private int mCurrentRouteIndex;
    private TextView mRouteIndex;

    /**
     * Opens a new progress dialog and starts an asynchronous search from mFromPoint to
     * mXiaoYaoPoint within mCity; mTransitObserver closes the dialog when the result arrives.
     */
    private void searchBusRoute() {
        logger.debug("searchBusRoute()");
        if (mFromPoint == null) {
            logger.error("Start point not set.");
        } else {
            mProgressDialog = appInstance.customizeProgressDialog(this);
            mProgressDialog.setMessage(getResources().getString(R.string.search_route));
            mProgressDialog.show();
            appInstance.transitSearch(mCity, mFromPoint, mXiaoYaoPoint);
        }
    }

    /**
     * With a null location it shows a toast and starts nothing; otherwise it packs latitude,
     * longitude and city into the extras read by onCreate.
     */
    public static void selfStartWithIntent(Context context, String city, Gps location) {
        if (location == null) {
            Toast.makeText(context, R.string.location_unavailable, Toast.LENGTH_SHORT).show();
        } else {

            Intent intent = new Intent(context, ShowXiaoYaoOnMapActivity.class);
            intent.putExtra(EXTRA_LAT, location.getLatitude());
            intent.putExtra(EXTRA_LON, location.getLongitude());
            intent.putExtra(EXTRA_CITY, city);
            context.startActivity(intent);
        }
    }

    /**
     * Wraps forward: with 3 plans, index 2 goes to 3, which is out of range, and is reset to 0.
     */
    private synchronized void nextRoute() {
        mCurrentRouteIndex ++;
        if (mCurrentRouteIndex >= mRoute.getNumPlan()) {
            mCurrentRouteIndex = 0;
        }
    }

    /**
     * Wraps backward: with 3 plans, index 0 goes to -1 and is set to 3 - 1 = 2.
     */
    private synchronized void lastRoute() {
        mCurrentRouteIndex--;
        if (mCurrentRouteIndex < 0) {
            mCurrentRouteIndex = mRoute.getNumPlan() - 1;
        }
    }

    /**
     * Draws the plan at mCurrentRouteIndex by filling the single overlay, then updates the label
     * with a one-based position, so index 0 of 3 plans passes 1 and 3 to the route_index string.
     */
    protected synchronized void displayRoute() {
        logger.debug("displayRoute ");
        if (transitOverlay == null) {
            transitOverlay = new TransitOverlay(this, mMapView);
            transitOverlay.setData(mRoute.getPlan(mCurrentRouteIndex));
            mMapView.getOverlays().add(transitOverlay);
        } else {
            transitOverlay.setData(mRoute.getPlan(mCurrentRouteIndex));
        }
        mRouteIndex.setText(getResources().getString(R.string.route_index, mCurrentRouteIndex + 1, mRoute.getNumPlan()));
        mMapView.postInvalidate();
    }

    /**
     * Runs map and view changes posted from the tap overlay, the search observer and the buttons.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TAP_ON_MAP:
                    // Drops the old start marker before adding one at the new mFromPoint.
                    if (mFromOverlay != null) {
                        mMapView.getOverlays().remove(mFromOverlay);
                    }
                    mFromOverlay = new BaseItemizedOverlay(ShowXiaoYaoOnMapActivity.this, mFromPoint, R.drawable.figure);
                    mMapView.getOverlays().add(mFromOverlay);
                    break;
                case SHOW_POINT:
                    mMapController.animateTo(mXiaoYaoPoint);
                    break;
                case DISPLAY_ROUTE:
                    // Each new result starts at its first plan.
                    mCurrentRouteIndex = 0;
                    displayRoute();
                    // Reveals the previous, next and detail controls, which initUi hides, only
                    // once mRoute holds a result.
                    mActionLayout.setVisibility(View.VISIBLE);
                    break;
                case SHOW_ME:
                    mMapController.animateTo(mMyLocationOverlay.getMyLocation());
                    break;
                default:
                    break;
            }
            // The map is redrawn after every message, including unknown codes.
            mMapView.invalidate();

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug("onCreate");

        // Window features have to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.show_xiaoyao_on_map_layout);

        // Registered here and unregistered in onDestroy.
        mLoggedOutReceiver = new ActivityLogoutReceiver(this).register();

        appInstance = (MyBaseApplication) getApplication();
        // The map manager is attached before the MapView is fetched and configured.
        super.initMapActivity(appInstance.getBMapMan());

        mMapView = (MapView)findViewById(R.id.mapView);
        mMapView.setBuiltInZoomControls(true);

        mMapController = mMapView.getController();
        mMapController.setZoom(13);

        mMyLocationOverlay = new CrashFixMyLocationOverlay(this, mMapView);
        mMapView.getOverlays().add(mMyLocationOverlay);
        // On the first fix, the fix becomes the start point and a search runs, but only if
        // mFromPoint is still null then, so a tap or the start point set in onCreate takes
        // precedence.
        mMyLocationOverlay.runOnFirstFix(new Runnable() {
            public void run() {
                ShowXiaoYaoOnMapActivity.this.logger.debug("runOnFirstFix()");
                if (mFromPoint == null) {
                    mFromPoint = mMyLocationOverlay.getMyLocation();
                    searchBusRoute();
                }
            }
        });

        // A tap only moves the start point and its marker; it does not search again, and the Route
        // button does that. A long press only logs.
        MapTapOverlay mapOverlay = new MapTapOverlay(this){
            @Override
            public void longPressOnMap(float x, float y) {
                logger.debug("longPressOnMap");
            }

            @Override
            public void tapOnMap(GeoPoint point) {
                logger.debug("tapOnMap");
                mFromPoint = point;
                mHandler.sendMessage(Message.obtain(mHandler, TAP_ON_MAP));
            }
        };
        mMapView.getOverlays().add(mapOverlay);

        if (getIntent().hasExtra(EXTRA_LAT)) {
            // Missing coordinates default to 0.
            double lat = getIntent().getDoubleExtra(EXTRA_LAT, 0);
            double lon = getIntent().getDoubleExtra(EXTRA_LON, 0);
            mCity = getIntent().getStringExtra(EXTRA_CITY);

            mXiaoYaoPoint = Utils.makeGeoPoint(lat, lon);

            mXiaoYaoOverlay = new BaseItemizedOverlay(ShowXiaoYaoOnMapActivity.this, mXiaoYaoPoint);
            mMapView.getOverlays().add(mXiaoYaoOverlay);
            // Centring on the destination goes through the handler like the other map moves.
            mHandler.sendMessage(Message.obtain(mHandler, SHOW_POINT));

            // Prefers the live location and falls back to the last fix, then searches at once; if
            // both give null, the search waits for the first fix.
            if (mMyLocationOverlay.getMyLocation() != null) {
                mFromPoint = mMyLocationOverlay.getMyLocation();
            } else {
                mFromPoint = Utils.locationToGeoPoint(mMyLocationOverlay.getLastFix());
            }
            searchBusRoute();
        }
        initUi();
        showSearchImage();
    }

    /**
     * Looks up the views and wires their listeners; the container is hidden here and shown again
     * by showSearchImage, and the route controls stay hidden until a route is shown.
     */
    private void initUi() {
        mTitleBar = (TextView) findViewById(R.id.title_bar_textview);
        mTitleBar.setText(R.string.checkaddress);
        mTitleBar.setVisibility(View.VISIBLE);

        mBack = (TextView) findViewById(R.id.back);
        mBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                setResult(Activity.RESULT_CANCELED, null);
                finish();
            }
        });

        mContainerView = (RelativeLayout) findViewById(R.id.container);
        mContainerView.setVisibility(View.GONE);

        mActionLayout = (View) findViewById(R.id.action_layout);
        mActionLayout.setVisibility(View.GONE);

        mUsage  = (TextView) findViewById(R.id.usage_tv);
        String text = mUsage.getText().toString();

        SpannableStringBuilder ss = new SpannableStringBuilder(text);
        // Colours the first four characters red, so the usage text must be at least four
        // characters long, or setSpan throws.
        ss.setSpan(new ForegroundColorSpan(Color.RED), 0, 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        mUsage.setText(ss);

        mPreviousRoute = (ImageView) findViewById(R.id.previous);
        // Previous and next change the index and then redraw; they rely on mRoute being set, which
        // holds because their action layout becomes visible only after DISPLAY_ROUTE.
        mPreviousRoute.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                lastRoute();
                displayRoute();
            }
        });

        mNextRoute = (ImageView) findViewById(R.id.next);
        mNextRoute.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                nextRoute();
                displayRoute();
            }
        });

        mRouteDetail = (TextView) findViewById(R.id.route_detail);
        // Keeps the layout's text but shows it underlined, like a link.
        mRouteDetail.setText(Html.fromHtml("<u>" + mRouteDetail.getText().toString() +"</u>"));
        mRouteIndex = (TextView) findViewById(R.id.route_index);
        mRouteDetail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                showBusLineDetail();
            }
        });

        mMyLocation = findViewById(R.id.my_location_tv);
        mMyLocation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Until a location is known, a toast reports that locating is still in progress;
                // after that, SHOW_ME centres on the user.
                if (mMyLocationOverlay.getMyLocation() == null) {
                    Toast.makeText(ShowXiaoYaoOnMapActivity.this, R.string.locating, Toast.LENGTH_SHORT).show();
                } else {
                    Message msg = Message.obtain(mHandler, SHOW_ME);
                    mHandler.sendMessage(msg);
                }
            }
        });

        mXiaoYaoLocation = findViewById(R.id.xiaoyao_location_tv);
        mXiaoYaoLocation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                mHandler.sendMessage(Message.obtain(mHandler, SHOW_POINT));
            }
        });
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * Puts a single Route label in the container, replacing anything there; tapping it re-runs the
     * search, or shows an alert if there is no start point yet.
     */
    public void showSearchImage() {
        TextView v = new TextView(this);
        v.setBackgroundResource(R.drawable.title_bar_bg);
        v.setText(R.string.route);
        v.setTextColor(getResources().getColor(android.R.color.white));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        v.setPadding(5, 2, 5, 2);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (mFromPoint == null) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(ShowXiaoYaoOnMapActivity.this);
                    alert.setIcon(R.drawable.app_logo_small);
                    alert.setTitle(R.string.info);
                    alert.setMessage(R.string.start_point_not_set);
                    alert.setPositiveButton(R.string.btn_ok, null);
                    alert.create().show();
                } else {
                    searchBusRoute();
                }
            }
        });
        mContainerView.removeAllViews();
        mContainerView.addView(v, 0,params);
        mContainerView.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a dialog listing the current plan: its summary first, then one line per transit line,
     * numbered from 1, with each line after the first marked as a transfer. Type 0 is labelled bus
     * and any other type subway, followed by title, uid, boarding stop, number of via stops and
     * alighting stop, so the second line starts as "\r\n2: (" plus the transit text plus ") ".
     */
    private void showBusLineDetail() {
        logger.debug("showBusLineDetail()");
        LayoutInflater lf = LayoutInflater.from(this);
        View detailView = lf.inflate(R.layout.busline_dialog_layout, null);
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setView(detailView);
        dlg.setTitle(R.string.bus_line);
        dlg.setPositiveButton(R.string.btn_ok, null);
        dlg.setCancelable(false);
        dlg.create().show();

        // Rows are added after show(), into the view the dialog already holds.
        ViewGroup parentLayout = (LinearLayout)detailView.findViewById(R.id.layout_parent);
        MKTransitRoutePlan rp = mRoute.getPlan(mCurrentRouteIndex);
        addContent(parentLayout, rp.getContent());
        logger.debug("bus lines number:" + rp.getNumLines());

        for (int idx = 0; idx < rp.getNumLines(); idx ++) {
            StringBuffer sbuf = new StringBuffer();
            sbuf.append("\r\n" + (idx + 1) + ": ");
            if (idx > 0) {
                sbuf.append("(" + getResources().getString(R.string.transit) + ") ");
            }
            MKLine line = rp.getLine(idx);

            if (line.getType() == 0) {
                sbuf.append(getResources().getString(R.string.bus_type));
            } else {
                sbuf.append(getResources().getString(R.string.subway_type));
            }
            sbuf.append(line.getTitle() + " " + line.getUid());
            MKPoiInfo pi = line.getGetOnStop();
            sbuf.append("," + getResources().getString(R.string.geton_stations, pi.name));
            sbuf.append("," + getResources().getString(R.string.via_stations, line.getNumViaStops()));
            pi = line.getGetOffStop();
            sbuf.append("," + getResources().getString(R.string.getoff_stations, pi.name));

            sbuf.append(".");
            addContent(parentLayout, sbuf.toString());
        }

    }

    /**
     * Appends one black text row below the existing children with a 10-pixel top margin; null or
     * empty content adds nothing and is only logged.
     */
    private void addContent(ViewGroup parentLayout, String content) {
        logger.debug("addContent");
        if (TextUtils.isEmpty(content)) {
            logger.error("null value");
        } else {
            TextView text = new TextView(this);
            text.setTextColor(getResources().getColor(R.color.black));
            text.setText(content);
            LinearLayout.LayoutParams  params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = 10;
            int idx = parentLayout.getChildCount();
            logger.debug("child count: " + idx);
            parentLayout.addView(text, idx, params);
        }
    }

    /**
     * Pairs with the receiver registration in onCreate.
     */
    @Override
    protected void onDestroy() {
        logger.debug("onDestroy");
        mLoggedOutReceiver.unregister();
        mMapView.setVisibility(View.GONE);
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

    /**
     * Location and the transit observer are active only while the activity is resumed and are
     * turned off again in onPause; the compass is used only when the SDK version is above 3.
     */
    @Override
    protected void onResume() {
        super.onResume();
        logger.debug("onResume");
        mMyLocationOverlay.enableMyLocation();
        if(appInstance.getSdkVersion() > 3) {
            mMyLocationOverlay.enableCompass();
        }
        appInstance.addTransitObserver(mTransitObserver);
    }

    @Override
    protected void onPause() {
        logger.debug("onPause");
        mMyLocationOverlay.disableMyLocation();
        if(appInstance.getSdkVersion() > 3) {
            mMyLocationOverlay.disableCompass();
        }
        appInstance.deleteTransitObserver(mTransitObserver);
        super.onPause();
    }
}
