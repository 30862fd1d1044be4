/*
 * Methods ignore their arguments; onAppStart and onPageResume return a new, empty AnalyseMetaData.
 */
package com.jalrarix.app.analyse;

import android.content.Context;

import com.jalrarix.app.analyse.data.AnalyseMetaData;

/**
 * Stand-in for the maker's analytics SDK, which cannot be had here. It records nothing and sends
 * nothing; it only lets the app's calls run.
 */
public class HouseAnalyse {

	public static void setInitConfig(AnalyseConfig config) {
	}

	public static AnalyseMetaData onAppStart(Context context) {
		return new AnalyseMetaData();
	}

	public static void onAppDestory(AnalyseMetaData metaData) {
	}

	public static void flush() {
	}

	public static AnalyseMetaData onPageResume(Context context, String pageName) {
		return new AnalyseMetaData();
	}

	public static void onPagePause(AnalyseMetaData metaData) {
	}

	public static void onCallAPI(Context context, String apiName, String extra) {
	}
}
