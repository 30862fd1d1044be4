/*
 * Runs the authorization flow for one account type inside a WebView. The type comes from the
 * "ACTION_WEIBO_TYPE" extra and picks the title, the key info and the AuthHandler. Every URL the
 * WebView is about to load goes to that handler, which reports through authListener. On success
 * the token is stored in Weibo under the same type and the activity closes; a cancel or an error
 * also closes it.
 */
package com.jalrarix.szbbs.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.jalrarix.core.weibo.AppKeyInfo;
import com.jalrarix.core.weibo.AuthHandler;
import com.jalrarix.core.weibo.Weibo;
import com.jalrarix.core.weibo.WeiboAuthListener;
import com.jalrarix.core.weibo.dto.AccessToken;
import com.jalrarix.core.weibo.qq.QQAuthHandler;
import com.jalrarix.core.weibo.sina.SinaAuthHandler;

/**
 * 在 WebView 里打开微博授权页（"ACTION_WEIBO_TYPE" 1 新浪，2 腾讯），拿到 token 后保存并关闭
 */
public class HfbbsWeiboAuthActivity extends ResourceActivity {
	private static final String REDIRECT_URI = "http://m.forum.example/weibo/callback";
	private static final String SINA_APP_KEY = "szbbs_sina_key";
	private static final String SINA_APP_SECRET = "szbbs_sina_secret";
	private static final String QQ_APP_KEY = "szbbs_qq_key";
	private static final String QQ_APP_SECRET = "szbbs_qq_secret";

	private int type;
	private WebView webview;
	private AuthHandler authHandler;

	/**
	 * Static so share requests use the same key info the token was granted under; any type other
	 * than TYPE_QQ gets the TYPE_SINA keys.
	 */
	public static AppKeyInfo getAppKeyInfo(int type) {
		if (type == Weibo.TYPE_QQ) {
			return new AppKeyInfo(QQ_APP_KEY, QQ_APP_SECRET, REDIRECT_URI);
		}
		return new AppKeyInfo(SINA_APP_KEY, SINA_APP_SECRET, REDIRECT_URI);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weibo_auth_layout);
		// Defaults to TYPE_SINA when the extra is absent.
		type = getIntent().getIntExtra("ACTION_WEIBO_TYPE", Weibo.TYPE_SINA);

		TextView top_nav_title = (TextView) findViewById(R.id.top_nav_title);
		top_nav_title.setText(type == Weibo.TYPE_QQ ? R.string.weibo_qq
				: R.string.weibo_sina);
		Button top_back_btn = (Button) findViewById(R.id.top_back_btn);
		top_back_btn.setVisibility(View.VISIBLE);
		top_back_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		AppKeyInfo appKeyInfo = getAppKeyInfo(type);
		if (type == Weibo.TYPE_QQ) {
			authHandler = new QQAuthHandler(appKeyInfo, authListener);
		} else {
			authHandler = new SinaAuthHandler(appKeyInfo, authListener);
		}

		webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from loading the URL, which is how the redirect
				// carrying the token is intercepted.
				return authHandler.handleAuth(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// 有的系统上服务器跳转不经过 shouldOverrideUrlLoading
				if (!authHandler.handleAuth(view, url)) {
					super.onPageStarted(view, url, favicon);
				}
			}
		});
		webview.loadUrl(Weibo.getInstace(this).getAuthorizeUrl(type, appKeyInfo));
	}

	/**
	 * Initialized with the instance, before onCreate runs, so it is already set when the handler
	 * is built.
	 */
	private WeiboAuthListener authListener = new WeiboAuthListener() {

		@Override
		public void onComplete(AccessToken accessToken, Bundle values) {
			Weibo.getInstace(HfbbsWeiboAuthActivity.this).saveAccessToken(type,
					accessToken);
			showToast(R.string.text_weibo_bind);
			finish();
		}

		@Override
		public void onAccessDenied() {
			showToast("您已取消授权");
			finish();
		}

		@Override
		public void onAuthException(Bundle values) {
			// Picks the most readable error: error_description, else error if that key exists,
			// else error_code; a bundle holding only error_code "100" shows "授权失败：100".
			String error = values.getString("error_description");
			if (error == null) {
				error = values.containsKey("error") ? values.getString("error")
						: values.getString("error_code");
			}
			showToast("授权失败：" + error);
			finish();
		}
	};

	@Override
	public String getPageName() {
		return "微博授权";
	}
}
