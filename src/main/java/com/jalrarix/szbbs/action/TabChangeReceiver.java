/*
 * Forwards a tab-switch broadcast to the TabChanger supplied at construction; other actions are
 * ignored.
 */
package com.jalrarix.szbbs.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TabChangeReceiver extends BroadcastReceiver {
	private final TabChanger tabChanger;

	public TabChangeReceiver(TabChanger tabChanger) {
		this.tabChanger = tabChanger;
	}

	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("cc.hefei.bbs.intent.action.CHANGE_TAB".equals(action)) {
			// A missing tab_index extra selects tab 0.
			int tabIndex = intent.getIntExtra("tab_index", 0);

			tabChanger.changeTab(tabIndex);
		}
	}
}
