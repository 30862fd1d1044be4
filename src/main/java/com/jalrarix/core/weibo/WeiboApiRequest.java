/*
 * Strategy for one account type; WeiboAsyncRequest calls post off the main thread, so
 * implementations may block on the network.
 */
package com.jalrarix.core.weibo;

/**
 * 发一条微博：pic 为空时只发文字，否则连图片一起上传；返回服务器的应答
 */
public interface WeiboApiRequest {
	public String post(WeiboHttpAPi httpApi, Weibo weibo,
			AppKeyInfo appkeyInfo, String content, String pic,
			WeiboAsyncRequest.RequestListener listener) throws WeiboException;
}
