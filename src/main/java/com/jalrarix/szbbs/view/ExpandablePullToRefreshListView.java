/*
 * ExpandableListView with the same pull-to-refresh header as PullToRefreshListView. Header state
 * and touch handling are delegated to a shared Header instance, so both list types behave the
 * same.
 */
package com.jalrarix.szbbs.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ExpandableListView;

/**
 * 下拉刷新的 ExpandableListView，头部与 PullToRefreshListView 相同
 */
public class ExpandablePullToRefreshListView extends ExpandableListView {

	/**
	 * Extends the base listener type so it can be stored in Header's listener field.
	 */
	public interface OnRefreshListener extends PullToRefreshListView.OnRefreshListener {
	}

	private final PullToRefreshListView.Header mHeader;

	public ExpandablePullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeader = new PullToRefreshListView.Header(context);
		// Added as a non-selectable header, so it takes the first flat position and child data
		// starts after it.
		addHeaderView(mHeader.view, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mHeader.listener = listener;
	}

	public void prepareForRefresh() {
		mHeader.setRefreshing();
	}

	public void onRefreshComplete(String lastUpdated) {
		// Uses hide set to true, matching PullToRefreshListView.onRefreshComplete.
		onRefreshComplete(lastUpdated, true);
	}

	/**
	 * @param hide 是否滚过头部；为 false 时列表位置不动
	 */
	public void onRefreshComplete(String lastUpdated, boolean hide) {
		mHeader.complete(this, lastUpdated, hide);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The header sees each event before the list scrolls, and the list still handles it
		// normally afterwards.
		mHeader.onTouchEvent(this, ev);
		return super.onTouchEvent(ev);
	}
}
