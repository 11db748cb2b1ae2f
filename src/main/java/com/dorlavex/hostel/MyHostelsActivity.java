/*
 * Shows a grid of the signed-in user's hostels and opens a hostel's page when one is tapped. The
 * grid is refilled from the application's current role in every onResume, so changes made on other
 * screens appear on return. A logout receiver is registered in onCreate and released in onDestroy,
 * and the header title is set once at creation. A placeholder view shows whenever the user has no
 * hostels.
 */
package com.dorlavex.hostel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dorlavex.hostel.service.ActivityLogoutReceiver;
import com.dorlavex.hostel.ui.ShowHostelActivity;
import com.dorlavex.hostel.ui.fragment.HeaderFragment;
import com.umeng.analytics.MobclickAgent;

import java.util.Set;

import org.apache.log4j.Logger;

public class MyHostelsActivity extends FragmentActivity {
	private final Logger logger = Logger.getLogger(MyHostelsActivity.class);
	
	private ActivityLogoutReceiver mLoggedOutReceiver;
	
	private GridView mMyHostelsGridView;
	private HostelsGridAdapter mHostelsGridAdapter;
	private View mFindNothingView;
	
	// Self start with Intent
	public static void selfStartWithIntent(Context context) {
		Intent intent = new Intent(context, MyHostelsActivity.class);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.debug("onCreate");
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Both feature requests come before setContentView, which Android requires.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.my_hostels_actvity_layout);
		
		//logout
		mLoggedOutReceiver = new ActivityLogoutReceiver(this).register();
		
		mMyHostelsGridView = (GridView)findViewById(R.id.hostels_list);
		mHostelsGridAdapter = new HostelsGridAdapter(MyHostelsActivity.this);
		mMyHostelsGridView.setAdapter(mHostelsGridAdapter);
		
		mMyHostelsGridView.setOnItemClickListener(
			new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, 
					View view, int position, long id) {
					// The cast depends on the adapter returning each hostel's id as a Long.
					Long xiaoyaoId = 
							(Long)parent.getAdapter().getItem(position);
					ShowHostelActivity.selfStartWithIntent(
						MyHostelsActivity.this, xiaoyaoId);
				}
			});
		mFindNothingView = findViewById(R.id.find_nothing);
		updateHeaderFragmentName();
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
	protected void onResume() {
		super.onResume();
		logger.debug("onResume");
		// Filling here rather than in onCreate keeps the grid current each time the screen returns
		// to the front.
		fillUi();
		MobclickAgent.onResume(this);
	}
	
	private void updateHeaderFragmentName()  {
		HeaderFragment f = HeaderFragment.newInstance(
				getResources().getString(R.string.my_hostels));
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// The header swap is kept off the back stack, so pressing Back leaves the activity instead
		// of undoing the header.
		ft.disallowAddToBackStack();
		ft.replace(R.id.header_fragment, f);
		ft.commit();
	}
	
	private void fillUi() {
		MyBaseApplication ma = (MyBaseApplication)getApplication();
		Set<Long> hostels = null;
		// A signed-out user leaves the set null, which shows the placeholder and hands null to the
		// adapter.
		if (ma.isUserSignedIn()) {
			hostels = ma.getCurrentRole().getXiaoyaos();
		}
		
		// For example, a signed-in role with zero hostels also shows the placeholder.
		if (hostels != null && hostels.size() != 0) {
			mFindNothingView.setVisibility(View.GONE);
		} else {
			mFindNothingView.setVisibility(View.VISIBLE);
		}
		
		mHostelsGridAdapter.setDataSource(hostels);
	}
	
	@Override
	protected void onPause() {
		logger.debug("onPause");
		super.onPause();
		// Paired with the onResume call so the analytics library can time the visit.
		MobclickAgent.onPause(this);
	}
}
