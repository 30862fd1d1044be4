/*
 * Settings screen that edits the preferences held by hfbbs: post font size, posts per page,
 * showing images and hiding images. Each button writes its change straight to hfbbs and keeps a
 * copy in a field. resetUi reloads the buttons from hfbbs and runs at the end of onCreate and
 * after a cache clear or a restore of defaults.
 */
package com.jalrarix.szbbs.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class SettingActivity extends ResourceActivity {

	public static final String TAG = "SettingActivity";

	public static final boolean DEBUG = false;

	private Button post_font_size;
	private Button post_show_num;
	private Button is_show_img;
	
	private Button is_net_hide_img;
	private TextView title;

	private View share_setting_layout;

	private Button top_back_btn;
	/**
	 * Runs parallel to array_size: index 0 is 18, index 1 is 16 and index 2 is 14. Index 1 is the
	 * value that resetDefault writes and that getFontText falls back to.
	 */
	private static final float[] array_size_value = new float[] {
			18, 16, 14 };
	private static final String[] array_size = new String[] {
			"大", "中", "小" };
	/**
	 * Choices for posts shown per page. The chosen entry is parsed to an int when it is selected.
	 */
	private static final String[] array_num = new String[] {
			"10", "20", "30", "40" };
	private float fontsize;
	private int postnum;
	private boolean isshowimg,isnethideimg;
	private View clear_layout,recover_layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);

		// 顶部标题内容
		title = (TextView) findViewById(R.id.top_nav_title);
		title.setText(R.string.text_setting_title);

		top_back_btn = (Button) findViewById(R.id.top_back_btn);
		top_back_btn.setVisibility(View.VISIBLE);
		top_back_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Read up front so the clear-cache handler can write these values back after the clear.
		postnum = hfbbs.getPostShowNum();
		fontsize = hfbbs.getFontSize();
		isshowimg = hfbbs.getPostShowImg();
		isnethideimg = hfbbs.isHideImg();
		post_font_size = (Button) findViewById(R.id.post_font_size);
		post_font_size.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						SettingActivity.this);
				builder.setItems(array_size,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The 'which' argument contains the index
								// position
								// of the selected item
								fontsize = array_size_value[which];
								post_font_size.setText(array_size[which]);
								hfbbs.setFontSize(fontsize);
							}
						});
				builder.create().show();

			}
		});

		post_show_num = (Button) findViewById(R.id.post_show_num);
		post_show_num.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						SettingActivity.this);
				builder.setItems(array_num,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The 'which' argument contains the index
								// position
								// of the selected item
								postnum = Integer.parseInt(array_num[which]);
								post_show_num.setText(array_num[which]);
								hfbbs.setPostShowNum(postnum);
							}
						});
				builder.create().show();

			}
		});

		is_show_img = (Button) findViewById(R.id.is_show_img);
		is_show_img.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flips the flag, redraws the checkbox background and saves the new value.
				isshowimg = !isshowimg;
				if (isshowimg)
					is_show_img.setBackgroundResource(R.drawable.bg_checkbox_on);
				else
					is_show_img.setBackgroundResource(R.drawable.bg_checkbox_off);
				hfbbs.setPostShowImg(isshowimg);
			}
		});
		
		is_net_hide_img = (Button) findViewById(R.id.is_net_hide_img);
		is_net_hide_img.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				isnethideimg = !isnethideimg;
				if (isnethideimg)
					is_net_hide_img.setBackgroundResource(R.drawable.bg_checkbox_on);
				else
					is_net_hide_img.setBackgroundResource(R.drawable.bg_checkbox_off);
				hfbbs.setNetHideImg(isnethideimg);
			}
		});

		share_setting_layout = findViewById(R.id.share_setting_layout);
		share_setting_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this,
						ShareSettingActivity.class);
				startActivity(intent);
			}
		});

		clear_layout = findViewById(R.id.clear_layout);
		clear_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The credentials are read before clearCache and written back afterwards whether
				// the clear succeeds or fails.
				String username = hfbbs.getUsername();
				String password = hfbbs.getPassword();
				if (hfbbs.clearCache())
				{
					// After a successful clear, the font size, post count and show-image values
					// held in fields are written back, and resetUi then reloads all four displayed
					// settings from hfbbs.
					hfbbs.setFontSize(fontsize);
					hfbbs.setPostShowNum(postnum);
					hfbbs.setPostShowImg(isshowimg);
					resetUi();
					Toast.makeText(SettingActivity.this, "清除成功", Toast.LENGTH_SHORT).show();
				}
				else
					Toast.makeText(SettingActivity.this, "清除失败", Toast.LENGTH_SHORT).show();
				hfbbs.setUserPass(username,password);
			}
		});

		recover_layout = findViewById(R.id.recover_layout);
		recover_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// When setDefaultValue succeeds, resetDefault writes the index-1 font size, 20
				// posts and net image hiding off, and resetUi then redraws from storage.
				if (hfbbs.setDefaultValue())
				{
					resetDefault();
					resetUi();
					Toast.makeText(SettingActivity.this, "恢复成功", Toast.LENGTH_SHORT).show();
				}
				else
					Toast.makeText(SettingActivity.this, "恢复失败", Toast.LENGTH_SHORT).show();
			}
		});
		
		resetUi();

	}

	/**
	 * Reloads both flags from hfbbs as well as the buttons, so the fields match storage before the
	 * next toggle flips them.
	 */
	private void resetUi() {
		post_font_size.setText(getFontText(hfbbs.getFontSize()));
		post_show_num.setText(String.valueOf(hfbbs.getPostShowNum()));
		isshowimg = hfbbs.getPostShowImg();
		if (isshowimg)
			is_show_img.setBackgroundResource(R.drawable.bg_checkbox_on);
		else
			is_show_img.setBackgroundResource(R.drawable.bg_checkbox_off);
		
		isnethideimg = hfbbs.isHideImg();
		if (isnethideimg)
			is_net_hide_img.setBackgroundResource(R.drawable.bg_checkbox_on);
		else
			is_net_hide_img.setBackgroundResource(R.drawable.bg_checkbox_off);
		
	}

	private void resetDefault() {
		fontsize = array_size_value[1];
		post_font_size.setText(array_size[1]);
		hfbbs.setFontSize(fontsize);
		
		postnum = Integer.parseInt(array_num[1]);
		post_show_num.setText(array_num[1]);
		hfbbs.setPostShowNum(postnum);
		
		hfbbs.setNetHideImg(false);
		is_net_hide_img.setBackgroundResource(R.drawable.bg_checkbox_off);
	}

	/**
	 * Exact float match against array_size_value. For example, 18 gives array_size[0], while an
	 * unlisted size such as 15 falls back to array_size[1].
	 */
	private String getFontText(float size) {
		for (int i = 0; i < array_size_value.length; i++) {
			if (size == array_size_value[i]) {
				return array_size[i];
			}
		}
		return array_size[1];
	}

	@Override
	public String getPageName() {
		return "系统设置";
	}
}
