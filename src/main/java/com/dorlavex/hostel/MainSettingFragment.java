/*
 * Runs the settings tab of MainActivity: a list of rows that each open an activity or a dialog,
 * and a button that signs out or starts login depending on the sign-in state. Views and listeners
 * are wired in onCreateView, but mActivity and appInstance are set only in onActivityCreated, so
 * listeners read them at click time. onResume refreshes the name line and button label through
 * fillUi and retitles the host's header. The casts require a MainActivity host and a MyApplication
 * application.
 */
package com.dorlavex.hostel;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlavex.hostel.ui.AccountActivity;
import com.dorlavex.hostel.ui.ConfigurationActivity;
import com.dorlavex.hostel.ui.FeedbackActivity;
import com.dorlavex.hostel.ui.LoginActivity;
import com.dorlavex.hostel.ui.SendSmsActivity;
import com.dorlavex.hostel.ui.ShowContactActivity;
import com.dorlavex.hostel.ui.XiaoYaoTeamActivity;
import com.dorlavex.hostel.util.Utils;

import org.apache.log4j.Logger;

public class MainSettingFragment extends Fragment {
	private TextView mPersonName;
	private MyApplication appInstance;
	private Button mLogout;
	private LinearLayout mPersonalInfoLayout;
	private LinearLayout mAboutXiaoYao;
	private LinearLayout mMyAccount;
	private LinearLayout mRecommend;
	private LinearLayout mFeedback;
	private LinearLayout mRateMe;
	private LinearLayout mConfigLayout;
	private LinearLayout mClearCache;
	private MainActivity mActivity;
	private final Logger logger = Logger.getLogger(MainSettingFragment.class);

	public static MainSettingFragment newInstance() {
		MainSettingFragment f = new MainSettingFragment();
		return f;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		logger.debug("onActivityCreated()");
		super.onActivityCreated(savedInstanceState);

		// Both casts fail with ClassCastException under any other host activity or application
		// class.
		mActivity = (MainActivity) getActivity();
		appInstance = (MyApplication) mActivity.getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		logger.debug("onCreateView()");

		View view = inflater.inflate(R.layout.main_setting_fragment_layout,
				container, false);
		mPersonName = (TextView) view.findViewById(R.id.name);
		mLogout = (Button) view.findViewById(R.id.logout);
		mLogout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The same button signs out when a user is signed in and opens LoginActivity
				// otherwise.
				if (appInstance.isUserSignedIn()) {
					// Logout
					appInstance.logout();
					// Refreshed right away because the fragment stays resumed after a logout, so
					// onResume would not run.
					fillUi();
					Toast.makeText(mActivity, R.string.logout_success,
							Toast.LENGTH_SHORT).show();
				} else {
					// Login
					Intent intent = new Intent(mActivity, LoginActivity.class);
					// After login, returning to this fragment runs onResume, which refills the
					// name and label.
					mActivity.startActivity(intent);
				}
			}
		});
		mPersonalInfoLayout = (LinearLayout) view
				.findViewById(R.id.personal_layout);
		mPersonalInfoLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Signed-in users see their contact details; others are sent to sign in first.
				if (appInstance.isUserSignedIn()) {
					ShowContactActivity.selfStartWithIntent(mActivity);
				} else {
					Utils.signIn(mActivity);
				}
			}
		});
		mAboutXiaoYao = (LinearLayout) view
				.findViewById(R.id.intro_product_layout);
		mAboutXiaoYao.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				XiaoYaoTeamActivity.selfStartWithIntent(mActivity);
			}
		});
		mRecommend = (LinearLayout) view.findViewById(R.id.recommend_layout);
		mRecommend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SendSmsActivity.selfStartWithIntent(mActivity, getResources()
						.getString(R.string.recommend_app));
			}
		});
		mMyAccount = (LinearLayout) view.findViewById(R.id.account_layout);
		mMyAccount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (!appInstance.isUserSignedIn()) {
					Utils.signIn(mActivity);
				} else {
					AccountActivity.selfStartWithIntent(mActivity);
				}
			}
		});
		mFeedback = (LinearLayout) view.findViewById(R.id.feedback_layout);
		mFeedback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				FeedbackActivity.selfStartWithIntent(mActivity);
			}
		});
		mRateMe = (LinearLayout) view
				.findViewById(R.id.evaluate_product_layout);
		mRateMe.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					// Builds a market details URI from the package name; if no app can handle it,
					// ActivityNotFoundException is caught and the tap does nothing.
					startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("market://details?id="
									+ appInstance.getPackageName())));
				} catch (ActivityNotFoundException anf) {
					// no market software found
				}
			}
		});
		mConfigLayout = (LinearLayout) view
				.findViewById(R.id.configuration_layout);
		mConfigLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ConfigurationActivity.selfStartWithIntent(mActivity);
			}
		});

		mClearCache = (LinearLayout) view
				.findViewById(R.id.clear_cache_layout);
		mClearCache.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Cache clearing needs confirmation: only OK calls clearCacheInBackground, and
				// cancel just closes the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setMessage(R.string.clear_cache);
				builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						appInstance.clearCacheInBackground();
					}
					
				});
				builder.setNegativeButton(R.string.btn_cancel, null);
				builder.create().show();
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		logger.debug("onResume()");
		super.onResume();
		fillUi();
		// The settings title is set here because this fragment shares the header with the other
		// tabs.
		mActivity.getHeaderFragment().updateName(
				mActivity.getResources().getString(R.string.main_settings));
	}

	@Override
	public void onPause() {
		logger.debug("onPause()");
		super.onPause();
	}

	/**
	 * Signed in shows the user's person name and a sign-out label; otherwise a sign-in prompt and
	 * a sign-in label.
	 */
	private void fillUi() {
		if (appInstance.isUserSignedIn()) {
			mPersonName.setText(appInstance.getCurrentRole().getUser()
					.getPersonName());
			mLogout.setText(R.string.sign_out);
		} else {
			mPersonName.setText(R.string.please_signin);
			mLogout.setText(R.string.sign_in);
		}
	}
}
