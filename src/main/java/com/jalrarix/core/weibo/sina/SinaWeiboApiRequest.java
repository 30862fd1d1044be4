/*
 * Posts a status to Sina Weibo with the stored Sina access token, sending the text as "status"
 * either in a multipart upload with the image file or as form pairs to the update URL. Request
 * failures are logged and rethrown as a WeiboException, and a reply with a non-zero error_code
 * becomes a WeiboException whose message comes from getReadableMsg.
 */
package com.jalrarix.core.weibo.sina;

import android.content.Context;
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

public class SinaWeiboApiRequest implements WeiboApiRequest {

	/**
	 * Set by the one-argument constructor; the no-argument constructor leaves it null.
	 */
	private Context cxt;

	public SinaWeiboApiRequest() {

	}

	public SinaWeiboApiRequest(Context cxt) {
		this.cxt = cxt;
	}

	@Override
	public String post(WeiboHttpAPi httpApi, Weibo weibo,
			AppKeyInfo appkeyInfo, String content, String filePath,
			WeiboAsyncRequest.RequestListener listener) throws WeiboException {
		String res = null;
		try {
			// TYPE_SINA must match the type passed to getUploadUrl and getUpdateUrl below.
			AccessToken accessToken = weibo.getAccessToken(Weibo.TYPE_SINA);
			// A null or empty filePath means a text-only post.
			if (!TextUtils.isEmpty(filePath)) {
				MultipartEntity mulentity = new MultipartEntity();
				mulentity.addPart("access_token", new StringBody(accessToken
						.getToken(), Charset.forName("UTF-8")));
				mulentity.addPart("status", new StringBody(content, Charset
						.forName("UTF-8")));
				mulentity.addPart("pic", new FileBody(new File(filePath)));
				res = httpApi.post(weibo.getUploadUrl(Weibo.TYPE_SINA),
						mulentity);
			} else {
				List<NameValuePair> oList = new ArrayList<NameValuePair>();
				oList.add(new BasicNameValuePair("access_token", accessToken
						.getToken()));
				oList.add(new BasicNameValuePair("status", content));
				res = httpApi.post(weibo.getUpdateUrl(Weibo.TYPE_SINA),
						oList);
			}
		} catch (Exception e) {
			CorePreferences.ERROR(e);
			throw new WeiboException("分享发送失败", e);
		}
		// error is read before error_code, so a reply without an error key, or one that fails to
		// parse, keeps errorCode at 0 and is returned as is.
		int errorCode = 0;
		String error = "";
		try {
			JSONObject weiboerror = new JSONObject(res);
			error = weiboerror.getString("error");
			errorCode = weiboerror.getInt("error_code");
		} catch (Exception jsone) {
			jsone.printStackTrace();
		}
		if (errorCode != 0) {
			throw new WeiboException(getReadableMsg(error, errorCode), errorCode);
		}
		return res;
	}

	/**
	 * Known Sina codes map to fixed Chinese messages; for example, 20012 gives the
	 * over-140-character text. 20017 and 20019 share one message, and any other code falls back to
	 * the server's own error string.
	 */
	private static String getReadableMsg(String error, int errorCode) {
		switch (errorCode) {
		case 10009:
			return "任务过多，系统繁忙！";
		case 10010:
			return "任务超时！";
		case 10013:
			return "不合法的微博用户！";
		case 10014:
			return "应用的接口访问权限受限！";
		case 10018:
			return "请求长度超过限制！";
		case 10022:
			return "IP请求频次超过上限！";
		case 10023:
			return "用户请求频次超过上限！";
		case 20006:
			return "图片太大！";
		case 20008:
			return "内容为空！";
		case 20012:
			return "输入文字太长，请确认不超过140个字符！";
		case 20014:
			return "安全检查参数有误，请再调用一次！";
		case 20015:
			return "账号、IP或应用非法，暂时无法完成此操作！";
		case 20017:
			return "不能重复分享相同内容！";
		case 20019:
			return "不能重复分享相同内容！";
		case 20032:
			return "发布成功，目前服务器可能会有延迟，请耐心等待1-2分钟！";
		case 21301:
			return "认证失败！";
		case 21603:
			return "通知发送达到限制！";
		default:
			return error;
		}
	}
}
