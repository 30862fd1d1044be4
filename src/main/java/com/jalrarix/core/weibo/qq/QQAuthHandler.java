/*
 * Completes a QQ web login in a WebView: a URL starting with the app's redirect URI is parsed into
 * a Bundle and passed to exactly one of the listener's success, denial or failure callbacks, and
 * the token also carries the openid from the redirect.
 */
package com.jalrarix.core.weibo.qq;

import android.os.Bundle;
import android.webkit.WebView;

import com.jalrarix.core.weibo.AppKeyInfo;
import com.jalrarix.core.weibo.AuthHandler;
import com.jalrarix.core.weibo.URLUtil;
import com.jalrarix.core.weibo.WeiboAuthListener;
import com.jalrarix.core.weibo.dto.AccessToken;

public class QQAuthHandler extends AuthHandler {
	public QQAuthHandler(AppKeyInfo appKeyInfo,
			WeiboAuthListener weiboAuthListener) {
		super(appKeyInfo, weiboAuthListener);
	}

	@Override
	public boolean handleAuth(WebView view, String url) {
		// Only redirect URLs are consumed here; returning false leaves every other URL to the
		// caller.
		if (url.startsWith(this.appKeyInfo.getRedirect_uri())) {
			Bundle values = URLUtil.parseUrl(url);
			String error = values.getString("error");
			String error_code = values.getString("error_code");
			// Success needs both keys absent; "access_denied" is split out so a user cancel is
			// reported apart from other errors.
			if (error == null && error_code == null) {
				AccessToken accessToken = new AccessToken(values);
				accessToken.setTokenSecret(appKeyInfo.getApp_secret());
				accessToken.setOpenid(values.getString("openid"));
				this.weiboAuthListener.onComplete(accessToken, values);
			} else {
				if ("access_denied".equals(error)) {
					this.weiboAuthListener.onAccessDenied();
				} else {
					this.weiboAuthListener.onAuthException(values);
				}
			}
			// the redirect page itself is not loaded
			view.stopLoading();
			return true;
		}
		return false;
	}
}
