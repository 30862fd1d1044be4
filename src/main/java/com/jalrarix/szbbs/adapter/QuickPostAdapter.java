/*
 * Reuses AllForumAdapter's groups and group headers but draws each child as a plain forum-name row
 * for choosing where to post.
 */
package com.jalrarix.szbbs.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrarix.szbbs.activity.R;
import com.jalrarix.szbbs.model.Forum;
import com.jalrarix.szbbs.model.Group;

import java.util.List;

/**
 * 快速发帖：组头同全部版块，子项为可选的版块名称
 */
public class QuickPostAdapter extends AllForumAdapter {

	private LayoutInflater inflater;

	public QuickPostAdapter(Context context, List<Group<Forum>> list) {
		super(context, list);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_quickpost, null);
		}
		// Children are cast to Forum, so the groups must hold Forum objects; Html.fromHtml
		// followed by toString drops tags and decodes entities, leaving plain text for the name.
		Forum f = (Forum) getChild(groupPosition, childPosition);
		((TextView) convertView.findViewById(R.id.forum_name)).setText(Html
				.fromHtml(f.getName()).toString());
		return convertView;
	}
}
