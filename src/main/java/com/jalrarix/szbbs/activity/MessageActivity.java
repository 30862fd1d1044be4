/*
 * Hosts a single top tab labelled 私信 that runs MessageUserActivity, under a title set from
 * message_title_text. It finishes on LOGGED_OUT broadcasts. On each resume while the application
 * is not ready, it either opens the login screen or asks the main tab host to return to the first
 * tab.
 */
package com.jalrarix.szbbs.activity;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.jalrarix.szbbs.util.TabsUtil;

public class MessageActivity extends TabActivity {
	private static final boolean DEBUG = false;
	private static final String TAG = "MessageActivity";

	private HfbbsApplication hfbbs;

	private TabHost tabs;
	private TabWidget tabWidget;

	/**
	 * Counts resumes so the first visit can be told apart from a return; it is reset to 0 once the
	 * user has been sent back to the first tab.
	 */
	private int resumeCount;
	
	private TextView title;

	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {	
				finish();
			}
	};

	@Override
	// 初始化activity
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.home);
		
		registerReceiver(mLoggedOutReceiver, new IntentFilter("cc.hefei.bbs.intent.action.LOGGED_OUT"));
		
		this.tabs = getTabHost();
		this.tabWidget = this.tabs.getTabWidget();
		this.hfbbs = (HfbbsApplication) getApplication();
		
		title = (TextView) findViewById(R.id.title);
		title.setText(R.string.message_title_text);

		Intent userIntetn = new Intent(this, MessageUserActivity.class);

		TabHost.TabSpec userTabSpec = this.tabs.newTabSpec("0").setContent(
				userIntetn);

		setCustomizedTabIndicator(userTabSpec, this.tabWidget, "私信", null);

		this.tabs.addTab(userTabSpec);
		
		String intentAction = getIntent().getAction();
		if ("cc.hefei.bbs.intent.action.CHANGE_TAB".equals(intentAction)) {
			this.tabs.bringToFront();
			int tabIndex = getIntent().getIntExtra("tab_index", 0);
			this.tabs.setCurrentTab(tabIndex);
		} else {
			this.tabs.setCurrentTab(0); // 显示第一个TAB
		}
	}
	
	/**
	 * 设置自定义的标签按钮
	 */
	private void setCustomizedTabIndicator(TabHost.TabSpec tabSpec, ViewGroup vg,
			String name, Drawable drawable) {
		View view = LayoutInflater.from(MessageActivity.this).inflate(
				R.layout.tab_indicator_view, vg, false);
		view.findViewById(R.id.tab_cust).setBackgroundResource(R.drawable.ic_top_tab_selected);
		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(name);
		TabsUtil.setTabIndicator(tabSpec, name, null, view);
	}

	@Override
	public void onResume() {

		super.onResume();

		this.resumeCount++;

		// 未登录时：第一次进入先去登录，否则切回第一个标签页
		if (!this.hfbbs.isReady()) {
			// Trace while not ready: the first resume (count 1) opens LoginActivity. If the user
			// comes back still not ready, count 2 resets to 0 and broadcasts CHANGE_TAB with index
			// 0, so a later visit offers login again. The count also rises on resumes while ready,
			// and login is offered only when it is exactly 1.
			if (this.resumeCount == 1) { // (需要登录)
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			} else {
				this.resumeCount = 0;
				Intent intent = new Intent("cc.hefei.bbs.intent.action.CHANGE_TAB");
				intent.putExtra("tab_index", 0);
				sendBroadcast(intent);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mLoggedOutReceiver);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

}
