/*
 * A single post parsed from JSON, with the author's id, name and avatar taken from the same object
 * through Author. Image URLs are not read from JSON but collected afterwards through addImageUrl.
 * getPositionName and getTimeText pass position and dateline to TextUtil and TimeUtil for display.
 */
package com.jalrarix.szbbs.model;

import com.jalrarix.szbbs.util.TextUtil;
import com.jalrarix.szbbs.util.TimeUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Post implements Serializable {

	private static final long serialVersionUID = 2361187385171435213L;
	private String tid;
	private String pid;
	private String subject;
	private String message;
	private String totals;
	private String position;
	private Author author;
	/**
	 * Stays 0 when the JSON has no dateline.
	 */
	private long dateline;
	private String quote;
	/**
	 * Never null; holds each distinct URL once, in order of first addition.
	 */
	private List<String> imageUrls = new ArrayList<String>();

	/**
	 * A JSONException is dropped silently; keys after the failing one keep their defaults.
	 */
	public Post(JSONObject json) {
		author = new Author(json);
		try {
			if (json.has("tid")) {
				tid = json.getString("tid");
			}
			if (json.has("pid")) {
				pid = json.getString("pid");
			}
			if (json.has("subject")) {
				subject = json.getString("subject");
			}
			if (json.has("message")) {
				message = json.getString("message");
			}
			if (json.has("totals")) {
				totals = json.getString("totals");
			}
			if (json.has("position")) {
				position = json.getString("position");
			}
			if (json.has("dateline")) {
				dateline = json.getLong("dateline");
			}
			if (json.has("quote")) {
				quote = json.getString("quote");
			}
		} catch (JSONException e) {
		}
	}

	public String getTid() {
		return tid;
	}

	public String getPid() {
		return pid;
	}

	public String getSubject() {
		return subject;
	}

	public String getMessage() {
		return message;
	}

	public String getTotals() {
		return totals;
	}

	public String getPosition() {
		return position;
	}

	public Author getAuthor() {
		return author;
	}

	public long getDateline() {
		return dateline;
	}

	public String getPositionName() {
		return TextUtil.getPostionAlias(position);
	}

	public String getTimeText() {
		return TimeUtil.getBetween(dateline);
	}

	public String getQuote() {
		return quote;
	}

	public List<String> getImageUrls() {
		return imageUrls;
	}

	/**
	 * contains compares with equals, so adding the same URL twice leaves one entry; the check
	 * scans the whole list each time.
	 */
	public void addImageUrl(String imageUrl) {
		if (!imageUrls.contains(imageUrl)) {
			imageUrls.add(imageUrl);
		}
	}
}
