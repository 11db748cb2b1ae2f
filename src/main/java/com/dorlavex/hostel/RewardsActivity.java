/*
 * Shows the user's reward points and entries for earning more. onCreate requests window features,
 * inflates the layout, registers a logout receiver, installs the header fragment, then binds views
 * and click handlers in that order; the points text is filled on every onResume so it reflects
 * changes made while the screen was hidden. The add-hostel entry sends signed-out users to sign-in
 * and signed-in users to JoinHostelActivity, while both ad entries call Utils.nextVersionPlan. The
 * receiver is unregistered in onDestroy, and analytics calls are paired in onResume and onPause.
 */
package com.dorlavex.hostel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.dorlavex.hostel.service.ActivityLogoutReceiver;
import com.dorlavex.hostel.ui.JoinHostelActivity;
import com.dorlavex.hostel.ui.fragment.HeaderFragment;
import com.dorlavex.hostel.util.Utils;
import com.umeng.analytics.MobclickAgent;

import org.apache.log4j.Logger;

public class RewardsActivity extends FragmentActivity {
	private final Logger logger = Logger.getLogger(RewardsActivity.class);

	private MyBaseApplication appInstance;
    private ActivityLogoutReceiver mLoggedOutReceiver;

	private TextView mPointsTv;
	
	private TextView mEarnTv;
	
	private View mAddHostelLayout;
	
	private View mSpotAdLayout;
	
	private View mBannerAdLayout;

	public static void selfStartWithIntent(Context context) {
		Intent intent = new Intent(context, RewardsActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.debug("onCreate");

		// Window features must be requested before setContentView, otherwise the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.rewards_activity_layout);
		// register returns the receiver itself, so it is kept for the unregister call in
		// onDestroy.
		mLoggedOutReceiver = new ActivityLogoutReceiver (this).register();
		appInstance = (MyBaseApplication) getApplication();
		updateHeaderFragmentName();
		// findView must run before initOnClickListener, which dereferences the views it looks up.
		findView();
		initOnClickListener();
	}
	
	private void initOnClickListener() {
		
		mAddHostelLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Sign-in status is checked at click time, so signing in elsewhere changes the
				// outcome without rebuilding the listener.
				if (!appInstance.isUserSignedIn()) {
					Utils.signIn(RewardsActivity.this);
				} else {
					JoinHostelActivity.selfStartWithIntent (RewardsActivity.this); 
				}
				
			}
		});
		
		mSpotAdLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.nextVersionPlan (RewardsActivity.this);
			}
		});
		
		mBannerAdLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Utils.nextVersionPlan (RewardsActivity.this);
			}
		});
		
	}

	private void findView() {
		
		mPointsTv = (TextView) findViewById (R.id.points_tv);
		
		mEarnTv = (TextView) findViewById (R.id.earn_tv);
		mEarnTv.setSelected(true);
		mAddHostelLayout = findViewById (R.id.add_hostel_layout);
		mSpotAdLayout = findViewById (R.id.spot_ad_layout);
		mBannerAdLayout = findViewById (R.id.banner_ad_layout);
	}

	private void fillUi () {
		
		mPointsTv.setText(getResources ().getString(R.string.your_points, appInstance.getPoints(this)));
		// Example: 10 points shows the earn hint, 11 points hides it.
		if (appInstance.getPoints(this) <= 10) {
			mEarnTv.setVisibility(View.VISIBLE);
		} else {
			mEarnTv.setVisibility(View.GONE);
		}
	}

	private void updateHeaderFragmentName() {

		HeaderFragment headerFragmentDummy = HeaderFragment.newInstance(
				getResources().getString(R.string.rewards_activity));
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		// Not added to the back stack, so Back leaves the activity instead of undoing the header
		// replacement.
		fragmentTransaction.disallowAddToBackStack();
		fragmentTransaction.replace(R.id.header_fragment,
				headerFragmentDummy);
		fragmentTransaction.commit();
	}


	@Override
    protected void onDestroy() {
		logger.debug("onDestroy");
		
		// Pairs with the register call in onCreate; without it the receiver would stay registered
		// after the activity is gone.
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
	protected void onResume() {
		super.onResume();
		logger.debug("onResume");
		// Filling here rather than in onCreate refreshes the points each time the screen returns
		// to the foreground.
		fillUi();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		logger.debug("onPause");
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
}
