/*
 * Shows saved namecards in a grid, either the single card linked to an id passed in the launching
 * intent or all of them, and lets the user open, delete or clear them. Each onResume starts a
 * LoadNamecardsTask that reads from ObjectManager off the main thread. Its onPostExecute swaps the
 * result into mNameCards and calls updateGrid, which gives the list to the adapter and shows
 * either the action button or the no-result text. Deletes edit mNameCards at once and hand the
 * stored removal to the application to do in the background. The shared mXiaoYaoId decides both
 * what the task loads and what the action button does.
 */
package com.dorlavex.hostel.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.dorlavex.hostel.MyBaseApplication;
import com.dorlavex.hostel.MyDialog;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.XiaoYaoNamecard;
import com.dorlavex.hostel.providers.ObjectManager;
import com.dorlavex.hostel.service.ActivityLogoutReceiver;
import com.dorlavex.hostel.ui.fragment.HeaderFragment;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class XiaoYaoNamecardsActivity extends FragmentActivity {
	private final Logger logger = Logger
			.getLogger(XiaoYaoNamecardsActivity.class);
	private MyBaseApplication appInstance;
	private GridView mXiaoYaoNamecardsGridView;
	private ArrayList<XiaoYaoNamecard> mNameCards = new ArrayList<XiaoYaoNamecard>();
	private XiaoYaoNamecardGridAdapter mNamecardsGridAdapter;
	/**
	 * The group id lets onContextItemSelected tell this activity's menu items apart; only items in
	 * this group are consumed there.
	 */
	private static final int MENU_NAMECARD_GROUP_ID = 2;
	private static final String EXTRA_XIAOYAO_ID = "id";
	private long mXiaoYaoId; // 通过此ID，若有此关联对象，可查找到此namecar
	private static final int MENU_DELETE_NAMECARD = 0;
	private Button mActionButton;
	private TextView mNoResultTv;
	private ActivityLogoutReceiver mLoggedOutReceiver;

	/**
	 * Passes id 0, which the loader treats as having no linked object, so every namecard is
	 * listed.
	 */
	public static void selfStartWithIntent(final Context context) {
		selfStartWithIntent(context, 0);
	}

	/**
	 * An id of 0 or less loads all namecards; a positive id loads only the card for that id.
	 */
	public static void selfStartWithIntent(final Context context,
			final long xiaoyaoId) {
		Intent intent = new Intent(context, XiaoYaoNamecardsActivity.class);
		intent.putExtra(EXTRA_XIAOYAO_ID, xiaoyaoId);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.debug("onCreate");
		// Window features must be requested before setContentView, otherwise the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.xiaoyao_namecards_activity_layout);

		appInstance = (MyBaseApplication) getApplication();
		// we want to finish activity while logout
		mLoggedOutReceiver = new ActivityLogoutReceiver(this).register();
		// retrieve parameters
		final Intent intent = getIntent();
		// Both launch helpers always put this extra, so the -1 default only applies to other
		// launchers; without the extra the id stays 0 and all cards are listed.
		if (intent.hasExtra(EXTRA_XIAOYAO_ID)) {
			mXiaoYaoId = intent.getLongExtra(EXTRA_XIAOYAO_ID, -1);
		}

		updateHeaderFragmentName();

		mActionButton = (Button) this.findViewById(R.id.action);
		// Stays hidden until updateGrid finds at least one card.
		mActionButton.setVisibility(View.GONE);
		mActionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String showAll = getResources().getString(
						R.string.show_all_namecards);
				// The button's mode is read back from the label that updateGrid sets: the show-all
				// label means one card is filtered, and any other label means clear everything.
				if (showAll.compareToIgnoreCase(mActionButton.getText()
						.toString()) == 0) {
					showAll();
				} else {
					cleanAll();
				}
			}
		});

		mNoResultTv = (TextView) findViewById(R.id.no_result_tv);
		mNoResultTv.setVisibility(View.GONE);

		mXiaoYaoNamecardsGridView = (GridView) findViewById(R.id.hostel_namecard_list);
		mXiaoYaoNamecardsGridView
				.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						logger.debug("onItemClick " + position);
						XiaoYaoNamecard namecard = (XiaoYaoNamecard) parent
								.getAdapter().getItem(position);

						switch (namecard.getObjectType()) {
						case E_Hostel:
							ShowHostelActivity
									.selfStartWithIntent(
											XiaoYaoNamecardsActivity.this,
											namecard.getXiaoYaoId());
							break;
						case E_OTA_Hotel:
							ShowOtaHotelActivity
									.selfStartWithIntent(
											XiaoYaoNamecardsActivity.this,
											namecard.getXiaoYaoId());
							break;
						case E_Dealer:
							ShowDealerActivity.selfStartWithIntent(
									XiaoYaoNamecardsActivity.this,
									namecard.getXiaoYaoId());
							break;
						default:
						}
					}
				});

		// A long press on a cell opens the menu built in onCreateContextMenu.
		registerForContextMenu(mXiaoYaoNamecardsGridView);
		mNamecardsGridAdapter = new XiaoYaoNamecardGridAdapter(this,
				appInstance.getPictureFetcher());
		mXiaoYaoNamecardsGridView.setAdapter(mNamecardsGridAdapter);
	}

	private void cleanAll() {
		logger.debug("cleanAll");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.warning);
		builder.setMessage(R.string.delete_namecards);
		builder.setPositiveButton(R.string.btn_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Stored cards are cleared in the background while the on-screen list is
						// emptied at once, so the grid does not wait on storage.
						appInstance.cleanNamecardsInBackground();
						mNameCards.clear();
						updateGrid();
						mActionButton.setVisibility(View.GONE);
					}
				}).setNegativeButton(R.string.btn_cancel, null);
		builder.create().show();
	}

	private void showAll() {
		logger.debug("showAll");
		// Resetting the id to 0 makes the next load fetch every namecard and makes updateGrid
		// label the button for clearing.
		mXiaoYaoId = 0;
		fillGrid();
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
		// Reloads on every resume, so the grid is rebuilt each time the activity returns to the
		// foreground, not only after creation.
		fillGrid();

		// Analytics calls are paired: this one here, the matching MobclickAgent.onPause in
		// onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		logger.debug("onPause");
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		logger.debug("onCreateContextMenu");

		menu.setHeaderTitle(getResources().getString(R.string.menu));
		menu.add(MENU_NAMECARD_GROUP_ID, MENU_DELETE_NAMECARD, 0,
				R.string.delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		logger.debug("onContextItemSelected");
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		boolean ret = false;
		// Items from other groups return false, leaving them for other handlers.
		switch (item.getGroupId()) {
		case MENU_NAMECARD_GROUP_ID:
			ret = true;
			int menuItemId = item.getItemId();
			logger.debug("Item " + info.position + " deleted.");
			switch (menuItemId) {
			case MENU_DELETE_NAMECARD:
				// Only the position is passed on; the card itself is looked up when the user
				// confirms.
				deleteNamecard(info.position);
				break;
			default:
				break;
			}
			break;
		default:

		}
		return ret;
	}

	private void deleteNamecard(final int position) {
		logger.debug("deleteNamecard " + position);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.warning);
		builder.setMessage(R.string.delete_namecard);
		builder.setPositiveButton(R.string.btn_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The position is resolved against the adapter at confirmation time, and
						// ArrayList.remove(Object) then drops the first entry equal to that card.
						XiaoYaoNamecard namecard = (XiaoYaoNamecard) mNamecardsGridAdapter
								.getItem(position);
						appInstance.removeNamecardInBackground(namecard);
						mNameCards.remove(namecard);
						updateGrid();
					}
				}).setNegativeButton(R.string.btn_cancel, null);
		builder.create().show();
	}

	private void updateHeaderFragmentName() {
		logger.debug("updateHeaderFragmentName ");
		HeaderFragment hf = HeaderFragment
				.newInstance(getResources().getString(R.string.hostel_namecard));
		FragmentManager fragmentManager = this.getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// The header swap is kept off the back stack, so Back leaves the activity instead of
		// undoing the header.
		ft.disallowAddToBackStack();
		ft.replace(R.id.header_fragment, hf);
		ft.commit();
	}

	/**
	 * Fills its own list mLoaded on the worker thread and hands it to the activity only in
	 * onPostExecute, on the main thread.
	 */
	private class LoadNamecardsTask extends AsyncTask<Void, Void, Boolean> {
		private MyDialog mTaskDialog;
		private ArrayList<XiaoYaoNamecard> mLoaded = new ArrayList<XiaoYaoNamecard>();

		@Override
		protected void onPreExecute() {
			logger.debug("onPreExecute()");
			// Each load has its own dialog, so a second load never leaves the first one showing.
			mTaskDialog = appInstance
					.customizeProgressDialog(XiaoYaoNamecardsActivity.this);
			mTaskDialog.setMessage(getResources().getString(
					R.string.loading));
			mTaskDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... param) {
			logger.debug("doInBackground " + mXiaoYaoId);
			mLoaded.clear();
			if (mXiaoYaoId > 0) {// 若存在此关联对象，则查询此对象，否则查找所有namecar
				// Retries a missing card: attempts run at count 0, 1 and 2, so there are up to
				// three lookups, each miss followed by a 1000 ms sleep; three misses take about
				// three seconds and leave mLoaded empty.
				int maxAttempt = 2;
				int count = 0;
				long period = 1000;
				do {
					XiaoYaoNamecard hostel = ObjectManager.getNamecard(
							XiaoYaoNamecardsActivity.this, mXiaoYaoId);
					if (hostel != null) {
						mLoaded.add(hostel);
						break;
					} else {
						try {
							Thread.sleep(period);
							Thread.yield();
						} catch (InterruptedException e) {
							// An interrupt is only logged, and the loop goes on to the next
							// attempt.
							e.printStackTrace();
						}
					}
				} while (++count <= maxAttempt);
			} else {
				ArrayList<XiaoYaoNamecard> namecards = ObjectManager
						.getNamecards(XiaoYaoNamecardsActivity.this);
				// A null result keeps mLoaded empty, which updateGrid shows as the no-result text.
				if (namecards != null) {
					mLoaded = namecards;
				}
			}

			// Always reports success; an empty list, not this flag, signals that nothing was
			// found.
			return true;
		}

		protected void onPostExecute(Boolean result) {
			logger.debug("onPostExecute " + result);
			mTaskDialog.dismiss();
			// The activity takes over the task's list itself, so later deletes edit this same
			// list.
			mNameCards = mLoaded;
			updateGrid();
		}

		/**
		 * Only the dialog is dismissed, so a cancelled load leaves the previous cards on screen.
		 */
		protected void onCancelled() {
			logger.debug("onCancelled");
			mTaskDialog.dismiss();
		}
	}

	private void fillGrid() {
		logger.debug("fillGrid");
		// A new task is made on each call because an AsyncTask instance can be executed only once.
		new LoadNamecardsTask().execute();
	}

	private void updateGrid() {
		logger.debug("updateGrid");
		mNamecardsGridAdapter.setDataSource(mNameCards);
		// Example: one card loaded for id 5 shows the button with the show-all label; three cards
		// with id 0 show the clean-all label; no cards hide the button and show the no-result
		// text.
		if (mNameCards.size() > 0) {
			mActionButton.setVisibility(View.VISIBLE);
			if (mXiaoYaoId > 0) {
				mActionButton.setText(R.string.show_all_namecards);
			} else {
				mActionButton.setText(R.string.clean_all_namecards);
			}
			mNoResultTv.setVisibility(View.GONE);
		} else {
			mActionButton.setVisibility(View.GONE);
			mNoResultTv.setVisibility(View.VISIBLE);
		}
	}
}
