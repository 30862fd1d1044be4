/*
 * Runs a WeiboApiRequest on AsyncTask's worker thread and hands the outcome to the listener on the
 * main thread.
 */
package com.jalrarix.core.weibo;

import android.os.AsyncTask;

/**
 * 在后台线程发微博，结果在主线程交给 RequestListener
 */
public class WeiboAsyncRequest extends AsyncTask<Void, Void, Object> {
	private WeiboApiRequest request;
	private WeiboHttpAPi httpApi;
	private Weibo weibo;
	private AppKeyInfo appKeyInfo;
	private String content;
	private String pic;
	private RequestListener listener;

	public WeiboAsyncRequest(WeiboApiRequest request, WeiboHttpAPi httpApi,
			Weibo weibo, AppKeyInfo appKeyInfo, String content, String pic,
			RequestListener listener) {
		this.request = request;
		this.httpApi = httpApi;
		this.weibo = weibo;
		this.appKeyInfo = appKeyInfo;
		this.content = content;
		this.pic = pic;
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(Void... params) {
		try {
			return request.post(httpApi, weibo, appKeyInfo, content, pic,
					listener);
		} catch (WeiboException e) {
			// The exception is returned as the task's result so that onPostExecute, which runs on
			// the main thread, can route it to onError.
			return e;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		// Anything that is not a WeiboException is treated as the response text, so a null result
		// reaches onComplete as null.
		if (result instanceof WeiboException) {
			listener.onError((WeiboException) result);
		} else {
			listener.onComplete((String) result);
		}
	}

	public interface RequestListener {
		public void onComplete(String response);

		public void onError(WeiboException e);
	}
}
