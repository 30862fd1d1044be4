/*
 * Keeps items in an internal list and answers count, item and id from it, with the id equal to the
 * position; subclasses only draw rows.
 */
package com.jalrarix.szbbs.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter<T> extends BaseAdapter {

	private List<T> list = new ArrayList<T>();

	public BaseListAdapter(Context context) {
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public T getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void addAll(List<T> items) {
		// A null list is ignored, and existing items are kept.
		if (items != null) {
			list.addAll(items);
		}
	}

	public void clear() {
		list.clear();
	}
}
