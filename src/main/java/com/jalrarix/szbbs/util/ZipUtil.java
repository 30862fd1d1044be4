/*
 * Turns strings into gzip-compressed Base64 text and back, for storing cached content. Both
 * directions use UTF-8, and both map null or empty input to an empty string.
 */
package com.jalrarix.szbbs.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 缓存压缩：gzip 后转 Base64 文本
 */
public class ZipUtil {

	private static final String ENCODE = "UTF-8";

	public static String compress(String str) {
		if (str == null || str.length() == 0) {
			// Empty input gives "" instead of a gzip header, so decompress returns "" for it too
			// and the round trip holds.
			return "";
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(out);
			gzip.write(str.getBytes(ENCODE));
			// Closing the gzip stream writes its trailer; the bytes are only complete after this.
			gzip.close();
			// NO_WRAP leaves out line breaks, and decompress decodes with the same flag.
			return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 空或无法解压的内容返回""
	 */
	public static String decompress(String str) {
		if (str == null || str.length() == 0) {
			return "";
		}
		try {
			GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(
					Base64.decode(str, Base64.NO_WRAP)));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = gzip.read(buffer)) >= 0) {
				out.write(buffer, 0, n);
			}
			gzip.close();
			return out.toString(ENCODE);
		} catch (Exception e) {
			return "";
		}
	}
}
