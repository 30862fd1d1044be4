/*
 * Formats forum timestamps in seconds as relative or absolute strings in the device's default time
 * zone.
 */
package com.jalrarix.szbbs.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间显示；dateline 为秒
 */
public class TimeUtil {

	/**
	 * 相对时间，如"3分钟前"，超过30天显示日期
	 */
	public static String getBetween(long dateline) {
		// Elapsed seconds; a future timestamp gives a negative value and so falls into the first
		// branch.
		long between = System.currentTimeMillis() / 1000 - dateline;
		if (between < 60) {
			return "刚刚";
		} else if (between < 3600) {
			// Integer division rounds down. For example, 7199 s is 119 minutes, and 7200 s reaches
			// the next branch as 2 hours.
			return between / 60 + "分钟前";
		} else if (between < 86400) {
			return between / 3600 + "小时前";
		} else if (between < 86400 * 30) {
			return between / 86400 + "天前";
		}
		return toDate(dateline);
	}

	public static String toDate(long dateline) {
		// Seconds are converted to milliseconds for Date, and a new format is created per call
		// because SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(dateline * 1000));
	}

	public static String toFullDate(long dateline) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(dateline * 1000));
	}

	/**
	 * @param time 毫秒
	 */
	public static String toDateAndTime(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}
}
