/*
 * Shows the "more" menu screen, a set of rows that each open another activity, plus an update
 * check. The account rows shown depend on hfbbs.isReady(). init() toggles them at creation and
 * again whenever the logged-in broadcast arrives, through a receiver registered in onCreate and
 * unregistered in onDestroy. The update row runs UpdateVerisonTask, which asks MyAutoUpdate about
 * network and update state on a background thread. Back on the UI thread it shows either the
 * update dialog or a toast, with the loading dialog covering the whole check.
 */
package com.jalrarix.szbbs.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarix.szbbs.util.MyAutoUpdate;

public class MoreActivity extends ResourceActivity {
	public static final boolean DEBUG = false;
	public static final String TAG = "MoreActivity";

	/**
	 * Re-runs init() on each logged-in broadcast, so the login/register and logout/profile rows
	 * switch without recreating the screen.
	 */
	private BroadcastReceiver mLoggedInReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			init();
		}
	};
	
	private View login_layout;
	private View reg_layout;
	private View logout_layout;
	private View profile_layout;
	private View setting_layout;
	private View feedback_layout;
	private View update_layout;
	private View about_layout;
	private View app_recommend_layout;
	private MyAutoUpdate softUpdate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);
		// Registered here and released in onDestroy; the two calls must stay paired, or the
		// receiver outlives the destroyed activity.
		registerReceiver(mLoggedInReceiver, new IntentFilter("cc.hefei.bbs.intent.action.LOGGED_IN"));
		((TextView) findViewById(R.id.title)).setText("更多");
		
		login_layout = findViewById(R.id.login_layout);
		reg_layout = findViewById(R.id.reg_layout);
		logout_layout = findViewById(R.id.logout_layout);
		profile_layout = findViewById(R.id.profile_layout);
		setting_layout = findViewById(R.id.setting_layout);
		feedback_layout = findViewById(R.id.feedback_layout);
		update_layout = findViewById(R.id.update_layout);
		about_layout = findViewById(R.id.about_layout);
		app_recommend_layout = findViewById(R.id.app_recommend_layout);
		// Created once and shared with UpdateVerisonTask, which uses it both from the background
		// thread and from onPostExecute.
		softUpdate = new MyAutoUpdate(this);

		// Must come after the findViewById calls above, because init() dereferences the four
		// account rows.
		init();

		login_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(MoreActivity.this, LoginActivity.class);
				startActivity(i);
			}
		});

		reg_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(MoreActivity.this, RegisterActivity.class);
				startActivity(i);
			}
		});

		logout_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(MoreActivity.this, LoginActivity.class);
				startActivity(i);
			}
		});

		profile_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(MoreActivity.this, ProfileActivity.class);
				startActivity(i);
			}
		});

		setting_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(MoreActivity.this, SettingActivity.class);
				startActivity(i);
			}
		});

		feedback_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Feedback requires a ready session; otherwise the user only gets the login prompt
				// toast and no screen opens.
				if (hfbbs.isReady()) {
					Intent i = new Intent(MoreActivity.this, FeedbackActivity.class);
					startActivity(i);
				} else {
					Toast.makeText(MoreActivity.this, R.string.login_please, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		update_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A fresh task on every click, since one AsyncTask instance can be executed only
				// once.
				new UpdateVerisonTask().execute();
			}
		});
		
		about_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MoreActivity.this, AboutActivity.class);
				startActivity(i);
			}
		});
		
		app_recommend_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MoreActivity.this, RecomAppActivity.class);
				startActivity(i);
			}
		});
	}

	/**
	 * Keeps the two row pairs mutually exclusive: when ready, login and register are gone and
	 * logout and profile are visible, otherwise the reverse. It touches views, so its callers here
	 * (onCreate and the receiver) run it on the UI thread.
	 */
	public void init() {
		if (hfbbs.isReady()) {
			login_layout.setVisibility(View.GONE);
			reg_layout.setVisibility(View.GONE);
			logout_layout.setVisibility(View.VISIBLE);
			profile_layout.setVisibility(View.VISIBLE);
		} else {
			login_layout.setVisibility(View.VISIBLE);
			reg_layout.setVisibility(View.VISIBLE);
			logout_layout.setVisibility(View.GONE);
			profile_layout.setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
			return false;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mLoggedInReceiver);
	}

	@Override
	public String getPageName()
	{
		return "更多页";
	}
	
	/**
	 * Result codes are 1 for an update available, 2 for no network and 3 for already current.
	 * doInBackground starts at 1 and checks the network first, so needUpdate() is never called
	 * while offline.
	 */
	private class UpdateVerisonTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			int result = 1;
			if (!softUpdate.isNetworkAvailable()) {
				result = 2;
			}  else {
				if (!softUpdate.needUpdate()) {
					result = 3;
				}
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			// Shown before the background work starts and dismissed at the end of onPostExecute,
			// so every result branch closes it.
			showLoadingDialog(false);
		}

		@Override
		protected void onPostExecute(Integer result) {
			// doInBackground always returns a boxed int, so unboxing result here cannot hit null.
			if (result == 1) {
				// Example: with the network up and needUpdate() true, result stays 1 and the
				// update dialog appears instead of a toast.
				softUpdate.showUpdateDialog(MoreActivity.this);
			} else if (result == 2) {
				Toast.makeText(MoreActivity.this, R.string.neterror, Toast.LENGTH_LONG).show();
			} else if (result == 3) {
				Toast.makeText(MoreActivity.this, R.string.text_current_is_newset, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(MoreActivity.this, R.string.update_error, Toast.LENGTH_LONG).show();
			}

			dismissLoadingDialog();
		}
	}

}
