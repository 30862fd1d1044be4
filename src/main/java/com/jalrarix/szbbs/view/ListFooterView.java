/*
 * Footer row for lists that loads more items, with a progress indicator the caller shows while a
 * page is loading.
 */
package com.jalrarix.szbbs.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.jalrarix.szbbs.activity.R;

/**
 * 列表底部“更多”一行，点击由列表的 OnItemClickListener 处理
 */
public class ListFooterView extends LinearLayout {

	private final View mProgress;

	public ListFooterView(Context context) {
		super(context);
		// Inflates into this layout itself, so item_footer's root goes inside this view.
		inflate(context, R.layout.item_footer, this);
		mProgress = findViewById(R.id.more_progress);
	}

	public void setPBVisible() {
		mProgress.setVisibility(View.VISIBLE);
	}

	public void setPBGone() {
		mProgress.setVisibility(View.GONE);
	}
}
