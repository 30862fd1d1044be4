/*
 * Share-settings screen that shows whether the Sina and QQ weibo accounts are bound and lets the
 * user bind or unbind each one. Bind state comes from the Weibo singleton. Each button unbinds
 * after confirmation when its account is bound, and otherwise starts HfbbsWeiboAuthActivity with
 * the account type. onResume repaints both rows every time the screen comes back, so a binding
 * made in the started activity shows on return. Two receivers are registered in onCreate and
 * unregistered in onDestroy: the logout one finishes the screen, and the login one does nothing.
 */
package com.jalrarix.szbbs.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarix.core.weibo.Weibo;
import com.jalrarix.szbbs.view.ConfirmDialog;

public class ShareSettingActivity extends ResourceActivity {
	public static final String TAG = "ShareSettinActivity";
	public static final boolean DEBUG = false;

	private HfbbsApplication hfbbs;
	private Button top_back_btn, btn_sina, btn_qqw;
	private TextView top_nav_title;
	private ImageView icon_sina, icon_qqw;

	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	/**
	 * Empty handler, but it is still registered and unregistered, so both calls must be kept or
	 * removed together.
	 */
	private BroadcastReceiver mLoggedInReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.weibo_setting);
		registerReceiver(mLoggedOutReceiver, new IntentFilter(
				"cc.hefei.bbs.intent.action.LOGGED_OUT"));
		registerReceiver(mLoggedInReceiver, new IntentFilter(
				"cc.hefei.bbs.intent.action.LOGGED_IN"));

		hfbbs = (HfbbsApplication) getApplication();
		top_nav_title = (TextView) findViewById(R.id.top_nav_title);
		top_nav_title.setText("分享设置");
		top_back_btn = (Button) findViewById(R.id.top_back_btn);
		top_back_btn.setVisibility(View.VISIBLE);
		top_back_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		icon_sina = (ImageView) findViewById(R.id.icon_sina);
		icon_qqw = (ImageView) findViewById(R.id.icon_qq);
		btn_sina = (Button) findViewById(R.id.btn_sina);
		btn_sina.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// One button toggles: a bound account goes to the unbind confirmation, and an
				// unbound one starts the auth activity with the int type under
				// "ACTION_WEIBO_TYPE".
				if (Weibo.getInstace(ShareSettingActivity.this).isBind(Weibo.TYPE_SINA)) {
					unbindDialog(Weibo.TYPE_SINA);
				} else {
					Intent intent = new Intent(ShareSettingActivity.this,
							HfbbsWeiboAuthActivity.class);
					intent.putExtra("ACTION_WEIBO_TYPE", Weibo.TYPE_SINA);
					startActivity(intent);
				}
			}
		});

		btn_qqw = (Button) findViewById(R.id.btn_qqw);
		btn_qqw.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Weibo.getInstace(ShareSettingActivity.this).isBind(Weibo.TYPE_QQ)) {
					unbindDialog(Weibo.TYPE_QQ);
				} else {
					Intent intent = new Intent(ShareSettingActivity.this,
							HfbbsWeiboAuthActivity.class);
					intent.putExtra("ACTION_WEIBO_TYPE", Weibo.TYPE_QQ);
					startActivity(intent);
				}
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on the first show after onCreate as well as on each return, so the icons are never
		// set anywhere else at startup.
		if (Weibo.getInstace(this).isBind(Weibo.TYPE_SINA)) {
			icon_sina.setImageResource(R.drawable.icon_sina);
			btn_sina.setBackgroundResource(R.drawable.btn_to_unbind);
		} else {

			icon_sina.setImageResource(R.drawable.icon_sina_unauth);
			btn_sina.setBackgroundResource(R.drawable.btn_tobind);

		}

		if (Weibo.getInstace(this).isBind(Weibo.TYPE_QQ)) {
			icon_qqw.setImageResource(R.drawable.icon_qqw);
			btn_qqw.setBackgroundResource(R.drawable.btn_to_unbind);
		} else {

			icon_qqw.setImageResource(R.drawable.icon_qqw_unauth);
			btn_qqw.setBackgroundResource(R.drawable.btn_tobind);

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mLoggedOutReceiver);
		// Both receivers are unregistered here to match their registration in onCreate;
		// unregistering a receiver that is not registered throws IllegalArgumentException.
		unregisterReceiver(mLoggedInReceiver);
	}

	@Override
	public String getPageName() {

		return "分享设置";
	}

	/**
	 * type must be Weibo.TYPE_QQ or Weibo.TYPE_SINA; any other value only dismisses the dialog.
	 */
	public void unbindDialog(final int type) {
		new ConfirmDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setMessage("您确定要解除绑定吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Unbinds and repaints only the affected row right away, without waiting
						// for onResume.
						dialog.dismiss();
						if (type == Weibo.TYPE_QQ) {
							Weibo.getInstace(ShareSettingActivity.this).unBind(Weibo.TYPE_QQ);
							icon_qqw.setImageResource(R.drawable.icon_qqw_unauth);
							btn_qqw.setBackgroundResource(R.drawable.btn_tobind);
						} else if (type == Weibo.TYPE_SINA) {
							Weibo.getInstace(ShareSettingActivity.this).unBind(Weibo.TYPE_SINA);
							icon_sina.setImageResource(R.drawable.icon_sina_unauth);
							btn_sina.setBackgroundResource(R.drawable.btn_tobind);
						}

					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				}).create().show();
	}

}
