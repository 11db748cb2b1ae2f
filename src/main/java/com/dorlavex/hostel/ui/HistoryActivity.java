/*
 * Started through selfStartWithIntent, the screen sets up a title-less window with the
 * indeterminate progress feature, then puts a header titled with the history string and the
 * history list into two container views. onResume and onPause report the screen to the analytics
 * agent, which expects the calls in pairs.
 */
package com.dorlavex.hostel.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.dorlavex.hostel.R;
import com.dorlavex.hostel.ui.fragment.HeaderFragment;
import com.dorlavex.hostel.ui.fragment.HistoryFragment;
import com.umeng.analytics.MobclickAgent;

import org.apache.log4j.Logger;

/**
 * The browsing history: a header and a HistoryFragment.
 */
public class HistoryActivity extends FragmentActivity {
	private final Logger logger = Logger.getLogger(HistoryActivity.class);

	public static void selfStartWithIntent(Context context) {
		Intent intent = new Intent(context, HistoryActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.debug("onCreate");
		// Window features have to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.history_actvity_layout);

		// replace rather than add, so when the activity is recreated, fragments restored into
		// these containers are swapped out instead of stacked twice.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Back leaves the activity instead of undoing this transaction; calling addToBackStack on
		// this transaction afterwards would throw.
		ft.disallowAddToBackStack();
		ft.replace(R.id.header_fragment, HeaderFragment.newInstance(getResources().getString(R.string.history)));
		ft.replace(R.id.screen_fragment, HistoryFragment.newInstance());
		ft.commit();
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
}
