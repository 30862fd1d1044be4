/*
 * Stores one access token per account type in the private "weibo" preferences and builds the
 * authorization and posting URLs for each type. Each key is the field name plus the type number,
 * so TYPE_SINA's token lives under "access_token_1". getAuthorizeUrl starts the WebView flow and
 * saveAccessToken stores its outcome; isBind, getAccessToken and unBind read or clear that stored
 * state.
 */
package com.jalrarix.core.weibo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.jalrarix.core.weibo.dto.AccessToken;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 每种微博（1 新浪，2 腾讯）保存一个授权 token，并给出各自的接口地址
 */
public class Weibo {
	public static final int TYPE_SINA = 1;
	public static final int TYPE_QQ = 2;

	private static final String SINA_AUTHORIZE_URL = "http://api.weibo.com/oauth2/authorize";
	private static final String SINA_UPDATE_URL = "http://api.weibo.com/2/statuses/update.json";
	private static final String SINA_UPLOAD_URL = "http://api.weibo.com/2/statuses/upload.json";
	private static final String QQ_AUTHORIZE_URL = "http://open.t.qq.com/cgi-bin/oauth2/authorize";
	private static final String QQ_UPDATE_URL = "http://open.t.qq.com/api/t/add";
	private static final String QQ_UPLOAD_URL = "http://open.t.qq.com/api/t/add_pic";

	private static Weibo instance;

	private SharedPreferences prefs;

	/**
	 * Uses the application context so the singleton does not hold on to the first activity that
	 * asked for it.
	 */
	private Weibo(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences("weibo",
				Context.MODE_PRIVATE);
	}

	public static synchronized Weibo getInstace(Context context) {
		if (instance == null) {
			instance = new Weibo(context);
		}
		return instance;
	}

	/**
	 * Any type other than TYPE_QQ gets the TYPE_SINA endpoint plus display=mobile. The redirect
	 * URI is percent-encoded, and if encoding throws the raw value is used. response_type=token
	 * asks for the token directly, which OAuth 2.0 returns in the URL fragment.
	 */
	public String getAuthorizeUrl(int type, AppKeyInfo appKeyInfo) {
		String redirect = appKeyInfo.getRedirect_uri();
		try {
			redirect = URLEncoder.encode(redirect, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String params = "?client_id=" + appKeyInfo.getApp_key()
				+ "&redirect_uri=" + redirect + "&response_type=token";
		if (type == TYPE_QQ) {
			return QQ_AUTHORIZE_URL + params;
		}
		return SINA_AUTHORIZE_URL + params + "&display=mobile";
	}

	public String getUpdateUrl(int type) {
		return type == TYPE_QQ ? QQ_UPDATE_URL : SINA_UPDATE_URL;
	}

	public String getUploadUrl(int type) {
		return type == TYPE_QQ ? QQ_UPLOAD_URL : SINA_UPLOAD_URL;
	}

	/**
	 * Bound means a stored token that is neither missing nor empty.
	 */
	public boolean isBind(int type) {
		return !TextUtils.isEmpty(prefs.getString("access_token_" + type, null));
	}

	public void saveAccessToken(int type, AccessToken accessToken) {
		// commit writes synchronously, so isBind sees the new token as soon as this returns.
		prefs.edit().putString("access_token_" + type, accessToken.getToken())
				.putString("expires_in_" + type, accessToken.getExpiresIn())
				.putString("openid_" + type, accessToken.getOpenid()).commit();
	}

	/**
	 * 未绑定时返回 null
	 */
	public AccessToken getAccessToken(int type) {
		if (!isBind(type)) {
			return null;
		}
		// Rebuilds the Bundle keys that AccessToken's constructor reads, then sets openid
		// separately because that constructor does not take it.
		Bundle values = new Bundle();
		values.putString("access_token",
				prefs.getString("access_token_" + type, null));
		values.putString("expires_in",
				prefs.getString("expires_in_" + type, null));
		AccessToken accessToken = new AccessToken(values);
		accessToken.setOpenid(prefs.getString("openid_" + type, null));
		return accessToken;
	}

	public void unBind(int type) {
		// Removes all three keys for the type, after which isBind returns false and getAccessToken
		// returns null.
		prefs.edit().remove("access_token_" + type)
				.remove("expires_in_" + type).remove("openid_" + type).commit();
	}
}
