/*
 * Static helpers that read and write the app's settings in a caller-supplied SharedPreferences,
 * each under its own key, alongside fixed app constants. Every setter commits synchronously, and
 * every getter supplies a default when its key is missing, so a fresh or cleared store reads as
 * the defaults noted below.
 */
package com.jalrarix.szbbs;

import android.content.SharedPreferences;

public class Preferences {
	private static final String PREFERENCE_USERNAME = "username";
	private static final String PREFERENCE_PASSWORD = "password";
	private static final String PREFERENCE_ID = "id";
	private static final String PREFERENCE_FONT_SIZE = "font_size";
	private static final String PREFERENCE_POST_SHOW_NUM = "show_num";
	private static final String PREFERENCE_POST_SHOW_IMG = "show_img";
	private static final String PREFERENCE_POST_NET_HIDE_IMG = "net_hide_img";
	private static final String PREFERENCE_REM_PASSWORD= "rem_password";
    private static final String PREFERENCE_AUTO_LOGIN= "auto_login";
	public static final int AVAPAGE = 20;
	public static final int FORBIDEN_GROUP = 8;// 不允许发表的组
	public static final String verUrl = "http://m.forum.example/bbs";
	public static final String apkFileurl = "http://m.forum.example/bbsm/";
	public static final String verFileurl = "http://m.forum.example/bbsm/ver.json";
	public static final String app_analyse_key = "姑苏茶坊";
	public static final String app_analyse_channel = "公共";
	public static final String app_recommend_own_id = "szbbs";
	public static final boolean DEBUG = false;
	public static final String app_dir_name = "szbbs";
	public static final String city= "SZ";
	private static final String FIRST_USE = "firstuse";
	/**
	 * Built by prefixing app_dir_name with the external storage root and adding a trailing slash,
	 * so file names can be appended directly.
	 */
	public static final String  cachePath="/sdcard/"+app_dir_name+"/";
	public static final String BaseDiskCacheDirPath = app_dir_name;

	
	public static void setUserPass(SharedPreferences settings, String username,
			String password) {
		// Username and password are written in one edit, so a single commit stores both or
		// neither.
		settings.edit().putString(PREFERENCE_USERNAME, username)
				.putString(PREFERENCE_PASSWORD, password).commit();
	}

	public static String getUsername(SharedPreferences settings) {
		// Returns null when no username was ever saved, unlike getPassword, which falls back to an
		// empty string.
		return settings.getString(PREFERENCE_USERNAME, null);
	}

	public static String getPassword(SharedPreferences settings) {
		return settings.getString(PREFERENCE_PASSWORD, "");
	}

	public static String getUserId(SharedPreferences settings) {
		return settings.getString(PREFERENCE_ID, null);
	}

	/*
	 * Font Size
	 */
	public static float getFontSize(SharedPreferences settings) {
		// Defaults to 16 when unset; setDefalutValue writes the same value.
		return settings.getFloat(PREFERENCE_FONT_SIZE, 16);
	}

	public static void setFontSize(SharedPreferences settings, float fontSize) {
		settings.edit().putFloat(PREFERENCE_FONT_SIZE, fontSize).commit();
	}

	/*
	 * Show Per Page
	 */

	public static int getPostShowNum(SharedPreferences settings) {
		// Defaults to 20 posts, matching setDefalutValue.
		return settings.getInt(PREFERENCE_POST_SHOW_NUM, 20);
	}

	public static void setPostShowNum(SharedPreferences settings,
			int showPerPage) {
		settings.edit().putInt(PREFERENCE_POST_SHOW_NUM, showPerPage).commit();
	}

	/*
	 * Show Pictures
	 */
	public static boolean getPostShowImg(SharedPreferences settings) {
		// Both image flags read as true when their key is missing.
		return settings.getBoolean(PREFERENCE_POST_SHOW_IMG, true);
	}

	public static boolean getPostHideImg(SharedPreferences settings) {
		return settings.getBoolean(PREFERENCE_POST_NET_HIDE_IMG, true);
	}
	public static boolean isFirstUse(SharedPreferences settings) {
		// Reads true until setIsFirstUse stores false, and again after clear removes the key.
		return settings.getBoolean(FIRST_USE, true);
	}
	public static void setIsFirstUse(SharedPreferences settings, boolean isshow) {
		settings.edit().putBoolean(FIRST_USE, isshow).commit();
	}
	

	public static void setPostShowImg(SharedPreferences settings,
			boolean isShowImg) {
		settings.edit().putBoolean(PREFERENCE_POST_SHOW_IMG, isShowImg)
				.commit();
	}

	public static void setPostHideImg(SharedPreferences settings,
			boolean isHideImg) {
		settings.edit().putBoolean(PREFERENCE_POST_NET_HIDE_IMG, isHideImg)
				.commit();
	}

	public static boolean setDefalutValue(SharedPreferences settings) {
		// Restores only font size, posts per page and show-image; the hide-image, first-use,
		// password and login flags keep their stored values. Returns whether the commit succeeded.
		return settings.edit().putFloat(PREFERENCE_FONT_SIZE, 16)
				.putInt(PREFERENCE_POST_SHOW_NUM, 20)
				.putBoolean(PREFERENCE_POST_SHOW_IMG, true).commit();
	}

	public static boolean clear(SharedPreferences settings) {
		// Removes every key, so all getters return their defaults afterwards.
		return settings.edit().clear().commit();
	}

	//保存密码设置
	public static boolean setRemPassword(SharedPreferences settings, boolean isrem) {
		return settings.edit().putBoolean(PREFERENCE_REM_PASSWORD, isrem).commit();
	}
	public static boolean getRemPassword(SharedPreferences settings) {
		// A missing flag reads as true, so remembering the password is on by default.
		return settings.getBoolean(PREFERENCE_REM_PASSWORD, true);
	}
	
	public static boolean setAutoLogin(SharedPreferences settings, boolean isrem) {
		return settings.edit().putBoolean(PREFERENCE_AUTO_LOGIN, isrem).commit();
	}
	public static boolean getAutoLogin(SharedPreferences settings) {
		// Auto login is on by default when no value was stored.
		return settings.getBoolean(PREFERENCE_AUTO_LOGIN, true);
	}
	
}
