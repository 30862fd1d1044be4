/*
 * Immutable holder with no setters, whose values are fixed at construction; getAuthorizeUrl reads
 * the key and redirect URI, while share requests receive the whole object.
 */
package com.jalrarix.core.weibo;

/**
 * 应用在微博开放平台的 key、secret 和回调地址
 */
public class AppKeyInfo {
	private String app_key;
	private String app_secret;
	private String redirect_uri;

	public AppKeyInfo(String app_key, String app_secret, String redirect_uri) {
		this.app_key = app_key;
		this.app_secret = app_secret;
		this.redirect_uri = redirect_uri;
	}

	public String getApp_key() {
		return app_key;
	}

	public String getApp_secret() {
		return app_secret;
	}

	public String getRedirect_uri() {
		return redirect_uri;
	}
}
