/*
 * Shows a screen with a header titled by the xiaoyao_team string and a text view holding the
 * application's version, formatted through the app_ver string resource. It registers a logout
 * receiver in onCreate and unregisters it in onDestroy, and pairs analytics calls in onResume and
 * onPause.
 */
package com.dorlavex.hostel.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.widget.TextView;

import com.dorlavex.hostel.MyBaseApplication;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.service.ActivityLogoutReceiver;
import com.dorlavex.hostel.ui.fragment.HeaderFragment;
import com.umeng.analytics.MobclickAgent;

import org.apache.log4j.Logger;

public class XiaoYaoTeamActivity extends FragmentActivity {
	private final Logger logger = Logger
			.getLogger(XiaoYaoTeamActivity.class);
	private MyBaseApplication appInstance;
	private TextView mVersion;
	private ActivityLogoutReceiver mLoggedOutReceiver;

	public static void selfStartWithIntent(final Context context) {
		Intent intent = new Intent(context, XiaoYaoTeamActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.debug("onCreate");
		// Window features must be requested before setContentView is called.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.xiaoyao_team_layout);
		// Kept in a field so that onDestroy unregisters the same receiver instance.
		mLoggedOutReceiver = new ActivityLogoutReceiver(this).register();
		appInstance = (MyBaseApplication) getApplication();

		updateHeaderFragmentName();

		mVersion = (TextView) this.findViewById(R.id.version);
		// The version string from the application object fills the placeholder in the app_ver
		// resource.
		mVersion.setText(getResources().getString(R.string.app_ver,
				appInstance.getSoftversion()));
	}

	private void updateHeaderFragmentName() {
		HeaderFragment hf = HeaderFragment.newInstance(getResources()
				.getString(R.string.xiaoyao_team));
		FragmentManager fragmentManager = this
				.getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// Kept off the back stack, so Back closes the activity rather than removing the header.
		ft.disallowAddToBackStack();
		ft.replace(R.id.header_fragment, hf);
		ft.commit();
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

		// Matched by MobclickAgent.onPause in onPause, so each visible period is counted once.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		logger.debug("onPause");
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
