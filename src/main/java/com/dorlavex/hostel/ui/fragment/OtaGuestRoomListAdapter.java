/*
 * Shows hotel rooms sorted by ascending price, one row per room with a numbered name, the price,
 * the retail price struck through, an underlined payment-method link, a book button and a numbered
 * detail text. setDataSource copies and sorts the input into mRooms before handing that list to
 * the base adapter, and getView binds rows through a per-view holder. Tapping a row's indicator
 * image calls showDetailAt with the position stored in the image's tag, which expands that row's
 * detail text and collapses any other.
 */
package com.dorlavex.hostel.ui.fragment;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvoria.interface2.tourism.OtaGuestRoom;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.ui.BaseListAdapter;
import com.dorlavex.hostel.ui.HelpActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

public class OtaGuestRoomListAdapter extends BaseListAdapter<OtaGuestRoom> {
	private final Logger logger = Logger
			.getLogger(OtaGuestRoomListAdapter.class);

	private Context mContext;
	/**
	 * Position of the single row whose detail text is expanded; -1 means no row is expanded.
	 */
	private int mCurrPosition = -1;

	/**
	 * Reused list that the base adapter holds; each setDataSource call clears and refills it
	 * rather than replacing it.
	 */
	private ArrayList<OtaGuestRoom> mRooms = new ArrayList<OtaGuestRoom>();

	/**
	 * Payment and meal labels are read from resources once here, so getView does no resource
	 * lookups for them per row.
	 */
	private String onhotel_pay=null;
	private String guarancy_pay=null;
	
	private String mealsIncluded=null;
	private String mealsNotIncluded=null;

	private class ViewHolder {
		TextView nameTV;
		TextView priceTV;
		TextView retailPriceTV;
		TextView detailTV;
		TextView how2pay;
		TextView bookBtn;
		ImageView ind_img;
	}

	public OtaGuestRoomListAdapter(Context context) {
		logger.debug("OtaGuestRoomListAdapter c-tor");
		mContext = context;
		onhotel_pay = mContext.getResources().getString(R.string.onhotel_pay);
		guarancy_pay = mContext.getResources().getString(R.string.guarancy_pay);
		
		mealsIncluded=mContext.getResources().getString(R.string.mealsIncluded);;
		mealsNotIncluded=mContext.getResources().getString(R.string.mealsNotIncluded);;

		// Gives the base adapter an empty list from the start, so the list can bind before any
		// rooms arrive.
		setDataSource(new ArrayList<OtaGuestRoom>());
	}

