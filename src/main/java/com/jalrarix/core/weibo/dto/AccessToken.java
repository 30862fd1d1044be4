/*
 * Value object filled from a parsed redirect Bundle: the constructor reads only access_token and
 * expires_in, and the caller sets openid afterwards.
 */
package com.jalrarix.core.weibo.dto;

import android.os.Bundle;

/**
 * 授权回调地址中带回的 access_token 和 expires_in
 */
public class AccessToken {
	private String token;
	/**
	 * Kept as the raw string from the URL; nothing here converts it to a number.
	 */
	private String expiresIn;
	private String tokenSecret;
	private String openid;

	public AccessToken(Bundle values) {
		token = values.getString("access_token");
		expiresIn = values.getString("expires_in");
	}

	public String getToken() {
		return token;
	}

	public String getExpiresIn() {
		return expiresIn;
	}

	public void setTokenSecret(String tokenSecret) {
		this.tokenSecret = tokenSecret;
	}

	public String getOpenid() {
		return openid;
	}

	public void setOpenid(String openid) {
		this.openid = openid;
	}
}
