/*
 * Shows each vote option as a result row with its text, its poll count followed by "票", its
 * percentage of the total and a progress bar. The total given to the constructor is both the bar's
 * maximum and the rate's denominator.
 */
package com.jalrarix.szbbs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrarix.szbbs.activity.R;
import com.jalrarix.szbbs.model.VoteOption;
import com.jalrarix.szbbs.util.TextUtil;

public class VoteOptionAdapter extends BaseCacheListAdapter<VoteOption> {

	private LayoutInflater inflater;
	/**
	 * Total votes for the whole vote, shared by every row.
	 */
	private int totalpoll;

	public VoteOptionAdapter(Context context, int totalpoll) {
		super(context);
		this.totalpoll = totalpoll;
		inflater = LayoutInflater.from(context);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Views are inflated once per new row and reused through the ViewHolder tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_rate, null);
			holder = new ViewHolder();
			holder.vote_option_poll = (TextView) convertView.findViewById(R.id.vote_option_poll);
			holder.vote_option_title = (TextView) convertView.findViewById(R.id.vote_option_title);
			holder.vote_option_rate = (TextView) convertView.findViewById(R.id.vote_option_rate);
			holder.vote_option_progressbar = (ProgressBar) convertView.findViewById(R.id.vote_option_progressbar);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		VoteOption voteoption = getItem(position);

		// For example, poll 3 of totalpoll 8 gives 37.5 before TextUtil.roundToTwoPlaces is applied.
		double rate = TextUtil.roundToTwoPlaces(((double) voteoption.getPoll() / (double) totalpoll) * 100);
		// With max totalpoll and progress poll, the bar's length matches the rate. With totalpoll
		// 0 the double division gives NaN when poll is also 0, and Infinity otherwise.
		holder.vote_option_progressbar.setMax(totalpoll);

		holder.vote_option_title.setText(voteoption.getOption());
		holder.vote_option_poll.setText(voteoption.getPoll() + "票");
		holder.vote_option_rate.setText(rate + "%");
		holder.vote_option_progressbar.setProgress(voteoption.getPoll());
		return convertView;

	}

	static class ViewHolder {
		TextView vote_option_poll;
		TextView vote_option_title;
		TextView vote_option_rate;
		ProgressBar vote_option_progressbar;
	}
}
