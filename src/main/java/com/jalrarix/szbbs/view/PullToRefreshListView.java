/*
 * ListView whose first row is a pull-to-refresh header. Touch events go to the shared Header
 * before normal list handling. The header tracks how far the user has pulled at the top and asks
 * the listener to refresh when it is released past its height. The caller calls onRefreshComplete
 * when the data has loaded.
 */
package com.jalrarix.szbbs.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrarix.szbbs.activity.R;

/**
 * 下拉刷新列表。头部是第 0 行且不可选，数据行从 position 1 开始。
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private final Header mHeader;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeader = new Header(context);
		addHeaderView(mHeader.view, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mHeader.listener = listener;
	}

	/**
	 * 头部显示刷新中，不回调 onRefresh
	 */
	public void prepareForRefresh() {
		mHeader.setRefreshing();
	}

	public void onRefreshComplete(String lastUpdated) {
		// Always hides the header if it is still at the top of the list.
		mHeader.complete(this, lastUpdated, true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		mHeader.onTouchEvent(this, ev);
		return super.onTouchEvent(ev);
	}

	/**
	 * 两种下拉刷新列表共用的头部：列表在顶端时跟随手指拉开，拉过头部高度后松手即刷新
	 */
	static class Header {
		/**
		 * The idle state is 0 and has no constant; reset and the touch handler compare against 0
		 * directly.
		 */
		private static final int PULL = 1;
		private static final int RELEASE = 2;
		private static final int REFRESHING = 3;

		final View view;
		OnRefreshListener listener;
		private final ProgressBar progress;
		private final ImageView image;
		private final TextView text;
		private final TextView updatedAt;
		/**
		 * The layout's own top padding; pulling adds to it, so resetting puts the header back to
		 * its natural size.
		 */
		private final int paddingTop;
		private int state;
		/**
		 * Header height measured at rest, used as the distance the user must pull to arm a
		 * refresh.
		 */
		private int height;
		/**
		 * Finger Y where the pull is measured from; it is moved while the list is not yet at the
		 * top.
		 */
		private float downY;

		Header(Context context) {
			view = LayoutInflater.from(context).inflate(
					R.layout.pull_to_refresh_header, null);
			progress = (ProgressBar) view
					.findViewById(R.id.pull_to_refresh_progress);
			image = (ImageView) view.findViewById(R.id.pull_to_refresh_image);
			text = (TextView) view.findViewById(R.id.pull_to_refresh_text);
			updatedAt = (TextView) view
					.findViewById(R.id.pull_to_refresh_updated_at);
			paddingTop = view.getPaddingTop();
			reset();
		}

		private void setPull(int pull) {
			// Growing the top padding makes the header taller, which moves the rows down as the
			// finger drags.
			view.setPadding(view.getPaddingLeft(), paddingTop + pull,
					view.getPaddingRight(), view.getPaddingBottom());
		}

		private void reset() {
			// Back to idle, so the next touch down measures the header height again.
			state = 0;
			setPull(0);
			progress.setVisibility(View.GONE);
			image.setVisibility(View.VISIBLE);
			text.setText(R.string.pull_to_refresh_pull_label);
		}

		void setRefreshing() {
			state = REFRESHING;
			setPull(0);
			image.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
			text.setText(R.string.pull_to_refresh_refreshing_label);
		}

		/**
		 * hide 为 true 时，若头部在顶端则滚过它
		 */
		void complete(AbsListView list, String lastUpdated, boolean hide) {
			// reset shows the pull arrow again and removes the extra padding before the timestamp
			// is set.
			reset();
			updatedAt.setText("最后更新：" + lastUpdated);
			updatedAt.setVisibility(View.VISIBLE);
			if (hide && list.getFirstVisiblePosition() == 0) {
				// Row 1 is the first data row, so selecting it scrolls the header off screen.
				list.setSelection(1);
			}
		}

		void onTouchEvent(AbsListView list, MotionEvent ev) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downY = ev.getY();
				if (state == 0) {
					// Only measured at rest, because while pulling the height includes the added
					// padding.
					height = view.getHeight();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (state == REFRESHING) {
					// Moves during a refresh are ignored, so a second refresh cannot start until
					// complete or reset.
					break;
				}
				if (list.getFirstVisiblePosition() != 0 || view.getTop() < 0) {
					// 还没到顶端，从这里重新计算下拉距离
					downY = ev.getY();
					break;
				}
				// Half of the finger travel. Dragging 300 px gives a pull of 150, which with a 100
				// px header is RELEASE.
				int pull = (int) (ev.getY() - downY) / 2;
				if (pull > 0) {
					setPull(pull);
					state = pull > height ? RELEASE : PULL;
					text.setText(state == RELEASE ? R.string.pull_to_refresh_release_label
							: R.string.pull_to_refresh_pull_label);
				} else if (state != 0) {
					reset();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// A cancel never starts a refresh even when armed; it only resets.
				if (state == RELEASE && ev.getAction() == MotionEvent.ACTION_UP) {
					setRefreshing();
					if (listener != null) {
						listener.onRefresh();
					}
				} else if (state != REFRESHING) {
					// A release while refreshing leaves the header showing progress until complete
					// is called.
					reset();
				}
				break;
			}
		}
	}
}
