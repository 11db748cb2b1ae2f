/*
 * Shows a list of search results handed over by the caller, under a header. selfStartWithIntent
 * puts the list into the intent as a serializable extra, and onCreate reads it back into mData,
 * then places SearchDetailListFragment and the header fragment without adding either to the back
 * stack. getSearchDetails returns the same mData list. The logout receiver is registered in
 * onCreate and unregistered in onDestroy.
 */
package com.dorlavex.hostel.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.solvoria.interface2.tourism.AbstractBase;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.service.ActivityLogoutReceiver;
import com.dorlavex.hostel.ui.fragment.HeaderFragment;
import com.dorlavex.hostel.ui.fragment.SearchDetailListFragment;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class SearchDetailActivity extends FragmentActivity {
	private final Logger logger = Logger.getLogger(SearchDetailActivity.class);
	private final static String ABS_LIST = "abstract_list";
	
	private ActivityLogoutReceiver mLoggedOutReceiver;
	
	private FragmentManager mFm;
	private ArrayList<AbstractBase> mData;
	
	public static void selfStartWithIntent(Context context, ArrayList<AbstractBase> ab) {
		Intent intent = new Intent(context, SearchDetailActivity.class);
		// The list travels as a Serializable extra, so each element must be serializable for the
		// intent to carry it.
		intent.putExtra(ABS_LIST, ab);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		logger.debug("onCreate");
		//Remove title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE); 

		requestWindowFeature(android.view.Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.local_xiaoyao_activity_layout);

		mFm = getSupportFragmentManager();

		mLoggedOutReceiver = new ActivityLogoutReceiver(this).register();
		
		// Expects the extras set by selfStartWithIntent. The list is read before the list fragment
		// is placed, so mData is already set when the fragment is added.
		mData = (ArrayList<AbstractBase>)getIntent().getExtras().getSerializable(ABS_LIST);
		
		showSearchDetailListFragment();
		
		updateHeaderFragmentName();
	}

	@Override
	protected void onDestroy() {
		logger.debug("onDestroy");
		mLoggedOutReceiver.unregister();;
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
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		logger.debug("onPause");
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void updateHeaderFragmentName() {
		logger.debug("updateHeaderFragmentName");
		HeaderFragment h = HeaderFragment.newInstance(getResources().getString(R.string.search_detail));
		FragmentTransaction ft = mFm.beginTransaction();
		ft.disallowAddToBackStack();
		ft.replace(R.id.header_fragment, h);
		ft.commit();
	}
	
	private void showSearchDetailListFragment() {
		logger.debug("showSearchDetailListFragment ");
		SearchDetailListFragment f = SearchDetailListFragment.newInstance();
		mFm.beginTransaction().disallowAddToBackStack().replace(R.id.local_xiaoyao_fragment, f).commit();
	}
	
	/**
	 * Returns the field itself, so changes made through this reference change the list the
	 * activity holds.
	 */
	public final ArrayList<AbstractBase> getSearchDetails() {
		return mData;
	}
}
