/*
 * Shows hotel reservation orders, keeping the full set in mData and letting callers switch between
 * filtered views: other, cancelled, successful, or all. setDataSource refreshes mData, and each
 * filter method builds its subset from mData and gives it to the base adapter, so filters never
 * narrow each other. getView binds the hotel name, a status label, the formatted order id, the
 * creation time, the price and the check-in date into a recycled row.
 */
package com.dorlavex.hostel.ui.fragment;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorlavex.hostel.R;
import com.dorlavex.hostel.ui.BaseListAdapter;
import com.dorlavex.hostel.ui.OtaHotelReservation;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class OtaOrdersListAdapter extends BaseListAdapter<OtaHotelReservation> {
	private final Logger logger = Logger.getLogger(OtaOrdersListAdapter.class);;

	private Activity mContext;

	private class ViewHolder {
		TextView nameTV;
		TextView priceTV;
		TextView statusTV;
		TextView orderIdTV;
		TextView createTimeTv;
		TextView checkInTV;
	}

	/**
	 * Full list of orders; only setDataSource changes it, and every filter reads from it.
	 */
	private ArrayList<OtaHotelReservation> mData = new ArrayList<OtaHotelReservation>();

	public OtaOrdersListAdapter(Activity c) {
		logger.debug("LocalServiceListAdapter c-tor");
		mContext = c;
		setDataSource(new ArrayList<OtaHotelReservation>());
	}

	@Override
	public void setDataSource(ArrayList<OtaHotelReservation> data) {
		logger.debug("setDataSource ");
		if (data == null) {
			logger.error("@ERROR# null data." + data);
		} else {
			mData.clear();
			mData.addAll(data);
			// The base adapter gets mData itself, the same list that showAll passes back later.
			super.setDataSource(mData);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		logger.debug("getView " + position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.ota_order_list_item_layout, null);
			holder = new ViewHolder();
			convertView.setTag(holder);

			holder.nameTV = (TextView) convertView.findViewById(R.id.name_tv);
			holder.priceTV = (TextView) convertView.findViewById(R.id.price_tv);
			holder.statusTV = (TextView) convertView
					.findViewById(R.id.status_tv);
			holder.orderIdTV = (TextView) convertView
					.findViewById(R.id.order_id_tv);
			holder.createTimeTv = (TextView) convertView
					.findViewById(R.id.order_date_tv);
			holder.checkInTV = (TextView) convertView
					.findViewById(R.id.checkin_date_tv);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		OtaHotelReservation ohr = (OtaHotelReservation) super.getItem(position);
		holder.nameTV.setText(ohr.getHotelName());
		// Known status codes (any case) map to string resources, and an unknown code is shown as
		// is. A null status clears any text a recycled view already had.
		if (ohr.getResStatus() != null) {
			if ("S".equalsIgnoreCase(ohr.getResStatus())) {
				holder.statusTV.setText(R.string.order_status_s);
			} else if ("P".equalsIgnoreCase(ohr.getResStatus())) {
				holder.statusTV.setText(R.string.order_status_p);
			} else if ("G".equalsIgnoreCase(ohr.getResStatus())) {
				holder.statusTV.setText(R.string.order_status_g);
			} else if ("C".equalsIgnoreCase(ohr.getResStatus())) {
				holder.statusTV.setText(R.string.order_status_c);
			} else if ("I".equalsIgnoreCase(ohr.getResStatus())) {
				holder.statusTV.setText(R.string.order_status_i);
			} else if ("W".equalsIgnoreCase(ohr.getResStatus())) {
				holder.statusTV.setText(R.string.order_status_w);
			} else {
				holder.statusTV.setText(ohr.getResStatus());
			}
		} else {
			holder.statusTV.setText("");
		}
		// The order id is inserted into the order_result_id format string, and the price into
		// sym_price.
		holder.orderIdTV.setText(mContext.getResources().getString(
				R.string.order_result_id, ohr.getOrderId()));
		holder.createTimeTv.setText(ohr.getCreateTime());
		holder.priceTV.setText(mContext.getResources().getString(
				R.string.sym_price, ohr.getPrice()));
		holder.checkInTV.setText(ohr.getStartDate());
		return convertView;
	}

	/**
	 * Keeps orders that are neither cancelled nor successful; each call builds a fresh list and
	 * leaves mData untouched.
	 */
	public void showOther() {
		ArrayList<OtaHotelReservation> others = new ArrayList<OtaHotelReservation>();
		Iterator<OtaHotelReservation> it = mData.iterator();
		while (it.hasNext()) {
			OtaHotelReservation ohr = it.next();
			if (!ohr.isCancel() && !ohr.isSuccess()) {
				others.add(ohr);
			}
		}
		super.setDataSource(others);
	}

	/**
	 * Keeps only cancelled orders.
	 */
	public void showCancel() {
		ArrayList<OtaHotelReservation> cancels = new ArrayList<OtaHotelReservation>();
		Iterator<OtaHotelReservation> it = mData.iterator();
		while (it.hasNext()) {
			OtaHotelReservation ohr = it.next();
			if (ohr.isCancel()) {
				cancels.add(ohr);
			}
		}
		super.setDataSource(cancels);
	}

	/**
	 * Keeps only successful orders.
	 */
	public void showDeal() {
		ArrayList<OtaHotelReservation> deals = new ArrayList<OtaHotelReservation>();
		Iterator<OtaHotelReservation> it = mData.iterator();
		while (it.hasNext()) {
			OtaHotelReservation ohr = it.next();
			if (ohr.isSuccess()) {
				deals.add(ohr);
			}
		}
		super.setDataSource(deals);
	}

	/**
	 * Restores the unfiltered master list after any filter.
	 */
	public void showAll() {
		super.setDataSource(mData);
	}
}
