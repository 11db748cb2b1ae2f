/*
 * Displays a scenery ticket screen with a header fragment, a two-tab bar and a content area that
 * holds either a YdDetailFragment or a TicketDetailFragment. onCreate selects the book tab and,
 * when the intent carries an id, loads a YdDetailFragment for it. The tab bar stays hidden until
 * showTab is called. setSceneryTicket stores the ticket, then either refreshes the existing ticket
 * fragment or switches to the ticket tab and creates that fragment. changeTab keeps the
 * highlighted tab in mCurrentTab and reports whether a switch happened.
 */
package com.dorlavex.hostel.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;

import com.solvoria.interface2.tourism.SceneryTicket;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.service.ActivityLogoutReceiver;
import com.dorlavex.hostel.ui.fragment.HeaderFragment;
import com.dorlavex.hostel.ui.fragment.TicketDetailFragment;
import com.dorlavex.hostel.ui.fragment.YdDetailFragment;
import com.umeng.analytics.MobclickAgent;

import org.apache.log4j.Logger;

public class ShowSceneryTicketActivity extends FragmentActivity {
    private final Logger logger = Logger
            .getLogger(ShowSceneryTicketActivity.class);
    private static final String EXTRA_ID = "id";
    private View mTicketDetailTv;
    private View mYdDetailTv;
    private View mCurrentTab;
    private FragmentManager mFm;
    private TicketDetailFragment mTicketDetailFragment;
    private YdDetailFragment mYdDetailFragment;
    private LinearLayout mTabLayout;
    private ActivityLogoutReceiver mLoggedOutReceiver;
    private SceneryTicket mSceneryTicket;
    /**
     * Stays -1 when the intent has no id, and the book tab's click handler then does nothing.
     */
    private long mCurrentTicketId = -1;

    public static void selfStartWithIntent(Context context, long objectId) {
        Intent intent = new Intent(context, ShowSceneryTicketActivity.class);
        intent.putExtra(EXTRA_ID, objectId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logger.debug("onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.show_scenery_ticket_activity_layout);

        mLoggedOutReceiver = new ActivityLogoutReceiver(this).register();

        mFm = getSupportFragmentManager();

        initUi();

        // Must be set before any tab click, because changeTab reads mCurrentTab to reset its
        // color; initUi leaves both tabs grey, so only this tab turns white.
        mCurrentTab = mYdDetailTv;
        mCurrentTab.setBackgroundColor(getResources().getColor(R.color.white));

        updateHeaderFragmentName();

        if (getIntent().hasExtra(EXTRA_ID)) {
            mCurrentTicketId = getIntent().getExtras().getLong(EXTRA_ID);
            mYdDetailFragment = YdDetailFragment.newInstance(mCurrentTicketId);
            updateTagFragment(mYdDetailFragment);
        }
    }

    private void updateHeaderFragmentName() {
        HeaderFragment f = HeaderFragment.newInstance(getResources()
                .getString(R.string.dazhe_tickets));
        FragmentTransaction ft = mFm.beginTransaction();
        // The header title is a plain replacement; back navigation does not return to an earlier
        // header.
        ft.disallowAddToBackStack();
        ft.replace(R.id.header_fragment, f);
        ft.commit();
    }

    private void initUi() {
        logger.debug("initUi");
        mYdDetailTv = findViewById(R.id.book_tab);
        mYdDetailTv.setBackgroundColor(getResources().getColor(R.color.vlgrey));
        mYdDetailTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // changeTab returns false for the tab already shown, so clicking the current tab
                // does not rebuild its fragment.
                if (mCurrentTicketId > 0 && changeTab(mYdDetailTv)) {
                    if (mYdDetailFragment == null) {
                        mYdDetailFragment = YdDetailFragment
                                .newInstance(mCurrentTicketId);
                    }
                    updateTagFragment(mYdDetailFragment);
                }
            }
        });

        mTicketDetailTv = findViewById(R.id.ticket_tab);
        mTicketDetailTv.setBackgroundColor(getResources().getColor(R.color.vlgrey));
        mTicketDetailTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The ticket tab cannot be opened before the book fragment exists, which needs an
                // id from the intent.
                if (mYdDetailFragment == null) {
                    logger.error("Fragment not ready.");
                    return;
                }
                if (changeTab(mTicketDetailTv)) {
                    // Each switch to the ticket tab creates a fresh TicketDetailFragment,
                    // replacing any reference held in mTicketDetailFragment.
                    mTicketDetailFragment = TicketDetailFragment.newInstance();
                    updateTagFragment(mTicketDetailFragment);
                }
            }
        });

        mTabLayout = (LinearLayout) findViewById(R.id.tab_layout);
        mTabLayout.setVisibility(View.GONE);
    }

    private void updateTagFragment(Fragment f) {
        logger.debug("updateTagFragment");
        FragmentTransaction ft = mFm.beginTransaction();
        ft.disallowAddToBackStack();
        ft.replace(R.id.tab_fragment, f);
        // commitAllowingStateLoss lets the swap go through even after the activity has saved its
        // state, e.g. when setSceneryTicket runs late; such a change may be lost if the activity
        // is later restored.
        ft.commitAllowingStateLoss();
    }

    @Override
    protected void onDestroy() {
        logger.debug("onDestroy");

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

        // Paired with the onPause call so the analytics library records this screen's visible
        // period.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        logger.debug("onPause");
        super.onPause();

        MobclickAgent.onPause(this);
    }

    /**
     * Returns true only when v differs from the current tab, after moving the white highlight to v
     * and greying the old tab.
     */
    private boolean changeTab(View v) {
        if (mCurrentTab != v) {
            mCurrentTab.setBackgroundColor(getResources().getColor(R.color.vlgrey));
            mCurrentTab = v;
            mCurrentTab.setBackgroundColor(getResources().getColor(R.color.white));
            return true;
        }
        return false;
    }

    public void showTab() {
        mTabLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The first call switches to the ticket tab and creates its fragment; later calls only pass
     * the new ticket to updateList on the existing fragment.
     */
    public void setSceneryTicket(SceneryTicket st) {
        mSceneryTicket = st;
        if (mTicketDetailFragment != null) {
            mTicketDetailFragment.updateList(mSceneryTicket);
        } else {
            changeTab(mTicketDetailTv);
            mTicketDetailFragment = TicketDetailFragment.newInstance();
            updateTagFragment(mTicketDetailFragment);
        }
    }

    public SceneryTicket getSceneryTicket() {
        return mSceneryTicket;
    }

}
