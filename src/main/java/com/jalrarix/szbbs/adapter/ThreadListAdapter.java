/*
 * Binds threads to compact rows showing the title with its HTML styling, the author name, view and
 * reply counts, and a short date. A ViewHolder stored as the row's tag avoids repeated view
 * lookups on recycled rows.
 */
package com.jalrarix.szbbs.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrarix.szbbs.activity.R;
import com.jalrarix.szbbs.model.Thread;
import com.jalrarix.szbbs.util.TimeUtil;

public class ThreadListAdapter extends BaseCacheListAdapter<Thread> {
	private LayoutInflater inflater;

	public ThreadListAdapter(Context context) {
		super(context);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_thread_list, null);
			holder = new ViewHolder();
			holder.thread_title = (TextView) convertView
					.findViewById(R.id.thread_title);
			holder.author = (TextView) convertView.findViewById(R.id.author);
			holder.view_num = (TextView) convertView
					.findViewById(R.id.view_num);
			holder.reply_num = (TextView) convertView
					.findViewById(R.id.reply_num);
			holder.dateline = (TextView) convertView
					.findViewById(R.id.dateline);
			// Recycled views are read back from this tag in the else branch.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Thread t = getItem(position);
		// The Spanned result is kept rather than turned into a string, so formatting in the
		// subject such as bold or color is shown.
		holder.thread_title.setText(Html.fromHtml(t.getSubject()));
		holder.author.setText(t.getAuthor().getAuthor());
		// The two trailing spaces pad the view count away from the next field.
		holder.view_num.setText(t.getViews() + "  ");
		holder.reply_num.setText(t.getReplies());
		// The raw dateline is formatted by TimeUtil.toDate, the same short form ThreadAdapter
		// uses.
		holder.dateline.setText(TimeUtil.toDate(t.getDateline()));
		return convertView;
	}

	private static class ViewHolder {
		TextView thread_title;
		TextView author;
		TextView view_num;
		TextView reply_num;
		TextView dateline;
	}
}
