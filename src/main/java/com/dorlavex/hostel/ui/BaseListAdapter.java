/*
 * Base list adapter that serves items from an ArrayList supplied by setDataSource, using the
 * position as the item id. Each change made through its methods notifies attached views.
 */
package com.dorlavex.hostel.ui;

import android.widget.BaseAdapter;

import java.util.ArrayList;

public abstract class BaseListAdapter<T> extends BaseAdapter {
	/**
	 * Null until setDataSource is called, so that call must come before the list is shown. The
	 * caller's list is kept by reference.
	 */
	private ArrayList<T> dataSource;

	@Override
	public int getCount() {
		return this.dataSource.size();		
	}
	
	@Override
	public Object getItem(int position) {
		return this.dataSource.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public ArrayList<T> getDataSource() {
		return dataSource;
	}

	public void setDataSource(ArrayList<T> dataSource) {
		this.dataSource = dataSource;
		this.notifyDataSetChanged();
	}

	public void clearDataSource() {
		this.dataSource.clear();
		notifyDataSetChanged();
	}

	public void removeDataSource() {
		this.dataSource.clear();
		notifyDataSetChanged();
	}
	
	public void remove(int position) {
		if (this.dataSource.remove(position) != null)
			notifyDataSetChanged();
	}
	
	public void insertHead(T data) {
		
		// Duplicates, judged by equals, are skipped, but views are notified either way.
		if (!dataSource.contains(data)) {
			dataSource.add(0, data);
		}
		
		notifyDataSetChanged();
	}
}
