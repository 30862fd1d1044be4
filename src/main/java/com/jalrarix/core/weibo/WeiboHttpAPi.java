/*
 * Posts either a multipart body or a UTF-8 form body to a URL and returns the response body as a
 * UTF-8 string.
 */
package com.jalrarix.core.weibo;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 向微博接口 POST，不论状态码都返回应答正文（出错时正文里是错误码）
 */
public class WeiboHttpAPi {

	public String post(String url, MultipartEntity entity) throws IOException {
		HttpPost post = new HttpPost(url);
		post.setEntity(entity);
		return execute(post);
	}

	public String post(String url, List<NameValuePair> params)
			throws IOException {
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		return execute(post);
	}

	/**
	 * Each call makes a fresh client and shuts its connection manager down in finally, so
	 * connections are released even when the request or the body read throws. The status code is
	 * not examined, so error bodies come back as ordinary strings.
	 */
	private String execute(HttpPost post) throws IOException {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(post);
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
