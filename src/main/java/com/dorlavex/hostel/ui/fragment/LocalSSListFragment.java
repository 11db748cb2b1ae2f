/*
 * Shows a paged list of SS summaries near a city and coordinate pair, loading more rows as the
 * user reaches the bottom. newInstance packs the city and coordinates into the arguments and
 * onCreateView unpacks them. onActivityCreated then builds the server listener and calls initUi,
 * which wires the list and requests the first page. Replies reach repsonseHandler through
 * serverMessageListener, and successful GetSSAroundResponse messages go on to getSSAroundResponse,
 * which merges new rows into mLocalSSList, records mNextRecord and hands the list to the adapter.
 * The listener is bound in onStart and unbound in onStop.
 */
package com.dorlavex.hostel.ui.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvoria.common.MessageBase;
import com.solvoria.common.MessageCode;
import com.solvoria.common.ResponseBase;
import com.solvoria.interface2.tourism.Gps;
import com.solvoria.interface2.tourism.SSAbstract;
import com.solvoria.message.agent.hostel.GetSSAroundRequest;
import com.solvoria.message.agent.hostel.GetSSAroundResponse;
import com.dorlavex.hostel.ConnectionAgent;
import com.dorlavex.hostel.MyBaseApplication;
import com.dorlavex.hostel.MyDialog;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.messenger.IServerAgentMessageListener;
import com.dorlavex.hostel.ui.NearbyXiaoYaoActivity;
import com.dorlavex.hostel.ui.ShowSSActivity;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class LocalSSListFragment extends ListFragment {
    private final Logger logger = Logger.getLogger(LocalSSListFragment.class);
    private View mView;
    private MyBaseApplication appInstance;
    private NearbyXiaoYaoActivity mActivity;
    private Gps mPoint; // latitude and longitude
    private String mCityName; // City name
    private IServerAgentMessageListener serverMessageListener;
    private MyDialog mProgressDialog;
    private LocalSSListAdapter mListAdapter;
    /**
     * Rows gathered across every page received so far, with equal duplicates kept out; the same
     * list object is handed to the adapter after each merge.
     */
    private ArrayList<SSAbstract> mLocalSSList;
    private ListView mLocalSSListView;
    private TextView mNoResultTv;
    /**
     * Offset of the next page, taken from the last reply that left the list non-empty. It starts
     * at 0, and any value of 0 or less makes the bottom-of-list scroll show the last-item toast
     * instead of requesting more.
     */
    private int mNextRecord;
    private static final String ARGUMENTS_KEY_NEARBY_CITY_NAME = "city";
    private static final String ARGUMENTS_KEY_NEARBY_GEO_LAT = "lat";
    private static final String ARGUMENTS_KEY_NEARBY_GEO_LON = "lon";

    /**
     * Keeps the city and coordinates in the argument bundle so they come back when the system
     * re-creates the fragment; location must not be null, since its getters are called here.
     */
    public static LocalSSListFragment newInstance(String city, Gps location) {
        LocalSSListFragment f = new LocalSSListFragment();
        Bundle args = new Bundle();
        args.putString(ARGUMENTS_KEY_NEARBY_CITY_NAME, city);
        args.putDouble(ARGUMENTS_KEY_NEARBY_GEO_LAT, location.getLatitude());
        args.putDouble(ARGUMENTS_KEY_NEARBY_GEO_LON, location.getLongitude());
        f.setArguments(args);
        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        logger.debug("onActivityCreated");
        // A retained instance still gets onActivityCreated after its activity is re-created, so
        // each time the list is emptied and the first page is requested again.
        setRetainInstance(true);
        mActivity = (NearbyXiaoYaoActivity) this.getActivity();
        appInstance = (MyBaseApplication) mActivity.getApplication();
        mLocalSSList = new ArrayList<SSAbstract>();
        serverMessageListener = new IServerAgentMessageListener(mActivity) {
            @Override
            public void MessageHandler(MessageBase message) {
                repsonseHandler(message);
            }

            @Override
            public void errorMessageHandler(Message msg) {
                errorHandler(msg);
            }

            @Override
            public void serviceConnected(boolean connected) {
            }
        };
        // initUi reads mPoint and mCityName, which are already filled because onCreateView runs
        // before onActivityCreated.
        initUi();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.debug("onCreateView");
        this.mView = inflater.inflate(R.layout.local_xiaoyao_fragment_layout, container, false);

        // Without arguments, mPoint and mCityName stay null and are passed on as null to the
        // adapter and to every request.
        if (getArguments() != null) {
            mCityName = getArguments().getString(ARGUMENTS_KEY_NEARBY_CITY_NAME);
            double lat = getArguments().getDouble(ARGUMENTS_KEY_NEARBY_GEO_LAT);
            double lon = getArguments().getDouble(ARGUMENTS_KEY_NEARBY_GEO_LON);
            mPoint = new Gps(lat, lon);
        }
        mNoResultTv = (TextView) mView.findViewById(R.id.no_result_tv);
        mNoResultTv.setVisibility(View.GONE);
        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
        logger.debug("onStart");
        // Binding pairs with the unbind in onStop, so the listener is registered only while the
        // fragment is started.
        ConnectionAgent.getInstance().doBindServerAgent(serverMessageListener);
    }

    @Override
    public void onStop() {
        logger.debug("onStop");
        ConnectionAgent.getInstance().doUnbindServerAgent(serverMessageListener);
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

        mListAdapter = new LocalSSListAdapter(mActivity, mPoint, appInstance.getPictureFetcher());
        mLocalSSListView = getListView();
        mLocalSSListView.setSmoothScrollbarEnabled(true);
        mLocalSSListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SSAbstract spot = (SSAbstract) (parent.getAdapter().getItem(position));
                ShowSSActivity.selfStartWithIntent(mActivity, spot.getObjectId());
            }
        });
        mLocalSSListView.setAdapter(mListAdapter);

        // Make the list view endless
        mLocalSSListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Fires once scrolling settles with the final row showing: with 20 rows getCount()
                // is 20, so the check needs getLastVisiblePosition() to be 19.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE &&
                        view.getLastVisiblePosition() == view.getCount() - 1) {
                    if (mNextRecord > 0) {
                        // The radii are -1 both here and on the first request in initUi.
                        sendGetSSAroundRequest(mNextRecord, -1, -1);
                    } else {
                        Toast.makeText(mActivity, R.string.last_item, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // Clearing before the first request means the merge in getSSAroundResponse starts from an
        // empty list, so its more-items toast stays silent for this page.
        mLocalSSList.clear();
        sendGetSSAroundRequest(0, -1, -1);
    }

    private void sendGetSSAroundRequest(int first, int radiusShort, int radiusLong) {
        logger.debug("sendGetServiceAroundRequest < " + first);
        GetSSAroundRequest request = new GetSSAroundRequest();
        request.setCityName(mCityName);
        request.setLocation(mPoint);
        request.setFirst(first);
        request.setRadiusShort(radiusShort);
        request.setRadiusLong(radiusLong);
        // The progress dialog is shown only when sendMessage reports success; on failure no dialog
        // and no error appear.
        boolean ret = ConnectionAgent.getInstance().sendMessage(request);
        if (ret == true) {
            // Each successful send replaces mProgressDialog, so the handlers below dismiss only
            // the most recently shown dialog.
            mProgressDialog = appInstance.customizeProgressDialog(mActivity);
            mProgressDialog.setMessage(mActivity.getResources().getString(R.string.loading));
            mProgressDialog.show();
        }
    }

    private void repsonseHandler(MessageBase msg) {
        logger.debug("repsonseHandler");
        if (mProgressDialog != null) mProgressDialog.dismiss();
        // Every message arriving here is cast to ResponseBase; a nonzero result shows the server's
        // indication text in an alert and skips the data path.
        ResponseBase response = (ResponseBase) msg;
        if (response.getResult() != 0) {
            new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.error)
                    .setMessage(response.getIndication())
                    .setPositiveButton(R.string.btn_ok, null)
                    .create()
                    .show();
        } else {
            switch (response.getMessageCode()) {
                case MessageCode.GET_SS_AROUND_RESPONSE: // GetSSAroundResponse
                    logger.debug(response.toString());
                    getSSAroundResponse((GetSSAroundResponse) response);
                    break;
                // Successful replies with any other message code are ignored.
                default:
                    break;
            }
        }
    }

    private void getSSAroundResponse(GetSSAroundResponse response) {
        logger.debug("getSSAroundResponse " + response.toString());
        // The list is non-empty only when earlier pages were merged, so this toast marks a
        // follow-up page.
        if (mLocalSSList.size() > 0) {
            Toast.makeText(mActivity, R.string.more_items, Toast.LENGTH_SHORT).show();
        }
        Iterator<SSAbstract> it = response.getBasicInfo().iterator();
        while (it.hasNext()) {
            SSAbstract spot = it.next();
            // contains relies on SSAbstract equality and scans the whole list, so an item sent
            // again on a later page is not added twice.
            if (!mLocalSSList.contains(spot)) {
                mLocalSSList.add(spot);
            }
        }

        // When nothing has been gathered, the no-result text appears, mNextRecord keeps its old
        // value and the adapter is not updated.
        if (mLocalSSList.size() == 0) {
            mNoResultTv.setVisibility(View.VISIBLE);
        } else {
            mNoResultTv.setVisibility(View.GONE);
            mNextRecord = response.getNextRecord();
            logger.debug("mNextRecord " + mNextRecord);
            mListAdapter.setDataSource(mLocalSSList);
        }
    }

    private void errorHandler(Message msg) {
        logger.debug("errorHandler ");
        // Transport errors only close the progress dialog; the list and mNextRecord stay as they
        // were.
        if (mProgressDialog != null) mProgressDialog.dismiss();
    }
}
