/*
 * Hosts the forum home screen as a tab host: hot and all-forum tabs are always present, and a
 * favourites tab is appended once a user is logged in. The title bar shows the app name, or the
 * username when logged in; tapping the username opens a full-screen popup menu linking to the
 * profile, own threads and favourite threads. Two broadcast receivers keep the screen in step with
 * the session: a logout closes the activity, and a login reruns initTitle. Both receivers are
 * registered in onCreate and unregistered in onDestroy. The first tab shown depends on the launch
 * intent's action and the login state, and onResume makes a one-time switch to favourites after
 * login.
 */
package com.jalrarix.szbbs.activity;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarix.szbbs.Preferences;
import com.jalrarix.szbbs.model.User;
import com.jalrarix.szbbs.util.TabsUtil;

public class ForumActivity extends TabActivity {
	private static final String TAG = "ForumActivity";
	private static final boolean DEBUG = false;

	private HfbbsApplication hfbbs;
	private TextView title;
	private ImageView user_icon;
	private ImageView user_arrow;
	private User user;
	private TabHost tabs;
	private TabWidget tabWidget;
	private PopupWindow popWinUserMenu;
	private View userMenuView;
	private TextView menu_user_info_item;
	private TextView menu_user_thread_item;
	private TextView menu_user_fav_item;
	private boolean favTabAdded;
	private Button top_back_btn;
	private Button write_btn;

