/*
 * Base for per-type handlers that inspect each URL the auth WebView is about to open; subclasses
 * get the key info, and the listener they report results through.
 */
package com.jalrarix.core.weibo;

import android.webkit.WebView;

/**
 * 处理授权页跳转的地址，返回 true 表示该地址已被处理
 */
public abstract class AuthHandler {
	protected AppKeyInfo appKeyInfo;
	protected WeiboAuthListener weiboAuthListener;

	public AuthHandler(AppKeyInfo appKeyInfo,
			WeiboAuthListener weiboAuthListener) {
		this.appKeyInfo = appKeyInfo;
		this.weiboAuthListener = weiboAuthListener;
	}

	public abstract boolean handleAuth(WebView view, String url);
}
