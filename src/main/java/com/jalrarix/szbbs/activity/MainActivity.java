/*
 * Hosts the app's five bottom tabs, each running its own activity, and slides a highlight image
 * under whichever tab is current. On creation it stores the screen density on the application
 * object, registers receivers for tab-change and forced-logout broadcasts, and starts a background
 * update check. It then builds the tabs, picks the starting tab from the launching intent, and
 * starts a background auto-login. Tab switches come from the TabHost listener or through
 * changeTab, and both end in translate, which keeps the last highlight offset in fromXDelta.
 */
package com.jalrarix.szbbs.activity;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.jalrarix.szbbs.action.TabChangeReceiver;
import com.jalrarix.szbbs.action.TabChanger;
import com.jalrarix.szbbs.model.User;
import com.jalrarix.szbbs.util.MyAutoUpdate;
import com.jalrarix.szbbs.util.TabsUtil;
import com.jalrarix.szbbs.view.ConfirmDialog;

public class MainActivity extends TabActivity implements TabChanger{
	public static final String TAG = "MainActivity";
	public static final boolean DEBUG = false;

	/**
	 * Closes this tab host whenever LOGGED_OUT arrives, including the broadcasts this activity
	 * sends itself from exitDialog and the logout menu item.
	 */
	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	private ImageView splash2;
	private ImageView selected_bg;
	/**
	 * Left offset in pixels where the highlight last came to rest; each slide starts from here, so
	 * the first one starts from 0.
	 */
	private int fromXDelta;

	private HfbbsApplication hfbbs;
	private MyAutoUpdate softUpdate;
	private TabChangeReceiver tabChangeReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// 选中标签的背景
		selected_bg = (ImageView) findViewById(R.id.selected_bg);

		this.hfbbs = (HfbbsApplication) getApplication();

		// 通过这些数据你可以知道这个应用运行在什么屏幕上

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		this.hfbbs.setDensity(metrics.density);

		// 注册标签按钮切换广播接收者
		if (this.tabChangeReceiver == null) {
			// Create a new broadcast receiver
			this.tabChangeReceiver = new TabChangeReceiver(this);

			// Register the broadcast receiver
			IntentFilter intentFilter = new IntentFilter(
					"cc.hefei.bbs.intent.action.CHANGE_TAB");
			registerReceiver(this.tabChangeReceiver, intentFilter);
		}

		// 注册强制登出广播接收者
		registerReceiver(mLoggedOutReceiver, new IntentFilter(
				"cc.hefei.bbs.intent.action.LOGGED_OUT"));

		// 自动更新控件
		softUpdate = new MyAutoUpdate(this);
		// Runs off the UI thread; nothing is shown unless an update is found.
		new CheckUpdateTask().execute();

		// resources to re-use
		Intent intent1 = new Intent(this, HomeActivity.class);
		Intent intent2 = new Intent(this, ForumActivity.class);
		Intent intent3 = new Intent(this, MessageUserActivity.class);
		Intent intent4 = new Intent(this, SearchActivity.class);
		Intent intent5 = new Intent(this, MoreActivity.class);

		// Each tab id is its index as a string, "0" to "4"; the change listener parses it back to
		// an int to place the highlight, so ids must stay numeric and in tab order.
		TabHost tabs = getTabHost();
		TabWidget tabWidget = tabs.getTabWidget();

		TabHost.TabSpec tabspec1 = tabs.newTabSpec("0").setContent(intent1);
		setCustomizedTabIndicator(tabspec1, tabWidget, "首页",
				getResources().getDrawable(R.drawable.ic_tab_home));
		tabs.addTab(tabspec1);

		TabHost.TabSpec tabspec2 = tabs.newTabSpec("1").setContent(intent2);
		setCustomizedTabIndicator(tabspec2, tabWidget, "版块",
				getResources().getDrawable(R.drawable.ic_tab_block));
		tabs.addTab(tabspec2);

