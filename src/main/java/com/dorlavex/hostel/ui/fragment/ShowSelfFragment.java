/*
 * Provides the edit and save buttons for the contact screen and switches ShowContactActivity
 * between viewing and editing personal info. Edit enables Save, disables itself and makes the info
 * editable. Save asks the activity to save, and only on success does it flip the buttons back and
 * lock the fields.
 */
package com.dorlavex.hostel.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dorlavex.hostel.MyBaseApplication;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.ui.ShowContactActivity;

import org.apache.log4j.Logger;

public class ShowSelfFragment extends Fragment {
	private final Logger logger = Logger.getLogger(ShowSelfFragment.class);
	private MyBaseApplication appInstance;
	private ShowContactActivity mActivity;
	private View mView;
	private Button mEditBtn;
	private Button mSaveBtn;

	public static ShowSelfFragment newInstance() {
		ShowSelfFragment f = new ShowSelfFragment();
		return f;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		logger.debug("onActivityCreated");
		// The fragment object is retained across configuration changes, so this same instance is
		// reused.
		setRetainInstance(true);
		mActivity = (ShowContactActivity)getActivity();
		appInstance = (MyBaseApplication)mActivity.getApplication();
		// This runs after onCreateView, so both buttons have already been looked up when their
		// listeners are attached.
		initUi();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		logger.debug("onCreateView");
		mView = inflater.inflate(R.layout.show_self_action_fragment_layout, container, false);
		mEditBtn = (Button)mView.findViewById(R.id.edit_btn);
		mSaveBtn = (Button)mView.findViewById(R.id.save_btn);
		return mView;
	}

	public void onStart() {
		super.onStart();
		logger.debug("onStart");
	}

	public void onStop() {
		logger.debug("onStop");
		super.onStop();
	}

	public void onResume() {
		super.onResume();
		logger.debug("onResume");
	}

	@Override
	public void onPause() {
		logger.debug("onPause");
		super.onPause();
	}

	public void onDestroy() {
		logger.debug("onDestroy");
		super.onDestroy();
	}

	private void initUi() {
		logger.debug("initUi");
		mEditBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				mSaveBtn.setEnabled(true);
				mEditBtn.setEnabled(false);
				mActivity.setPersonalInfoEditableState(true);
			}
		});
		mSaveBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// A false result from saveUserinfo leaves the fields editable and Save enabled, so
				// the user can correct the input and retry.
				if (mActivity.saveUserinfo()) {
					mSaveBtn.setEnabled(false);
					mEditBtn.setEnabled(true);
					mActivity.setPersonalInfoEditableState(false);
				}
			}
		});
	}

}
