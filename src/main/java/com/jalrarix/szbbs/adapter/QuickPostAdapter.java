package com.jalrarix.szbbs.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.jalrarix.szbbs.activity.R;
import com.jalrarix.szbbs.model.Forum;
import com.jalrarix.szbbs.model.Group;

import java.util.List;

/**
 * 快速发帖：组头为分组名称，子项为可发帖的版块
 */
public class QuickPostAdapter extends BaseExpandableListAdapter {

	private List<Group<Forum>> list;
	private LayoutInflater inflater;

	public QuickPostAdapter(Context context, List<Group<Forum>> list) {
		this.list = list;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getGroupCount() {
		return list.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return list.get(groupPosition).getList().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return list.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return list.get(groupPosition).getList().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_allforum, null);
		}
		((TextView) convertView.findViewById(R.id.forum_name)).setText(list
				.get(groupPosition).getObject().getName());
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_quickpost, null);
		}
		Forum f = list.get(groupPosition).getList().get(childPosition);
		((TextView) convertView.findViewById(R.id.forum_name)).setText(Html
				.fromHtml(f.getName()).toString());
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
