/*
 * Lists saved history records and opens the detail screen for a tapped one. onCreateView finds the
 * views, and onActivityCreated wires the adapter and click listener and then starts
 * ReadHistoryTask. That task runs the spinner and loads records from HistoryDbManager off the main
 * thread into mHistories. Back on the main thread it hides the waiting views and either fills the
 * adapter or shows the no-result text. A successful load also calls checkHistoryAge, which records
 * the time in shared preferences and starts CleanAgedHistoryTask when more than a day has passed
 * since the previous recorded check.
 */
package com.dorlavex.hostel.ui.fragment;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorlavex.hostel.History;
import com.dorlavex.hostel.MyBaseApplication;
import com.dorlavex.hostel.Preferences;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.providers.HistoryDbManager;
import com.dorlavex.hostel.ui.HistoryActivity;
import com.dorlavex.hostel.ui.ShowDealerActivity;
import com.dorlavex.hostel.ui.ShowHostelActivity;
import com.dorlavex.hostel.ui.ShowOtaHotelActivity;
import com.dorlavex.hostel.ui.ShowSSActivity;
import com.dorlavex.hostel.ui.ShowSceneryTicketActivity;
import com.dorlavex.hostel.ui.ShowSpecialtyActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;

public class HistoryFragment extends ListFragment {
    private final Logger logger = Logger.getLogger(HistoryFragment.class);

    private MyBaseApplication appInstance;

    private HistoryListAdapter mListAdapter;
    private ListView mListView;
    private ImageView mProgressIv;
    private RelativeLayout mScanLayout;
    private RelativeLayout mWaitingDialogLayout;
    private TextView mMessageTv;
    private TextView mNoResultTv;
    private HistoryActivity mActivity;
    private SharedPreferences mPrefs;

    /**
     * Replaced wholesale by the background load, possibly with null; written in doInBackground and
     * read in onPostExecute.
     */
    private List<History> mHistories = new ArrayList<History>();
    private List<History> mTobeDeleteHistories = new ArrayList<History>();

    public static HistoryFragment newInstance() {
        HistoryFragment f = new HistoryFragment();

        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        logger.debug("onActivityCreated()");
        super.onActivityCreated(savedInstanceState);

        mActivity = (HistoryActivity) getActivity();
        appInstance = (MyBaseApplication) mActivity.getApplication();
        mPrefs = Preferences.getDefaultSharedPrefs(mActivity);

        mListAdapter = new HistoryListAdapter(mActivity, this, appInstance.getPictureFetcher());
        mListView = getListView();
        mListView.setSmoothScrollbarEnabled(true);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                History object = (History) parent.getAdapter().getItem(position);

                // Each history type opens its own detail activity with the record's id; a type not
                // listed here does nothing on tap.
                switch (object.getType()) {
                    case E_Hostel:
                        ShowHostelActivity.selfStartWithIntent(mActivity, object.getId());
                        break;
                    case E_OTA_Hotel:
                        ShowOtaHotelActivity.selfStartWithIntent(mActivity, object.getId());
                        break;
                    case E_ScenicSpot:
                        ShowSSActivity.selfStartWithIntent(mActivity, object.getId());
                        break;
                    case E_SceneryTicket:
                        ShowSceneryTicketActivity.selfStartWithIntent(mActivity, object.getId());
                        break;
                    case E_Specialty:
                        ShowSpecialtyActivity.selfStartWithIntent(mActivity, object.getId());
                        break;
                    case E_Dealer:
                        ShowDealerActivity.selfStartWithIntent(mActivity, object.getId());
                        break;
                }
            }
        });
        mListView.setAdapter(mListAdapter);

        // mMessageTv comes from onCreateView, which the framework runs before onActivityCreated.
        mMessageTv.setText(R.string.searching);
        new ReadHistoryTask().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.debug("onCreateView()");

        View view = inflater.inflate(R.layout.history_fragment_layout, container, false);

        mProgressIv = (ImageView) view.findViewById(R.id.progress_iv);
        mScanLayout = (RelativeLayout) view.findViewById(R.id.scan_layout);
        mMessageTv = (TextView) view.findViewById(R.id.msg_text);
        mWaitingDialogLayout = (RelativeLayout) view.findViewById(R.id.waiting_dialog_layout);
        mNoResultTv = (TextView) view.findViewById(R.id.no_result_tv);
        mNoResultTv.setVisibility(View.GONE);

        return view;
    }

    private void startAnimation() {
        logger.debug("startAnimation()");
        mScanLayout.setVisibility(View.VISIBLE);

        Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.rotate_anim);
        // A linear interpolator keeps the rotation at constant speed instead of easing in and out
        // on each turn.
        animation.setInterpolator(new LinearInterpolator());
        mProgressIv.startAnimation(animation);
    }

    private void stopAnimation() {
        logger.debug("stopAnimation()");
        mProgressIv.clearAnimation();
        mScanLayout.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        logger.debug("onResume()");
        super.onResume();
    }

    @Override
    public void onPause() {
        logger.debug("onPause()");
        super.onPause();
    }

    private class ReadHistoryTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            logger.debug("onPreExecute()");
            startAnimation();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            logger.debug("doInBackground");
            mHistories = HistoryDbManager.getInstance(mActivity).get();
            // A null result from the database is reported as failure, so onPostExecute skips the
            // adapter update.
            return mHistories != null;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            logger.debug("onPostExecute()");
            stopAnimation();
            mWaitingDialogLayout.setVisibility(View.GONE);

            if (result) {
                // The adapter receives the records loaded before cleaning, because
                // CleanAgedHistoryTask runs asynchronously; aged entries drop out only on a later
                // load.
                checkHistoryAge();

                mListAdapter.setHistories(mHistories);
            }

            // A failed load and an empty one both show the no-result text.
            if ((mHistories == null) || (mHistories.size() == 0)) {
                mNoResultTv.setVisibility(View.VISIBLE);
            } else {
                mNoResultTv.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onCancelled() {
            // Only the spinner is stopped; the waiting layout and list are left as they were.
            logger.debug("onCancelled()");
            stopAnimation();
        }
    }

    private class CleanAgedHistoryTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            logger.debug("doInBackground");
            // The task returns nothing and has no onPostExecute, so the list is not refreshed
            // after cleaning.
            HistoryDbManager.getInstance(mActivity).cleanAged();
            return null;
        }
    }

    private void checkHistoryAge() {
        logger.debug("checkHistoryAge");

        // Current wall-clock time in milliseconds since the epoch.
        long now = Calendar.getInstance().getTime().getTime();
        long lastMillSeconds = Preferences.getLastHistoryCheck(mPrefs);
        // The timestamp is stored on every check, so cleaning needs a gap of over a day between
        // two consecutive loads. With the last check at 09:00, a load at 10:00 the next day gives
        // 25 hours and cleans. A load at 08:00 gives 23 hours, so it skips cleaning and resets the
        // stored time to 08:00.
        Preferences.setLastHistoryCheck(mPrefs, now);
        if (now - lastMillSeconds > DateUtils.DAY_IN_MILLIS) {
            new CleanAgedHistoryTask().execute();
        }
    }
}
