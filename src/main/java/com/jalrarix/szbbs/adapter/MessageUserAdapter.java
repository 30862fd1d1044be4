/*
 * Binds conversation entries to list rows that show the other user's name, a time text, the
 * trimmed last message and an avatar. A ViewHolder is stored as the row's tag, so the child views
 * are looked up only once per inflated row and reused when the list recycles it. Rows alternate
 * between two background selectors by position.
 */
package com.jalrarix.szbbs.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarix.szbbs.activity.R;
import com.jalrarix.szbbs.model.MessageUser;

public class MessageUserAdapter extends BaseCacheListAdapter<MessageUser> {
	private LayoutInflater inflater;

	public MessageUserAdapter(Context context) {
		super(context);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_message, null);
			holder = new ViewHolder();
			holder.msg_user_avater = (ImageView) convertView
					.findViewById(R.id.msg_user_avater);
			holder.message_username = (TextView) convertView
					.findViewById(R.id.message_username);
			holder.message_time_text = (TextView) convertView
					.findViewById(R.id.message_time_text);
			holder.message_body = (TextView) convertView
					.findViewById(R.id.message_body);
			// The else branch relies on this tag, so every recycled view must have been inflated
			// by this method.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		MessageUser msg = getItem(position);
		holder.message_username.setText(msg.getUser().getUsername());
		holder.message_time_text.setText(msg.getTimeText());
		// The last message must not be null here, because trim() is called on it directly.
		holder.message_body.setText(msg.getLastmessage().trim());
		// An empty or null avatar sets the default image directly, replacing any picture a
		// recycled row still shows.
		if (!TextUtils.isEmpty(msg.getUser().getAvatar())) {
			setCacheImage(holder.msg_user_avater, msg.getUser().getAvatar(),
					R.drawable.icon_default_avatar_small);
		} else {
			holder.msg_user_avater.setImageResource(R.drawable.icon_default_avatar_small);
		}

		// Even positions (0, 2, 4…) get the white selector and odd ones the plain one, which gives
		// striped rows.
		if (position % 2 == 0) {
			convertView.setBackgroundResource(R.drawable.list_item_selector_white);
		} else {
			convertView.setBackgroundResource(R.drawable.list_item_selector);
		}
		return convertView;
	}

	private static class ViewHolder {
		ImageView msg_user_avater;
		TextView message_username;
		TextView message_time_text;
		TextView message_body;
	}

}
