/*
 * Shows ticket agents as rows with name, address and a distance label. setDataSource replaces the
 * base adapter's rows with the given entries, and getView chooses kilometres, metres or an
 * "unknown" text from each agent's distance.
 */
package com.dorlavex.hostel.ui.fragment;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvoria.interface2.tourism.Gps;
import com.solvoria.interface2.tourism.TicketAgentAbstract;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.ui.BaseListAdapter;
import com.dorlavex.hostel.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class LocalTicketAgentListAdapter extends BaseListAdapter<TicketAgentAbstract> {

	private final Logger logger = Logger.getLogger(LocalTicketAgentListAdapter.class);
	private Activity mContext;
	private Gps mPoint;

	/**
	 * The base adapter starts with an empty list so the view can draw before any data is set.
	 */
	public LocalTicketAgentListAdapter(Activity context, Gps point) {
		logger.debug("LocalServiceListAdapter c-tor");
		mContext = context;
		mPoint = point;
		super.setDataSource(new ArrayList<TicketAgentAbstract>());
	}

	/**
	 * Null input is logged and ignored. Otherwise the list from getDataSource is cleared, filled
	 * with every given entry and set back on the base adapter.
	 */
	public void setDataSource(List<TicketAgentAbstract> data) {
		logger.debug("setDataSource ");

		if (data == null) {
			logger.error("@ERROR# null data." + data);
		} else {
			ArrayList<TicketAgentAbstract> dataSources = super.getDataSource();
			dataSources.clear();
			dataSources.addAll(data);
			super.setDataSource(dataSources);
		}
	}

	/**
	 * Holds a row's child views and is stored as the row's tag for reuse.
	 */
	private class ViewHolder {
		TextView nameTV;
		TextView addressTV;
		TextView distanceTV;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		logger.debug("getView " + position);

		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.local_ta_list_item_layout, null);
			holder = new ViewHolder();
			convertView.setTag(holder);
			holder.distanceTV = (TextView) convertView.findViewById(R.id.distance_tv);
			holder.nameTV = (TextView) convertView.findViewById(R.id.name_tv);
			holder.addressTV = (TextView) convertView.findViewById(R.id.address_tv);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		TicketAgentAbstract ta = (TicketAgentAbstract) super.getItem(position);

		holder.nameTV.setText(ta.getName());
		holder.addressTV.setText(ta.getAddress());

		// The distance in metres is converted to kilometres to choose the format. For example,
		// 2500 m gives 2.5 and uses the km text; 800 m gives 0.8 and uses the metres text with
		// 800; exactly 1000 m gives 1.0, which is not above 1, so it also uses metres. A distance
		// of 0 or less shows the "not sure" text.
		double distance = ta.getDistanceInMeters() / 1000.0;
		if (distance > 1) {
			holder.distanceTV.setText(mContext.getResources().getString(R.string.distance_km_from_me, Utils.round(distance, 1)));
		} else if (distance > 0) {
			holder.distanceTV.setText(mContext.getResources().getString(R.string.distance_m_from_me, Utils.round(ta.getDistanceInMeters(), 1)));
        } else {
        	holder.distanceTV.setText(R.string.distance_km_not_sure);
        }

		return convertView;
	}

};
