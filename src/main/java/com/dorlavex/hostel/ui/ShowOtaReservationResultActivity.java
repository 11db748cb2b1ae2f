/*
 * Shows the result of a hotel reservation. onCreate copies seven string extras set by
 * selfStartWithIntent into fields, and initUi writes them into text views. Tapping the order
 * detail area opens OtaOrderDetailActivity with the order id, hotel name and room name. A logout
 * receiver is registered in onCreate and unregistered in onDestroy, and sessions are reported to
 * MobclickAgent in onResume and onPause.
 */
package com.dorlavex.hostel.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dorlavex.hostel.R;
import com.dorlavex.hostel.service.ActivityLogoutReceiver;
import com.dorlavex.hostel.ui.fragment.HeaderFragment;
import com.umeng.analytics.MobclickAgent;

import org.apache.log4j.Logger;

public class ShowOtaReservationResultActivity extends FragmentActivity {

	private final Logger logger = Logger
			.getLogger(ShowOtaReservationResultActivity.class);

	private ActivityLogoutReceiver mLoggedOutReceiver; // 用户退回broadcast
	
	/**
	 * These keys link selfStartWithIntent to onCreate; a key changed on one side only would be
	 * read back as null.
	 */
	private static final String EXTRA_ID = "id";
	private static final String EXTRA_HOTEL = "hotel";
	private static final String EXTRA_ROOM = "room";
	private static final String EXTRA_PRICE = "price";
	private static final String EXTRA_PAY = "pay";
	private static final String EXTRA_PHONE = "phone";
	private static final String EXTRA_RESULT = "result";

	private FragmentManager mFm;
	
	private String mOrderId;
	private String mResult;
	private String mHotelName;
	private String mRoomName;
	private String mOrderPrice;
	private String mOrderPay;
	private String mOrderPhone;
	private TextView mOrderIdTv;
	private TextView mResultTv;
	private TextView mHotelNameTv;
	private TextView mRoomNameTv;
	private TextView mOrderPriceTv;
	private TextView mOrderPayTv;
	private TextView mOrderPhoneTv;
	
	private View mOrderDetailLayout;
	
	/**
	 * All values are strings and are shown exactly as given, except result, the reservation status
	 * code. The order id, hotel name and room name are also passed on to the detail screen.
	 */
	public static void selfStartWithIntent(final Context context,
			String hotel, String room, String orderId, String price, String pay, String phone, String result) {

		final Intent intent = new Intent(context,
				ShowOtaReservationResultActivity.class);
		intent.putExtra(EXTRA_HOTEL, hotel);
		intent.putExtra(EXTRA_ROOM, room);
		intent.putExtra(EXTRA_ID, orderId);
		intent.putExtra(EXTRA_PRICE, price);
		intent.putExtra(EXTRA_PAY, pay);
		intent.putExtra(EXTRA_PHONE, phone);
		intent.putExtra(EXTRA_RESULT, result);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.debug("onCreate");

		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.show_ota_reservation_result_activity_layout);

		mLoggedOutReceiver = new ActivityLogoutReceiver(ShowOtaReservationResultActivity.this)
				.register();

		mFm = getSupportFragmentManager();
		
		// The fields must be filled before initUi runs, because initUi copies them into the views.
		Bundle args = getIntent().getExtras();
		mResult = args.getString(EXTRA_RESULT);
		mHotelName = args.getString(EXTRA_HOTEL);
		mRoomName = args.getString(EXTRA_ROOM);
		mOrderId = args.getString(EXTRA_ID);
		mOrderPrice = args.getString(EXTRA_PRICE);
		mOrderPay = args.getString(EXTRA_PAY);
		mOrderPhone = args.getString(EXTRA_PHONE);
		
		initUi();
		updateHeaderFragmentName();
	}
	private void updateHeaderFragmentName() {
		HeaderFragment f = HeaderFragment.newInstance(getResources()
				.getString(R.string.order_result));
		final FragmentTransaction ft = mFm.beginTransaction();
		// The header is kept off the back stack, so Back leaves the screen.
		ft.disallowAddToBackStack();
		ft.replace(R.id.header_fragment, f);
		ft.commit();
	}

	private void initUi() {
		logger.debug("initUi");
		
		mOrderDetailLayout = findViewById(R.id.order_detail_layout);
		mOrderDetailLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The fields are read when the tap happens and are passed to the detail screen.
				OtaOrderDetailActivity.selfStartWithIntent(ShowOtaReservationResultActivity.this, mOrderId, mHotelName, mRoomName);
			}
		});
		
		mResultTv = (TextView)findViewById(R.id.result_tv);
		// "S", in any case, shows the order_status_s text; any other value, including null, shows
		// order_status_p.
		mResultTv.setText("S".equalsIgnoreCase(mResult) ? R.string.order_status_s : R.string.order_status_p);
		mHotelNameTv = (TextView)findViewById(R.id.name);
		mHotelNameTv.setText(mHotelName);
		mRoomNameTv = (TextView)findViewById(R.id.room);
		mRoomNameTv.setText(mRoomName);
		mOrderIdTv = (TextView)findViewById(R.id.order);
		// The id, price, payment and phone are each inserted into a formatted string resource
		// instead of being shown bare.
		mOrderIdTv.setText(getResources().getString(R.string.order_result_id, mOrderId));
		mOrderPriceTv = (TextView)findViewById(R.id.price);
		mOrderPriceTv.setText(getResources().getString(R.string.order_result_price, mOrderPrice));
		mOrderPayTv = (TextView)findViewById(R.id.pay);
		mOrderPayTv.setText(getResources().getString(R.string.order_result_pay, mOrderPay));
		mOrderPhoneTv = (TextView)findViewById(R.id.phone);
		mOrderPhoneTv.setText(getResources().getString(R.string.order_result_phone, mOrderPhone));
	}

	@Override
	protected void onDestroy() {
		logger.debug("onDestroy");
		mLoggedOutReceiver.unregister(); //取消注册用户退出的广播接收器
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
		// Analytics session tracking, paired with MobclickAgent.onPause in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		logger.debug("onPause");
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