		TabHost.TabSpec tabspec3 = tabs.newTabSpec("2").setContent(intent3);
		setCustomizedTabIndicator(tabspec3, tabWidget, "信息",
				getResources().getDrawable(R.drawable.ic_tab_message));
		tabs.addTab(tabspec3);

		TabHost.TabSpec tabspec4 = tabs.newTabSpec("3").setContent(intent4);
		setCustomizedTabIndicator(tabspec4, tabWidget, "搜索",
				getResources().getDrawable(R.drawable.ic_tab_search));
		tabs.addTab(tabspec4);

		TabHost.TabSpec tabspec5 = tabs.newTabSpec("4").setContent(intent5);
		setCustomizedTabIndicator(tabspec5, tabWidget, "更多",
				getResources().getDrawable(R.drawable.ic_tab_more));
		tabs.addTab(tabspec5);

		// A launch with the CHANGE_TAB action opens the tab named by its tab_index extra (0 if
		// absent); any other launch opens the first tab.
		String intentAction = getIntent().getAction();
		if ("cc.hefei.bbs.intent.action.CHANGE_TAB".equals(intentAction)) {
			tabs.bringToFront();
			int tabIndex = getIntent().getIntExtra("tab_index", 0);
			tabs.setCurrentTab(tabIndex);
		} else {
			tabs.setCurrentTab(0);
		}
		// Called directly because the current tab is set above before the listener is attached, so
		// the highlight would otherwise not be placed.
		translate(tabs.getCurrentTab());
		tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				translate(Integer.parseInt(tabId));
			}
		});

		new Handler().post(new Runnable() {

			@Override
			public void run() {
			}
		});

		// 进入首页后自动登录
		new Login().execute();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the first press of a back-key repeat opens the exit dialog; super.onKeyDown is
		// never called, and every key reports false.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			exitDialog();
		}
		return false;
	}

	/**
	 * Result codes: 1 means an update is needed, 2 means no network, 3 means already current. For
	 * example, with the network up and needUpdate() false the task returns 3 and nothing is shown;
	 * only 1 opens the update dialog.
	 */
	private class CheckUpdateTask extends
			AsyncTask<String, Void, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			int result = 1;
			//网络不可用
			if (!softUpdate.isNetworkAvailable()) {
				result = 2;
			} else {
				if (!softUpdate.needUpdate()) {
					result = 3;
				}
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result == 1) {
				softUpdate.showUpdateDialog(MainActivity.this);
			}
		}
	}

	private class Login extends AsyncTask<Void, Void, User> {
		@Override
		protected User doInBackground(Void... params) {
			// 读取本地存储的数据:username password
			String username = hfbbs.getUsername();
			String password = hfbbs.getPassword();
			User user = null;
			// 如果没有帐号或者不自动登录
			if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)
					|| !hfbbs.getAutoLogin()) {
				user = new User(0);
				hfbbs.setUser(user);
			} else {
				// 自动登录，获取USER
				user = hfbbs.getHfbbs().login(username, password);
			}
			return user;
		}

		@Override
		protected void onPostExecute(User user) {
			// A result of 1 counts as logged in; the user is stored whatever the result, so a
			// failed login also replaces the previous user.
			if (1 == user.getResult()) {// 登录成功
				// 发送登录广播
				sendBroadcast(new Intent("cc.hefei.bbs.intent.action.LOGGED_IN"));
			}
			hfbbs.setUser(user);
		}
	}

	/**
	 * Sends the current user's uid to the server. A reply of "1" is success; either way the
	 * outcome is only logged, and the application is then reset to a fresh User.
	 */
	private class Logout extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			return hfbbs.getHfbbs().clientLogout(
					hfbbs.getCurrentUser().getUid());
		}

		@Override
		protected void onPostExecute(String res) {
			if ("1".equals(res))
				Log.d(TAG, "clientLogout success!");
			else
				Log.d(TAG, "clientLogout fail!");
			hfbbs.setUser(new User());
		}
	}

	/**
	 * Sizes the highlight to one fifth of the screen width and slides it to slot to. On a
	 * 480-pixel screen, moving from tab 1 to tab 3 makes it 96 wide and animates it from 96 to
	 * 288; fill-after holds it at 288, which becomes the next start.
	 */
	private void translate(int to) {
		int width = this.getWindowManager().getDefaultDisplay().getWidth();

		ViewGroup.LayoutParams linearParams = selected_bg.getLayoutParams();
		linearParams.width = width / 5;
		selected_bg.setLayoutParams(linearParams);

		int toXDelta = to * width / 5;
		Animation a = new TranslateAnimation(fromXDelta, toXDelta, 0, 0);
		a.setFillAfter(true);
		a.setDuration(200);
		selected_bg.startAnimation(a);
		this.fromXDelta = toXDelta;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_home, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.item_menu_upgrade:
			result = true;
			new CheckUpdateTask().execute();
			break;
		case R.id.item_menu_feedback:
			result = true;
			Intent intent_feedback = new Intent(this, FeedbackActivity.class);
			startActivity(intent_feedback);
			break;
		case R.id.item_menu_logout:
			result = true;
			// 注销
			hfbbs.setUserPass("", "");
			sendBroadcast(new Intent("cc.hefei.bbs.intent.action.LOGGED_OUT"));
			Intent intent_logout = new Intent(this, LoginActivity.class);
			intent_logout.putExtra("changeaccount", true);
			startActivity(intent_logout);
			break;
		}
		return result;
	}

	protected void setMenuBackground() {
		Log.d(TAG, "Enterting setMenuBackGround");
		// Intercepts only the icon-menu item view: it is created directly, and its background is
		// set in a posted runnable after this call returns. For any other tag, or if creation
		// throws, the factory returns null so normal inflation proceeds. A LayoutInflater accepts
		// a factory only once.
		getLayoutInflater().setFactory(new LayoutInflater.Factory() {
			@Override
			public View onCreateView(String name, Context context,
					AttributeSet attrs) {
				if (name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView")) {
					try {
						LayoutInflater li = getLayoutInflater();
						final View view = li.createView(name, null, attrs);
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								view.setBackgroundResource(R.drawable.img_general_background);
							}
						});
						return view;
					} catch (InflateException e) {
					} catch (ClassNotFoundException e) {
					}
				}
				return null;
			}
		});
	}
	
	/**
	 * Confirming sends the server logout, broadcasts LOGGED_OUT so every registered screen
	 * finishes, and once the logout has gone out resets the application to a fresh User. Cancel
	 * only closes the dialog.
	 */
	public void exitDialog() {

		ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this);

		builder.setTitle(R.string.app_name)
				.setMessage("您确定要退出吗？")
				.setPositiveButton("退出", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// 注销
						new Logout().execute(); // 向服务器发送注销请求
						Intent intent = new Intent("cc.hefei.bbs.intent.action.LOGGED_OUT");
						sendBroadcast(intent);
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.create().show();
	}

	/**
	 * 设置自定义的标签按钮
	 */
	private void setCustomizedTabIndicator(TabHost.TabSpec tabSpec, ViewGroup vg,
			String tag, Drawable drawable) {

		// The tab widget is passed only for layout parameters; with attachToRoot false the view is
		// not added to it here but handed to TabsUtil as the indicator.
		View view = LayoutInflater.from(MainActivity.this).inflate(
				R.layout.tab_indicator_view_main, vg, false);

		ImageView iv = (ImageView) view.findViewById(R.id.tab_img);
		iv.setImageDrawable(drawable);

		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(tag);

		TabsUtil.setTabIndicator(tabSpec, tag, null, view);
	}

	@Override
	public void changeTab(int tabIndex) {
		TabHost tabs = getTabHost();
		tabs.setCurrentTab(tabIndex);
		translate(tabIndex);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(this.tabChangeReceiver);
		this.unregisterReceiver(this.mLoggedOutReceiver);
	}
}
