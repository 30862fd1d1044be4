/*
 * Collects a username and password, keeps the remember-password and auto-login choices in the
 * application object, and runs the login on a background task. The login button only gets its
 * active look and click handler when both fields hold text; text watchers call loginBtnOperate
 * after every edit. On success the user is stored and the LOGGED_IN broadcast is sent, which
 * HotForumActivity listens for to reload; the screen then closes unless it was opened to change
 * account.
 */
package com.jalrarix.szbbs.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarix.szbbs.model.User;

public class LoginActivity extends ResourceActivity {
	private RelativeLayout bottom_bar_layout;
	private TextView bottom_title,bottom_link;
	private ImageView ic_password_delete;
	private EditText username_text,password_text;
	private CheckBox remember_password,auto_login;
	private Button top_back_btn,top_do_btn,login_btn;
	private TextView top_nav_title;
	/**
	 * Read from the launching intent, default false; when true the screen stays open after a
	 * successful login.
	 */
	private boolean changeaccount;
	private static final boolean DEBUG = false;
	private static final String TAG = "LoginActivity";
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.user_login);
        hfbbs = (HfbbsApplication)getApplication();
        changeaccount = getIntent().getBooleanExtra("changeaccount", false);
        top_back_btn = (Button)findViewById(R.id.top_back_btn);
        top_back_btn.setVisibility(View.VISIBLE);
        top_back_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
        });
        top_do_btn = (Button)findViewById(R.id.top_do_btn);
        top_do_btn.setBackgroundResource(R.drawable.button_register);
        top_do_btn.setVisibility(View.VISIBLE);
        top_do_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,RegisterActivity.class);
				startActivity(intent);
				// The login screen closes itself when moving on to registration.
				finish();
			}
        });
        top_nav_title = (TextView)findViewById(R.id.top_nav_title);
        top_nav_title.setText(R.string.login_title);
        
        username_text = (EditText) findViewById(R.id.username_text);
        if (!TextUtils.isEmpty(hfbbs.getUsername())) {
        	username_text.setText(hfbbs.getUsername());
        	// Puts the cursor after the restored username.
        	username_text.setSelection(username_text.getEditableText().length());
		}
        
        password_text = (EditText) findViewById(R.id.password_text);
        ic_password_delete = (ImageView) findViewById(R.id.ic_password_delete);
        // The stored password is restored only when remembering is on and a non-empty password is
        // kept.
        if (hfbbs.getRemPassword()&&!TextUtils.isEmpty(hfbbs.getPassword())) {
        	password_text.setText(hfbbs.getPassword());
        	if(!"".equals(password_text.getText().toString())){
    			ic_password_delete.setVisibility(View.VISIBLE);
    		}
		}
        
        password_text.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			public void afterTextChanged(Editable s) {
				if(!"".equals(password_text.getText().toString())){
					ic_password_delete.setVisibility(View.VISIBLE);
				}else{
					ic_password_delete.setVisibility(View.GONE);
				}
				// Every password edit re-evaluates whether the login button is active.
				loginBtnOperate();
			}
		});
        ic_password_delete.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if(!"".equals(password_text.getText().toString())){
					password_text.setText("");
					password_text.requestFocus();
				}
			}
		});
        username_text.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Emptying the username also empties the password, which fires the password
				// watcher and hides the delete icon.
				if("".equals(username_text.getText().toString())){
					password_text.setText("");
				}
				loginBtnOperate();
			}
		});
        remember_password = (CheckBox) findViewById(R.id.remember_password);
        auto_login = (CheckBox) findViewById(R.id.auto_login);
        // The saved state is set before the listener is attached, so restoring it does not write
        // credentials back.
        remember_password.setChecked(hfbbs.getRemPassword());
        remember_password
        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	
        	@Override
        	public void onCheckedChanged(CompoundButton buttonView,
        			boolean isChecked) {
        		hfbbs.setRemPassword(isChecked);
        		// Checking stores the current username and password; unchecking stores an empty
        		// password and unchecks auto login, whose own listener then turns auto login off.
        		if (isChecked){
        			hfbbs.setUserPass(
        					username_text.getEditableText().toString(),
        					password_text.getEditableText().toString());
        		} else{
        			auto_login.setChecked(false);
        			hfbbs.setUserPass(
        					username_text.getEditableText().toString(), "");
        		}
        	}
        });
        // Also set before its listener is attached, so the stored value is not rewritten on start.
        auto_login.setChecked(hfbbs.getAutoLogin());
        auto_login.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	
        	@Override
        	public void onCheckedChanged(CompoundButton buttonView,
        			boolean isChecked) {
        		// Auto login implies remembering: checking it checks remember_password, whose
        		// listener then saves the credentials. Unchecking leaves remember_password as it
        		// is.
        		if(isChecked)
        			remember_password.setChecked(isChecked);
        		hfbbs.setAutoLogin(isChecked);
        	}
        });
        login_btn = (Button)findViewById(R.id.login_btn);
        loginBtnOperate();
	}
	
	private void loginBtnOperate(){
		if(!"".equals(username_text.getText().toString()) && !"".equals(password_text.getText().toString()) ){
        	login_btn.setBackgroundResource(R.drawable.submit_button);
        	login_btn.setOnClickListener(new View.OnClickListener() {

        			@Override
        			public void onClick(View v) {
        				// The else branch below only swaps the background and leaves an earlier
        				// click handler attached, so the click checks both fields again and shows
        				// a hint if one is empty.
        				if("".equals(username_text.getText().toString()) || "".equals(password_text.getText().toString())){
        					Toast.makeText(LoginActivity.this, R.string.login_login_hint, Toast.LENGTH_SHORT).show();
        					return;
        				}else{
        					// Credentials and the auto-login choice are saved before the request,
        					// whatever its outcome; without remembering, only the username is
        					// kept.
        					if (remember_password.isChecked())
        						hfbbs.setUserPass(username_text.getEditableText().toString(), password_text.getEditableText().toString());
        					else
        						hfbbs.setUserPass(username_text.getEditableText().toString(), "");
        					hfbbs.setAutoLogin(auto_login.isChecked());
        					new Login().execute();
        				}
        			}
        		});
        }else{
        	login_btn.setBackgroundResource(R.drawable.submit_btn_normal_disable);
        }
	}

	@Override
	public String getPageName() {
		return "登录页";
	}
	private class Login extends AsyncTask<Void, Void, User> {

		@Override
		protected void onPreExecute() {
			showLoadingDialog();
		}

		@Override
		protected User doInBackground(Void... param) {
			// Reads the current text of both fields and passes it to the client's login call.
			return hfbbs.getHfbbs().login(
					username_text.getEditableText().toString(),
					password_text.getEditableText().toString());
		}

		@Override
		protected void onPostExecute(User result) {
			dismissLoadingDialog();
			// Result 1 means success, 0 a wrong username or password, and any other value is
			// reported as a network error.
			if (1 == result.getResult()) {
				hfbbs.setUser(result);
				// Received by HotForumActivity's receiver, which reloads its list from page 0.
				sendBroadcast(new Intent("cc.hefei.bbs.intent.action.LOGGED_IN"));
				if (!changeaccount) { 
					finish();
				}
			} else if(result.getResult() == 0){
				Toast.makeText(LoginActivity.this, "用户名或密码错误",
						Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(LoginActivity.this, "网络错误，请检查网络设置后重新登录",
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
}
