/*
 * Shows the order-history screen: a header titled with the history-orders string, a list fragment
 * of orders, and a row of four filter tabs (all, deal, cancel, other) that stays hidden until
 * showTab is called. onCreate builds the tabs, marks the all tab as current, installs the list
 * fragment and then the header, and finally checks whether aged orders should be purged. Each tab
 * click goes through changeTab, and the list fragment is asked to filter only when the selection
 * actually moved. The purge runs in a background task and is gated by a last-check timestamp kept
 * in shared preferences.
 */
package com.dorlavex.hostel.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;

import com.dorlavex.hostel.Preferences;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.providers.OtaOrderDbManager;
import com.dorlavex.hostel.service.ActivityLogoutReceiver;
import com.dorlavex.hostel.ui.fragment.HeaderFragment;
import com.dorlavex.hostel.ui.fragment.OtaOrdersListFragment;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

public class OtaOrdersActivity extends FragmentActivity {
    private final Logger logger = Logger.getLogger(OtaOrdersActivity.class);
    private ActivityLogoutReceiver mLoggedOutReceiver;
    private FragmentManager mFm;
    private HeaderFragment mHeaderFragment;
    /**
     * Recreated by updateTagFragment; the tab listeners call whichever instance is stored here at
     * click time.
     */
    private OtaOrdersListFragment mOtaOrdersListFragment;
    private View mTabLayout;
    private View mAllTab;
    private View mDealTab;
    private View mCancelTab;
    private View mOtherTab;
    /**
     * The highlighted tab, with a white background, while all others stay vlgrey. changeTab
     * dereferences it, so it must be set before any tab can be clicked.
     */
    private View mCurrentTab;
    private SharedPreferences mPrefs;

    public static void selfStartWithIntent(Context context) {
        final Intent intent = new Intent(
                context,
                OtaOrdersActivity.class);

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug("onCreate");
        // Window features have to be requested before setContentView; requesting them afterwards
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.ota_orders_activity_layout);
        // register() returns the receiver itself, so the same object is kept for the unregister
        // call in onDestroy.
        mLoggedOutReceiver = new ActivityLogoutReceiver(this).register();
        mFm = getSupportFragmentManager();
        mPrefs = Preferences.getDefaultSharedPrefs(this);
        getIntent();
        // initUi must run first: it looks up mAllTab, which is still null before this call, and
        // paints every tab vlgrey so that only the current one turns white below.
        initUi();
        mCurrentTab = mAllTab;
        mCurrentTab.setBackgroundColor(getResources().getColor(R.color.white));
        // The list fragment goes in before the header; both replace their containers without a
        // back-stack entry.
        updateTagFragment();

        updateHeaderFragmentName();
        // Relies on mPrefs having been loaded above.
        checkOtaOrderAge();
    }

    private void updateHeaderFragmentName() {
        mHeaderFragment = HeaderFragment
                .newInstance(getResources().getString(R.string.history_orders));
        FragmentTransaction ft = mFm.beginTransaction();
        ft.disallowAddToBackStack();
        ft.replace(R.id.header_fragment, mHeaderFragment);
        ft.commit();
    }

    private void initUi() {
        logger.debug("initUi");
        mTabLayout = findViewById(R.id.tab_layout);
        mTabLayout.setVisibility(View.GONE);
        mAllTab = findViewById(R.id.all_tab);
        mAllTab.setBackgroundColor(getResources().getColor(R.color.vlgrey));

        mAllTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clicking the tab that is already selected makes changeTab return false, so the
                // list is not filtered again.
                boolean changed = OtaOrdersActivity.this.changeTab(mAllTab);
                if (changed) {
                    mOtaOrdersListFragment.showAll();
                }
            }
        });

        mDealTab = findViewById(R.id.deal_tab);
        mDealTab.setBackgroundColor(getResources().getColor(R.color.vlgrey));
        mDealTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean changed = OtaOrdersActivity.this.changeTab(mDealTab);
                if (changed) {
                    mOtaOrdersListFragment.showDeal();

                }
            }
        });

        mCancelTab = findViewById(R.id.cancel_tab);
        mCancelTab.setBackgroundColor(getResources().getColor(R.color.vlgrey));
        mCancelTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean changed = OtaOrdersActivity.this.changeTab(mCancelTab);
                if (changed) {
                    mOtaOrdersListFragment.showCancel();

                }
            }
        });

        mOtherTab = findViewById(R.id.other_tab);
        mOtherTab.setBackgroundColor(getResources().getColor(R.color.vlgrey));
        mOtherTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean changed = OtaOrdersActivity.this
                        .changeTab(mOtherTab);
                if (changed) {
                    mOtaOrdersListFragment.showOther();

                }
            }
        });
    }

    private void updateTagFragment() {
        logger.debug("updateTagFragment");
        mOtaOrdersListFragment = OtaOrdersListFragment.newInstance();
        FragmentTransaction ft = mFm.beginTransaction();
        ft.disallowAddToBackStack();
        ft.replace(R.id.tab_fragment, mOtaOrdersListFragment);
        // Unlike the header commit, this one is allowed after the activity state has been saved;
        // the change may then be lost if the activity is restored.
        ft.commitAllowingStateLoss();
    }

    @Override
    protected void onDestroy() {
        logger.debug("onDestroy");
        // Pairs with the register call in onCreate.
        mLoggedOutReceiver.unregister();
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
        // Starts analytics session tracking for this screen; onPause below ends it.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        logger.debug("onPause");
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Compares views by reference. Example: with the all tab current, clicking deal turns all
     * vlgrey, turns deal white and returns true; clicking deal again changes nothing and returns
     * false.
     */
    private boolean changeTab(View tab) {
        logger.debug("changeTab");
        boolean changed = false;
        if (mCurrentTab != tab) {
            mCurrentTab.setBackgroundColor(getResources().getColor(
                    R.color.vlgrey));
            mCurrentTab = tab;
            mCurrentTab.setBackgroundColor(getResources().getColor(
                    R.color.white));
            changed = true;
        }
        return changed;
    }

    /**
     * Reads the previous check time, stores the current time, then compares the two. Because the
     * timestamp is overwritten on every call, the purge runs only when no check has happened for
     * longer than the threshold, not once every 30 days of use.
     */
    public void checkOtaOrderAge() {
        logger.debug("checkOtaOrderAge");
        Date now = Calendar.getInstance().getTime();
        long nowMillSeconds = now.getTime();
        long lastCheckMillSecond = Preferences.getLastOtaOrderAgeCheck(mPrefs);
        Preferences.setLastOtaOrderAgeCheck(mPrefs, nowMillSeconds);

        // Clean aged orders when the time since the last check exceeds the threshold.
        if ((nowMillSeconds - lastCheckMillSecond) > 30L * 24 * 60 * 60 * 1000) {
            // The threshold is 30 days: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, computed in
            // long arithmetic through the 30L so the product does not overflow an int. A gap of 31
            // days starts the cleanup; a gap of 29 days does not.
            new CleanAgedOtaOrderTask().execute();
        }
    }

    /**
     * Makes the filter tab row visible; initUi hides it at start.
     */
    public void showTab() {
        mTabLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Calls the order database's cleanAged off the UI thread; there is no onPostExecute, so the
     * visible list is not refreshed when the task finishes.
     */
    private class CleanAgedOtaOrderTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            logger.debug("doInBackground");
            try {
                OtaOrderDbManager.getInstance(OtaOrdersActivity.this)
                        .cleanAged();
            } catch (ParseException e) {
                // A ParseException from cleanAged is only printed, and the task still completes
                // normally.
                e.printStackTrace();
            }
            return null;
        }
    }

}