	/**
	 * Finishing on logout is what removes the user header and the favourites tab, since
	 * initTitle's logged-out branch hides the header but never removes tabs.
	 */
	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			ForumActivity.this.finish();
		}

	};

	/**
	 * Rerunning initTitle on login fills in the username header and adds the favourites tab if
	 * this instance has not added it yet.
	 */
	private BroadcastReceiver mLoggedInReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			initTitle();
		}

	};
	/**
	 * Set by the first onResume that sees a logged-in user, so the jump to the favourites tab
	 * happens once per activity instance.
	 */
	private boolean firstLoginedCreate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);

		registerReceiver(mLoggedOutReceiver, new IntentFilter("cc.hefei.bbs.intent.action.LOGGED_OUT"));
		registerReceiver(mLoggedInReceiver, new IntentFilter("cc.hefei.bbs.intent.action.LOGGED_IN"));

		hfbbs = (HfbbsApplication) getApplication();
		title = (TextView) findViewById(R.id.title);
		user_icon = (ImageView) findViewById(R.id.user_icon);
		user_arrow = (ImageView) findViewById(R.id.user_arrow);

		// The left button is repurposed: it gets a refresh background, loses its text and switches
		// back to the first tab (hot forums).
		top_back_btn = (Button) findViewById(R.id.top_back_btn);
		top_back_btn.setBackgroundResource(R.drawable.refresh_btn);
		top_back_btn.setText("");
		top_back_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tabs.setCurrentTab(0);

			}
		});
		write_btn = (Button) findViewById(R.id.write_btn);
		write_btn.setVisibility(View.VISIBLE);
		write_btn.setBackgroundResource(R.drawable.write_btn);
		write_btn.setText(null);

		write_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Posting is refused only for a known user in group Preferences.FORBIDEN_GROUP
				// whose ismobile value is not 1. While user is still null before login, the
				// quick-post screen opens.
				if (user != null && user.getGroupid() == Preferences.FORBIDEN_GROUP && user.getIsmobile() != 1) {
					Toast.makeText(ForumActivity.this, R.string.user_inactive_text, Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(ForumActivity.this, QuickPostActivity.class);
					startActivity(intent);
				}

			}
		});

		Intent allForumIntent = new Intent(this, AllForumActivity.class);
		Intent hotForumIntent = new Intent(this, HotForumActivity.class);

		tabs = getTabHost();
		tabWidget = tabs.getTabWidget();
		// The weight sum matches the tab count: 2 here, raised to 3 in initTitle when the
		// favourites tab is added.
		tabWidget.setWeightSum(2);

		// The tags "0" and "1" equal the tab indices, and the favourites tab later gets "2", so
		// setCurrentTab(2) targets favourites.
		TabHost.TabSpec hotForumTabSpec = tabs.newTabSpec("0").setContent(hotForumIntent);
		setCustomizedTabIndicator(hotForumTabSpec, tabWidget, "热门版块", null);
		tabs.addTab(hotForumTabSpec);

		TabHost.TabSpec allForumTabSpec = tabs.newTabSpec("1").setContent(allForumIntent);
		setCustomizedTabIndicator(allForumTabSpec, tabWidget, "全部版块", null);
		tabs.addTab(allForumTabSpec);

		userMenuView = super.getLayoutInflater().inflate(R.layout.pop_user_menu, null);

		popWinUserMenu = new PopupWindow(userMenuView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		popWinUserMenu.setFocusable(true);
		popWinUserMenu.setTouchable(true);
		// A non-null background lets the focusable popup close on outside touches and on the back
		// key.
		popWinUserMenu.setBackgroundDrawable(new BitmapDrawable());

		menu_user_info_item = (TextView) userMenuView.findViewById(R.id.menu_user_info_item);
		menu_user_thread_item = (TextView) userMenuView.findViewById(R.id.menu_user_thread_item);
		menu_user_fav_item = (TextView) userMenuView.findViewById(R.id.menu_user_fav_item);
		menu_user_info_item.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ForumActivity.this, ProfileActivity.class);
				// The profile screen receives the current user object under the "user" extra.
				intent.putExtra("user", hfbbs.getCurrentUser());
				startActivity(intent);
			}
		});
		menu_user_thread_item.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ForumActivity.this, MyThreadActivity.class);
				startActivity(intent);
			}
		});
		menu_user_fav_item.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ForumActivity.this, MyFavThread.class);
				startActivity(intent);
			}
		});
		// initTitle must run before the tab is chosen below, because when logged in it adds tab 2,
		// which the else branch selects.
		initTitle();
		String action = getIntent().getAction();
		// A CHANGE_TAB launch picks the tab from the "tab_index" extra, defaulting to 0. Any other
		// launch opens favourites for a logged-in user and hot forums otherwise.
		if ("cc.hefei.bbs.intent.action.CHANGE_TAB".equals(action)) {
			tabs.bringToFront();
			int tabIndex = getIntent().getIntExtra("tab_index", 0);
			tabs.setCurrentTab(tabIndex);
		} else {
			if (hfbbs.isReady()) {
				tabs.setCurrentTab(2);
			} else {
				tabs.setCurrentTab(0);
			}
		}
	}

	/**
	 * Inflates the indicator against tabWidget without attaching it, sets the selected background
	 * and the name, and hands the view to TabsUtil to install on the spec.
	 */
	private void setCustomizedTabIndicator(TabHost.TabSpec tabSpec, ViewGroup tabWidget, String name, Drawable d) {
		View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator_view, tabWidget, false);
		View tabCust = tabIndicator.findViewById(R.id.tab_cust);
		tabCust.setBackgroundResource(R.drawable.ic_top_tab_selected);
		TextView title = (TextView) tabIndicator.findViewById(R.id.title);
		title.setText(name);
		TabsUtil.setTabIndicator(tabSpec, name, null, tabIndicator);
	}

	/**
	 * Can run more than once, from onCreate and from the login receiver. Each call replaces the
	 * title's click listener, and favTabAdded keeps the favourites tab from being added twice when
	 * several login broadcasts arrive.
	 */
	public void initTitle() {
		if (hfbbs.isReady()) {
			user = hfbbs.getCurrentUser();
			title.setText(user.getUsername());
			user_icon.setVisibility(View.VISIBLE);
			user_arrow.setVisibility(View.VISIBLE);
			title.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					popWinUserMenu.showAsDropDown(title);
					popWinUserMenu.update();
				}
			});

			// the favourites tab is only added once, after the user has logged in
			if (!favTabAdded) {
				tabWidget.setWeightSum(3);
				Intent favForumIntent = new Intent(this, FavForumActivity.class);
				TabHost.TabSpec favForumTabSpec = tabs.newTabSpec("2").setContent(favForumIntent);
				setCustomizedTabIndicator(favForumTabSpec, tabWidget, "我的收藏", null);
				tabs.addTab(favForumTabSpec);
				favTabAdded = true;
			}
		} else {
			title.setText(R.string.app_name);
			user_icon.setVisibility(View.GONE);
			user_arrow.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Only the first back press (repeat count 0) is considered, and it is consumed only to
		// close an open user menu; every other case returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (popWinUserMenu != null && popWinUserMenu.isShowing()) {
				popWinUserMenu.dismiss();
				ret = true;
			}
		}
		return ret;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mLoggedOutReceiver);
		unregisterReceiver(mLoggedInReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Example: the screen resumes after a login done elsewhere. isReady is true and the flag
		// is false, so it jumps to favourites and sets the flag, and later resumes leave the
		// user's chosen tab alone.
		if (hfbbs.isReady() && !firstLoginedCreate) {
			firstLoginedCreate = true;
			tabs.setCurrentTab(2);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

}
