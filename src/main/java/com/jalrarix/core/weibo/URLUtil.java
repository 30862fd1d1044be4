/*
 * Splits a URL's query and fragment into name/value pairs and decodes both as UTF-8.
 */
package com.jalrarix.core.weibo;

import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class URLUtil {

	/**
	 * 把地址中 ? 后和 # 后的参数解码放入 Bundle
	 */
	public static Bundle parseUrl(String url) {
		Bundle values = new Bundle();
		// The query ends at '#', so "cb?a=1#b=2" yields a=1 from the query and b=2 from the
		// fragment; a fragment key that repeats a query key overwrites it because it is decoded
		// second.
		int hash = url.indexOf('#');
		String query = hash < 0 ? url : url.substring(0, hash);
		int q = query.indexOf('?');
		if (q >= 0) {
			decodeUrl(values, query.substring(q + 1));
		}
		if (hash >= 0) {
			decodeUrl(values, url.substring(hash + 1));
		}
		return values;
	}

	private static void decodeUrl(Bundle values, String s) {
		for (String param : s.split("&")) {
			int eq = param.indexOf('=');
			// Skips pieces with no '=' or with an empty name such as "=x"; "k=" still stores an
			// empty value.
			if (eq <= 0) {
				continue;
			}
			try {
				values.putString(URLDecoder.decode(param.substring(0, eq), "UTF-8"),
						URLDecoder.decode(param.substring(eq + 1), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
}
