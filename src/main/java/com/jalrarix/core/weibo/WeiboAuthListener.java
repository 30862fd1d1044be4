/*
 * Callbacks an AuthHandler reports through: a token with the parsed values, a user refusal, or an
 * error bundle.
 */
package com.jalrarix.core.weibo;

import android.os.Bundle;

import com.jalrarix.core.weibo.dto.AccessToken;

public interface WeiboAuthListener {
	public void onComplete(AccessToken accessToken, Bundle values);

	public void onAccessDenied();

	public void onAuthException(Bundle values);
}
