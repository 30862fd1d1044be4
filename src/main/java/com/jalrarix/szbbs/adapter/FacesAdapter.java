/*
 * Grid adapter whose items are drawable resource ids, each drawn into a reused or newly inflated
 * image view.
 */
package com.jalrarix.szbbs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalrarix.szbbs.activity.R;

/**
 * 表情网格，每项为表情图片的资源id
 */
public class FacesAdapter extends BaseListAdapter<Integer> {

	private LayoutInflater inflater;

	public FacesAdapter(Context context) {
		super(context);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The item_face root is cast straight to ImageView, so the layout's root must be one.
			convertView = inflater.inflate(R.layout.item_face, null);
		}
		((ImageView) convertView).setImageResource(getItem(position));
		return convertView;
	}
}
