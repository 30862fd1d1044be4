/*
 * Collects username, password, confirmation and email, and validates them on the UI thread. It
 * then runs a Register task that sends them with the device id from hfbbs. The result code on the
 * returned User picks a toast. On code 1 it stores the user and credentials, broadcasts a
 * logged-in intent and a change-tab intent for tab 0, and closes.
 */
package com.jalrarix.szbbs.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarix.szbbs.model.User;

public class RegisterActivity extends ResourceActivity {

	private static final boolean DEBUG = false;

	private static final String TAG = "RegisterActivity";

	private RelativeLayout bottom_bar_layout;

	private TextView bottom_title;

	private TextView bottom_link;

	private Button top_back_btn;

	private TextView top_nav_title;

	private Button top_do_btn;

	private EditText username_text;

	private EditText password_text;

	private EditText confirm_password_text;

	private EditText email_text;

	private Button register_btn;

	/**
	 * Filled on each register tap and read later by Register on a background thread, so it sends
	 * the values from the most recent tap.
	 */
	private String username, password, confirm_password, email, devid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_register);
		top_back_btn = (Button) findViewById(R.id.top_back_btn);
		top_back_btn.setVisibility(View.VISIBLE);
		top_back_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		top_nav_title = (TextView) findViewById(R.id.top_nav_title);
		bottom_bar_layout = (RelativeLayout) findViewById(R.id.bottom_bar_layout);
		bottom_title = (TextView) findViewById(R.id.bottom_title);
		bottom_link = (TextView) findViewById(R.id.bottom_link);
		register_btn = (Button) findViewById(R.id.register_btn);
		username_text = (EditText) findViewById(R.id.username_text);
		password_text = (EditText) findViewById(R.id.password_text);
		confirm_password_text = (EditText) findViewById(R.id.confirm_password_text);
		email_text = (EditText) findViewById(R.id.email_text);
		top_nav_title.setText(R.string.reg_title);
		register_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				username = username_text.getText().toString();
				password = password_text.getText().toString();
				confirm_password = confirm_password_text.getText().toString();
				email = email_text.getText().toString();
				// Read at tap time and sent with the registration.
				devid = hfbbs.getPhoneDeviceId();
				// Checks run in order and the first failure shows its toast and stops. For
				// example, username "ab" with matching passwords and email "a@b" fails the length
				// check (2 < 3) before the email check.
				if ("".equals(username) || "".equals(password)
						|| "".equals(confirm_password) || "".equals(email)) {
					Toast.makeText(RegisterActivity.this, R.string.reg_error_input, Toast.LENGTH_SHORT).show();
				} else if (!"".equals(password) && !password.equals(confirm_password)) {
					Toast.makeText(RegisterActivity.this, R.string.reg_password_confirm_error, Toast.LENGTH_SHORT).show();
				} else if ((username.length() < 3 || username.length() > 15)) {
					Toast.makeText(RegisterActivity.this, R.string.reg_error_username_exceed, Toast.LENGTH_SHORT).show();
				} else if (!"".equals(email) && !email.contains("@")) {
					Toast.makeText(RegisterActivity.this, R.string.reg_error_email, Toast.LENGTH_SHORT).show();
				} else if ("".equals(username) || "".equals(email) || "".equals(password) || !password.equals(confirm_password)) {
					Toast.makeText(RegisterActivity.this, R.string.reg_error_input, Toast.LENGTH_SHORT).show();
				} else {
					// Reached only with every field non-empty, matching passwords, a username of 3
					// to 15 characters and an '@' in the email.
					new Register().execute();
				}
			}
		});
	}
	
	/**
	 * Shows the loading dialog, registers on a background thread, then maps the result. The dialog
	 * is cancellable by default, and cancelling it closes this screen through onExitDialog.
	 */
	private class Register extends AsyncTask<Void, Void, User> {

		@Override
		protected void onPreExecute() {
			showLoadingDialog();
		}

		@Override
		protected User doInBackground(Void... params) {
			return hfbbs.getHfbbs().register(username, password, email, devid);
		}

		@Override
		protected void onPostExecute(User user) {
			dismissLoadingDialog();
			// Code 1 is success and 0 is a general failure. Codes 2 to 7 map to specific username,
			// email or repeat error strings, and any other value shows the network error toast.
			if (user.getResult() == 1) {
				Toast.makeText(RegisterActivity.this, R.string.reg_ok, Toast.LENGTH_SHORT).show();
				hfbbs.setUser(user);
				hfbbs.setUserPass(username, password);
				// The user and password are stored before the broadcasts, so receivers of the
				// logged-in intent can read them; the screen closes last.
				sendBroadcast(new Intent("cc.hefei.bbs.intent.action.LOGGED_IN"));
				Intent intent = new Intent(
						"cc.hefei.bbs.intent.action.CHANGE_TAB");
				intent.putExtra("tab_index", 0);
				sendBroadcast(intent);
				finish();
			} else if (user.getResult() == 0) {
				Toast.makeText(RegisterActivity.this, R.string.reg_fail, Toast.LENGTH_SHORT).show();
			} else if (user.getResult() == 2) {
				Toast.makeText(RegisterActivity.this, R.string.reg_error_username, Toast.LENGTH_SHORT).show();
			} else if (user.getResult() == 3) {
				Toast.makeText(RegisterActivity.this, R.string.reg_error_username_protect, Toast.LENGTH_SHORT).show();
			} else if (user.getResult() == 4) {
				Toast.makeText(RegisterActivity.this, R.string.reg_error_username_repeat, Toast.LENGTH_SHORT).show();
			} else if (user.getResult() == 5) {
				Toast.makeText(RegisterActivity.this, R.string.reg_error_email, Toast.LENGTH_SHORT).show();
			} else if (user.getResult() == 6) {
				Toast.makeText(RegisterActivity.this, R.string.reg_error_email_repeat, Toast.LENGTH_SHORT).show();
			} else if (user.getResult() == 7) {
				Toast.makeText(RegisterActivity.this, R.string.reg_error_repeat, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(RegisterActivity.this, R.string.neterror, Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(user);
		}
	}

	@Override
	public String getPageName() {
		return "注册页";
	}

}
