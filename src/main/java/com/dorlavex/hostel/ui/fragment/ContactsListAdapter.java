/*
 * Shows a sorted list of phonebook contacts, each row giving a name, a number and an underlined
 * select label with an unchecked icon on its right. The constructor creates one list and hands it
 * to the base adapter. setDataSource refills that same list from the caller's data, sorts it by
 * name through Utils.hanZiCompare and hands it over again. getView then reads rows back by
 * position through the base adapter's getItem.
 */
package com.dorlavex.hostel.ui.fragment;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorlavex.hostel.R;
import com.dorlavex.hostel.ui.BaseListAdapter;
import com.dorlavex.hostel.ui.SelectPhonebookActivity;
import com.dorlavex.hostel.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.log4j.Logger;

public class ContactsListAdapter extends BaseListAdapter<SelectPhonebookActivity.ContactItem> {
    private final Logger logger = Logger.getLogger(ContactsListAdapter.class);
    private Activity mContext;

    /**
     * Backing list owned by the adapter. It is created once and only its contents change, so the
     * base adapter keeps this instance and never holds the caller's list.
     */
    private ArrayList<SelectPhonebookActivity.ContactItem> mAllContacts;

    public ContactsListAdapter(Activity context) {
        logger.debug("LocalServiceListAdapter c-tor");
        mContext = context;
        mAllContacts = new ArrayList<SelectPhonebookActivity.ContactItem>();
        super.setDataSource(mAllContacts);
    }

    @Override
    public void setDataSource(ArrayList<SelectPhonebookActivity.ContactItem> data) {
        logger.debug("setDataSource ");
        // A null argument is logged and ignored, leaving the rows shown before unchanged.
        if (data == null) {
            logger.error("@ERROR# null data." + data);
        } else {
            mAllContacts.clear();
            mAllContacts.addAll(data);
            sort(mAllContacts);
            super.setDataSource(mAllContacts);
        }
    }

    private void sort(ArrayList<SelectPhonebookActivity.ContactItem> data) {
        // Lists of zero or one item are already in order, so no comparator is built for them.
        if (data.size() > 1) {
            Collections.sort(data, new Comparator<SelectPhonebookActivity.ContactItem>() {
                @Override
                public int compare(SelectPhonebookActivity.ContactItem lhs, SelectPhonebookActivity.ContactItem rhs) {
                    return Utils.hanZiCompare(lhs.name, rhs.name);
                }
            });
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        logger.debug("getView " + position);

        ViewHolder holder;

        // Rows are recycled: a row is inflated and its views cached in a ViewHolder tag only when
        // the list view has nothing to reuse.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext)
                    .inflate(R.layout.send_sms_item_layout, null);
            holder = new ViewHolder();
            convertView.setTag(holder);

            holder.nameTV = (TextView) convertView.findViewById(R.id.name);
            holder.numberTV = (TextView) convertView.findViewById(R.id.number);
            holder.selectTV = (TextView) convertView.findViewById(R.id.select);
        } else {
            holder = (ContactsListAdapter.ViewHolder) convertView.getTag();
        }

        SelectPhonebookActivity.ContactItem pc = (SelectPhonebookActivity.ContactItem) super.getItem(position);
        holder.nameTV.setText(pc.name);
        holder.numberTV.setText(pc.number);

        // Concatenating the label into a String drops any spans, so a recycled row whose label is
        // already underlined is wrapped in a single pair of u tags again, not nested ones.
        String htmlString = "<u>" + holder.selectTV.getText() + "</u>";
        holder.selectTV.setText(Html.fromHtml(htmlString));

        // The icon needs explicit bounds because setCompoundDrawables, unlike its
        // WithIntrinsicBounds variant, uses the bounds the drawable already has.
        Drawable pullUpDrawable = mContext.getResources().getDrawable(R.drawable.unchecked);
        pullUpDrawable.setBounds(0, 0, pullUpDrawable.getMinimumWidth(), pullUpDrawable.getMinimumHeight());
        holder.selectTV.setCompoundDrawables(null, null, pullUpDrawable, null);

        return convertView;
    }

    private class ViewHolder {
        TextView nameTV;
        TextView numberTV;
        TextView selectTV;
    }
}
