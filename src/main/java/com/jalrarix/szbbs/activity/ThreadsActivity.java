/*
 * Hosts one forum's pages as tabs: the thread list, a subforum tab only when the forum has
 * children, and the pinned threads, with each child activity getting the same "forum" extra. A
 * back button closes the screen. A write button opens WriteActivity unless the user's group is
 * Preferences.FORBIDEN_GROUP and getIsmobile() is not 1. A receiver registered in onCreate and
 * unregistered in onDestroy closes the screen on the logout broadcast.
 */
package com.jalrarix.szbbs.activity;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarix.szbbs.Preferences;
import com.jalrarix.szbbs.model.Forum;
import com.jalrarix.szbbs.util.TabsUtil;

public class ThreadsActivity extends TabActivity {
	private static final String TAG = "ThreadsActivity";
	private static final boolean DEBUG = false;
	private Forum forum;
	private HfbbsApplication hfbbs;
	private Button top_back_btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		registerReceiver(mLoggedOutReceiver, new IntentFilter(
				"cc.hefei.bbs.intent.action.LOGGED_OUT"));
		hfbbs = (HfbbsApplication) getApplication();
		forum = (Forum) getIntent().getSerializableExtra("forum");
		TextView title = (TextView) findViewById(R.id.title);
		// The forum name is parsed as HTML, so any markup in it is rendered rather than shown as
		// text.
		title.setText(Html.fromHtml(forum.getName()));
		top_back_btn = ((Button) findViewById(R.id.top_back_btn));
		top_back_btn.setVisibility(View.VISIBLE);
		top_back_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		Button write_btn = ((Button) findViewById(R.id.write_btn));
		write_btn.setVisibility(View.VISIBLE);
		write_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Writing is blocked only when both conditions hold; a user in that group whose
				// getIsmobile() is 1 can still write.
				if (hfbbs.getCurrentUser().getGroupid() == Preferences.FORBIDEN_GROUP
						&& hfbbs.getCurrentUser().getIsmobile() != 1) {
					Toast.makeText(ThreadsActivity.this,
							R.string.user_inactive_text, Toast.LENGTH_SHORT)
							.show();
				} else {
					Intent intent = new Intent(ThreadsActivity.this,
							WriteActivity.class);
					intent.putExtra("forum", forum);
					startActivity(intent);
				}
			}
		});
		Intent threadIntent = new Intent(this, ThreadlistActivity.class);
		threadIntent.putExtra("forum", forum);
		Intent subforumIntent = new Intent(this, SubForumActivity.class);
		subforumIntent.putExtra("forum", forum);
		Intent topIntent = new Intent(this, TopThreadActivity.class);
		topIntent.putExtra("forum", forum);
		TabHost tabs = getTabHost();
		TabWidget tabWidget = tabs.getTabWidget();
		// The weight sum matches the tab count: 2 without a subforum tab, raised to 3 when one is
		// added.
		tabWidget.setWeightSum(2);
		TabHost.TabSpec tabTab = tabs.newTabSpec("0").setContent(threadIntent);
		setCustomizedTabIndicator(tabTab, tabWidget, "主题列表", null);
		tabs.addTab(tabTab);
		// Tags stay "0", "1" and "2", but tabs are indexed by position, so without a subforum tab
		// the pinned tab is index 1.
		if (forum.getHaschild() == 1) {
			tabWidget.setWeightSum(3);
			tabTab = tabs.newTabSpec("1").setContent(subforumIntent);
			setCustomizedTabIndicator(tabTab, tabWidget, "子版块", null);
			tabs.addTab(tabTab);
		}
		tabTab = tabs.newTabSpec("2").setContent(topIntent);
		setCustomizedTabIndicator(tabTab, tabWidget, "置顶贴", null);
		tabs.addTab(tabTab);

		final String action = getIntent().getAction();
		if ("cc.hefei.bbs.intent.action.CHANGE_TAB".equals(action)) {
			tabs.bringToFront();
			// The tab_index extra is a position and defaults to the thread list at 0.
			int tabIndex = getIntent().getIntExtra("tab_index", 0);
			tabs.setCurrentTab(tabIndex);
		} else {
			// When a subforum tab exists, index 1 opens it first; otherwise the thread list is
			// shown.
			if(forum.getHaschild()==1){
				tabs.setCurrentTab(1);
			}else{
				tabs.setCurrentTab(0);
			}
		}
	}

	private void setCustomizedTabIndicator(TabHost.TabSpec tabSpec,
			ViewGroup tabIndicatorContainer, String tabTitle, Drawable icon) {
		// With false, the container only supplies layout parameters; the view is passed to
		// TabsUtil.setTabIndicator instead of being attached here.
		final View tabIndicator = LayoutInflater.from(this).inflate(
				R.layout.tab_indicator_view, tabIndicatorContainer, false);
		final View v = tabIndicator.findViewById(R.id.tab_cust);

		// Every indicator gets the selected background, whichever tab is current.
		v.setBackgroundResource(R.drawable.ic_top_tab_selected);
		((TextView) tabIndicator.findViewById(R.id.title)).setText(tabTitle);

		TabsUtil.setTabIndicator(tabSpec, tabTitle, null, tabIndicator);
	}

	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Close the activity on logout.
			finish();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate so the receiver does not outlive the activity.
		unregisterReceiver(mLoggedOutReceiver);
	}

}
