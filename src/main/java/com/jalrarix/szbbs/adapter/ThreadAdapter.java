/*
 * Binds threads to list rows with an optional attachment image, the subject and message preview as
 * plain text, view and reply counts, and a forum label with a date. The type given to the
 * two-argument constructor picks the layout: "event" shows the full date in brackets where the
 * forum name would be and hides both icons. Any other type, or null from the one-argument
 * constructor, shows the forum name and a short date. Rows alternate backgrounds by position.
 */
package com.jalrarix.szbbs.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarix.szbbs.activity.R;
import com.jalrarix.szbbs.model.Thread;
import com.jalrarix.szbbs.util.TimeUtil;

public class ThreadAdapter extends BaseCacheListAdapter<Thread> {
	private LayoutInflater inflater;
	/**
	 * Null when the one-argument constructor is used, and only "event" changes the layout.
	 */
	private String threadType;

	public ThreadAdapter(Context context) {
		super(context);
		inflater = LayoutInflater.from(context);
	}

	public ThreadAdapter(Context context, String type) {
		super(context);
		inflater = LayoutInflater.from(context);
		threadType = type;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_thread, null);
			holder = new ViewHolder();
			holder.thread_image = (ImageView) convertView
					.findViewById(R.id.thread_img);
			holder.focus_title = (TextView) convertView
					.findViewById(R.id.thread_title);
			holder.view_num = (TextView) convertView
					.findViewById(R.id.view_num);
			holder.reply_num = (TextView) convertView
					.findViewById(R.id.reply_num);
			holder.thread_body = (TextView) convertView
					.findViewById(R.id.thread_body);
			holder.thread_forum = (TextView) convertView
					.findViewById(R.id.thread_forum);
			holder.dateline = (TextView) convertView
					.findViewById(R.id.dateline);
			holder.ic_forum = (ImageView) convertView
					.findViewById(R.id.ic_forum);
			holder.ic_dateline = (ImageView) convertView
					.findViewById(R.id.ic_dateline);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Thread t = getItem(position);
		// "0", null or empty means no attachment, so the image is hidden. It is shown again
		// explicitly for recycled rows.
		if (!"0".equals(t.getAttachment())
				&& !TextUtils.isEmpty(t.getAttachment())) {
			holder.thread_image.setVisibility(View.VISIBLE);
			setCacheImage(holder.thread_image, t.getAttachment(),
					R.drawable.img_list_default);
		} else {
			holder.thread_image.setVisibility(View.GONE);
		}
		// Calling toString() after fromHtml drops all markup and keeps the decoded text, so "a
		// &amp; b" shows as "a & b".
		holder.focus_title.setText(Html.fromHtml(t.getSubject()).toString());
		// Appending "" turns the count into text, whatever its type.
		holder.view_num.setText(t.getViews() + "");
		holder.reply_num.setText(t.getReplies());
		// Both null and "" count as an empty message.
		if (t.getMessage() != null && !t.getMessage().equals("")) {
			holder.thread_body.setText(Html.fromHtml(t.getMessage()).toString());
		} else {
			// clear text left over from a recycled row
			holder.thread_body.setText("");
		}
		// Compared as "event".equals(...) so a null type falls to the normal branch without
		// throwing.
		if ("event".equals(threadType)) {
			holder.thread_forum.setText("[" + TimeUtil.toFullDate(t.getDateline()) + "]");
			holder.ic_dateline.setVisibility(View.GONE);
			holder.ic_forum.setVisibility(View.GONE);
		} else {
			holder.thread_forum.setText("[" + t.getFname() + "]");
			holder.dateline.setText(TimeUtil.toDate(t.getDateline()));
		}

		// Even positions get the white selector and odd ones the plain one.
		if (position % 2 == 0) {
			convertView.setBackgroundResource(R.drawable.list_item_selector_white);
		} else {
			convertView.setBackgroundResource(R.drawable.list_item_selector);
		}

		return convertView;
	}

	private static class ViewHolder {
		ImageView thread_image;
		TextView focus_title;
		TextView view_num;
		TextView reply_num;
		View thread_img_layout;
		ImageView thread_star;
		TextView thread_body;
		TextView thread_forum;
		TextView dateline;
		ImageView ic_forum;
		ImageView ic_dateline;
	}
}
