/*
 * Lists vote options as CheckedTextView rows from item_radio so they can be picked in the vote
 * dialog. getView sets each row's option text and reuses the ViewHolder kept in a recycled row's
 * tag.
 */
package com.jalrarix.szbbs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.jalrarix.szbbs.activity.R;
import com.jalrarix.szbbs.model.VoteOption;

public class VoteOptionItemAdapter extends BaseCacheListAdapter<VoteOption> {

	private LayoutInflater inflater;

	public VoteOptionItemAdapter(Context context, boolean isvote) {
		super(context);
		inflater = LayoutInflater.from(context);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.item_radio, null);

			holder = new ViewHolder();
			holder.text_radio = (CheckedTextView) convertView
					.findViewById(R.id.text_radio);
			convertView.setTag(holder);
		} else {

			holder = (ViewHolder) convertView.getTag();
		}

		VoteOption voteoption = getItem(position);

		// Only the text is bound here; this adapter never sets the row's checked state.
		holder.text_radio.setText(voteoption.getOption());

		return convertView;

	}

	static class ViewHolder {

		CheckedTextView text_radio;
	}

}
