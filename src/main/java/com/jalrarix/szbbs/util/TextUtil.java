/*
 * Text helpers for forum posts: floor names, HTML tag stripping, emoticon images and rounding.
 */
package com.jalrarix.szbbs.util;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.jalrarix.szbbs.activity.HfbbsApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtil {

	/**
	 * Matches emoticon codes such as ":def12:", a colon, "def", one or more digits and a colon.
	 */
	private static final Pattern FACE = Pattern.compile(":def\\d+:");

	/**
	 * 楼层名称，"1"为楼主
	 */
	public static String getPostionAlias(String position) {
		if ("1".equals(position)) {
			return "楼主";
		} else if ("2".equals(position)) {
			return "沙发";
		} else if ("3".equals(position)) {
			return "板凳";
		} else if ("4".equals(position)) {
			return "地板";
		}
		// Positions without a special name get the floor suffix, so "5" gives "5楼".
		return position + "楼";
	}

	/**
	 * 去掉html中指定的标签
	 */
	public static String fiterHtmlTag(String html, String tag) {
		// The tag is inserted into the regex as is, so it must be a plain tag name. With "font",
		// both "<font color=red>" and "</FONT>" are removed. "\b" keeps "<fontx>", and case is
		// ignored.
		return html.replaceAll("(?i)<\\s*/?\\s*" + tag + "\\b[^>]*>", "");
	}

	/**
	 * 把":defNN:"表情代码替换为表情图片
	 */
	public static SpannableString getTextWithImage(Context context, String text) {
		HfbbsApplication hfbbs = (HfbbsApplication) context.getApplicationContext();
		SpannableString ss = new SpannableString(text);
		Matcher m = FACE.matcher(text);
		while (m.find()) {
			// Codes missing from the application's face map stay as plain text.
			Integer resId = hfbbs.getFaces().get(m.group());
			if (resId != null) {
				// EXCLUSIVE_EXCLUSIVE stops text inserted at either edge from joining the image
				// span.
				ss.setSpan(new ImageSpan(context, resId), m.start(), m.end(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return ss;
	}

	/**
	 * 保留两位小数，NaN 为 0
	 */
	public static double roundToTwoPlaces(double d) {
		// Rounds half up at two places. For example, 2.345 gives 234.5, then 235, then 2.35; NaN
		// gives 0 because Math.round returns 0 for it.
		return Math.round(d * 100) / 100.0;
	}
}
