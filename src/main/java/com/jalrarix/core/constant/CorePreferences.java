/*
 * Keeps one process-wide instance built from the application context, plus a static helper that
 * logs an exception under the "core" tag.
 */
package com.jalrarix.core.constant;

import android.content.Context;
import android.util.Log;

/**
 * core 包的全局配置，由 Application 启动时初始化
 */
public class CorePreferences {
	private static final String TAG = "core";

	private static CorePreferences instance;

	private Context context;

	private CorePreferences(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized CorePreferences getInstance(Context context) {
		if (instance == null) {
			instance = new CorePreferences(context);
		}
		return instance;
	}

	/**
	 * A null exception message becomes the text "null" through String.valueOf, and the stack trace
	 * is logged with it.
	 */
	public static void ERROR(Exception e) {
		Log.e(TAG, String.valueOf(e.getMessage()), e);
	}
}
