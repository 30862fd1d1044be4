/*
 * Carries an optional status code; the constructor that takes a cause leaves it at 0.
 */
package com.jalrarix.core.weibo;

public class WeiboException extends Exception {

	private static final long serialVersionUID = 1L;

	private int statusCode;

	public WeiboException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public WeiboException(String msg, int statusCode) {
		super(msg);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
