/*
 * Shows the tickets of the scenery ticket held by ShowSceneryTicketActivity, together with its
 * name and a tappable call line. The ticket's constraints text is passed to TicketListAdapter as
 * its notice, and the ticket list supplies the rows. Tapping any row or the call line dials the
 * same fixed number through MyDial. updateList can be called again later to replace the rows and
 * show or hide the notice line.
 */
package com.dorlavex.hostel.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvoria.interface2.tourism.SceneryTicket;
import com.dorlavex.hostel.MyBaseApplication;
import com.dorlavex.hostel.MyDial;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.ui.ShowSceneryTicketActivity;

import org.apache.log4j.Logger;

public class TicketDetailFragment extends ListFragment {
	private final Logger logger = Logger.getLogger(TicketDetailFragment.class);
	private ShowSceneryTicketActivity mActivity;
	private MyBaseApplication appInstance;
	private View mView;
	private ListView mTicketsListView;
	private TicketListAdapter mListAdapter;
	private MyDial mDial;

	private TextView mNameTv;
	private TextView mCallTv;
	private TextView mListNoticeTv;

	public static TicketDetailFragment newInstance() {
		TicketDetailFragment f = new TicketDetailFragment();
		return f;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		logger.debug("onActivityCreated");
		setRetainInstance(true);
		mActivity = (ShowSceneryTicketActivity)getActivity();
		appInstance = (MyBaseApplication)mActivity.getApplication();
		// MyDial is given an intent that targets this activity's own class with
		// FLAG_ACTIVITY_CLEAR_TOP; if that intent is started, activities above an existing
		// instance are cleared.
		Intent pending = new Intent(mActivity, mActivity.getClass());
		pending.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mDial = new MyDial(mActivity, pending);
		initUi();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		logger.debug("onCreateView");
		mView = inflater.inflate(R.layout.ticket_detail_fragment_layout, container, false);
		mListNoticeTv = (TextView)mView.findViewById(R.id.list_notice_tv);
		mNameTv = (TextView)mView.findViewById(R.id.name_tv);
		mCallTv = (TextView)mView.findViewById(R.id.call_tv);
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
		SceneryTicket st = mActivity.getSceneryTicket();
		// Stays null when the activity holds no ticket, and the adapter is then built with a null
		// notice.
		String notice = null;
		if (st != null) {
			notice = st.getConstraints();
		}
		mListAdapter = new TicketListAdapter(mActivity, notice);
		mTicketsListView = getListView();
		mTicketsListView.setSmoothScrollbarEnabled(true);
		mTicketsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Every row dials the same number, whichever position was tapped.
				mDial.dial("4001-234-567");
			}
		});
		mTicketsListView.setAdapter(mListAdapter);

		// Without a ticket, the list stays empty and the name and call lines keep their layout
		// defaults.
		if (st != null) {
			updateList(st);
			mNameTv.setText(st.getName());
			mCallTv.setText(Html.fromHtml("<u>4001-234-567</u>"));
			mCallTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
						mDial.dial("4001-234-567");
				}
			});
		}
	}

	/**
	 * synchronized serializes calls on this fragment object. A null ticket or a null ticket list
	 * leaves the rows and notice untouched. An empty list is still handed to the adapter, and it
	 * hides the notice line.
	 */
	public synchronized void updateList(final SceneryTicket st) {
		if (st != null && st.getTickets() != null) {
			mListAdapter.setDataSource(st.getTickets());
			if(st.getTickets()!=null&&st.getTickets().size()>0){
				mListNoticeTv.setVisibility(View.VISIBLE);
				mListNoticeTv.setText(R.string.scenery_ticket_notice);
			} else{
				mListNoticeTv.setVisibility(View.GONE);
			}
		}
	}
}
