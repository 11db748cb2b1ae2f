/*
 * Shows a paged list of scenery ticket summaries near a city and coordinate pair, and requests the
 * next page when the user scrolls to the bottom. The city and coordinates travel through the
 * arguments set by newInstance and are read back in onCreateView. onActivityCreated then builds
 * the server listener and runs initUi, which wires the list view and asks for the first page.
 * Replies pass from serverMessageListener to repsonseHandler. A successful
 * GetSceneryTicketAroundResponse goes to getSceneryTicketAroundResponse, which merges rows into
 * mLocalTAList, stores mNextRecord and refreshes the adapter. The listener is bound between
 * onStart and onStop.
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
import com.solvoria.interface2.tourism.SceneryTicketAbstract;
import com.solvoria.message.agent.hostel.GetSceneryTicketAroundRequest;
import com.solvoria.message.agent.hostel.GetSceneryTicketAroundResponse;
import com.dorlavex.hostel.ConnectionAgent;
import com.dorlavex.hostel.MyBaseApplication;
import com.dorlavex.hostel.MyDialog;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.messenger.IServerAgentMessageListener;
import com.dorlavex.hostel.ui.NearbyXiaoYaoActivity;
import com.dorlavex.hostel.ui.ShowSceneryTicketActivity;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class LocalSceneryTicketListFragment extends ListFragment {
    private final Logger logger = Logger.getLogger(LocalSceneryTicketListFragment.class);
    private MyBaseApplication appInstance;
    private NearbyXiaoYaoActivity mActivity;
    private View mView;
    private LocalSceneryTicketListAdapter mListAdapter;
    private ListView mListView;
    private TextView mNoResultTv;

    private Gps mPoint; // latitude and longitude
    private String mCityName; // City name
    private IServerAgentMessageListener serverMessageListener;
    private MyDialog mProgressDialog;
    /**
     * Accumulated ticket rows from every page so far, with equal entries added only once; the
     * adapter is given this same list after each merge.
     */
    private ArrayList<SceneryTicketAbstract> mLocalTAList;
    /**
     * Start offset for the next page request, copied from the last reply that left the list
     * non-empty. It starts at 0, and a value of 0 or less means the bottom-of-list scroll only
     * shows the last-item toast.
     */
    private int mNextRecord;
    private static final String ARGUMENTS_KEY_NEARBY_CITY_NAME = "city";
    private static final String ARGUMENTS_KEY_NEARBY_GEO_LAT = "lat";
    private static final String ARGUMENTS_KEY_NEARBY_GEO_LON = "lon";

    /**
     * The arguments bundle survives re-creation of the fragment, so the city and coordinates are
     * stored there; location is read directly and must not be null.
     */
    public static LocalSceneryTicketListFragment newInstance(String city, Gps location) {
        LocalSceneryTicketListFragment f = new LocalSceneryTicketListFragment();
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
        // Even with a retained instance this method runs again after the activity is re-created,
        // which rebuilds the listener, empties the list and re-requests the first page.
        setRetainInstance(true);
        mActivity = (NearbyXiaoYaoActivity) this.getActivity();
        appInstance = (MyBaseApplication) mActivity.getApplication();
        mLocalTAList = new ArrayList<SceneryTicketAbstract>();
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
        // onCreateView has already run at this point, so mPoint and mCityName are set before
        // initUi passes them to the adapter and request.
        initUi();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        logger.debug("onCreateView");
        this.mView = inflater.inflate(R.layout.local_xiaoyao_fragment_layout, container, false);

        // With no arguments, the city and point remain null and go out that way in the adapter and
        // each request.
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
        // Registration lasts until the matching unbind in onStop.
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
        mListAdapter = new LocalSceneryTicketListAdapter(
                mActivity, mPoint, appInstance.getPictureFetcher());
        mListView = getListView();
        mListView.setSmoothScrollbarEnabled(true);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                logger.debug("onItemClick");
                SceneryTicketAbstract ta = (SceneryTicketAbstract) (parent.getAdapter().getItem(
                        position));
                ShowSceneryTicketActivity.selfStartWithIntent(mActivity, ta.getObjectId());
            }
        });
        mListView.setAdapter(mListAdapter);

        // Make the list view endless
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Fires only when scrolling has stopped and the last row is on screen: for 12
                // rows, getLastVisiblePosition() must equal 11.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE &&
                        view.getLastVisiblePosition() == view.getCount() - 1) {
                    if (mNextRecord > 0) {
                        // Both radius values are 0 for follow-up pages, the same as for the first
                        // page.
                        sendGetSceneryTicketAroundRequest(mNextRecord, 0, 0);
                    } else {
                        Toast.makeText(mActivity, R.string.last_item, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
            }
        });

        // Get scenery tickets around
        mLocalTAList.clear();
        // The list was just cleared, so the first reply is merged into an empty list and does not
        // trigger the more-items toast.
        sendGetSceneryTicketAroundRequest(0, 0, 0);
    }

    private void sendGetSceneryTicketAroundRequest(int first, int radiusShort, int radiusLong) {
        logger.debug("sendGetSceneryTicketAroundRequest < " + first);
        GetSceneryTicketAroundRequest request = new GetSceneryTicketAroundRequest();
        request.setCityName(mCityName);
        request.setLocation(mPoint);
        request.setFirst(first);
        request.setRadiusShort(radiusShort);
        request.setRadiusLong(radiusLong);
        // The loading dialog appears only when sendMessage returns true; a failed send shows
        // neither a dialog nor an error.
        boolean ret = ConnectionAgent.getInstance().sendMessage(request);
        if (ret == true) {
            // A new dialog replaces the field on each successful send, and the handlers close only
            // that latest one.
            mProgressDialog = appInstance.customizeProgressDialog(mActivity);
            mProgressDialog.setMessage(mActivity.getResources().getString(R.string.loading));
            mProgressDialog.show();
        }
    }

    private void repsonseHandler(MessageBase msg) {
        logger.debug("repsonseHandler");
        if (mProgressDialog != null) mProgressDialog.dismiss();
        // Every incoming message is cast to ResponseBase; a nonzero result shows the server's
        // indication in an alert, and no rows are merged.
        ResponseBase response = (ResponseBase) msg;
        if (response.getResult() != 0) {
            new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.error)
                    .setMessage(response.getIndication())
                    .setPositiveButton(R.string.btn_ok, null)
                    .create().show();
        } else {
            switch (response.getMessageCode()) {
                case MessageCode.GET_SCENERY_TICKET_AROUND_RESPONSE: // GetSceneryTicketAroundResponse
                    logger.debug(response.toString());
                    getSceneryTicketAroundResponse((GetSceneryTicketAroundResponse) response);
                    break;
                // Successful replies carrying any other message code are dropped.
                default:
                    break;
            }
        }
    }

    private void getSceneryTicketAroundResponse(GetSceneryTicketAroundResponse response) {
        logger.debug("getSceneryTicketAroundResponse " + response.toString());
        // A non-empty list here means an earlier page was already merged, so the toast signals
        // that more rows are arriving.
        if (mLocalTAList.size() > 0) {
            Toast.makeText(mActivity, R.string.more_items, Toast.LENGTH_SHORT).show();
        }
        Iterator<SceneryTicketAbstract> it = response.getBasicInfo().iterator();
        while (it.hasNext()) {
            SceneryTicketAbstract ta = it.next();
            // Duplicates are filtered by SceneryTicketAbstract equality, with a full scan of the
            // list for each incoming item.
            if (!mLocalTAList.contains(ta)) {
                mLocalTAList.add(ta);
            }
        }

        // An empty result shows the no-result text and leaves mNextRecord and the adapter
        // untouched.
        if (mLocalTAList.size() == 0) {
            mNoResultTv.setVisibility(View.VISIBLE);
        } else {
            mNoResultTv.setVisibility(View.GONE);
            mNextRecord = response.getNextRecord();
            logger.debug("mNextRecord " + mNextRecord);
            mListAdapter.setDataSource(mLocalTAList);
        }
    }

    private void errorHandler(Message msg) {
        logger.debug("errorHandler ");
        // Errors from the connection only close the progress dialog; the list and paging state are
        // kept.
        if (mProgressDialog != null) mProgressDialog.dismiss();
    }
}