	/**
	 * A null argument is treated like an empty list: the rooms are cleared and nothing is added.
	 */
	public void setDataSource(List<OtaGuestRoom> in) {
		logger.debug("setDataSource " + (in == null ? 0 : in.size()));
		mRooms.clear();
		if (in != null) {
			mRooms.addAll(in);
		}

		// 排序
		if (mRooms.size() > 1) {
			Collections.sort(mRooms, new Comparator<OtaGuestRoom>() {
				@Override
				public int compare(OtaGuestRoom lhs, OtaGuestRoom rhs) {
					// Subtraction orders rooms by ascending price, e.g. prices 300 and 180 give
					// 120, so the 180 room comes first; equal prices give 0 and keep their
					// relative order.
					return lhs.getPrice() - rhs.getPrice();
				}
			});
		}
		super.setDataSource(mRooms);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		logger.debug("getView " + position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.ota_guestroom_list_item_layout, null);
			holder = new ViewHolder();
			convertView.setTag(holder);

			holder.nameTV = (TextView) convertView.findViewById(R.id.name_tv);
			holder.priceTV = (TextView) convertView.findViewById(R.id.price_tv);
			holder.retailPriceTV = (TextView) convertView
					.findViewById(R.id.retail_price_tv);
			holder.detailTV = (TextView) convertView
					.findViewById(R.id.detail_tv);
			holder.how2pay = (TextView) convertView.findViewById(R.id.how2pay_tv);
			holder.ind_img = (ImageView) convertView.findViewById(R.id.ind_img);
			// The listener is attached once per inflated view, so it reads the position from the
			// tag at click time; getView resets that tag on every bind because views are recycled.
			holder.ind_img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int point = (Integer) v.getTag();
					showDetailAt(point);
				}
			});
			holder.bookBtn = (TextView) convertView.findViewById(R.id.book_tv);
			holder.bookBtn.getPaint().setFakeBoldText(true);
			holder.how2pay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HelpActivity.selfStartWithIntent(mContext);
				}
			});
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		OtaGuestRoom room = (OtaGuestRoom) super.getItem(position);
		// Row numbers are 1-based, e.g. position 0 shows "(1). " followed by the room name.
		holder.nameTV.setText("(" + (position + 1) + "). "
				+ room.getName());
		
		String prc_str = mContext.getResources().getString(R.string.sym_price, room.getPrice());
		holder.priceTV.setText(prc_str);
		
		prc_str = mContext.getResources().getString(R.string.sym_price, room.getRetailPrice());
		SpannableStringBuilder ss = new SpannableStringBuilder(prc_str);
		// The strikethrough spans the whole formatted retail price.
		ss.setSpan(new StrikethroughSpan(), 0, prc_str.length(),
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		holder.retailPriceTV.setText(ss);

	    String htmlString=null;
		// Checked against the current time on each bind, so the same room can switch between the
		// guarantee and pay-at-hotel labels as time passes.
		if(room.isGuaranteeNeededSofar(Calendar.getInstance().getTime()))
		{
			htmlString="<u>" + guarancy_pay + "</u>";
		}
		else{
			htmlString="<u>" + onhotel_pay+ "</u>";
		}
		holder.how2pay.setText(Html.fromHtml(htmlString));
		// Both branches set enabled state and text, because a recycled view may carry the other
		// state; any non-zero status counts as unavailable.
		if (room.getStatus() != 0) {
			holder.bookBtn.setEnabled(false);
			holder.bookBtn.setText(R.string.unavailable);
		} else {
			holder.bookBtn.setEnabled(true);
			holder.bookBtn.setText(R.string.book);
		}
		// The meal line is always item 1; each later field is added only if it is non-empty and
		// not the literal "null" in any case, trimmed, with "\r\n" between items. For example,
		// meals included and amenities "WiFi " with every other field empty give "1. " plus the
		// meals label, a line break, then "2. WiFi".
		StringBuffer sbuf = new StringBuffer();
		int count = 1;
		if (room.isMealsIncluded()) {
			if (sbuf.length() > 0) {
				sbuf.append("\r\n");
			}
			sbuf.append(String.valueOf(count++) + ". " + mealsIncluded);
		}
		else
		{
			if (sbuf.length() > 0) {
				sbuf.append("\r\n");
			}
			sbuf.append(String.valueOf(count++) + ". "+mealsNotIncluded);
		}
		if (!TextUtils.isEmpty(room.getTypeRoom())
				&& !"null".equalsIgnoreCase(room.getTypeRoom())) {
			if (sbuf.length() > 0) {
				sbuf.append("\r\n");
			}
			sbuf.append(String.valueOf(count++) + ". "
					+ room.getTypeRoom().trim());
		}
		if (!TextUtils.isEmpty(room.getAmenities())
				&& !"null".equalsIgnoreCase(room.getAmenities())) {
			if (sbuf.length() > 0) {
				sbuf.append("\r\n");
			}
			sbuf.append(String.valueOf(count++) + ". "
					+ room.getAmenities().trim());
		}
		if (!TextUtils.isEmpty(room.getFeatures())
				&& !"null".equalsIgnoreCase(room.getFeatures())) {
			if (sbuf.length() > 0) {
				sbuf.append("\r\n");
			}
			sbuf.append(String.valueOf(count++) + ". "
					+ room.getFeatures().trim());
		}
		if (!TextUtils.isEmpty(room.getDescription())
				&& !"null".equalsIgnoreCase(room.getDescription())) {
			if (sbuf.length() > 0) {
				sbuf.append("\r\n");
			}
			sbuf.append(String.valueOf(count++) + ". "
					+ room.getDescription().trim());
		}
		if (!TextUtils.isEmpty(room.getPromotions())
				&& !"null".equalsIgnoreCase(room.getPromotions())) {
			if (sbuf.length() > 0) {
				sbuf.append("\r\n");
			}
			sbuf.append(String.valueOf(count++) + ". "
					+ room.getPromotions().trim());
		}
		if (!TextUtils.isEmpty(room.getBookingRules())
				&& !"null".equalsIgnoreCase(room.getBookingRules())) {
			if (sbuf.length() > 0) {
				sbuf.append("\r\n");
			}
			sbuf.append(String.valueOf(count++) + ". "
					+ room.getBookingRules().trim());
		}
		holder.detailTV.setText(sbuf.toString());
		// Only the expanded row shows its detail and hides the indicator; every other row does the
		// reverse.
		if (position == mCurrPosition) {
			holder.detailTV.setVisibility(View.VISIBLE);
			holder.ind_img.setVisibility(View.GONE);
		} else {
			holder.detailTV.setVisibility(View.GONE);
			holder.ind_img.setVisibility(View.VISIBLE);
		}
		holder.ind_img.setTag(position);
		return convertView;
	}

	/**
	 * Tapping the expanded row again collapses it to -1, and tapping another row moves the
	 * expansion there, so at most one row is open; notifying the data change rebinds the visible
	 * rows.
	 */
	public void showDetailAt(int position) {
		logger.debug("showDetailAt " + position);
		if (mCurrPosition != position) {
			mCurrPosition = position;
		} else {
			mCurrPosition = -1;
		}
		super.notifyDataSetChanged();
	}
}
