/*
 * Posts a status to QQ Weibo with the stored QQ access token and returns the raw JSON reply or
 * throws a WeiboException. A non-empty pic path selects a multipart upload to the upload URL;
 * otherwise the same fields go as name/value pairs to the update URL. Request failures are logged
 * and wrapped, while server errors are recognised by a non-zero errcode and given a Chinese
 * message from getReadableMsg.
 */
package com.jalrarix.core.weibo.qq;

import android.text.TextUtils;

import com.jalrarix.core.constant.CorePreferences;
import com.jalrarix.core.json.JSONObject;
import com.jalrarix.core.weibo.AppKeyInfo;
import com.jalrarix.core.weibo.Weibo;
import com.jalrarix.core.weibo.WeiboApiRequest;
import com.jalrarix.core.weibo.WeiboAsyncRequest;
import com.jalrarix.core.weibo.WeiboException;
import com.jalrarix.core.weibo.WeiboHttpAPi;
import com.jalrarix.core.weibo.dto.AccessToken;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

public class QQWeiboApiRequest implements WeiboApiRequest {

	@Override
	public String post(WeiboHttpAPi httpApi, Weibo weibo,
			AppKeyInfo appkeyInfo, String content, String pic,
			WeiboAsyncRequest.RequestListener listener) throws WeiboException {
		String res = null;
		try {
			// TYPE_QQ must match the type passed to getUploadUrl and getUpdateUrl below.
			AccessToken accessToken = weibo.getAccessToken(Weibo.TYPE_QQ);
			// TextUtils.isEmpty treats both null and "" as a text-only post.
			if (!TextUtils.isEmpty(pic)) {
				MultipartEntity mulentity = new MultipartEntity();
				mulentity.addPart("oauth_consumer_key",
						new StringBody(appkeyInfo.getApp_key(), Charset
								.forName("UTF-8")));
				mulentity.addPart("access_token", new StringBody(accessToken
						.getToken(), Charset.forName("UTF-8")));
				mulentity.addPart("openid", new StringBody(accessToken
						.getOpenid(), Charset.forName("UTF-8")));
				// Every post sends these fixed values, OAuth version 2.a, scope all and format
				// json, so the reply can be parsed as JSON below.
				mulentity.addPart("oauth_version", new StringBody("2.a", Charset
						.forName("UTF-8")));
				mulentity.addPart("scope", new StringBody("all", Charset
						.forName("UTF-8")));
				mulentity.addPart("format", new StringBody("json", Charset
						.forName("UTF-8")));
				mulentity.addPart("content", new StringBody(content, Charset
						.forName("UTF-8")));
				mulentity.addPart("pic", new FileBody(new File(pic)));
				res = httpApi.post(weibo.getUploadUrl(Weibo.TYPE_QQ), mulentity);
			} else {
				List<NameValuePair> oList = new ArrayList<NameValuePair>();
				oList.add(new BasicNameValuePair("oauth_consumer_key",
						appkeyInfo.getApp_key()));
				oList.add(new BasicNameValuePair("access_token", accessToken
						.getToken()));
				oList.add(new BasicNameValuePair("openid", accessToken
						.getOpenid()));
				oList.add(new BasicNameValuePair("oauth_version", "2.a"));
				oList.add(new BasicNameValuePair("scope", "all"));
				oList.add(new BasicNameValuePair("format", "json"));
				oList.add(new BasicNameValuePair("content", content));
				res = httpApi.post(weibo.getUpdateUrl(Weibo.TYPE_QQ), oList);
			}
		} catch (Exception e) {
			CorePreferences.ERROR(e);
			throw new WeiboException("send weibo occurs exception", e);
		}
		// Both start at 0, so a reply that fails to parse or lacks ret or errcode falls through as
		// success and res is returned unchanged.
		int errorCode = 0;
		int errType = 0;
		try {
			JSONObject weiboerror = new JSONObject(res);
			errType = weiboerror.getInt("ret");
			errorCode = weiboerror.getInt("errcode");
			weiboerror.getString("msg");
		} catch (Exception jsone) {
			jsone.printStackTrace();
		}
		if (errorCode != 0) {
			throw new WeiboException(getReadableMsg(errType, errorCode),
					errorCode);
		}
		return res;
	}

	/**
	 * Maps errcode to a user-facing Chinese message. ret only matters for 9 and 10: errcode 10
	 * with ret 1 gives the rate-limit text, and any other ret gives the image-format text.
	 * Unlisted codes yield null, so the thrown exception then has a null message.
	 */
	private String getReadableMsg(int errType, int errorCode) {
		switch (errorCode) {
		case 1:
			return "clientip错误！";
		case 2:
			return "内容超出长度限制或为空！";
		case 4:
			return "讲文明，树新风！";
		case 5:
			return "禁止访问！";
		case 9:
			if (errType == 1) {
				return "包含垃圾信息！";
			} else {
				return "图片大小超出限制或为0！";
			}
		case 10:
			if (errType == 1) {
				return "频率限制！";
			} else {
				return " 图片格式错误，目前仅支持gif、jpeg、jpg、png、bmp及ico格式";
			}
		case 13:
			return "请不要连续发表重复内容！";
		case 16:
			return "腾讯服务器内部错误导致发表失败！";
		case 70:
			return "上传图片失败！";
		case 1472:
			return "腾讯服务器内部错误导致发表失败！";
		default:
			return null;
		}
	}
}
