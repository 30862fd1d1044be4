/*
 * All five constructor arguments are dropped unread.
 */
package com.jalrarix.app.analyse;

import android.util.DisplayMetrics;

/**
 * Stand-in for the analytics SDK's configuration (see HouseAnalyse): it holds nothing.
 */
public class AnalyseConfig {

	public AnalyseConfig(String serverUrl, DisplayMetrics metrics, String appKey,
			int flushCount, String channel) {
	}
}
