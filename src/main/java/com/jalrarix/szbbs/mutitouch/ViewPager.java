/*
 * Extends the support-library ViewPager so that page-selection callbacks also report the page that
 * was selected before. The previous index is kept in one field and updated inside the wrapped
 * platform listener.
 */
package com.jalrarix.szbbs.mutitouch;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 翻页时同时告诉监听者之前的页
 */
public class ViewPager extends android.support.v4.view.ViewPager {

	public interface OnPageChangeListener {
		void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels);

		void onPageSelected(int position, int prePosition);

		void onPageScrollStateChanged(int state);
	}

	/**
	 * The last selected page, seeded from the current item when the listener is installed.
	 */
	private int mPrePosition;

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnPageChangeListener(final OnPageChangeListener listener) {
		// Seeded here, so the first onPageSelected reports whichever page was current when the
		// listener was attached.
		mPrePosition = getCurrentItem();
		super.setOnPageChangeListener(new android.support.v4.view.ViewPager.OnPageChangeListener() {
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				listener.onPageScrolled(position, positionOffset,
						positionOffsetPixels);
			}

			public void onPageSelected(int position) {
				// The old value is read before being overwritten. Moving from page 2 to page 3
				// calls onPageSelected(3, 2), and a later move to 4 calls (4, 3).
				int prePosition = mPrePosition;
				mPrePosition = position;
				listener.onPageSelected(position, prePosition);
			}

			public void onPageScrollStateChanged(int state) {
				listener.onPageScrollStateChanged(state);
			}
		});
	}
}
