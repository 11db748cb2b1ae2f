/*
 * Binds a list of Ticket items to rows that show the ticket type name, its struck-through full
 * price, its discounted price, the difference between the two, and two tappable links.
 * setDataSource copies the caller's tickets into the adapter's own list before handing that list
 * to the base adapter. getView inflates a row only when no recycled view is given and keeps its
 * child views in a ViewHolder stored as the row's tag. Click listeners are attached once, at
 * inflation, and read the current ticket from the view tags that every later bind resets.
 */
package com.dorlavex.hostel.ui.fragment;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvoria.interface2.tourism.Ticket;
import com.dorlavex.hostel.R;
import com.dorlavex.hostel.ui.BaseListAdapter;
import com.dorlavex.hostel.ui.BookSceneryTicketActivity;
import com.dorlavex.hostel.ui.HelpActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class TicketListAdapter extends BaseListAdapter<Ticket> {
	private final Logger logger = Logger.getLogger(TicketListAdapter.class);
	
	private Context mContext;
	/**
	 * Owned by this adapter and the list handed to the base class; setDataSource refills it in
	 * place.
	 */
	private ArrayList<Ticket> mTickets = new ArrayList<Ticket>();
	private String mNotice;

	private class ViewHolder {
		TextView nameTV;
		TextView priceTV;
		TextView priceOffTV;
		TextView shengTV;
		TextView ydButton;
		TextView how2pay;
	}
	
	public TicketListAdapter(Context context, String notice) {
		logger.debug("TicketListAdapter c-tor");
		this.mContext = context;
		this.mNotice = notice;
		this.setDataSource(new ArrayList<Ticket>());
	}
	
	/**
	 * Clears first, so a null or empty input leaves an empty list rather than the previous
	 * tickets.
	 */
	public void setDataSource(final List<Ticket> in) {
		logger.debug("setDataSource ");
		mTickets.clear();
		if (in != null) {
			mTickets.addAll(in);
		}
		super.setDataSource(mTickets);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		logger.debug("getView " + position);
		ViewHolder holder;
		// Listeners are set only here, so a recycled row keeps the listeners it got when it was
		// first inflated.
		if (null == convertView) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.ticket_list_item_layout, null);
			holder = new ViewHolder();
			convertView.setTag(holder);
			holder.nameTV = (TextView) convertView.findViewById(R.id.name_tv);
			holder.priceTV = (TextView) convertView.findViewById(R.id.price_tv);
			holder.priceOffTV = (TextView) convertView.findViewById(R.id.priceoff_tv);
			holder.shengTV = (TextView) convertView.findViewById(R.id.off_tv);
			holder.how2pay = (TextView) convertView.findViewById(R.id.how2pay_tv);
			holder.ydButton = (TextView) convertView.findViewById(R.id.yd_tv);
			holder.ydButton.getPaint().setFakeBoldText(true);
			holder.how2pay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HelpActivity.selfStartWithIntent(mContext);
				}});
			// The book view opens the order screen for the ticket its tag holds at the time of the tap.
			holder.ydButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag is read at click time, so a recycled row opens the ticket it was
					// last bound to.
					BookSceneryTicketActivity.selfStartWithIntent(mContext, (Ticket) v.getTag(), mNotice);
				}});
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Ticket ticket = (Ticket) super.getItem(position);
		// The row label is prefixed with the position, e.g. position 3 gives "(3). " followed by
		// the type name.
		holder.nameTV.setText("(" + position + "). " + ticket.getTypeName());
		String prc_str = mContext.getResources().getString(R.string.sym_price, ticket.getPrice());
		SpannableStringBuilder ss = new SpannableStringBuilder(prc_str);
		// The full price is struck through over its whole formatted string so it reads as the
		// pre-discount price.
		ss.setSpan(new StrikethroughSpan(),0, prc_str.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE); 
		holder.priceTV.setText(ss);
		holder.priceOffTV.setText(mContext.getResources().getString(R.string.sym_price, ticket.getPriceOff()));
		String htmlString="<u>" + ticket.getHow2Pay() + "</u>";
		holder.how2pay.setText(Html.fromHtml(htmlString));
		holder.how2pay.setTag(ticket.getHow2Pay());
		holder.ydButton.setTag(ticket);
		// Shows the saving, e.g. a price of 120 and a discounted price of 95 display as 25.
		holder.shengTV.setText(String.valueOf(ticket.getPrice() - ticket.getPriceOff()));
		return convertView;
	}
}
