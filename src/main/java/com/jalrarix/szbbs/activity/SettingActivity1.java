/*
 * Settings screen that reads and edits three app-wide values (post font size, posts per page,
 * whether images show) through the HfbbsApplication object, and offers clearCache and
 * setDefaultValue actions. onCreate attaches the click handlers, then resetUi fills the controls
 * from the stored values. resetUi runs again after a successful clear or restore so the screen
 * shows the values that now hold. Font size is picked from a popup list whose row position indexes
 * both array_size and array_size_value. The activity finishes itself on a logged-out broadcast;
 * that receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.jalrarix.szbbs.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarix.szbbs.adapter.BaseListAdapter;

import java.util.Arrays;

/**
 * 设置信息
 */
public class SettingActivity1 extends Activity {
	public static final String TAG = "SettingActivity";
	public static final boolean DEBUG = false;

	private Button post_font_size, post_show_num, is_show_img;
	private View recover_layout, clear_layout;
	private PopupWindow sizewin;
	private PopupWindow numwin;
	private View sizeview;
	private boolean isshowimg;
	/**
	 * Labels shown to the user; index i pairs with array_size_value[i], so 大 is 18.0f, 中 is 16.0f
	 * and 小 is 14.0f.
	 */
	private static final String[] array_size = { "大", "中", "小" };
	/**
	 * The chosen entry is stored after Integer.parseInt, so each entry must be a plain decimal
	 * integer.
	 */
	private static final String[] array_num = { "10", "20", "30", "40" };

	private HfbbsApplication hfbbs;

	/**
	 * Must keep the same length and order as array_size, because the popup row position indexes
	 * both arrays.
	 */
	private static final float[] array_size_value = { 18.0f, 16.0f, 14.0f };

	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.setting);

		registerReceiver(mLoggedOutReceiver, new IntentFilter(
				"cc.hefei.bbs.intent.action.LOGGED_OUT"));

		hfbbs = (HfbbsApplication) getApplication();
		post_font_size = (Button) findViewById(R.id.post_font_size);
		post_font_size.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The popup is anchored below the button and shifted 100 pixels to the right.
				sizewin.showAsDropDown(post_font_size, 100, 0);
				sizewin.update();
			}
		});
		post_show_num = (Button) findViewById(R.id.post_show_num);
		post_show_num.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(SettingActivity1.this).setItems(
						array_num, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// which is an index into array_num; for example, which = 2 shows
								// "30" and stores 30.
								post_show_num.setText(array_num[which]);
								hfbbs.setPostShowNum(Integer
										.parseInt(array_num[which]));
							}
						}).create().show();
			}
		});
		is_show_img = (Button) findViewById(R.id.is_show_img);
		is_show_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The flag is flipped first, then the background and the stored value follow it;
				// resetUi has already set it from storage before any click can arrive.
				isshowimg = !isshowimg;
				if (isshowimg) {
					is_show_img.setBackgroundResource(R.drawable.bg_checkbox_on);
				} else {
					is_show_img
							.setBackgroundResource(R.drawable.bg_checkbox_off);
				}
				hfbbs.setPostShowImg(isshowimg);
			}
		});
		clear_layout = findViewById(R.id.clear_layout);
		clear_layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// resetUi runs only on success, so the controls reload values that really changed.
				if (hfbbs.clearCache()) {
					resetUi();
					Toast.makeText(SettingActivity1.this, "清除成功",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(SettingActivity1.this, "清除失败",
							Toast.LENGTH_SHORT).show();
				}
			}

		});
		recover_layout = findViewById(R.id.recover_layout);
		recover_layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (hfbbs.setDefaultValue()) {
					resetUi();
					Toast.makeText(SettingActivity1.this, "恢复成功",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(SettingActivity1.this, "恢复失败",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Must run after the three buttons are looked up, because it writes to all of them.
		resetUi();
		sizeview = super.getLayoutInflater().inflate(R.layout.pop_font_size,
				null);
		sizewin = new PopupWindow(sizeview, ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		sizewin.setFocusable(true); // 加上这个popupwindow中的ListView才会响应键盘
		sizewin.setTouchable(true);
		// A non-null background lets touches outside the popup and the back key dismiss it.
		sizewin.setBackgroundDrawable(new BitmapDrawable());
		ListView font_list = (ListView) sizeview.findViewById(R.id.font_list);
		font_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// For example, position 0 shows 大 and stores 18.0f.
				post_font_size.setText(array_size[position]);
				hfbbs.setFontSize(array_size_value[position]);
				sizewin.dismiss();
			}
		});
		FontAdapter fontadapter = new FontAdapter(this);
		fontadapter.addAll(Arrays.asList(array_size));
		font_list.setAdapter(fontadapter);
		fontadapter.notifyDataSetChanged();
	}

	private void resetUi() {
		post_font_size.setText(getFontText(hfbbs.getFontSize()));
		post_show_num.setText(String.valueOf(hfbbs.getPostShowNum()));
		isshowimg = hfbbs.getPostShowImg();
		if (isshowimg) {
			is_show_img.setBackgroundResource(R.drawable.bg_checkbox_on);
		} else {
			is_show_img.setBackgroundResource(R.drawable.bg_checkbox_off);
		}
	}

	/**
	 * Maps a stored size back to its label by exact float comparison, which matches because stored
	 * sizes come from array_size_value; any other value, such as 15.0f, falls through.
	 */
	private String getFontText(float fontSize) {
		for (int i = 0; i < array_size_value.length; i++) {
			if (fontSize == array_size_value[i]) {
				return array_size[i];
			}
		}
		// Unknown sizes show the middle label, 中.
		return array_size[1];
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mLoggedOutReceiver);
	}

	/**
	 * Builds one plain TextView per row and reuses convertView, which is always a TextView because
	 * this adapter creates no other view type.
	 */
	private class FontAdapter extends BaseListAdapter<String> {

		public FontAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = new TextView(SettingActivity1.this);
			}
			String text = getItem(position);
			((TextView) convertView).setText(text);
			((TextView) convertView).setTextSize(16);
			return convertView;
		}

	}
}
