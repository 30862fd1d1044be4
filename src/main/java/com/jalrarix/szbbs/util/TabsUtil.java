/*
 * Helper for setting a custom view as the indicator of a TabHost tab.
 */
package com.jalrarix.szbbs.util;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TabHost;

public class TabsUtil {

	/**
	 * 使用自定义的标签视图
	 */
	public static void setTabIndicator(TabHost.TabSpec spec, String title,
			Drawable drawable, View view) {
		// The supplied view alone becomes the tab indicator.
		spec.setIndicator(view);
	}
}
